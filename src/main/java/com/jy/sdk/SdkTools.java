package com.jy.sdk;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SdkTools {

	public static int getSDKVersionNumber() {
		return Build.VERSION.SDK_INT;
	}

	/** Now, as "yyyy-MM-dd HH:mm:ss". */
	public static String getDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/**
	 * Key-expiry check: true while today lies within start..end (both days included), written
	 * "yyyy/MM/dd"; false outside it or when a date cannot be read.
	 */
	public static boolean check_keytimeout(String starttime, String endtime) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		format.setLenient(false);
		try {
			Date today = format.parse(format.format(new Date()));
			return !today.before(format.parse(starttime)) && !today.after(format.parse(endtime));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The number part of a lock's id: the 12 hex digits of its MAC ("AABBCCDDEEFF") read as one
	 * 48-bit number, in 15 decimal digits.
	 */
	public static String devicemacTodeviceId(String macHex) {
		return String.format(Locale.US, "%015d", Long.parseLong(macHex, 16));
	}

	/**
	 * "JY01;JY<number>;AABBCCDDEEFF" back to the Bluetooth address "AA:BB:CC:DD:EE:FF".
	 */
	public static String deviceIdtodeviceMac(String deviceId) {
		String hex = deviceId.substring(deviceId.lastIndexOf(';') + 1).toUpperCase(Locale.US);
		StringBuilder mac = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2) {
			if (i > 0) {
				mac.append(':');
			}
			mac.append(hex, i, Math.min(i + 2, hex.length()));
		}
		return mac.toString();
	}
}
