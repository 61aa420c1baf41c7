// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served):
// a connect outcome; its resolution is an activity that the caller starts for a result.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int NETWORK_ERROR = 7;

	private final int m_errorCode;
	private final Intent m_resolution;

	public ConnectionResult(int errorCode, Intent resolution) {
		m_errorCode = errorCode;
		m_resolution = resolution;
	}

	public boolean isSuccess() {
		return m_errorCode == SUCCESS;
	}

	public boolean hasResolution() {
		return m_resolution != null;
	}

	public int getErrorCode() {
		return m_errorCode;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (m_resolution == null) {
			throw new IntentSender.SendIntentException("no resolution for " + m_errorCode);
		}
		// Starts an Intent directly; Play services resolves through a PendingIntent sender.
		activity.startActivityForResult(m_resolution, requestCode);
	}
}
