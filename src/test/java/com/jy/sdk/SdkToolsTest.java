package com.jy.sdk;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class SdkToolsTest {

	private static String day(int offset) {
		return new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
	}

	// Key period: inside, both bounds included, outside on either side, unreadable dates refused.
	@Test
	public void keyPeriod() {
		assertTrue(SdkTools.check_keytimeout(day(-3), day(3)));
		assertTrue(SdkTools.check_keytimeout(day(0), day(0)));
		assertFalse(SdkTools.check_keytimeout(day(-9), day(-1)));
		assertFalse(SdkTools.check_keytimeout(day(1), day(9)));
		assertFalse(SdkTools.check_keytimeout(day(3), day(-3)));
		assertFalse(SdkTools.check_keytimeout("0000/00/00", "0000/00/00"));
		assertFalse(SdkTools.check_keytimeout("2020-01-01", day(3)));
	}

	// Lock ids as ble_epb builds them ("JY0<type>;JY<15 digits>;<MAC hex>") and back to the MAC.
	@Test
	public void idAndMac() {
		assertEquals("220989371711497", SdkTools.devicemacTodeviceId("C8FD19000009"));
		assertEquals("000000000000001", SdkTools.devicemacTodeviceId("000000000001"));
		assertEquals("281474976710655", SdkTools.devicemacTodeviceId("FFFFFFFFFFFF"));
		assertEquals("C8:FD:19:00:00:09", SdkTools.deviceIdtodeviceMac("JY01;JY220989371711497;C8FD19000009"));
		assertEquals("C8:FD:19:00:00:0A", SdkTools.deviceIdtodeviceMac("JY02;JY220989371711498;c8fd1900000a"));
	}
}
