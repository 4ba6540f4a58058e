// Stand-in for the Baidu location SDK's GeofenceClient; the app only creates one.
package com.baidu.location;

import android.content.Context;

public class GeofenceClient {
	public GeofenceClient(Context context) {
	}
}
