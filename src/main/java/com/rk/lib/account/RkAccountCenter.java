/*
 * Singleton front end for account operations. Login, logout, post and invite requests are queued
 * on an RkAccountHandler and later run against the current account, while activity lifecycle calls
 * go straight to that account if one exists. Login resolves the provider by reflection from
 * "com.rk.account." plus the given name. init and setActivityBundle must run before login, because
 * the activity and bundle are handed to the new account when it is created. Results return to
 * native code through the static native methods.
 */
package com.rk.lib.account;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class RkAccountCenter {
	protected static RkAccountCenter s_instance = null;

	protected RkAccount m_curAccount = null;
	protected Cocos2dxActivity m_cocos2dxActivity = null;
	protected final static String AccountClassPackage = "com.rk.account.";
	/**
	 * Built together with the center, so the handler binds to the looper of the thread that first
	 * calls getInstance, and queued requests run on that thread.
	 */
	protected RkAccountHandler m_handler = new RkAccountHandler();
	
	protected RkAccountCenter()
	{

	}
	
	public static RkAccountCenter getInstance(){
		if ( s_instance == null )
			s_instance = new RkAccountCenter();
		return s_instance;
	}
		
	public void init()
	{
		m_cocos2dxActivity = Cocos2dxActivity.getActivity();
	}

	public void loginAccountByName(String account)
	{
		m_handler.sendAccountMessage(account);
	}
	
	/**
	 * The previous account is dropped first, so a failed load leaves no current account. For
	 * example, "Foo" loads com.rk.account.Foo; if that class is missing, cannot be built or is not
	 * accessible, the stack trace is printed and LoginFaile is reported with "instance not found".
	 */
	public void loginAccount(String account)
	{
		boolean loginSuccess = false;
		m_curAccount = null;
		try {
			String className = AccountClassPackage + account;
			m_curAccount = (RkAccount)Class.forName(className).newInstance();
			if ( m_curAccount != null ){
				m_curAccount.setCocos2dxActivity(m_cocos2dxActivity);
				m_curAccount.onAccountCreate(m_savedInstanceState);
				m_curAccount.loginAccount();
				loginSuccess = true;
			}else{
				loginSuccess = false;
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		if ( !loginSuccess ){
			onLoginFinished(RkAccount.LoginFaile, "instance not found");
		}
	}

	public void logoutAccount()
	{  
		m_handler.sendLogoutMessage();
	}
	
	public void postStatus(String status)
	{
		m_handler.sendStatusMessage(status);
	}

	/**
	 * Arguments arrive as (message, path) and are passed on as (path, message).
	 */
	public void postPhoto(String message,String path)
	{
		m_handler.sendPhotoMessage(path, message);
	}

	
	/**
	 * Not queued: the id goes to the current account immediately.
	 */
	public void addFriendId(String id)
	{
		m_curAccount.addFriendId(id);
	}
	
	public void inviteFriends(String message)
	{
		
		m_handler.sendInvitedMessage(message);
	}
	
	
    protected Bundle m_savedInstanceState = null;
	public void setActivityBundle(Bundle savedInstanceState)
	{
		m_savedInstanceState = savedInstanceState;
	}
	
	public Bundle getActivityBundle()
	{
		return m_savedInstanceState;
	}
	
	public void onActivityCreate(Bundle savedInstanceState){
		if ( m_curAccount != null )
			m_curAccount.onActivityCreate(savedInstanceState);
	}

	public void onActivityResume(){
		if ( m_curAccount != null )
			m_curAccount.onActivityResume();
	}
	
	public void onActivityPause(){
		if ( m_curAccount != null )
			m_curAccount.onActivityPause();
	}
	
	public void onActivityDestroy(){
		if ( m_curAccount != null )
			m_curAccount.onActivityDestroy();
	}

	public void onActivityStart(){
		if ( m_curAccount != null )
			m_curAccount.onActivityStart();
	}
	
	public void onActivityStop(){
		if ( m_curAccount != null )
			m_curAccount.onActivityStop();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if ( m_curAccount != null )
			m_curAccount.onActivityResult(requestCode, resultCode, data);
	
	}
	
	public RkAccount getCurAccount(){
		return m_curAccount;
	}
	
	
	public static native void onLoginFinished(int result,String message);
	public static native void onLogoutFinished();
	public static native void onFriendsFinished();
	public static native void onPostStatusFinished(boolean success,int code,String message);
	public static native void onPostPhotoFinished(boolean success,int code,String message);
	public static native void onInviteFriendsFinished(boolean success,String message);
}
