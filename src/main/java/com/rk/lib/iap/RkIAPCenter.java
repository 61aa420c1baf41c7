/*
 * Keeps one singleton hub that builds payment channel objects by name through reflection, caches
 * them and routes lifecycle events to the current one. init must run first to capture the running
 * Cocos2dxActivity, which each new channel receives. startPurchase and callOtherFunction are
 * posted through RkIAPHandler rather than called directly, so the channel runs them on the
 * handler's thread. The two native methods carry results back to the C++ side.
 */
package com.rk.lib.iap;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.R;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

/*
RkIAPCenter 作为第三方支付连接点，每一个支付类都有一个 RkIAP 连接。实现内购枢纽类

1. 包含所有的 IAP 的实现接口
2. 平台相关的 iap 对应相应的class.命名规则是 IAPClassPackage+名称

*/


public class RkIAPCenter{
	protected static RkIAPCenter s_instance = null;
	/**
	 * A channel class name is this prefix plus the name given to createIAPByName, e.g. "Foo" loads
	 * com.rk.iap.Foo.
	 */
	protected static String IAPClassPackage = "com.rk.iap.";		//支付类所在的包名
	protected Cocos2dxActivity 	m_cocos2dxActivity;					//程序运行 activity
	protected HashMap<String, RkIAP> m_mapIAP;						//各个平台的支付类
	protected RkIAP 			m_curIAP;							//当前的支付接口
	protected String			m_defaultIAPName;					//默认的购买名称 		
	protected Bundle 			m_savedInstanceState;				//内存保存点
	protected RkIAPHandler 		m_handler;							//消息传递处理函数
	
	protected RkIAPCenter(){
		m_cocos2dxActivity = null;
		m_mapIAP = new HashMap<String, RkIAP>();
		m_curIAP = null;	
		m_defaultIAPName = "";
		m_savedInstanceState = null;
		// The handler is created here, so it binds to the looper of the thread that first calls
		// getInstance.
		m_handler = new RkIAPHandler();
	}
	
	public static RkIAPCenter getInstance(){
		if(s_instance == null){
			s_instance = new RkIAPCenter();
		}
		return s_instance;
	}
	
	/*  ++++ ++++ ++++ ++++    RkIAPCenter 公开接口封装区   ++++ ++++ ++++ ++++   */
	
	
	public void init(){
		m_cocos2dxActivity = Cocos2dxActivity.getActivity();
	}
	
	public void setActivityBundle(Bundle savedInstanceState){
		m_savedInstanceState = savedInstanceState;
	}
	
	public RkIAP createIAPByName(String strName){
		//先到字典里面看看有无类型支持
		RkIAP rkIAP = m_mapIAP.get(strName);
		// A cached channel is returned as is and does not become m_curIAP; only a newly built one
		// is made current.
		if(rkIAP == null){
			//没有则通过类名创建
			m_mapIAP.remove(strName);
			m_curIAP = null;
			String strClassName = IAPClassPackage + strName;
			
			try {
				// The class needs a no-argument constructor that reflection can reach; when it
				// can't be found or built, m_curIAP stays null and null is returned.
				m_curIAP = (RkIAP)Class.forName(strClassName).newInstance();
				if(m_curIAP != null){
					m_mapIAP.put(strName, m_curIAP);
					
					//设置上下文
					m_curIAP.setCocos2dxActivity(m_cocos2dxActivity);
				}
				
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			
			rkIAP = m_curIAP;
		}
		
		
		return rkIAP;
	}
	
	
	/**
	 * Does nothing until a channel has been made current.
	 */
	public void startPurchase(){
		if(m_curIAP != null){
			//开始，用 handler 来执行该方法
			m_handler.sendIAPMessage(RkIAPHandler.StartPurchasetHandler);
		}
	}
	
	public void callOtherFunction(String function){
		if(m_curIAP != null){
			m_handler.sendOtherFunctionMessage(function);
		}
	}
	
	public void onActivityResult (int requestCode, int resultCode, Intent data){
		if(m_curIAP != null){
			m_curIAP.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	public void onActivityResume(){
		if(m_curIAP != null){
			m_curIAP.onActivityResume();
		}
	}
	
	public void onActivityPause(){
		if(m_curIAP != null){
			m_curIAP.onActivityPause();
		}
	}
	
	public void onActivityDestroy(){
		if(m_curIAP != null){
			m_curIAP.onActivityDestroy();
		}
	}
	
	public void onActivityStart(){
		if(m_curIAP != null){
			m_curIAP.onActivityStart();
		}
	}
	
	public void onActivityStop(){
		if(m_curIAP != null){
			m_curIAP.onActivityStop();
		}
	}
	
	//获取当前的接口
	public RkIAP getCurIAP(){
		return m_curIAP;
	}
	
	public String getDefaultIAPName(){
		// Reads the default channel name from a string resource, so init must have run before
		// this.
		return m_cocos2dxActivity.getString(R.string.RikiDefaultIAP);
	}
	
	
	/* 内购成功和失败。这部分内容是 java 层给 c++ 层的 */
	public static  native  void didIAPFailed(int nErrCode, String strErr);
	public static  native  void didIAPSuccess(String strTransId);
}
