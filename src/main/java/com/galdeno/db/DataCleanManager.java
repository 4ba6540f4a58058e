package com.galdeno.db;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Wipes the app's local data on logout.
 */
public class DataCleanManager {

	/**
	 * Deletes one file of the shared_prefs folder, given as "name.xml". The preferences are
	 * cleared first, so copies already held in memory are emptied too.
	 */
	public static void cleanSharedPreference(Context context, String fileName) {
		String name = fileName.endsWith(".xml") ? fileName.substring(0, fileName.length() - 4) : fileName;
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
		new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"), fileName).delete();
	}

	public static void cleanDatabases(Context context) {
		deleteFiles(context.getDatabasePath("x").getParentFile());
	}

	public static void cleanInternalCache(Context context) {
		deleteFiles(context.getCacheDir());
	}

	public static void cleanExternalCache(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			deleteFiles(context.getExternalCacheDir());
		}
	}

	/** Deletes everything inside dir, keeping dir itself. */
	private static void deleteFiles(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		for (File file : dir.listFiles()) {
			deleteFiles(file);
			file.delete();
		}
	}
}
