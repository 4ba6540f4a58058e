// Stand-in for the EspTouch SDK's IEsptouchResult: one provisioning outcome.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
	boolean isSuc();

	boolean isCancelled();

	String getBssid();

	InetAddress getInetAddress();
}
