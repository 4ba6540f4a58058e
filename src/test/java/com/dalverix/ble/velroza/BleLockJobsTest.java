/*
 * Runs the lock features end to end under Robolectric. Each test logs a user in, builds the BLE
 * service from the request the app makes, places LockStandIn objects advertising in the shadow
 * Bluetooth stack, and drives the screens or services through clicks, sensor events and
 * broadcasts. Results are read from toasts, the bytes last written to a lock's GATT, the lock's
 * own counters, the database and preferences, and the broadcasts the shadow application recorded.
 * Shared statics such as ble_epb.resultdeviceList fill in the background, so tests wait for them
 * instead of reading them at once.
 */
package com.dalverix.ble.velroza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdeno.db.SqliteDataBaseHelper;
import com.jy.sdk.SdkTools;
import com.standin.lock.LockStandIn;
import com.velroza.service.DeviceDo;
import com.velroza.service.ZUCONBTService;
import com.velroza.service.ZUCONBTshakeService;
import com.velroza.service.ble_epb;
import com.velroza.service.deviceUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BleLockJobsTest extends AppHarness {
	/**
	 * CMD is the action of command broadcasts, which appear after a shake; BACK is the action of
	 * answer broadcasts. last() filters the recorded broadcasts by these actions.
	 */
	private static final String CMD = "android.intent.action.velroza.bleservice.command", BACK = "android.intent.action.velroza.blereturn";
	/**
	 * These are set only by tests that build the service. down() destroys whichever is non-null,
	 * and a test that destroys one itself sets the field to null so it is not destroyed twice.
	 */
	private ServiceController<ZUCONBTService> ble;
	private ServiceController<ZUCONBTshakeService> shake;

	@After
	public void down() {
		if (ble != null)
			ble.destroy();
		if (shake != null)
			shake.destroy();
	}

	private static Application application() {
		return (Application) app();
	}

	// waits until the app has asked Android to start the service of that name
	private static void asked(String name) throws Exception {
		assertTrue(name, waitFor(() -> {
			// getNextStartedService consumes each recorded request, so requests checked before the
			// match are dropped.
			for (Intent i; (i = shadowOf(application()).getNextStartedService()) != null;)
				if (name.equals(i.getAction()))
					return true;
			return false;
		}));
	}

	// logs in; the host then creates and starts the BLE service DeviceDo asked for
	private void up(String phone) throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		logIn(phone);
		asked(ZUCONBTService.SERVICE_NAME);
		// Robolectric only records startService calls, so the service is created and given its
		// first start command here by hand.
		ble = Robolectric.buildService(ZUCONBTService.class).create().startCommand(0, 1);
	}

	// a key for the lock stored as the app stores one, and the lock in range
	private static LockStandIn lock(String mac, String name) {
		// For example, C8:FD:19:00:00:51 gives C8FD19000051, which becomes the last part of the
		// stored device id.
		String hex = mac.replace(":", "");
		deviceUtil d = new deviceUtil();
		d.setdeviceId("JY01;JY" + SdkTools.devicemacTodeviceId(hex) + ";" + hex);
		d.setdeviceMac(mac);
		d.setdevicename(name);
		d.setdeviceType("1");
		// The key is stored through DeviceDo the way the app stores one; the LockStandIn built
		// next advertises at the same MAC.
		new DeviceDo(app()).addKey(d, 2);
		return new LockStandIn(mac, 1).advertise();
	}

	private static String sent(String mac) {
		// A device can have several GATT connections during a test; only the newest connection's
		// last write is returned.
		List<BluetoothGatt> g = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
		return ble_epb.bytesToHexString(((ShadowBluetoothGatt) Shadow.extract(g.get(g.size() - 1))).getLatestWrittenBytes());
	}

	private static void tap(Activity a, int id, String toast) throws Exception {
		// Resetting first means the wait can match only a toast raised by this click. When toast
		// is null, the click is not awaited.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		if (toast != null)
			assertTrue(toast, waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
	}

	private static void idle(long ms) {
		// Advances the main looper's clock and runs every task due by then, so long time-outs pass
		// without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// "type value" of the latest broadcast of that action
	private static String last(String action) {
		// Keeps the last match. A missing type reads 0 and a missing value reads null, so type
		// 2011 with no value gives "2011 null". If no broadcast matches, the result is null.
		String r = null;
		for (Intent i : shadowOf(application()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				r = i.getIntExtra("type", 0) + " " + i.getStringExtra("value");
		return r;
	}

	static Object field(Object o, String name) throws Exception {
		// Finds only fields declared on the object's own class, not inherited ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test // One-tap unlock: none in range, the one in range opens, too soon again; the answers go to this app only
	public void unlockOne() throws Exception {
		up("13900000051");
		MainUiActivity ui = Robolectric.buildActivity(MainUiActivity.class).setup().get();
		tap(ui, R.id.imageView7, "周围没有发现设备");
		LockStandIn a = lock("C8:FD:19:00:00:51", "大门");
		// The background scan fills ble_epb.resultdeviceList, so the next tap waits until the list
		// holds the one lock.
		assertTrue(waitFor(() -> ble_epb.resultdeviceList.size() == 1));
		tap(ui, R.id.imageView7, "门开了");
		assertEquals(1, a.opens());
		// The written frame must be this fixed prefix, then the user's phone number as the hex of
		// its bytes, then a closing 06.
		assertEquals("fe10001101" + ble_epb.bytesToHexString("13900000051".getBytes()) + "06", sent("C8:FD:19:00:00:51"));
		// A second tap straight away is refused, and the lock's open count stays at one.
		tap(ui, R.id.imageView7, "开锁太过于频繁,休息一下吧");
		assertEquals(1, a.opens());
		for (Intent i : shadowOf(application()).getBroadcastIntents())
			if (BACK.equals(i.getAction()))
				assertEquals(app().getPackageName(), i.getPackage());
	}

	@Test // Two locks in range: the choose dialog lists both, the chosen one opens
	public void unlockChosen() throws Exception {
		up("13900000052");
		LockStandIn a = lock("C8:FD:19:00:00:52", "前门"), b = lock("C8:FD:19:00:00:53", "后门");
		MainUiActivity ui = Robolectric.buildActivity(MainUiActivity.class).setup().get();
		assertTrue(waitFor(() -> ble_epb.resultdeviceList.size() == 2));
		tap(ui, R.id.imageView7, null);
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.widget_list);
		// The test does not fix the row order, so it first finds which row holds 后门 and then
		// checks both rows.
		int i = list.getAdapter().getItem(0).equals("后门") ? 0 : 1;
		assertEquals("后门", list.getAdapter().getItem(i));
		assertEquals("前门", list.getAdapter().getItem(1 - i));
		// The click passes no view, and position and id are both i; only lock b may open.
		list.performItemClick(null, i, i);
		assertTrue(waitFor(() -> "门开了".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, b.opens());
		assertEquals(0, a.opens());
	}

	@Test // The home screen destroyed while the choose dialog is open stops its unlock timer
	public void unlockTimerStopsOnDestroy() throws Exception {
		up("13900000054");
		lock("C8:FD:19:00:00:54", "前门");
		lock("C8:FD:19:00:00:55", "后门");
		ActivityController<MainUiActivity> home = Robolectric.buildActivity(MainUiActivity.class).setup();
		assertTrue(waitFor(() -> ble_epb.resultdeviceList.size() == 2));
		tap(home.get(), R.id.imageView7, null);
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
		home.pause().stop().destroy();
		// uiHandle is private, so it is read by reflection. The destroyed screen must leave no
		// message of what 2 pending.
		assertFalse(((Handler) field(home.get(), "uiHandle")).hasMessages(2));
	}

	@Test // Auto-bind: none around; the lock binds to this user, is named and stored; again: already bound
	public void autoBind() throws Exception {
		up("13900000061");
		AutoBondActivity a = Robolectric.buildActivity(AutoBondActivity.class).setup().get();
		TextView state = a.findViewById(R.id.Search_stateTextView);
		tap(a, R.id.search_image, null);
		// With no lock advertising, 8.5 s of looper time lets the search give up and show its
		// toast.
		idle(8500);
		assertEquals("周围没有发现可绑定的设备", ShadowToast.getTextOfLatestToast());
		// The lock starts advertising only after the failed search, so the next search finds it.
		LockStandIn lock = new LockStandIn("C8:FD:19:00:00:61", 2).advertise();
		tap(a, R.id.search_image, null);
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
		assertEquals("绑定成功", state.getText().toString());
		assertEquals("13900000061", lock.admin());
		assertEquals("fe10001002" + ble_epb.bytesToHexString("13900000061".getBytes()), sent("C8:FD:19:00:00:61"));
		// The latest dialog is the naming prompt. Typing a name and pressing its positive button
		// stores the key under that name.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.widget_edit)).setText("车库");
		d.findViewById(R.id.widget_pos).performClick();
		// The stored id has the same form as in lock() but with the JY02 prefix. The row must hold
		// the typed name, the MAC and type 2.
		Cursor c = new SqliteDataBaseHelper(app(), "ble_zuconapkdb").getReadableDatabase().rawQuery(
				"select devicename, devicemac, devicetype from userkey where deviceid = ?",
				new String[] { "JY02;JY" + SdkTools.devicemacTodeviceId("C8FD19000061") + ";C8FD19000061" });
		assertTrue(c.moveToFirst());
		assertEquals("车库 C8:FD:19:00:00:61 2", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
		assertTrue(app().getSharedPreferences("ble_velroza_device_prefernce", 0).contains("C8:FD:19:00:00:61"));
		tap(a, R.id.search_image, null);
		assertTrue(waitFor(() -> "重复绑定".equals(state.getText().toString())));
	}

	@Test // A search that finds nothing leaves the background scan running: the user's lock is found and opens once in range
	public void autoBindNothingThenUnlock() throws Exception {
		up("13900000063");
		AutoBondActivity a = Robolectric.buildActivity(AutoBondActivity.class).setup().get();
		tap(a, R.id.search_image, null);
		idle(8500);
		assertEquals("周围没有发现可绑定的设备", ShadowToast.getTextOfLatestToast());
		LockStandIn lock = lock("C8:FD:19:00:00:63", "前门");
		assertTrue(waitFor(() -> ble_epb.resultdeviceList.size() == 1));
		// Asking DeviceDo to open automatically must reach the lock once the lock is in the scan
		// list.
		new DeviceDo(app()).autoopendevice("01");
		assertTrue(waitFor(() -> lock.opens() == 1));
	}

	@Test // The BLE service stopped during a bind search stops scanning, and the search's time-out no longer answers
	public void stopDuringSearch() throws Exception {
		up("13900000201");
		// Starts a bind search with no number; idling for 10 ms lets it register its scan
		// callback.
		new DeviceDo(app()).autobonddevice(null);
		idle(10);
		ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
		assertFalse(scanner.getScanCallbacks().isEmpty());
		// Destroying the service must unregister the scan. The field is cleared so down() does not
		// destroy the service again.
		ble.destroy();
		ble = null;
		assertTrue(scanner.getScanCallbacks().isEmpty());
		// Old broadcasts are cleared so the null check below sees only what arrives after the
		// service stopped.
		shadowOf(application()).clearBroadcastIntents();
		idle(8500);
		assertNull(last(BACK));
	}

	@Test // A lock bound by another admin is refused and not stored; once released, the next search binds it
	public void autoBindOthers() throws Exception {
		up("13900000062");
		LockStandIn lock = new LockStandIn("C8:FD:19:00:00:62", 1).boundTo("13900000069").advertise();
		AutoBondActivity a = Robolectric.buildActivity(AutoBondActivity.class).setup().get();
		TextView state = a.findViewById(R.id.Search_stateTextView);
		tap(a, R.id.search_image, "此设备已有管理员绑定");
		assertEquals("没有权限", state.getText().toString());
		assertFalse(app().getSharedPreferences("ble_velroza_device_prefernce", 0).contains("C8:FD:19:00:00:62"));
		lock.boundTo(null);
		tap(a, R.id.search_image, null);
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
		assertEquals("绑定成功", state.getText().toString());
		assertEquals("13900000062", lock.admin());
	}

	@Test // A shake past the chosen threshold asks the service to open ("02"), with sound and vibration; stopped, it no longer listens
	public void shakeUnlock() throws Exception {
		SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the shake service is created, so the service has a
		// sensor to listen to.
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		logIn("13900000211");
		// The toggles are written before the test waits for the shake service request and builds
		// the service.
		app().getSharedPreferences("ble_velroza_access_prefernce", 0).edit().putBoolean("shakeListener", true)
				.putInt("shakeMode", 2).putBoolean("opvoice", true).commit();
		asked(ZUCONBTshakeService.SERVICE_NAME);
		shake = Robolectric.buildService(ZUCONBTshakeService.class).create().startCommand(0, 1);
		float[][] moves = { { 0, 0, 0 }, { 40, 40, 0 }, { -40, -40, 150 } }; // speeds 2828 then 9395: mode 2 needs 3000
		for (float[] m : moves) {
			// This is checked before each event, so neither of the first two samples may send a
			// command.
			assertNull(last(CMD));
			// Spaces the samples about 200 ms apart in real time.
			Thread.sleep(200);
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(m).build());
		}
		assertEquals("1000 02", last(CMD));
		// The vibrator must have run for 300 ms, and the service's private soundPool must have
		// played the shake sound.
		assertEquals(300, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertTrue(shadowOf((SoundPool) field(shake.get(), "soundPool")).wasResourcePlayed(R.raw.sharkvioce1));
		app().sendBroadcast(new Intent(BACK).putExtra("type", 2001).putExtra("value", "02")); // failed: listen again in 3 s
		idle(10);
		// The service is destroyed inside the 3 s wait; idling past that wait must leave no sensor
		// listener registered.
		shake.destroy();
		shake = null;
		idle(3500);
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}

	@Test // Screen on with the toggle set and one lock in range: it opens
	public void screenOnUnlock() throws Exception {
		up("13900000221");
		// The toggle is set before the screen-on broadcast, which must open the only lock in
		// range.
		app().getSharedPreferences("ble_velroza_access_prefernce", 0).edit().putBoolean("onScreen", true).commit();
		LockStandIn a = lock("C8:FD:19:00:02:21", "单元门");
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(waitFor(() -> a.opens() == 1));
		assertEquals("2000 02", last(BACK));
	}

	@Test // ZUCONBTService: each reply code of the lock and each time-out becomes its answer broadcast
	public void serviceReplies() throws Exception {
		up("13900000091");
		String mac = "C8:FD:19:00:00:91";
		lock(mac, "侧门");
		assertTrue(waitFor(() -> ble_epb.resultdeviceList.size() == 1));
		((ShadowBluetoothDevice) Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)))
				.setGattConnectionInterceptor(null); // the lock stops answering
		DeviceDo dd = new DeviceDo(app());
		// With the lock silent, each request waits out its time-out: 4.5 s for the open and the
		// management request, and 8.5 s for the bind search.
		dd.derictopenLockBydeviceMac(mac);
		idle(4500);
		assertEquals("2001 00", last(BACK));
		dd.intoDeviceManagmentMode(mac);
		idle(4500);
		assertEquals("2011 null", last(BACK));
		dd.removeDeviceBydeviceMac(mac, 0);
		dd.autobonddevice("13900000091");
		idle(8500);
		assertEquals("2005 null", last(BACK));
		// Replies are fed directly into the BLE service's private GATT callback, which is read by
		// reflection.
		BluetoothGattCallback cb = (BluetoothGattCallback) field(ble.get(), "mGattCallback");
		// Each entry is a reply payload in hex, then =, then the expected last(BACK), with single
		// quotes written in place of the JSON's double quotes. Order matters, because the same
		// payload can expect different answers: 0401 00 gives 2015 first and 2025 after the 0411
		// reply, and 0501 00 gives 2017 first and 2026 later.
		String[] replies = { "0110 00=2000 00", "0101 00=2001 00", "0211 00=2028 null", "0201 00=2028 null",
				"0310 00=2012 null", "0301 00=2011 null", "0401 00=2015 null", "0410 00=2014 null",
				"0410 00 01 00 03=2018 {'eMsg':'ok','number':'3'}", "0410 00 01 00 80=2018 {'eMsg':'ok','number':'128'}",
				"0410 00 00 00 00=2018 {'eMsg':'repeat','number':'illegal'}",
				"0411 00=2020 null", "0410 00=2014 null", "0401 00=2025 null", "0501 00=2017 null", "0510 00=2016 null",
				"0510 00 01 00 02=2021 {'eMsg':'ok','number':'2'}", "0510 00 01 80 02=2021 {'eMsg':'ok','number':'32770'}",
				"0501 00=2026 null", "0510 00=2016 null",
				"0511 00=2023 null", "1001 00=2013 null" };
		for (String r : replies) {
			String[] p = r.split("=");
			String hex = p[0].replace(" ", "");
			// A frame is four header bytes plus the payload: for 0110 00, the hex 011000 gives
			// three bytes, so f is seven bytes long.
			byte[] f = new byte[4 + hex.length() / 2];
			f[0] = (byte) 0xFE;
			f[1] = 0x10;
			// Byte 3 holds the whole frame length, 7 in that example, and byte 2 stays 0.
			f[3] = (byte) f.length;
			for (int i = 4; i < f.length; i++)
				f[i] = (byte) Integer.parseInt(hex.substring(2 * i - 8, 2 * i - 6), 16);
			BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(LockStandIn.CHARACTERISTIC, 0, 0);
			ch.setValue(f);
			// Broadcasts are cleared for each reply so last() reports only this frame's answer;
			// the entry itself serves as the assertion message.
			shadowOf(application()).clearBroadcastIntents();
			cb.onCharacteristicChanged(null, ch);
			idle(10);
			assertEquals(r, p[1].replace("'", "\""), last(BACK));
		}
	}
}
