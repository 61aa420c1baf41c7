package com.rk.lib.http;

import java.util.LinkedList;
import java.util.Queue;

//具体地处理 http 访问的操作类RkHttpTask
//该类是单例类，使用时候调用getInstance.

//原则是，并不对 RkHttpTask执行的内容做出假定，所有的假定操作在 RkHttpTask 中实现
//如 RkHttpJsonTask 等都是继承于 RkHttpTask



public class RkHttpCenter extends Thread{
	private static RkHttpCenter	s_instance;
	private Object 				m_lock = null;			//锁，在初始化之后才存在
	private RkHttpCenterHandler m_hander = null;		//消息回调函数
	
	protected Queue<RkHttpTask>	m_queue;				//要访问的http 请求队列
	protected Queue<RkHttpTask> m_finishQueue;			//访问完的http 请求队列. 在主线程中收集结束的 http 访问消息
	
	public static RkHttpCenter getInstance(){
		if(s_instance == null){
			s_instance = new RkHttpCenter(); 
		}
		return s_instance;
	}
	
	public void init(){
		if(m_hander == null){
			m_hander = new RkHttpCenterHandler();
			m_lock = new Object();
			start();
		}
	}
	
	private RkHttpCenter(){
		m_queue = new LinkedList<RkHttpTask>();
		m_finishQueue = new LinkedList<RkHttpTask>();
	}
	
	/**
	 * Worker loop. It sleeps until exexcuteTask wakes it, then drains the queue. The task stays at
	 * the head while it runs, so the queue stays non-empty and later submissions do not notify
	 * again.
	 */
	public void run(){
		try{
			while(true){
				//等待下一次激活
				// Not when a task came after the queue was last seen empty: its notify may
				// have come before this wait.
				synchronized(this){
					if(m_queue.isEmpty()){
						this.wait();
					}
				}
				
				//执行，直到队列为空
				RkHttpTask task = frontTask();
				while(task != null){
					// A task that throws still finishes, with the result it holds, and the worker
					// goes on with the next one.
					try{
						task.executeTask();  
					}catch(RuntimeException e){
						e.printStackTrace();
					}
					addFinishTask(task);
					// Popped only after the task has run. Popping first would let a new submission
					// see size 1 and notify while this thread is busy, and that wake-up would be
					// lost.
					popTask();
					
					//发送这次任务完成的消息  
					m_hander.sendTaskFinishMessage();
					
					task = frontTask(); 
				}
			}
		}catch(InterruptedException e){
			e.printStackTrace();
		}
	}
	

	//异步调用
	public void exexcuteTask(RkHttpTask task){
		// m_lock is null until init() runs, so submitting a task before init throws
		// NullPointerException.
		synchronized(m_lock){
			m_queue.offer(task);
			
			//如果是开始添加任务，激活线程
			if(m_queue.size() == 1){
				synchronized(this){
					this.notify();
				}
			}
		}
	}
	
	//队列头部
	protected RkHttpTask frontTask(){
		RkHttpTask retTask = null;
		
		synchronized(m_lock){
			if(m_queue.size() == 0){ 
				retTask = null;
			}else{
				retTask = m_queue.peek();
			}
		}
		
		return retTask;
	}
	
	//出队列
	protected void popTask(){
		synchronized(m_lock){
			if(m_queue.size() == 0){ 
				
			}else{
				m_queue.poll();
			}
		}
	}
	
	//添加执行完成的任务
	protected void addFinishTask(RkHttpTask task){		
		synchronized(m_lock){
			m_finishQueue.add(task);
		}
	}
	
	//出队一个完成的任务
	public RkHttpTask popFinishTask(){
		RkHttpTask retTask = null;
		
		synchronized(m_lock){
			if(m_finishQueue.size() == 0){ 
				retTask = null;
			}else{
				retTask = m_finishQueue.poll();
			}
		}
		
		return retTask;
	}
	
}
