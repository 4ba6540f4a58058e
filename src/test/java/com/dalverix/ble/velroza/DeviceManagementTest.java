/*
 * Drives the device list, lock-management and settings screens under Robolectric, with a
 * LockStandIn object playing the advertising BLE lock and the app's own services built by the
 * test. host() waits for the app to ask for a service, builds that service from the app's own
 * Intent and records its controller so stopHosted destroys it after each test. lockUp logs in,
 * enables Bluetooth and hosts ZUCONBTService, and key() then writes rows straight into the
 * database the screens read. The dialog helpers (sheet, enter, dlg, txt) always act on the latest
 * dialog, so each must follow the tap that opens it.
 */
package com.dalverix.ble.velroza;

import static org.junit.Assert.*;
import static com.dalverix.ble.velroza.BleLockJobsTest.field;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdeno.db.SqliteDataBaseHelper;
import com.jy.sdk.SdkTools;
import com.standin.lock.LockStandIn;
import com.velroza.service.DeviceDo;
import com.velroza.service.ShakeListener;
import com.velroza.service.ZUCONBTService;
import com.velroza.service.ZUCONBTshakeService;
import com.velroza.service.ble_epb;
import com.velroza.service.deviceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagementTest extends AppHarness {
	/**
	 * Controllers for services started by host() or built directly in settingsRows; hosted.get(0)
	 * is the first service hosted in the test.
	 */
	private final List<ServiceController<?>> hosted = new ArrayList<ServiceController<?>>();

	@After
	public void stopHosted() {
		// Destroying every hosted service here keeps one test's services from running into the
		// next.
		for (ServiceController<?> c : hosted)
			c.destroy();
	}

	/** The host's part: creates and starts a service once the app has asked for it. */
	private <T extends Service> T host(final Class<T> c) throws Exception {
		// A one-element array so the lambda below can record the matching Intent.
		final Intent[] asked = new Intent[1];
		assertTrue(waitFor(() -> {
			Intent i;
			// Drains started-service intents until one has the class's full name as its action.
			// Intents that don't match are consumed and not seen again, and waitFor retries while
			// nothing has matched.
			while (asked[0] == null && (i = shadowOf((Application) app()).getNextStartedService()) != null)
				if (c.getName().equals(i.getAction()))
					asked[0] = i;
			return asked[0] != null;
		}));
		// Built from the app's own Intent so any extras it passed reach onStartCommand; the flags
		// are 0 and the startId is 1.
		ServiceController<T> sc = Robolectric.buildService(c, asked[0]).create().startCommand(0, 1);
		hosted.add(sc);
		return sc.get();
	}

	private static void sheet(String item) {
		// Clicks every child of the latest dialog's item list whose text equals item; a name that
		// matches nothing clicks nothing and fails silently.
		ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.widget_items);
		for (int i = 0; i < items.getChildCount(); i++)
			if (item.equals(((TextView) items.getChildAt(i)).getText().toString()))
				items.getChildAt(i).performClick();
	}

	private static Dialog dlg() {
		return ShadowDialog.getLatestDialog();
	}

	private static String txt(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * Types into the latest dialog's edit field, then presses that dialog's positive button.
	 */
	private static void enter(String text) {
		((EditText) dlg().findViewById(R.id.widget_edit)).setText(text);
		dlg().findViewById(R.id.widget_pos).performClick();
	}

	private static void tap(ListView list, int pos, String item) {
		// A fresh row view for pos is built and clicked with pos as its id. A non-null item then
		// picks that entry from the sheet the click opened.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		if (item != null)
			sheet(item);
	}

	/** Name and status label of each listed key. */
	private static String shown(ListView list) {
		// Each row gives content1, then content3 if present, ending in '|'. The header row has no
		// content3, so it yields just "我的设备|".
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			HashMap<?, ?> m = (HashMap<?, ?>) list.getAdapter().getItem(i);
			b.append(m.get("content1")).append(m.containsKey("content3") ? m.get("content3") : "").append('|');
		}
		return b.toString();
	}

	/** Stores a key the way AutoBondActivity does: a userkey row, and for own locks the service's list too. */
	private static void key(String name, String mac, String type, String start, String end) {
		// For "C8:FD:19:00:00:09" this gives "C8FD19000009", which is both the id's last field and
		// the input to devicemacTodeviceId.
		String hex = mac.replace(":", "");
		ContentValues v = new ContentValues();
		v.put("devicename", name);
		v.put("deviceid", "JY01;JY" + SdkTools.devicemacTodeviceId(hex) + ";" + hex);
		v.put("devicemac", mac);
		v.put("devicetype", type);
		v.put("devicenettype", "0");
		v.put("pushstate", "0");
		v.put("starttime", start);
		v.put("endtime", end);
		v.put("status", "0");
		// Same database name and userkey table the activities query, so rows inserted here appear
		// when a screen is created.
		SQLiteDatabase db = new SqliteDataBaseHelper(app(), "ble_zuconapkdb").getWritableDatabase();
		db.insert("userkey", null, v);
		db.close();
		// Only type "1" keys are also added to DeviceDo, with argument 2; type "3" keys exist only
		// as database rows.
		if (type.equals("1")) {
			deviceUtil d = new deviceUtil();
			d.setdeviceId(v.getAsString("deviceid"));
			d.setdeviceMac(mac);
			d.setdevicename(name);
			d.setdeviceType(type);
			d.setstatus("0");
			new DeviceDo(app()).addKey(d, 2);
		}
	}

	/** Logs in, Bluetooth on, the BLE service hosted, a type-1 lock in range. */
	private LockStandIn lockUp(String phone, String mac) throws Exception {
		// The adapter is enabled before login and hosting, so the service sees Bluetooth on from
		// its start.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		logIn(phone);
		host(ZUCONBTService.class);
		return new LockStandIn(mac, 1).advertise();
	}

	/** The lock advertises again; waits for the service's scan to list it as in range. */
	private static void inRange(LockStandIn lock) throws Exception {
		lock.advertise();
		// Waits on the static ble_epb.resultdeviceList filled by the service's scan; any entry
		// ends the wait, whichever device it is.
		assertTrue(waitFor(() -> !ble_epb.resultdeviceList.isEmpty()));
	}

	private static SharedPreferences devicePrefs() {
		// String sets keyed by MAC; deviceList checks the rename entry here and that deleting a
		// key removes its MAC.
		return app().getSharedPreferences("ble_velroza_device_prefernce", 0);
	}

	// Keys listed with type and status labels; expired friend key refused; rename, fast unlock, delete.
	@Test
	public void deviceList() throws Exception {
		// Only the own key (type 1) shares the lock's MAC. The friend keys use other MACs, and
		// 旧门's end date of 2020/12/31 is already past, so it shows the expired label.
		final LockStandIn lock = lockUp("13800000009", "C8:FD:19:00:00:09");
		key("前门", "C8:FD:19:00:00:09", "1", "0000/00/00", "0000/00/00");
		key("朋友门", "C8:FD:19:00:00:0A", "3", "2000/01/01", "2099/12/31");
		key("旧门", "C8:FD:19:00:00:0B", "3", "2020/01/01", "2020/12/31");
		Activity a = Robolectric.setupActivity(DeviceinfoMgActivity.class);
		ListView list = a.findViewById(R.id.DevicelistView);
		// Row 0 is the header, and rows 1 to 3 follow insertion order.
		assertEquals("我的设备|前门正常|朋友门正常|旧门过期|", shown(list));
		assertEquals("朋友分享的权限,权限不可再被分享", ((HashMap<?, ?>) list.getAdapter().getItem(3)).get("content2"));
		// Row 3 is the expired friend key, so quick unlock answers with a message dialog instead
		// of reaching the lock.
		tap(list, 3, "快速开锁");
		assertEquals("此门禁已经过期", txt(dlg(), R.id.widget_msg));
		tap(list, 1, "重命名门禁");
		enter("大门");
		assertEquals("我的设备|大门正常|朋友门正常|旧门过期|", shown(list));
		// The rename is stored in the MAC's set as the prefix "$@!N$@!," followed by the new name.
		assertTrue(devicePrefs().getStringSet("C8:FD:19:00:00:09", null).contains("$@!N$@!,大门"));
		// The lock advertises again before the unlock so the service's scan list holds it.
		inRange(lock);
		tap(list, 1, "快速开锁");
		assertTrue(waitFor(() -> "门开了".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, lock.opens());
		tap(list, 1, "删除");
		// Confirms the delete dialog; both the list row and the MAC's prefs entry must go.
		dlg().findViewById(R.id.widget_pos).performClick();
		assertEquals("我的设备|朋友门正常|旧门过期|", shown(list));
		assertFalse(devicePrefs().contains("C8:FD:19:00:00:09"));
	}

	private static boolean said(int type) {
		// Scans every broadcast sent so far, and the history is not cleared within a test, so once
		// a type has been seen this stays true.
		for (Intent i : shadowOf((Application) app()).getBroadcastIntents())
			if ("android.intent.action.velroza.blereturn".equals(i.getAction()) && i.getIntExtra("type", 0) == type)
				return true;
		return false;
	}

	// Management mode on the lock; cards added (a repeat refused) and deleted; 6-digit passwords; user by number;
	// a link that times out is connected again; exit, also when the lock drops the link instead of answering it.
	@Test
	public void lockManagement() throws Exception {
		// autobonddevice(null) binds the lock first, making this phone its admin before the key
		// row exists.
		final LockStandIn lock = lockUp("13800000010", "C8:FD:19:00:00:10");
		new DeviceDo(app()).autobonddevice(null);
		assertTrue(waitFor(() -> "13800000010".equals(lock.admin())));
		key("后门", "C8:FD:19:00:00:10", "1", "0000/00/00", "0000/00/00");
		inRange(lock);
		final Activity info = Robolectric.setupActivity(DeviceinfoMgActivity.class);
		tap((ListView) info.findViewById(R.id.DevicelistView), 1, "门禁管理");
		final Intent[] to = new Intent[1];
		// The management entry starts AccessManagmentActivity with the lock's MAC in the deviceId
		// extra.
		assertTrue(waitFor(() -> (to[0] = shadowOf(info).getNextStartedActivity()) != null));
		assertEquals("C8:FD:19:00:00:10", to[0].getStringExtra("deviceId"));
		ActivityController<AccessManagmentActivity> mc = Robolectric.buildActivity(AccessManagmentActivity.class, to[0]).setup();
		ListView list = mc.get().findViewById(R.id.access_listview);
		// Row 1 enters card-adding mode; swipes are only sent after broadcast type 2014 has
		// arrived.
		tap(list, 1, null);
		assertTrue(waitFor(() -> said(2014)));
		Dialog cards = dlg();
		for (String card : new String[] { "A1", "B2" })
			assertTrue(lock.swipeCard(card) && waitFor(() -> true));
		// Two new cards give a count of 2 and user number 2. A repeat of A1 only changes the
		// message, and the lock still holds [A1, B2].
		assertEquals("已新增2个用户", txt(cards, R.id.bottom_text));
		assertEquals("用户编号:2", txt(cards, R.id.usernumber_text));
		assertTrue(lock.swipeCard("A1") && waitFor(() -> true));
		assertEquals("用户已存在,重复添加", txt(cards, R.id.usernumber_text));
		assertEquals("[A1, B2]", lock.cards().keySet().toString());
		cards.findViewById(R.id.cancel_imageview).performClick();
		// After cancel, the lock no longer takes a swipe, so swipeCard must come back false.
		assertTrue(waitFor(() -> !lock.swipeCard("C3")));
		tap(list, 2, null);
		// Row 2 enters delete mode, announced by broadcast type 2016.
		assertTrue(waitFor(() -> said(2016)));
		cards = dlg();
		assertTrue(lock.swipeCard("A1") && waitFor(() -> "删除成功".equals(txt(dlg(), R.id.usernumber_text))));
		assertEquals("已删除1个用户", txt(cards, R.id.bottom_text));
		cards.findViewById(R.id.cancel_imageview).performClick();
		tap(list, 3, null);
		// Five digits are refused with a dialog, and the lock's password list stays empty.
		enter("12345");
		assertEquals("请输入6位数字密码", txt(dlg(), R.id.widget_msg));
		waitFor(() -> true);
		assertTrue(lock.passwords().isEmpty());
		// Each password goes in through row 3. Row 4 then deletes 123456, leaving only 654321.
		for (String pw : new String[] { "123456", "654321" }) {
			tap(list, 3, null);
			enter(pw);
			assertTrue(waitFor(() -> lock.passwords().contains(pw)));
		}
		tap(list, 4, null);
		enter("123456");
		assertTrue(waitFor(() -> lock.passwords().toString().equals("[654321]")));
		// Row 5 deletes by user number, and 2 removes B2, the only card left after A1's deletion.
		tap(list, 5, null);
		enter("2");
		assertTrue(waitFor(() -> lock.cards().isEmpty()));
		// No type 2013 broadcast may appear while management is still in progress.
		assertFalse(said(2013));
		ZUCONBTService ble = (ZUCONBTService) hosted.get(0).get();
		// The private callback and gatt are read by reflection so link events can be fed to the
		// service directly.
		BluetoothGattCallback cb = (BluetoothGattCallback) field(ble, "mGattCallback");
		BluetoothGatt dropped = (BluetoothGatt) field(ble, "mBluetoothGatt");
		cb.onConnectionStateChange(dropped, 8, BluetoothProfile.STATE_DISCONNECTED); // status 8: connection timed out
		// After the status-8 disconnect the service must hold a new gatt object, not the dropped
		// one.
		assertTrue(waitFor(() -> field(ble, "mBluetoothGatt") != null && field(ble, "mBluetoothGatt") != dropped));
		waitFor(() -> true);
		BluetoothGatt silent = (BluetoothGatt) field(ble, "mBluetoothGatt");
		((ShadowBluetoothGatt) Shadow.extract(silent)).setGattCallback(cb); // the lock stops answering on this link
		// Leaving the screen while the link is silent must not yet produce type 2013.
		mc.pause().stop().destroy();
		waitFor(() -> true);
		assertFalse(said(2013));
		// The shadow's isConnected is set false by reflection, so the next callback reports a link
		// that is really down.
		java.lang.reflect.Field up = ShadowBluetoothGatt.class.getDeclaredField("isConnected");
		up.setAccessible(true);
		up.set(Shadow.extract(silent), false); // then drops the link
		cb.onConnectionStateChange(silent, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		// Only after the disconnect arrives does type 2013 get broadcast.
		assertTrue(waitFor(() -> said(2013)));
	}

	private static View row(ListView list, int pos) {
		// getChildAt counts only visible children, so the first visible position is subtracted; a
		// row scrolled out of view gives null.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	// MineUIActivity rows 2-5 store the toggles; the chosen sensitivity reaches the shake service; shake off stops listening.
	@Test
	public void settingsRows() throws Exception {
		// An accelerometer is registered so the shake service has a sensor to listen to.
		ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		logIn("13800000017");
		host(ZUCONBTshakeService.class);
		Activity mine = Robolectric.setupActivity(MineUIActivity.class);
		ListView list = mine.findViewById(R.id.selfinfo_list);
		SharedPreferences prefs = app().getSharedPreferences("ble_velroza_access_prefernce", 0);
		assertTrue(sensors.getListeners().isEmpty());
		// Row 4 is clicked twice and ends where it started, while rows 2 and 5 each flip once.
		for (int pos : new int[] { 2, 4, 5, 4 })
			row(list, pos).findViewById(R.id.OnOffCheckBox).performClick();
		waitFor(() -> true);
		assertTrue(prefs.getBoolean("shakeListener", false));
		assertFalse(prefs.getBoolean("onScreen", true));
		assertTrue(prefs.getBoolean("opvoice", false));
		assertEquals(1, sensors.getListeners().size());
		hosted.remove(0).destroy(); // restarted with shake on and no sensitivity chosen yet: it listens
		// Built without the app's Intent, so the new service reads only the stored preferences.
		hosted.add(Robolectric.buildService(ZUCONBTshakeService.class).create().startCommand(0, 1));
		assertEquals(1, sensors.getListeners().size());
		java.lang.reflect.Field f = ShakeListener.class.getDeclaredField("SPEED_SHRESHOLD");
		f.setAccessible(true);
		// Names are indexed mode - 1; mode 3 is chosen before mode 1, so each assertion sees a
		// change.
		String[] modes = { "温柔甩", "普通甩", "用力甩" };
		for (int mode : new int[] { 3, 1 }) {
			tap(list, 3, modes[mode - 1]);
			waitFor(() -> true);
			assertEquals(mode, prefs.getInt("shakeMode", 0));
			assertEquals(modes[mode - 1], ((TextView) row(list, 3).findViewById(R.id.State_Text)).getText().toString());
			// SPEED_SHRESHOLD is static, hence the null target: mode 3 gives 3500 and mode 1 gives
			// 2000.
			assertEquals(mode == 3 ? 3500 : 2000, f.getInt(null));
		}
		// A second click on row 2 turns shake off, and the registered listener must be gone.
		row(list, 2).findViewById(R.id.OnOffCheckBox).performClick();
		waitFor(() -> true);
		assertTrue(sensors.getListeners().isEmpty());
	}
}
