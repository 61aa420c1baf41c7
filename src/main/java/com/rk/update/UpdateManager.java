package com.rk.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.rk.lib.http.RkHttpFileDownload;

import java.io.File;
import java.util.HashMap;

/**
 * Offers the server's newer version (verName, verContent) in a dialog. With forceUpdate "1" the
 * dialog has no way to skip it. Choosing the update downloads verUrl through RkHttpCenter's queue
 * and hands the saved file to the package installer; a failed download opens nothing.
 */
public class UpdateManager {
	private Activity m_activity;
	private HashMap<String, String> m_data;

	public UpdateManager(Activity activity, HashMap<String, String> data) {
		m_activity = activity;
		m_data = data;
	}

	public void checkUpdateInfo() {
		// Only the exact text "1" forces the update. A missing key or any other value leaves it
		// optional.
		boolean force = "1".equals(m_data.get("forceUpdate"));
		AlertDialog.Builder builder = new AlertDialog.Builder(m_activity)
			.setTitle(m_data.get("verName"))
			.setMessage(m_data.get("verContent"))
			.setCancelable(!force)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					download();
				}
			});
		if (!force) {
			builder.setNegativeButton(android.R.string.cancel, null);
		}
		builder.show();
	}

	/** Saves verUrl under its own file name in the app's external files directory. */
	private void download() {
		String url = m_data.get("verUrl");
		// Named by the url's last path segment, e.g. ".../RikiPoker-1.1.0.apk" is saved as
		// RikiPoker-1.1.0.apk.
		File file = new File(m_activity.getExternalFilesDir(null), Uri.parse(url).getLastPathSegment());
		new ApkDownload(url, file.getPath()).executeAsyn();
	}

	private class ApkDownload extends RkHttpFileDownload {
		ApkDownload(String url, String fileName) {
			setBaseUrl(url);
			// The full path. didHttpTaskFinish reads it back to point the installer at the file.
			m_fileName = fileName;
		}

		@Override
		public void didHttpTaskFinish() {
			// A failed download ends silently, because the dialog is already gone by then.
			if (!m_isTaskSuccess) {
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(m_fileName)), "application/vnd.android.package-archive");
			// Needed to start the installer as its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			m_activity.startActivity(intent);
		}
	}
}
