package com.rk.update;

import android.content.Context;
import android.content.pm.PackageManager;

public class Config {

	/**
	 * The installed package's versionName, or "" when the package manager does not know it.
	 */
	public static String getVerName(Context context) {
		try {
			// Flags 0 are enough, since only the version fields of the basic package info are
			// read.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The installed package's versionCode, or -1 when the package manager does not know it.
	 */
	public static int getVerCode(Context context) {
		try {
			// Same lookup as getVerName, so both agree on which package they describe.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
	}
}
