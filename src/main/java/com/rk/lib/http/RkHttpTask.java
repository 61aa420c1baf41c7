/*
 * Holds what one HTTP exchange needs before it runs: parameters, base URL, GET or POST type, a tag
 * and free-form extra info. Subclasses supply executeTask, which RkHttpCenter runs on its worker
 * thread, and didHttpTaskFinish, which its handler calls afterward. executeAsyn queues the task
 * there. toParamsUrl and toGetUrl turn the parameter map into an encoded query string.
 */
package com.rk.lib.http;

import android.net.Uri;

import java.util.HashMap;

//http 中需要做的操作

/* http 类设计
1. 一个 http 交互会有四个内容
  <1> 当前地址
  <2> 请求参数
  <3> 请求方法 Get/Post
  <4> 请求返回结果
  
  后面的返回结果封装在继承类中做了，这儿并没有返回值依赖
*/

public abstract class RkHttpTask {
	public enum RkHttpTaskType{
		RkGetTask,
		RkPostTask,
	}

	
	protected HashMap<String, String>	m_mapParams = new HashMap<String, String>();//请求参数
	protected String					m_baseUrl = "";								//访问地址
	protected RkHttpTaskType			m_type = RkHttpTaskType.RkGetTask;			//当前访问类型  get

	//加上访问参数
	public void addParam(String key, String value){
		// A null key or null string value is dropped, while the numeric overloads only check the
		// key; a repeated key replaces the earlier value.
		if(key != null && value != null){
			m_mapParams.put(key, value);
		}
	}
	
	public void addParam(String key, int value){
		if(key != null ){
			m_mapParams.put(key, Integer.toString(value));
		}
	}
	
	public void addParam(String key, double value){
		if(key != null){
			m_mapParams.put(key, Double.toString(value));
		}
	}
	
	public void addParam(String key, float value){
		if(key != null ){
			m_mapParams.put(key, Float.toString(value));
		}
	}
	
	public void addParam(String key, long value){
		if(key != null ){
			m_mapParams.put(key, Long.toString(value));
		}
	}
	
	
	//获取参数的 Url  可以在子类中重载
	public String toParamsUrl(){
		//raw 的参数实现
		String postParams = "";
		boolean bFirst = true;
		
		// HashMap order is unspecified, so parameters can appear in a different order than they
		// were added.
		for(String key : m_mapParams.keySet()){
			String value = m_mapParams.get(key);
			
			//第一个不加，后面加上 &
			if(bFirst){
				bFirst = false;
			}else{
				postParams += "&";
			}
			// Keys and values are percent-encoded, e.g. a=1 and b="x y" give "a=1&b=x%20y" in
			// either order.
			postParams += Uri.encode(key);
			postParams += "=";
			postParams += Uri.encode(value);
		}
		
		return postParams;
	}
	
	//获取最终的 URL 地址
	public String toGetUrl(){
		String retUrl = "";
		
		String postParams = toParamsUrl();
		// A null base URL yields an empty string even when parameters exist.
		if(m_baseUrl != null){
			retUrl = retUrl + m_baseUrl;
			
			// For example, base "h/p?x=1" with parameter a=1 gives "h/p?x=1&a=1", and base "h/p"
			// gives "h/p?a=1".
			if(!postParams.isEmpty()){
				//获取的url 加上一个 ？. 如果已经存在？就加上 &
				if(-1 == m_baseUrl.indexOf("?")){
					retUrl += "?";
				}else{
					retUrl += "&";
				}
				
				retUrl += postParams;
			}
		}
		
		return retUrl;
	}
	
	public void setBaseUrl(String strUrl){
		m_baseUrl = strUrl;
	}
	
	public void setTaskType(RkHttpTaskType type){
		m_type = type;
	}

	protected String	m_tag;					//当前http任务标记。可以方便在不同的任务之间相互区分
		
	public void setTag(String tag){
		m_tag = tag;
	}
	
	/**
	 * Returns false when either tag is null, even when both are.
	 */
	public boolean isCurrentTag(String tag){
		if(tag != null && m_tag!= null){
			return m_tag.equals(tag);
		}else{
			return false;
		}
	}
	
	protected HashMap<String, Object>	m_mapOtherInfo;				//其他 http 任务信息
	
	public void setOtherInfo(String strKey, final Object obj){
		// The map is created on the first write; until then getOtherInfo returns null for every
		// key.
		if(m_mapOtherInfo == null){
			m_mapOtherInfo = new HashMap<String, Object>();
		}
		m_mapOtherInfo.put(strKey,obj);
	}
	
	public Object getOtherInfo(String strKey){
		if(m_mapOtherInfo == null){
			return null;
		}else{
			return m_mapOtherInfo.get(strKey);
		}
	}

	public abstract void executeTask();						//执行访问
	
	public abstract void didHttpTaskFinish();				//访问结束
	
	
	//异步执行
	public void executeAsyn(){
		RkHttpCenter.getInstance().exexcuteTask(this);
	}
	
}
