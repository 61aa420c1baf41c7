/*
 * Signs a user in through the Google+ client of Google Play services and copies the signed-in
 * person's profile into the inherited account fields. loginAccount checks that Play services are
 * available and then calls connectGPlus. connectGPlus either connects the client or, once a failed
 * connect has left a resolvable result in m_ConnectionResult, starts that result's resolution
 * activity. That activity's result returns through onActivityResult, which reconnects on success
 * or fails the login on any other result code. onAccountCreate must run first, because every other
 * method uses m_PlusClient.
 */
package com.rk.account.gplus;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.rk.lib.account.RkAccount;

/**
 * Google+ sign-in account. It is its own connection and failure listener, so every failed connect
 * that has a resolution comes back into connectGPlus; one without fails the login.
 */
public class GPlusAccount extends RkAccount implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, PlusClient.OnAccessRevokedListener {
	protected PlusClient m_PlusClient;
	/**
	 * Holds the last failed connect that has a resolution. Nothing here clears it, so once it is
	 * set every later connectGPlus starts the resolution instead of a plain connect.
	 */
	protected ConnectionResult m_ConnectionResult;
	/**
	 * These are the request codes that onActivityResult reacts to; results with any other code are
	 * ignored.
	 */
	private static final int REQUEST_CODE_SIGN_IN = 1;
    private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2;
	
	@Override
	public void onAccountCreate(Bundle savedInstanceState) {
		// This object is passed as both the connection callback and the failure listener, so each
		// connect attempt ends in onConnected or onConnectionFailed.
		m_PlusClient = new PlusClient.Builder(getCocos2dxActivity(), this, this).setScopes("profile").build();
	}

	@Override
	public void onAccessRevoked(ConnectionResult event) {
		// A failed revoke disconnects the client first; in both cases connect runs again
		// afterwards.
		if (!event.isSuccess()) {
			m_PlusClient.disconnect();
		}
		m_PlusClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Person person = m_PlusClient.getCurrentPerson();
		if (person == null) {
			onLoginFinished(LoginFaile, "person is null");
			return;
		}
		String imageUrl = person.getImage().getUrl();
		// request a 200px avatar instead of the default size
		String szKey = "sz=";
		// Keeps the URL up to and including "sz=", puts 200 after it and drops everything that
		// followed; for example ".../photo.jpg?sz=50" becomes ".../photo.jpg?sz=200". A URL
		// without "sz=" is kept unchanged.
		int index = imageUrl.indexOf(szKey);
		if (index != -1) {
			imageUrl = imageUrl.substring(0, index + szKey.length()) + "200";
		}
		String id = person.getId();
		String name = person.getDisplayName();
		// Gender is stored as the decimal string of the integer code that Person returns.
		String gender = Integer.toString(person.getGender());
		Log.d("", "GPlusAccount " + id + " image "+imageUrl+" name " + name+ " gender "+gender);
		this.setGender(gender);
		this.setId(id);
		this.setName(name);
		this.setProfileImage(imageUrl);
		this.onLoginFinished(LoginScueess, "");
	}

	@Override
	public void onDisconnected() {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A failure with no resolution ends the login and reports the error code. A failure with
		// one is stored, so that connectGPlus launches its resolution.
		if (!result.hasResolution()) {
			onLoginFinished(LoginFaile, "connection failed " + result.getErrorCode());
			return;
		}
		m_ConnectionResult = result;
		connectGPlus();
	}
	
	@Override
	public void loginAccount() {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getCocos2dxActivity()) != ConnectionResult.SUCCESS) {
            this.onLoginFinished(LoginFaile, "no support google services");
        } else {
        	this.connectGPlus();
        }
	}
	
	protected void connectGPlus() {
		if (m_ConnectionResult == null) {
			m_PlusClient.connect();
		} else {
			try {
                // The activity's result comes back to onActivityResult under REQUEST_CODE_SIGN_IN.
                // If the intent cannot be sent, the code falls back to a plain connect.
                m_ConnectionResult.startResolutionForResult(getCocos2dxActivity(), REQUEST_CODE_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                m_PlusClient.connect();
            }
		}
	}

	@Override
	public void logoutAccount() {
		// Only a connected client clears its default account; otherwise logout does nothing.
		if (m_PlusClient.isConnected()) {
			m_PlusClient.clearDefaultAccount();
	        m_PlusClient.disconnect();
		}
	}
	
	@Override
	public void postStatus(String status) {

	}

	@Override
	public void postPhoto(String filePath, String status) {
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SIGN_IN || requestCode == REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES) {
			boolean connected = m_PlusClient.isConnected();
			boolean connecting = m_PlusClient.isConnecting();
			// After an OK result it connects only if the client is neither connected nor
			// connecting, so no second connect is issued. Any other result code disconnects the
			// client and fails the login.
			if (resultCode == Activity.RESULT_OK && !connected && !connecting) {
                m_PlusClient.connect();
			} else if (resultCode != Activity.RESULT_OK) {
		        m_PlusClient.disconnect();
		        onLoginFinished(LoginFaile, "activity result canceled");
			}
		}
	}

	@Override
	public void inviteFriends(String message) {
		
	}


}
