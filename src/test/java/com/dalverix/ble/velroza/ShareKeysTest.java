/*
 * Exercises the key-sharing screens AccreditActivity, ContactsActivity, SendKeyByFriendActivity
 * and CreditDetailedActivity. Tests seed userkey and keyshare rows, serve phone contacts from the
 * Contacts provider and register friend accounts on the harness server. Screens are chained by
 * reading the Intent a screen started and building the next activity from it. Results are checked
 * in the database through rows() and in a friend's server inbox through inbox(). Dialogs and
 * popups are always taken as the latest shown, so each helper acts on whatever opened last, and
 * Contacts.people must be set before the provider is queried.
 */
package com.dalverix.ble.velroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.config.Constants;
import com.galdeno.db.SqliteDataBaseHelper;
import com.jy.sdk.post;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareKeysTest extends AppHarness {

	public static class Contacts extends ContentProvider {
		static String[][] people;
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// MatrixCursor.addRow needs exactly as many values as projection columns, so the
			// screen's query must ask for four; each row gives name, number and the fixed values 0
			// and 1.
			MatrixCursor c = new MatrixCursor(p);
			for (String[] r : people) c.addRow(new Object[] { r[0], r[1], 0, 1 });
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static ShadowApplication host() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	private static void sql(String s, Object... a) {
		SQLiteDatabase db = new SqliteDataBaseHelper(app(), "ble_zuconapkdb").getWritableDatabase();
		db.execSQL(s, a);
		db.close();
	}

	/**
	 * Returns column 0 of every result row as a string, in cursor order.
	 */
	private static List<String> rows(String s, String... a) {
		SQLiteDatabase db = new SqliteDataBaseHelper(app(), "ble_zuconapkdb").getReadableDatabase();
		Cursor c = db.rawQuery(s, a);
		List<String> out = new ArrayList<String>();
		while (c.moveToNext()) out.add(c.getString(0));
		c.close();
		db.close();
		return out;
	}

	private static void share(String name, String user, String dev, String status) {
		// devicename is "门" plus the device id; dates, updatetime and the given status are stored
		// as passed.
		sql("insert into keyshare(username,userid,deviceid,devicename,starttime,endtime,updatetime,status) values(?,?,?,?,?,?,?,?)",
				name, user, dev, "门" + dev, "2024/01/01", "2024/12/31", "2024-01-01 08:00:00", status);
	}

	private static void key(String name, String id, String type) {
		// The MAC ends with the id minus its first character ("d1" gives AA:BB:CC:00:00:1), and
		// both dates are 0000/00/00.
		sql("insert into userkey(devicename,deviceid,devicemac,devicenettype,starttime,endtime,devicetype,pushstate,status)"
				+ " values(?,?,?,'0','0000/00/00','0000/00/00',?,'0','0')", name, id, "AA:BB:CC:00:00:" + id.substring(1), type);
	}

	private static String friend(String phone) throws Exception {
		// The friend is registered, gets a new API token and logs in; that token is returned for
		// reading the friend's inbox. Calling this for the logged-in user replaces the screen's
		// token, so the server refuses it.
		signUp(phone, "pw123456");
		String t = new JSONObject(post.ApiRegisterPost(Constants.appId, Constants.appSecrit, Constants.productId))
				.getString("accessToken");
		post.userLoginPost(phone, "pw123456", t);
		return t;
	}

	private static JSONArray inbox(String phone, String token) throws Exception {
		return new JSONObject(post.getMessageapi(phone, token, Constants.productId)).getJSONArray("msglist");
	}

	private static <T extends Activity> T start(Class<T> c, String key, String value) {
		return Robolectric.buildActivity(c, new Intent(app(), c).putExtra(key, value)).setup().get();
	}

	private static View row(ListView l, int i) {
		// Builds a fresh view for position i from the adapter instead of the on-screen child;
		// clicks on it reach the listeners the adapter sets.
		return l.getAdapter().getView(i, null, l);
	}

	private static String texts(ListView l, int id) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			b.append(i == 0 ? "" : " ").append(((TextView) row(l, i).findViewById(id)).getText());
		return b.toString();
	}

	private static String dialogText(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when no dialog exists or it lacks the view, so waitFor can poll before the
		// dialog appears.
		View v = d == null ? null : d.findViewById(id);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	private static void press(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	private static void pickDate(ListView items, int pos, int y, int m, int d) {
		// Months are zero-based, as in DatePicker: 2024, 0, 5 becomes 2024/01/05 and 2024, 11, 31
		// becomes 2024/12/31.
		items.performItemClick(row(items, pos), pos, pos);
		DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
		p.updateDate(y, m, d);
		p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void sendTo(ListView items, int... locks) {
		// Row 4 opens the lock popup; each listed lock index is ticked and checked before
		// confirming, and with no index the confirm is pressed with nothing ticked.
		items.performItemClick(row(items, 4), 4, 4);
		View pw = host().getLatestPopupWindow().getContentView();
		ListView l = pw.findViewById(R.id.DeviceItemView);
		for (int i : locks) row(l, i).findViewById(R.id.select_checkbox).performClick();
		for (int i : locks) assertTrue(((CheckBox) row(l, i).findViewById(R.id.select_checkbox)).isChecked());
		pw.findViewById(R.id.true_button).performClick();
	}

	@Test // keyshare users once each in pinyin order, the filter narrows them, a tap opens their details
	public void authorizedUsers() throws Exception {
		share("张三", "13811000001", "d1", "0");
		share("8号", "13811000002", "d1", "0");
		share("李四", "13811000003", "d1", "0");
		share("李四", "13811000003", "d2", "1");
		share("Bob", "13811000004", "d2", "0");
		AccreditActivity a = Robolectric.buildActivity(AccreditActivity.class).setup().get();
		ListView list = a.findViewById(R.id.authority_list);
		EditText filter = a.findViewById(R.id.filter_edit);
		// Each user appears once despite 李四's two rows; Latin names come first, then names ordered
		// by pinyin (li before zhang), and the digit-led name last.
		assertEquals("Bob 李四 张三 8号", texts(list, R.id.item_title));
		filter.setText("x");
		assertEquals("", texts(list, R.id.item_title));
		// "li" matches the pinyin of 李四, while "x" matches no one.
		filter.setText("li");
		assertEquals("李四", texts(list, R.id.item_title));
		list.performItemClick(row(list, 0), 0, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CreditDetailedActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("13811000003", next.getStringExtra("userid"));
	}

	@Test // Contacts matched on the server, registered friends listed; none ticked refused; two ticked go on
	public void pickFriends() throws Exception {
		String me = "13812000000";
		logIn(me);
		friend("13812000001");
		friend("13812000002");
		// The spaced, prefixed number must still match the first friend; the unregistered contact
		// and the user's own number are dropped, so two entries remain.
		Contacts.people = new String[][] { { "王小明", "+86 138 1200 0001" }, { "Bob", "13812000002" },
				{ "陌生人", "13812000009" }, { "我", me } };
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		Robolectric.buildActivity(AccreditActivity.class).setup().get().<ListView>findViewById(R.id.fun_list)
				.performItemClick(null, 0, 0);
		Intent i = host().getNextStartedActivity();
		assertEquals(ContactsActivity.class.getName(), i.getComponent().getClassName());
		ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class, i).setup().get();
		ListView list = a.findViewById(R.id.contacts_list);
		// The contact list fills asynchronously after the server lookup.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
		assertEquals("Bob 王小明", texts(list, R.id.item_title));
		assertEquals("13812000002 13812000001", texts(list, R.id.item_msg));
		assertEquals(2, rows("select usernumber from userfriend").size());
		// Confirming with nothing ticked only shows the prompt and starts nothing.
		a.findViewById(R.id.opnoticText).performClick();
		assertEquals("请选择需要授权的朋友", dialogText(R.id.widget_msg));
		assertNull(shadowOf(a).getNextStartedActivity());
		row(list, 0).findViewById(R.id.item_check).performClick();
		row(list, 1).findViewById(R.id.item_check).performClick();
		a.findViewById(R.id.opnoticText).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SendKeyByFriendActivity.class.getName(), next.getComponent().getClassName());
		// userList carries unb (number) and unm (name) in list order.
		assertEquals("[{\"unb\":\"13812000002\",\"unm\":\"Bob\"},{\"unb\":\"13812000001\",\"unm\":\"王小明\"}]",
				next.getStringExtra("userList"));
	}

	@Test // A refused token (account logged in on another phone) forces a logout, data cleaned
	public void contactsTokenRefused() throws Exception {
		String me = "13812100000";
		logIn(me);
		// Logging the same account in again replaces the screen's token, so the contacts lookup is
		// refused.
		friend(me);
		share("F", "13812100001", "d1", "0");
		ContactsActivity a = start(ContactsActivity.class, "form", "AccreditActivity");
		assertTrue(waitFor(() -> "您的账号在其它手机上登录!".equals(dialogText(R.id.widget_msg))));
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertTrue(!d.isShowing() || d.findViewById(R.id.widget_img) == null);
		press(R.id.widget_pos);
		// Idling the main looper runs the logout that the dialog button queued.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(LoginActivity.class.getName(), host().getNextStartedActivity().getComponent().getClassName());
		// The logout clears USERID in this preference file and empties keyshare.
		assertEquals("", app().getSharedPreferences("ble_velroza_access_prefernce", 0).getString("USERID", ""));
		assertEquals(0, rows("select id from keyshare").size());
	}

	@Test // Dates and two type-1 locks chosen, PUSHKEY queued for both friends, keyshare rows written
	public void sendKey() throws Exception {
		String me = "13813000000", f1 = "13813000001", f2 = "13813000002";
		logIn(me);
		String t1 = friend(f1), t2 = friend(f2);
		key("前门", "d1", "1");
		key("后门", "d2", "1");
		// The type "3" key still appears in the popup (three items) but is not ticked.
		key("朋友的门", "d3", "3");
		SendKeyByFriendActivity a = start(SendKeyByFriendActivity.class, "userList",
				"[{\"unb\":\"" + f1 + "\",\"unm\":\"王小明\"},{\"unb\":\"" + f2 + "\",\"unm\":\"Bob\"}]");
		ListView items = a.findViewById(R.id.shareseting_list);
		pickDate(items, 1, 2024, 0, 5);
		pickDate(items, 2, 2024, 11, 31);
		sendTo(items, 0, 1);
		View pw = host().getLatestPopupWindow().getContentView();
		assertEquals(3, pw.<ListView>findViewById(R.id.DeviceItemView).getAdapter().getCount());
		// Two friends times two ticked locks give four rows, all with the picked dates and status
		// "0".
		assertTrue(waitFor(() -> rows("select id from keyshare").size() == 4));
		assertEquals("[" + f1 + "d1, " + f1 + "d2, " + f2 + "d1, " + f2 + "d2]",
				rows("select userid||deviceid from keyshare where starttime='2024/01/05' and endtime='2024/12/31'"
						+ " and status='0' order by userid, deviceid").toString());
		for (String[] f : new String[][] { { f1, t1 }, { f2, t2 } }) {
			JSONArray in = inbox(f[0], f[1]);
			assertEquals(1, in.length());
			assertEquals("KEY", in.getJSONObject(0).getString("msgtype"));
			JSONObject msg = new JSONObject(in.getJSONObject(0).getString("msg"));
			// Each friend gets one KEY message listing both locks with their names, and fuid
			// naming the sender.
			assertEquals("[{\"dnb\":\"d1\",\"dnm\":\"前门\"},{\"dnb\":\"d2\",\"dnm\":\"后门\"}]", msg.getString("dlist"));
			assertEquals(me, msg.getString("fuid"));
		}
	}

	@Test // PUSHBLACKLIST / PUSHWHITELIST reach the friend and flip the status; 清空 deletes only this user's grants
	public void blacklist() throws Exception {
		String me = "13814000000", f = "13814000001";
		logIn(me);
		String tf = friend(f);
		share("王小明", f, "d1", "0");
		share("王小明", f, "d2", "1");
		share("Bob", "13814000002", "d1", "0");
		CreditDetailedActivity c = start(CreditDetailedActivity.class, "userid", f);
		ListView l = c.findViewById(R.id.delaillistView);
		// Status "0" shows as 正常 and "1" as 黑名单.
		assertEquals("正常 黑名单", texts(l, R.id.statusText));
		// Each button1 press flips that row's status after confirmation: row 0 becomes blacklisted
		// with a BLACKKEY message, row 1 is restored with a WHITEKEY message.
		row(l, 0).findViewById(R.id.button1).performClick();
		press(R.id.widget_pos);
		assertTrue(waitFor(() -> texts(l, R.id.statusText).equals("黑名单 黑名单")));
		row(l, 1).findViewById(R.id.button1).performClick();
		press(R.id.widget_pos);
		assertTrue(waitFor(() -> texts(l, R.id.statusText).equals("黑名单 正常")));
		assertEquals("[1, 0]", rows("select status from keyshare where userid=? order by deviceid", f).toString());
		JSONArray in = inbox(f, tf);
		assertEquals("BLACKKEY", in.getJSONObject(0).getString("msgtype"));
		assertTrue(in.getJSONObject(0).getString("msg").contains("d1"));
		assertEquals("WHITEKEY", in.getJSONObject(1).getString("msgtype"));
		assertTrue(in.getJSONObject(1).getString("msg").contains("d2"));
		// Clearing removes only this friend's grants and closes the screen.
		c.findViewById(R.id.textView1).performClick();
		press(R.id.widget_pos);
		assertTrue(c.isFinishing());
		assertEquals("[13814000002]", rows("select userid from keyshare").toString());
	}

	@Test // errors of 13/14: no lock ticked sends nothing; refused token: 发送失败 without rows, 操作失败 with status kept
	public void refusedPushes() throws Exception {
		String me = "13815000000", f = "13815000001";
		logIn(me);
		String tf = friend(f);
		key("前门", "d1", "1");
		SendKeyByFriendActivity a = start(SendKeyByFriendActivity.class, "userList", "[{\"unb\":\"" + f + "\",\"unm\":\"F\"}]");
		ListView items = a.findViewById(R.id.shareseting_list);
		// With no lock ticked nothing is sent; after 200 ms no dialog at all has been shown.
		sendTo(items);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNull(ShadowDialog.getLatestDialog());
		// Re-logging the sender makes the screen's token refused for the pushes that follow.
		friend(me);
		sendTo(items, 0);
		// The refused send shows its failure title, writes no keyshare rows and leaves the inbox
		// empty.
		assertTrue(waitFor(() -> "发送失败".equals(dialogText(R.id.widget_title))));
		assertEquals(0, rows("select id from keyshare").size());
		assertEquals(0, inbox(f, tf).length());
		share("F", f, "d1", "0");
		CreditDetailedActivity c = start(CreditDetailedActivity.class, "userid", f);
		row(c.<ListView>findViewById(R.id.delaillistView), 0).findViewById(R.id.button1).performClick();
		press(R.id.widget_pos);
		// The refused blacklist push keeps status "0" and delivers no message.
		assertTrue(waitFor(() -> "操作失败".equals(dialogText(R.id.widget_title))));
		assertEquals("[0]", rows("select status from keyshare").toString());
		assertEquals(0, inbox(f, tf).length());
	}
}
