// Stand-in for the Baidu location SDK's LocationClient: start() reports the city named by the
// "location.city" system property to the registered listeners, and nothing when it is unset.
package com.baidu.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();

	public LocationClient(Context context) {
	}

	public void setAK(String ak) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		String city = System.getProperty("location.city");
		if (city == null)
			return;
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(new BDLocation(city, BDLocation.TypeNetWorkLocation));
		}
	}
}
