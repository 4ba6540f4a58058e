// Stand-in for the Baidu location SDK's BDNotifyListener (position reminders).
package com.baidu.location;

public abstract class BDNotifyListener {
	public void onNotify(BDLocation location, float distance) {
	}
}
