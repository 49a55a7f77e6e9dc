/*
 * Reads the app's version name from the package manager; on any failure it logs the exception and
 * returns an empty string.
 */
package com.torsavio.partial;

import android.content.Context;

import com.torsavio.cloud.Tools;

public class DatabaseManagerV1 {
	/** 应用的版本名称 */
	public static String get_appver(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		return "";
	}
}
