/*
 * Runs one Twitter session operation per task. doInBackground calls the session's blocking method
 * for m_type off the UI thread. onPostExecute then calls the matching session completion method on
 * the UI thread. Errors are not carried in the returned object: the session stores them in its own
 * error message, and the completion methods read that message. The logout type has no branch in
 * either dispatcher, so such a task returns null and does nothing when it completes.
 */
package com.rk.account.twitter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import twitter4j.auth.RequestToken;

public class RkTwitterAysnTask extends AsyncTask<String, String, Object>{
	
	public enum RkTwitterAsynTaskType {
		RkTwitterRequestToken,
		RkTwitterAccessToken,
		RkTwitterUpdateStatus,
		RkTwitterUpdatePhotoStauts,
		RkTwitterLogout,
	}

	/**
	 * This default is always replaced, because the only constructor sets the type.
	 */
	protected RkTwitterAsynTaskType m_type = RkTwitterAsynTaskType.RkTwitterRequestToken;
	/**
	 * m_status and m_filePath are read only by the update tasks and must be set before execute.
	 */
	protected String m_status;
	protected String m_filePath;

	public RkTwitterAysnTask (RkTwitterAsynTaskType type) {
		m_type = type;
	}
	
	public void setTwitterAsynTaskType (RkTwitterAsynTaskType type) {
		m_type = type;
	}
	
	public void setStatus(String status) {
		m_status = status;
	}
	
	public void setPhotoPath(String photoPath) {
		m_filePath = photoPath;
	}
	
	@Override
	protected void onPostExecute(Object object) {
		if (m_type == RkTwitterAsynTaskType.RkTwitterRequestToken) {
			this.onRequestTokenExecute(object);
		} else if (m_type == RkTwitterAsynTaskType.RkTwitterAccessToken) {
			this.onAccessTokenExecute(object);
		} else if (m_type == RkTwitterAsynTaskType.RkTwitterUpdateStatus) {
			this.onUpdateStatusExecute(object);
		} else if (m_type == RkTwitterAsynTaskType.RkTwitterUpdatePhotoStauts) {
			this.onUpdatePhotoExecute(object);
		}
	}

	@Override
	protected Object doInBackground(String... params) {

		if (m_type == RkTwitterAsynTaskType.RkTwitterRequestToken) {
			return this.doRequestTokenInBackground(params);
		} else if (m_type == RkTwitterAsynTaskType.RkTwitterAccessToken) {
			return this.doAccessTokenInBackground(params);
		} else if (m_type == RkTwitterAsynTaskType.RkTwitterUpdateStatus) {
			return this.doUpdateStatusInBackground(params);
		} else if (m_type == RkTwitterAsynTaskType.RkTwitterUpdatePhotoStauts) {
			return this.doUpdatePhotosInBackground(params);
		} 
		
		return null;
	}
	
	protected void onRequestTokenExecute(Object object) {
		RkTwitterSession session = RkTwitterSession.getInstance();
	
		// Having a token means the sign-in page can open. Without one the login ends at once, and
		// didLoginFinished reports a failure only if the session recorded an error message.
		if (object != null && object instanceof RequestToken) {
			Activity activity = session.getActivity();
			Intent intent = new Intent();
	    	intent.setClass(activity, RkTwitterActivity.class);
			activity.startActivity(intent);
		} else {
			session.didLoginFinished();
		}
	}
	
	protected Object doRequestTokenInBackground(String... params) {
		RkTwitterSession session = RkTwitterSession.getInstance();
		return session.getRequestToken();
	}
	
	protected void onAccessTokenExecute(Object object) {
		RkTwitterSession session = RkTwitterSession.getInstance();
		// The returned user is ignored here. The session decides success from its error message,
		// and the account reads the user from the session.
		session.didLoginFinished();
	}

	protected Object doAccessTokenInBackground(String... params) {
   	 	RkTwitterSession session = RkTwitterSession.getInstance();
		return session.getUserSync();
	}
	
	protected void onUpdateStatusExecute(Object object) {
		RkTwitterSession session = RkTwitterSession.getInstance();
		session.didUpdateStatusFinish();
	}
	
	protected Object doUpdateStatusInBackground(String... params) {
		RkTwitterSession session = RkTwitterSession.getInstance();
		return session.updateStatusSync(m_status);
	}

	protected void onUpdatePhotoExecute(Object object) {
		 RkTwitterSession session = RkTwitterSession.getInstance();
		 session.didUpdatePhotoFinish();
	}
	
	protected Object doUpdatePhotosInBackground(String... params) {
		RkTwitterSession session = RkTwitterSession.getInstance();
		session.updatePhotoSync(m_status, m_filePath);
		// This always returns null; the outcome of the post reaches the caller only through the
		// session's error message.
		return null;
	}
}
