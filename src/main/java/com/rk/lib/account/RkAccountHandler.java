/*
 * Turns account requests into Message objects and runs them when they are dispatched on this
 * handler's looper. Each request carries a what code from the constants below, plus string extras
 * in a Bundle under the keys "name", "status", "path" and "message". handleMessage reads the
 * extras back with the same keys and calls RkAccountCenter, either to load a provider by name or
 * to act on its current account.
 */
package com.rk.lib.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;

public class RkAccountHandler extends Handler {
	public static final int LoginAccountHandler = 1;
	public static final int PostStatusHandler = 2;
	public static final int PostPhotoHandler = 3;
	public static final int LogoutAccountHandler = 4;
	public static final int InvitedFriendsHandler = 5;
	
	public RkAccountHandler() {

	}
	/**
	 * Every map entry becomes a Bundle string extra; with a null map the message carries no data.
	 */
	public void sendAccountMessage(int what,HashMap<String,String> values)
	{
    	Message msg = new Message();  
    	msg.what = what;
    	if ( values!=null )
    	{
        	Bundle bundle = new Bundle();
        	Iterator iterator = values.keySet().iterator(); 
            while(iterator.hasNext()){   
                Object key = iterator.next();   
                String value = values.get(key);   
                bundle.putString((String) key, value);   
            }   
            msg.setData(bundle);  
        }
        sendMessage(msg);    
	}
	public void sendStatusMessage(String value) {
    	Message msg = new Message();  
    	msg.what = PostStatusHandler;
    	Bundle bundle = new Bundle(); 
    	bundle.putString("status", value);
        msg.setData(bundle);  
        sendMessage(msg);    
	}
	public void sendPhotoMessage(String path,String status) {
    	Message msg = new Message();  
    	msg.what = PostPhotoHandler;
    	Bundle bundle = new Bundle(); 
    	bundle.putString("path", path);
    	bundle.putString("status", status);
        msg.setData(bundle);  
        sendMessage(msg);    
	}
	
	
	/**
	 * Sends a bare what code with no extras, so it only fits codes whose handling reads none, such
	 * as LogoutAccountHandler.
	 */
	public void sendAccountMessage(int what) {
    	Message msg = new Message();  
    	msg.what = what;
        sendMessage(msg);    
	}
	/**
	 * Login request; handleMessage reads the provider name back from "name".
	 */
	public void sendAccountMessage(String account) {
    	Message msg = new Message();  
    	msg.what = LoginAccountHandler;
    	Bundle bundle = new Bundle(); 
    	bundle.putString("name", account);
        msg.setData(bundle);  
        sendMessage(msg);    
	}
	
	public void sendLogoutMessage() {
    	Message msg = new Message();  
    	msg.what = LogoutAccountHandler;
        sendMessage(msg);    
	}
	
	
	public void sendInvitedMessage(String message) {
    	Message msg = new Message();  
    	Bundle bundle = new Bundle();
    	bundle.putString("message", message);
        msg.setData(bundle);  
    	msg.what = InvitedFriendsHandler;
        sendMessage(msg);    
	}
	
	
	/**
	 * With no account (before any login, or after one whose provider was not found) a status,
	 * photo or invite request fails at once and a logout does nothing. Unknown codes are ignored.
	 */
	@Override
	public void handleMessage(Message msg) {
		// Login is tested before the current-account check, because login is what creates the
		// account.
		if ( LoginAccountHandler == msg.what ){
			Bundle bundle = msg.getData(); 
			String accountName = (String)bundle.get("name");
			RkAccountCenter.getInstance().loginAccount(accountName);
		}else if ( RkAccountCenter.getInstance().getCurAccount() == null ){
			if ( PostStatusHandler == msg.what ){
				RkAccountCenter.onPostStatusFinished(false, 0, "no account");
			}else if ( PostPhotoHandler == msg.what ){
				RkAccountCenter.onPostPhotoFinished(false, 0, "no account");
			}else if ( InvitedFriendsHandler == msg.what ){
				RkAccountCenter.onInviteFriendsFinished(false, "no account");
			}
		}else if ( PostStatusHandler == msg.what ){ 			
			Bundle bundle = msg.getData(); 
			String status = (String)bundle.get("status");
			RkAccountCenter.getInstance().getCurAccount().postStatus(status);
		}else if ( LogoutAccountHandler == msg.what ){
			RkAccountCenter.getInstance().getCurAccount().logoutAccount();
		} else if ( PostPhotoHandler == msg.what ){
			RkAccount account = RkAccountCenter.getInstance().getCurAccount();
			Bundle bundle = msg.getData(); 
			// Read separately and passed in postPhoto's (path, status) order.
			String path = (String)bundle.get("path");
			String status = (String)bundle.get("status");
			account.postPhoto(path, status);
		}else if ( InvitedFriendsHandler == msg.what ){
			RkAccount account = RkAccountCenter.getInstance().getCurAccount();
			Bundle bundle = msg.getData(); 
			String invitedMessage = (String)bundle.get("message");
			account.inviteFriends(invitedMessage);
			// Friend ids gathered through addFriendId are cleared after each invite, so the next
			// invite starts with an empty list.
			account.cleanFriendId();
		}
	}
}
