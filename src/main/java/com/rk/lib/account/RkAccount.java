/*
 * Base type for one account provider. RkAccountCenter creates a subclass by name, gives it the
 * activity, calls onAccountCreate and then loginAccount, and forwards activity lifecycle calls to
 * it. Subclasses fill the profile, friend and extra-info fields, which start as empty strings or
 * empty collections. The on...Finished methods pass each finished operation's result to the static
 * native callbacks on RkAccountCenter.
 */
package com.rk.lib.account;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class RkAccount {
	/**
	 * Result codes passed as code to onLoginFinished; RkAccountCenter reports LoginFaile when the
	 * provider class cannot be loaded.
	 */
	public static final int LoginFaile = 0;
	public static final int LoginScueess = 1;
	/**
	 * Set by RkAccountCenter.loginAccount before onAccountCreate, so subclass create and login
	 * code can already use it.
	 */
	protected Cocos2dxActivity m_cocos2dxActivity;
	
	public RkAccount()
	{
		
	}
	
	public void setCocos2dxActivity(Cocos2dxActivity activity)
	{
		m_cocos2dxActivity = activity;
	}
	public Cocos2dxActivity getCocos2dxActivity()
	{
		return m_cocos2dxActivity;
	}
	
	public abstract void onAccountCreate(Bundle savedInstanceState);
	
	public void onActivityCreate(Bundle savedInstanceState){
		
	}

	public void onActivityResume(){
		
	}
	
	public void onActivityPause(){
		
	}
	
	public void onActivityDestroy(){
		
	}

	public void onActivityStart(){
		
	}
	
	public void onActivityStop(){
		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		
	}
	
	/**
	 * A non-empty message is also shown as a short toast. If no activity has been set, nothing is
	 * shown and the native login callback is not called either.
	 */
	public void onLoginFinished(int code,String message){
		if ( m_cocos2dxActivity != null )
		{
			if ( message!=null && !message.isEmpty() )
			{
				Toast toast =Toast.makeText(getCocos2dxActivity(), message, Toast.LENGTH_SHORT);   
				toast.show();
			}
			
			RkAccountCenter.onLoginFinished(code, message);
		}
	}
	
	public void onLogoutFinished(){
		RkAccountCenter.onLogoutFinished();
	}
	
	public void onFirendsFinished(){
		RkAccountCenter.onFriendsFinished();
	}
	
	public void onPostStatusFinished(boolean success,int code,String message){
		RkAccountCenter.onPostStatusFinished(success,code,message);
	}
	
	public void onPostPhotoFinished(boolean success,int code,String message){
		RkAccountCenter.onPostPhotoFinished(success,code,message);
	}
	public void onInviteFriendsFinished(boolean success,String message){
		RkAccountCenter.onInviteFriendsFinished(success,message);
	}
	
	protected String m_id = "";
	protected String m_gender = "";
	protected String m_name = "";
	protected String m_firstName = "";
	protected String m_lastName = "";
	protected String m_locale = "";
	protected String m_eMail = "";
	protected String m_profileImage = "";
	/**
	 * Returned by getOtherInfo(key) for absent keys, so callers get "" rather than null.
	 */
	protected String m_empty = "";
	protected HashMap<String,String> m_otherInfo = new HashMap<String,String>();
	protected List<RkFriend> m_friends = new ArrayList<RkFriend>();
	/**
	 * Filled through RkAccountCenter.addFriendId; RkAccountHandler clears it right after each
	 * inviteFriends call, so the ids apply to one invite.
	 */
	protected List<String> m_FriendIds = new ArrayList<String>();
	/**
	 * Null is ignored here and in the gender, name, first name, last name, locale and email
	 * setters, so those getters keep returning a string.
	 */
	public void setId(String id)
	{
		if ( id!=null )
			m_id = id;
	}
	public String getId()
	{
		return m_id;
	}

	public void setGender(String gender)
	{
		if ( gender!=null )
			m_gender = gender;
	}
	public String getGender()
	{
		return m_gender;
	}

	public void setName(String name)
	{
		if ( name!=null )
			m_name = name;
	}
	public String getName()
	{
		return m_name;
	}

	public void setLastName(String name)
	{
		if ( name!=null )
			m_lastName = name;
	}
	public String getLastName()
	{
		return m_lastName;
	}

	public void setLocale(String locale)
	{
		if ( locale!=null )
			m_locale = locale;
	}
	public String getLocale()
	{
		return m_locale;
	}

	public void setFirstName(String name)
	{
		if ( name!=null )
			m_firstName = name;
	}
	public String getFirstName()
	{
		return m_firstName;
	}
	
	public void setEmail(String email)
	{
		if ( email!=null )
			m_eMail = email;
	}
	public String getEmail()
	{
		return m_eMail;
	}

	public void setProfileImage(String profileImage)
	{
		m_profileImage = profileImage;
	}
	public String getProfileImage()
	{
		return m_profileImage;
	}
	
	/**
	 * A key that is missing or mapped to null gives m_empty, i.e. "".
	 */
	public String getOtherInfo(String key)
	{
		String result = m_otherInfo.get(key);
		if ( result==null )
			result = m_empty;
		return result;
	}
	public void setOtherInfo(String key,String value)
	{
		m_otherInfo.put(key, value);
	}
	/**
	 * Returns the live map, so changes made by the caller affect this account.
	 */
	public HashMap<String,String> getOtherInfo()
	{
		return m_otherInfo;
	}
	
	/**
	 * Null friends are skipped, so getFriendsSize counts only stored entries.
	 */
	protected void addFriend(RkFriend friend)
	{
		if ( friend != null )
			m_friends.add(friend);
	}
	public int getFriendsSize()
	{
		return m_friends.size();
	}
	/**
	 * An index at or past the end gives null; for example, with two friends, index 2 returns null.
	 */
	public RkFriend getFriend(int index)
	{
		RkFriend result = null;
		if ( index >= m_friends.size() )
		{
			result = null;
		}
		else
		{
			result = m_friends.get(index);
		}
		return result;
	}
	
	public void addFriendId(String id)
	{
		m_FriendIds.add(id);
	}
	public void cleanFriendId()
	{
		m_FriendIds.clear();
	}

	/**
	 * Called by RkAccountCenter.loginAccount right after onAccountCreate.
	 */
	public abstract void loginAccount();
	public abstract void logoutAccount();
	
	public abstract void postStatus(String status);
	/**
	 * Parameters are path then status; RkAccountCenter.postPhoto takes them as (message, path) and
	 * swaps them when queuing.
	 */
	public abstract void postPhoto(String path, String status);
	
	/**
	 * RkAccountHandler calls cleanFriendId as soon as this returns, so m_FriendIds must be read
	 * during this call.
	 */
	public abstract void inviteFriends(String message);
}
