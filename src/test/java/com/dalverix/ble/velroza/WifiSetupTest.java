/*
 * Walks the device-provisioning screens end to end under Robolectric, relying on AppHarness for
 * app() and waitFor. Each screen is built from the intent the previous one started: next reads
 * that intent and cls turns its component into a class for comparison. wifi fakes the phone's
 * current connection through the WifiManager shadow and must be called before the screen that
 * reads it is built. The EspTouch steps point the esptouch.port system property at a
 * WifiDeviceStandIn that answers only the right SSID and password. They then point it at a silent
 * socket to test cancelling and leaving while a task waits. The property is cleared at the end.
 */
package com.dalverix.ble.velroza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.standin.device.WifiDeviceStandIn;
import com.welvelix.Constants;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest extends AppHarness {

	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static Class<?> cls(Intent i) throws Exception {
		return Class.forName(i.getComponent().getClassName());
	}

	private static void wifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID("11:22:33:44:55:66");
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	// Guide, Wi-Fi step (no network refused), EspTouch: success then MainActivity; wrong password: fail screen; cancel: guide; back arrow: the task stops and nothing opens later.
	@Test
	public void provisionsDevice() throws Exception {
		Activity guide = Robolectric.setupActivity(BondDeviceActivity.class);
		guide.findViewById(R.id.nextbutton).performClick();
		Intent toWifi = next(guide);
		assertEquals(SetWifiActivity.class, cls(toWifi));
		// The "<unknown ssid>" value is the no-network case; the next click must raise a toast and
		// start nothing.
		wifi("<unknown ssid>");
		Activity set = Robolectric.buildActivity(SetWifiActivity.class, toWifi).setup().get();
		set.findViewById(R.id.wifi_next_button).performClick();
		assertEquals("请先连接WiFi网络", ShadowToast.getTextOfLatestToast());
		assertNull(next(set));
		// The SSID is given quoted, the form Android's WifiInfo uses for a named network; the
		// activity is rebuilt so it reads the new connection.
		wifi("\"HomeNet\"");
		set = Robolectric.buildActivity(SetWifiActivity.class, toWifi).setup().get();
		((EditText) set.findViewById(R.id.wifi_pass_edit)).setText("secret88");
		set.findViewById(R.id.wifi_next_button).performClick();
		Intent toRun = next(set);
		assertEquals(BondDeviceProccessActivity.class, cls(toRun));
		// The typed password is stored under Constants.WIFI_PASS before the process screen is
		// started.
		assertEquals("secret88", app().getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, 0).getString(Constants.WIFI_PASS, ""));

		WifiDeviceStandIn device = new WifiDeviceStandIn("aa:bb:cc:dd:ee:01", "HomeNet", "secret88").start();
		// The EsptouchTask stub reads this property with Integer.getInteger, so it must be set
		// before the process activity starts its task.
		System.setProperty("esptouch.port", "" + device.port());
		final Activity run = Robolectric.buildActivity(BondDeviceProccessActivity.class, toRun).setup().get();
		assertTrue(waitFor(() -> run.isFinishing()));
		assertTrue(device.joined());
		Intent toDone = next(run);
		assertEquals(BondDeviceSuccessActivity.class, cls(toDone));
		Activity done = Robolectric.buildActivity(BondDeviceSuccessActivity.class, toDone).setup().get();
		done.findViewById(R.id.savebutton).performClick();
		assertEquals(MainActivity.class, cls(next(done)));
		final Activity failing = Robolectric.buildActivity(BondDeviceProccessActivity.class,
				new Intent(toRun).putExtra("apPassword", "wrong999")).setup().get();
		assertTrue(waitFor(() -> failing.isFinishing()));
		assertEquals(BondDeviceFailActivity.class, cls(next(failing)));
		// Once the run has failed, no callback of the activity's runnable may still be pending on
		// its handler.
		assertFalse(((BondDeviceProccessActivity) failing).handler.hasCallbacks(((BondDeviceProccessActivity) failing).runnable));
		device.stop();

		// This socket never answers, so a task keeps waiting. The 3-second timeout makes each
		// receive below throw rather than hang if no task sends.
		DatagramSocket mute = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		mute.setSoTimeout(3000);
		System.setProperty("esptouch.port", "" + mute.getLocalPort());
		Activity cancelled = Robolectric.buildActivity(BondDeviceProccessActivity.class, toRun).setup().get();
		// Receiving the task's packet shows the task is already waiting for answers before cancel
		// is pressed.
		mute.receive(new DatagramPacket(new byte[512], 512));
		cancelled.findViewById(R.id.nextbutton).performClick();
		assertEquals(BondDeviceActivity.class, cls(next(cancelled)));
		assertTrue(cancelled.isFinishing());
		// The pause gives the interrupted task time to return, so a screen it might start late
		// would show up in the check below.
		Thread.sleep(300);
		waitFor(() -> true);
		assertNull(next(cancelled));
		BondDeviceProccessActivity left = Robolectric.buildActivity(BondDeviceProccessActivity.class, toRun).setup().get();
		mute.receive(new DatagramPacket(new byte[512], 512));
		left.findViewById(R.id.Back_Image).performClick();
		assertTrue(left.isFinishing());
		// 2.5 seconds exceeds the stub task's 2-second wait, so even a task that kept waiting has
		// ended before nothing-started is checked.
		Thread.sleep(2500);
		waitFor(() -> true);
		assertNull(next(left));
		assertFalse(left.handler.hasCallbacks(left.runnable));
		mute.close();
		System.clearProperty("esptouch.port");
	}
}
