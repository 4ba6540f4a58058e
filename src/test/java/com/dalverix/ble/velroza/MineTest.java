/*
 * Drives MineUIActivity's settings rows under Robolectric against the harness server. Tests seed
 * the app's SQLite tables userkey and keyshare, tap rows of selfinfo_list by position and wait for
 * the message dialog. They then check the local tables, the ZUCONBTService key list and
 * preferences, and the server-side backup read back with getuserdeviceapi. elsewhere() logs the
 * same account in with a fresh API token, so the server refuses the token the screen holds; that
 * is how the failure paths are reached.
 */
package com.dalverix.ble.velroza;

import static com.dalverix.ble.velroza.MessagesTest.dialogText;
import static com.dalverix.ble.velroza.MessagesTest.id;
import static com.dalverix.ble.velroza.MessagesTest.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;

import com.config.Constants;
import com.galdeno.db.SqliteDataBaseHelper;
import com.jy.sdk.SdkTools;
import com.jy.sdk.post;
import com.standin.lock.LockStandIn;
import com.velroza.service.DeviceDo;
import com.velroza.service.ZUCONBTService;
import com.velroza.service.ble_epb;
import com.velroza.service.deviceUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MineTest extends AppHarness {

	/**
	 * Opens a new helper on the app database for each statement and closes it at once, so the
	 * activity and service see the committed rows through their own connections.
	 */
	static void sql(String sql, Object... args) {
		SQLiteDatabase db = new SqliteDataBaseHelper(app(), "ble_zuconapkdb").getWritableDatabase();
		db.execSQL(sql, args);
		db.close();
	}

	/** A stored key for lock n, as binding or claiming leaves it, also loaded into the service. */
	static void key(int n, String name, String type, String status, String start) {
		// The MAC takes n as a single trailing digit (n=2 gives C8:FD:19:00:00:02), so only n from
		// 0 to 9 yields a well-formed MAC; endtime, pushstate '1' and devicenettype '0' are fixed.
		sql("insert into userkey(deviceid,devicename,devicetype,status,starttime,endtime,devicemac,pushstate,devicenettype) values(?,?,?,?,?,'2099/12/31',?,'1','0')",
				id(n), name, type, status, start, "C8:FD:19:00:00:0" + n);
	}

	static void share(String user, int n, String status) {
		// Rows get username "U"+user, devicename "Door n" and a fixed period; mergeDownload relies
		// on "Door 1" surviving a download.
		sql("insert into keyshare(username,userid,deviceid,devicename,starttime,endtime,updatetime,status) values(?,?,?,?,'2024/01/01','2024/12/31','t',?)",
				"U" + user, user, id(n), "Door " + n, status);
	}

	/**
	 * The service is created and sent a start command before the activity is built, so the screen
	 * finds it already running with the logged-in account.
	 */
	static MineUIActivity mine(String phone) throws Exception {
		logIn(phone);
		Robolectric.buildService(ZUCONBTService.class).create().startCommand(0, 0);
		return Robolectric.buildActivity(MineUIActivity.class).setup().get();
	}

	static Set<String> serviceMacs() {
		// Each key of this preference file is counted as a MAC the service knows; tests only check
		// membership.
		return app().getSharedPreferences("ble_velroza_device_prefernce", 0).getAll().keySet();
	}

	/** The MACs in ZUCONBTService's own key list, sorted. */
	@SuppressWarnings("unchecked")
	static String serviceList() throws Exception {
		// get(null) below works only because userdeivceList is a static field of the service.
		Field f = ZUCONBTService.class.getDeclaredField("userdeivceList");
		f.setAccessible(true);
		List<String> macs = new ArrayList<String>();
		for (deviceUtil d : (List<deviceUtil>) f.get(null))
			macs.add(d.getdeviceMac());
		// Sorting makes the comparison independent of the order in which the service loaded its
		// keys.
		Collections.sort(macs);
		return String.join(" ", macs);
	}

	static void row(MineUIActivity a, int position) {
		// Positions used by the tests: 7 backs up, 8 restores, 9 hands over management.
		shadowOf((ListView) a.findViewById(R.id.selfinfo_list)).performItemClick(position);
	}

	static boolean dialogSays(String text) throws Exception {
		// The widget_msg check skips any newer dialog of another layout, so polling continues
		// until the message dialog with exactly this text is on top.
		return waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.widget_msg) != null && dialogText().equals(text));
	}

	static JSONObject backup(String phone, String token) throws Exception {
		return new JSONObject(post.getuserdeviceapi(phone, token, "YOUR_PRODUCT_ID"));
	}

	/** The account logs in on another phone, so the server refuses the screen's token. */
	static void elsewhere(String phone) throws Exception {
		// A newly registered API token is used for a second login of the same account, after which
		// the server rejects the token stored by the screen.
		post.userLoginPost(phone, "pw123456", new JSONObject(post.ApiRegisterPost(Constants.appId, Constants.appSecrit, Constants.productId))
				.getString("accessToken"));
	}

	// Two keys and two shares are backed up (row 7), then restored twice from the server into emptied tables and the service (row 8); the lock still opens.
	@Test
	public void backUpAndRestore() throws Exception {
		logIn("13900001801");
		// Bluetooth must report enabled so the service can scan for and open the lock at the end
		// of the test.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ServiceController<ZUCONBTService> ble = Robolectric.buildService(ZUCONBTService.class).create().startCommand(0, 0);
		MineUIActivity a = Robolectric.buildActivity(MineUIActivity.class).setup().get();
		// The Front key gets a composite id built from its colon-less MAC; the restore must bring
		// back this exact id.
		String front = "JY01;JY" + SdkTools.devicemacTodeviceId("C8FD19000001") + ";C8FD19000001";
		key(1, "Front", "1", "0", "2020/01/01");
		sql("update userkey set deviceid=? where devicename='Front'", front);
		key(2, "Back", "3", "0", "2020/01/02");
		share("13900001811", 1, "0");
		share("13900001812", 1, "1");
		row(a, 7);
		assertTrue(dialogSays("数据上传成功"));
		// The same access token the screen used, so the backup read below sees what row 7
		// uploaded.
		String token = app().getSharedPreferences("ble_velroza_client_preferences", 0).getString("ACCESSTOKEN", "");
		JSONObject b = backup("13900001801", token);
		assertEquals(2, b.getJSONArray("deviceList").length());
		// The server stores the period as starttime and endtime joined by a hyphen: 2020/01/02 and
		// 2099/12/31 give "2020/01/02-2099/12/31".
		assertEquals("2020/01/02-2099/12/31", b.getJSONArray("deviceList").getJSONObject(1).getString("piroed"));
		assertEquals(2, b.getJSONArray("shareList").length());
		// Both tables are emptied so that only the restore can recreate the rows checked below.
		sql("delete from userkey");
		sql("delete from keyshare");
		for (int i = 0; i < 2; i++) {
			// Keeping the previous dialog stops the second pass from matching the success dialog
			// still shown from the first; the single row per key asserted later shows that
			// restoring twice does not duplicate.
			Dialog before = ShadowDialog.getLatestDialog();
			row(a, 8);
			assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != before) && dialogSays("数据下载成功"));
		}
		// Both restored keys come back with pushstate 1.
		assertEquals(id(2) + ",Back,3,0,2020/01/02,C8:FD:19:00:00:02,1;" + front + ",Front,1,0,2020/01/01,C8:FD:19:00:00:01,1;",
				q("select deviceid,devicename,devicetype,status,starttime,devicemac,pushstate from userkey order by devicename"));
		assertEquals("13900001811,0;13900001812,1;", q("select userid,status from keyshare order by userid"));
		assertEquals("C8:FD:19:00:00:01 C8:FD:19:00:00:02", serviceList());
		assertTrue(serviceMacs().contains("C8:FD:19:00:00:01") && serviceMacs().contains("C8:FD:19:00:00:02"));
		// Once the scan result list holds the advertised lock, autoopendevice must trigger exactly
		// one open on it.
		LockStandIn lock = new LockStandIn("C8:FD:19:00:00:01", 1).advertise();
		assertTrue(waitFor(() -> ble_epb.resultdeviceList.size() == 1));
		new DeviceDo(app()).autoopendevice("01");
		assertTrue(waitFor(() -> lock.opens() == 1));
		ble.destroy();
	}

	// After a restore (row 8), handover to an unregistered number is refused; to a registered one the admin keys and their shares go to the receiver; a refused upload shows 移交失败.
	@Test
	public void handOverManagement() throws Exception {
		// The receiver logs in first so its number is registered; its token is kept to read the
		// receiver's backup, and mine() then logs in the sender.
		String tr = logIn("13900001902");
		MineUIActivity a = mine("13900001901");
		key(1, "Front", "1", "0", "2020/01/01");
		key(2, "Back", "3", "0", "2020/01/01");
		share("13900001911", 1, "0");
		share("13900001912", 1, "1");
		row(a, 8);
		assertTrue(dialogSays("数据下载成功"));
		// The unregistered number goes first, and it must leave both keys in place before the
		// registered number is tried.
		for (String to : new String[] { "13900001999", "13900001902" }) {
			row(a, 9);
			Dialog d = ShadowDialog.getLatestDialog();
			((EditText) d.findViewById(R.id.widget_edit)).setText(to);
			d.findViewById(R.id.widget_pos).performClick();
			if (to.endsWith("999")) {
				assertTrue(dialogSays("接收手机号码没有注册"));
				assertEquals("2;", q("select count(*) from userkey"));
			}
		}
		// After the handover only the type "3" key remains, only the status "1" share stays
		// locally, and the service drops MAC 01 while keeping 02.
		assertTrue(dialogSays("移交成功"));
		assertEquals("Back;", q("select devicename from userkey"));
		assertEquals("13900001912;", q("select userid from keyshare"));
		assertFalse(serviceMacs().contains("C8:FD:19:00:00:01"));
		assertTrue(serviceMacs().contains("C8:FD:19:00:00:02"));
		// The receiver's backup holds lock 1 and both of its shares.
		JSONObject b = backup("13900001902", tr);
		assertEquals(id(1), b.getJSONArray("deviceList").getJSONObject(0).getString("id"));
		assertEquals(2, b.getJSONArray("shareList").length());
		elsewhere("13900001901");
		row(a, 9);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.widget_edit)).setText("13900001902");
		ShadowDialog.getLatestDialog().findViewById(R.id.widget_pos).performClick();
		assertTrue(dialogSays("移交失败"));
		// After the refused handover, no dialog carrying widget_img may remain showing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing() && d.findViewById(R.id.widget_img) != null);
	}

	// Logging out with and without backup clears the data, stops the BLE service and opens LoginActivity.
	@Test
	public void logOut() throws Exception {
		// Pass 1 confirms with widget_pos (backup, then logout); pass 2 uses widget_neg (logout
		// without backup); both must clear everything.
		for (int i = 1; i <= 2; i++) {
			String phone = "1390000200" + i;
			logIn(phone);
			ZUCONBTService s = Robolectric.buildService(ZUCONBTService.class).create().startCommand(0, 0).get();
			MineUIActivity a = Robolectric.buildActivity(MineUIActivity.class).setup().get();
			key(1, "Front", "1", "0", "2020/01/01");
			String token = app().getSharedPreferences("ble_velroza_client_preferences", 0).getString("ACCESSTOKEN", "");
			ListView list = (ListView) a.findViewById(R.id.selfinfo_list);
			// Position 12's view is built straight from the adapter, because the exit button sits
			// inside the row and is clicked rather than the row itself.
			list.getAdapter().getView(12, null, list).findViewById(R.id.Exit_RegisterButton).performClick();
			ShadowDialog.getLatestDialog().findViewById(i == 1 ? R.id.widget_pos : R.id.widget_neg).performClick();
			assertTrue(waitFor(() -> a.isFinishing()));
			assertEquals(LoginActivity.class.getName(), shadowOf((android.app.Application) app()).getNextStartedActivity().getComponent().getClassName());
			assertTrue(shadowOf(s).isStoppedBySelf());
			assertFalse(app().getDatabasePath("ble_zuconapkdb").exists());
			assertEquals("", app().getSharedPreferences("ble_velroza_client_preferences", 0).getString("USERID", ""));
			// Only the backed-up logout leaves the key on the server: 1 device in pass 1, 0 in
			// pass 2.
			assertEquals(i == 1 ? 1 : 0, backup(phone, token).getJSONArray("deviceList").length());
		}
	}

	// A backup before logout that the server refuses keeps the data; a later backup (row 7) then only backs up.
	@Test
	public void refusedBackupBeforeLogout() throws Exception {
		MineUIActivity a = mine("13900002003");
		String token = app().getSharedPreferences("ble_velroza_client_preferences", 0).getString("ACCESSTOKEN", "");
		key(1, "Front", "1", "0", "2020/01/01");
		// The token is taken before the account logs in elsewhere, so it can be revived later.
		elsewhere("13900002003");
		ListView list = (ListView) a.findViewById(R.id.selfinfo_list);
		list.getAdapter().getView(12, null, list).findViewById(R.id.Exit_RegisterButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.widget_pos).performClick();
		// The refused upload aborts the logout, so the activity and the key remain.
		assertTrue(dialogSays("数据上传失败"));
		// Logging in again with the screen's original token makes the server accept it, so row 7
		// then succeeds and the key stays put.
		post.userLoginPost("13900002003", "pw123456", token);
		row(a, 7);
		assertTrue(dialogSays("数据上传成功"));
		assertEquals("Front;", q("select devicename from userkey"));
	}

	// Merge of a download: existing keys get the server's type and period but keep their name; new keys and shares are inserted; existing shares and blank ids are left.
	@Test
	public void mergeDownload() throws Exception {
		MineUIActivity a = mine("13900002101");
		String token = app().getSharedPreferences("ble_velroza_client_preferences", 0).getString("ACCESSTOKEN", "");
		key(1, "Mine1", "3", "0", "2020/01/01");
		key(2, "Mine2", "3", "0", "2020/01/01");
		share("13900002111", 1, "0");
		// Server devices: lock 1 with type 1, lock 2 with a new type and period, a new lock 3 with
		// state "1", and an entry whose id is a single space, which must be skipped.
		JSONArray d = new JSONArray().put(dev(1, "1", "2020/01/01-2099/12/31")).put(dev(2, "2", "2021/01/01-2098/12/31"))
				.put(dev(3, "3", "2022/01/01-2097/12/31").put("state", "1")).put(new JSONObject().put("id", " "));
		// The existing share of lock 1 arrives with status "1" but must stay "0" with its local
		// name; a new share is inserted with the server's devicename; the blank touserId is
		// skipped.
		JSONArray s = new JSONArray().put(sh("13900002111", 1, "1")).put(sh("13900002112", 2, "0")).put(new JSONObject().put("touserId", " "));
		post.updateuserdeviceapi("13900002101", token, "YOUR_PRODUCT_ID", d, s);
		row(a, 8);
		assertTrue(dialogSays("数据下载成功"));
		// Mine2's period "2021/01/01-2098/12/31" is split at the hyphen into starttime and
		// endtime, while both existing keys keep their local names.
		assertEquals("Mine1,1,0,2020/01/01,2099/12/31,0;Mine2,2,0,2021/01/01,2098/12/31,0;Srv3,3,1,2022/01/01,2097/12/31,0;",
				q("select devicename,devicetype,status,starttime,endtime,devicenettype from userkey order by deviceid"));
		assertEquals("13900002111,0,Door 1;13900002112,0,Name2;", q("select userid,status,devicename from keyshare order by userid"));
		// The service gains MAC 02 but not MAC 03 of the newly inserted key.
		assertTrue(serviceMacs().contains("C8:FD:19:00:00:02") && !serviceMacs().contains("C8:FD:19:00:00:03"));
	}

	static JSONObject dev(int n, String type, String period) throws Exception {
		// One server device entry; "piroed" carries the period as "start-end".
		return new JSONObject().put("id", id(n)).put("name", "Srv" + n).put("type", type).put("state", "0").put("piroed", period);
	}

	static JSONObject sh(String user, int n, String status) throws Exception {
		// starttime, endtime and updatetime are filler values that no assertion reads.
		return new JSONObject().put("tousername", "S").put("touserId", user).put("devicename", "Name" + n).put("deviceId", id(n))
				.put("starttime", "a").put("endtime", "b").put("updatetime", "c").put("status", status);
	}
}
