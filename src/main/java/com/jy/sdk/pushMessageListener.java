/*
 * Declares one callback taking a type code, message text and time.
 */
package com.jy.sdk;

public interface pushMessageListener {

	void onStateChange(int type, String msg, String time);

}
