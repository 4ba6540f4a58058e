// Stand-in for the EspTouch SDK's IEsptouchTask (Wi-Fi provisioning of an ESP device).
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
	void setEsptouchListener(IEsptouchListener esptouchListener);

	List<IEsptouchResult> executeForResults(int expectTaskResultCount);

	void interrupt();
}
