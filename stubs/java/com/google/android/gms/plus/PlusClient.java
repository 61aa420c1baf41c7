// Stand-in for Google Play services' com.google.android.gms.plus.PlusClient (not served): signs in
// with the device's Google account (AccountManager, type com.google) on the main looper. The
// person comes from the account: its user data "id", "displayName" and "gender" (Person gender
// code), else its name and 2 (other). With no connected network a connect fails with
// NETWORK_ERROR, which has no resolution.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient {
	public static final String ACCOUNT_TYPE = "com.google";

	public interface OnAccessRevokedListener {
		void onAccessRevoked(ConnectionResult status);
	}

	public static class Builder {
		private final Context m_context;
		private final GooglePlayServicesClient.ConnectionCallbacks m_callbacks;
		private final GooglePlayServicesClient.OnConnectionFailedListener m_listener;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener listener) {
			m_context = context;
			m_callbacks = callbacks;
			m_listener = listener;
		}

		public Builder setScopes(String... scopes) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(this);
		}
	}

	private final Builder m_builder;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private Account m_account;
	private boolean m_connecting;

	private PlusClient(Builder builder) {
		m_builder = builder;
	}

	public void connect() {
		m_connecting = true;
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				if (!m_connecting) {
					return;
				}
				m_connecting = false;
				Account[] accounts = AccountManager.get(m_builder.m_context).getAccountsByType(ACCOUNT_TYPE);
				NetworkInfo network = ((ConnectivityManager) m_builder.m_context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				if (network == null || !network.isConnected()) {
					m_builder.m_listener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR, null));
				} else if (accounts.length == 0) {
					m_builder.m_listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
							AccountManager.newChooseAccountIntent(null, null, new String[] {ACCOUNT_TYPE}, true, null, null, null, null)));
				} else {
					m_account = accounts[0];
					m_builder.m_callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		m_connecting = false;
		m_account = null;
	}

	public boolean isConnected() {
		return m_account != null;
	}

	public boolean isConnecting() {
		return m_connecting;
	}

	public void clearDefaultAccount() {
		m_account = null;
	}

	public Person getCurrentPerson() {
		if (m_account == null) {
			return null;
		}
		AccountManager manager = AccountManager.get(m_builder.m_context);
		String id = manager.getUserData(m_account, "id");
		String name = manager.getUserData(m_account, "displayName");
		String gender = manager.getUserData(m_account, "gender");
		id = id != null ? id : m_account.name;
		return new Person(id, name != null ? name : m_account.name, gender != null ? Integer.parseInt(gender) : 2,
				new Person.Image("https://lh3.googleusercontent.com/" + Uri.encode(id) + "/photo.jpg?sz=50"));
	}
}
