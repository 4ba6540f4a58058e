// Stand-in for the EspTouch SDK's IEsptouchListener: told of each device that joined.
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
	void onEsptouchResultAdded(IEsptouchResult result);
}
