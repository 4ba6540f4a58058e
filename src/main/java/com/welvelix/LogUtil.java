/*
 * Builds a log tag from a class's simple name, for example "DeviceDo".
 */
package com.welvelix;

public class LogUtil {    

	public static String makeLogTag(Class<?> cls) {
		return cls.getSimpleName();
	}
}
