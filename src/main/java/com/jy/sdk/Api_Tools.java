/*
 * Platform helpers; one checks whether a given service is running.
 */
package com.jy.sdk;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

public class Api_Tools {

	/** Whether a service of this class name is running. */
	public static boolean isServiceExisted(Context context, String className) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
			// Compares the fully qualified class name exactly, so a simple class name never
			// matches.
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}
}
