/*
 * Carries task-finished signals from the HTTP worker thread to the thread whose looper this
 * handler uses. Each message pops one finished task from RkHttpCenter and calls its
 * didHttpTaskFinish, so each message matches one completed task.
 */
package com.rk.lib.http;

import android.os.Handler;
import android.os.Message;

//消息管理


public class RkHttpCenterHandler extends Handler {
	
	public static final int OneHttpTaskFinish = 1;				//一个 http 任务结束
	
	public void sendTaskFinishMessage(){
		Message msg = new Message();
		msg.what = OneHttpTaskFinish;
		sendMessage(msg);
	}
	
	@Override
    public void handleMessage(Message msg) {
		if(OneHttpTaskFinish == msg.what){
			//每一次都 pop 队列
			RkHttpTask task = RkHttpCenter.getInstance().popFinishTask();
			if(task != null){
				task.didHttpTaskFinish();
			}
		}
	}
}
