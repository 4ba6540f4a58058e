/*
 * Tests the message flow: pushed keys fetched from the server and listed, a KEY message claimed
 * into userkey, and MainBroadCastReceiver's handling of BLACKKEY, WHITEKEY and other types.
 * keyPayload builds payloads, q renders query results as text, and push sends a broadcast and
 * idles the main looper so the receiver has run before assertions read the database.
 */
package com.dalverix.ble.velroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galdeno.db.SqliteDataBaseHelper;
import com.jy.sdk.post;
import com.velroza.service.ZUCONBTService;
import com.widget.swipelist.HistoryListItemObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppHarness {

	static String id(int n) {
		// n = 1 gives "JY01;JY000000000000001;C8FD19000001", whose last field matches the MAC
		// C8:FD:19:00:00:01 expected in claimKey.
		return "JY01;JY00000000000000" + n + ";C8FD1900000" + n;
	}

	/** A PUSHKEY payload as SendKeyByFriendActivity builds it, for the locks n with name "Door n". */
	static String keyPayload(String to, int... locks) throws Exception {
		// flist and dlist are JSON arrays stored as strings inside the outer object, not as nested
		// arrays.
		JSONArray d = new JSONArray();
		for (int n : locks) {
			d.put(new JSONObject().put("dnb", id(n)).put("dnm", "Door " + n));
		}
		return new JSONObject().put("fuid", "x").put("pid", "YOUR_PRODUCT_ID")
				.put("flist", new JSONArray().put(new JSONObject().put("unb", to).put("unm", "B")).toString())
				.put("dlist", d.toString()).put("stime", "2020/01/01").put("etime", "2099/12/31").toString();
	}

	/**
	 * Rows end with ';' and columns are joined with ','. A null column appears as "null", and no
	 * rows give "".
	 */
	static String q(String sql, String... args) {
		SQLiteDatabase db = new SqliteDataBaseHelper(app(), "ble_zuconapkdb").getReadableDatabase();
		Cursor c = db.rawQuery(sql, args);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				s.append(i == 0 ? "" : ",").append(c.getString(i));
			}
			s.append(';');
		}
		c.close();
		db.close();
		return s.toString();
	}

	/**
	 * Incremented by every push, so each message gets a later msgtime second (10, 11, ...); it is
	 * never reset between tests.
	 */
	static int sent;

	static void push(String type, String rmk, String msg) throws Exception {
		app().sendBroadcast(new Intent("android.intent.action.velroza.ble.pushreturn").putExtra("type", 2100).putExtra("value",
				new JSONObject().put("msgtype", type).put("msgrmk", rmk).put("msg", msg).put("msgtime", "2024-05-01 10:00:" + (10 + sent++)).toString()));
		// Runs the queued receiver on the main looper before push returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.widget_msg)).getText().toString();
	}

	// Two keys queued on the server arrive through MainActivity's fetch, are listed with their unread count, and deleted.
	@Test
	public void receiveMessages() throws Exception {
		// The first login's return value is used as the sender's token, and the second login
		// leaves 13900001502 as the current user.
		String ta = logIn("13900001501");
		logIn("13900001502");
		for (int n = 1; n <= 2; n++) {
			assertTrue(post.sendkeyapi("13900001501", "PUSHKEY", ta, keyPayload("13900001502", n)).contains("ok"));
		}
		final MessageUIActivity ui = Robolectric.buildActivity(MessageUIActivity.class).setup().get();
		final ListView list = (ListView) ui.findViewById(R.id.messagelistview);
		// Building MainActivity triggers the fetch of the two queued keys.
		Robolectric.buildActivity(MainActivity.class).setup();
		// Both keys fold into a single row whose count is 2.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 1 && ((HistoryListItemObject) list.getAdapter().getItem(0)).getCount() == 2));
		HistoryListItemObject item = (HistoryListItemObject) list.getAdapter().getItem(0);
		assertEquals("新钥匙", item.getTitle());
		assertEquals("您收到了管理员13900001501分享的新钥匙!", item.getMsg());
		assertEquals("2", item.getType());
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		assertTrue(q("select uri from message where type='2'").contains("Door 2"));
		// Deleting the row removes every message row, leaving q with "".
		list.getAdapter().getView(0, null, list).findViewById(R.id.item_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", q("select * from message"));
		assertEquals(0, list.getAdapter().getCount());
	}

	// A KEY message with two locks is claimed once into userkey (type 3) and the service; a second tap is refused; one lacking a field stays unclaimed.
	@Test
	public void claimKey() throws Exception {
		logIn("13900001601");
		// The BLE service runs so that claimed keys can be added to it.
		Robolectric.buildService(ZUCONBTService.class).create().startCommand(0, 0);
		push("KEY", "13900001600", keyPayload("13900001601", 1, 2));
		Intent in = new Intent(app(), ChatViewActivity.class).putExtra("mg_type", "2");
		ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class, in).setup().get();
		ListView list = (ListView) chat.findViewById(R.id.chatviewlistview);
		list.getAdapter().getView(0, null, list).findViewById(R.id.item_msg).performClick();
		assertEquals("您成功新增2把钥匙", dialogText());
		assertEquals("您有新的数据更新操作,请及时进行手动备份!", ShadowToast.getTextOfLatestToast());
		// Claimed rows get type 3 and status 0, and the MAC is rebuilt with colons from the id's
		// hex field.
		assertEquals(id(1) + ",Door 1,3,0,C8:FD:19:00:00:01;" + id(2) + ",Door 2,3,0,C8:FD:19:00:00:02;",
				q("select deviceid,devicename,devicetype,status,devicemac from userkey order by id"));
		// A claimed message's status becomes 2, which makes a second claim fail.
		assertEquals("2;", q("select status from message"));
		assertTrue(app().getSharedPreferences("ble_velroza_device_prefernce", 0).getAll().keySet()
				.containsAll(java.util.Arrays.asList("C8:FD:19:00:00:01", "C8:FD:19:00:00:02")));
		assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_msg)).getText().toString().endsWith("<已领取>"));
		list.getAdapter().getView(0, null, list).findViewById(R.id.item_msg).performClick();
		assertEquals("失效了,此钥匙已经领取过一次了", dialogText());
		// The refused second claim adds no rows.
		assertEquals("2;", q("select count(*) from userkey"));
		JSONObject noEnd = new JSONObject(keyPayload("13900001601", 3));
		// A payload without etime must not be claimed.
		noEnd.remove("etime");
		push("KEY", "13900001600", noEnd.toString());
		chat = Robolectric.buildActivity(ChatViewActivity.class, in).setup().get();
		ListView again = (ListView) chat.findViewById(R.id.chatviewlistview);
		// Row 1 is the second message; its status stays 1 while the first stays 2.
		again.getAdapter().getView(1, null, again).findViewById(R.id.item_msg).performClick();
		assertEquals("2;1;", q("select status from message order by id"));
	}

	// MainBroadCastReceiver: BLACKKEY / WHITEKEY freeze and unfreeze held keys (every one listed), unknown keys are dropped, other types become system notes.
	@Test
	public void messageTypes() throws Exception {
		// Only lock 3 is held at first, so freezes of other locks have nothing to change.
		SQLiteDatabase db = new SqliteDataBaseHelper(app(), "ble_zuconapkdb").getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("deviceid", id(3));
		v.put("devicename", "Gate");
		v.put("status", "0");
		db.insert("userkey", null, v);
		db.close();
		push("BLACKKEY", "A1", keyPayload("B", 3));
		assertEquals("1;", q("select status from userkey"));
		push("WHITEKEY", "A1", keyPayload("B", 3));
		assertEquals("0;", q("select status from userkey"));
		// Lock 4 is not held, so this push changes nothing and stores no note.
		push("BLACKKEY", "A1", keyPayload("B", 4));
		push("NOTE", "A2", "hello");
		assertEquals("通知,管理员A1将<Gate>冻结,1,1;通知,管理员A1将<Gate>解除冻结,1,1;NOTE,hello,1,1;",
				q("select title,messages,type,status from message order by id"));
		// A non-key type stores msgrmk in the uri column.
		assertEquals("A2;", q("select uri from message where title='NOTE'"));
		db = new SqliteDataBaseHelper(app(), "ble_zuconapkdb").getWritableDatabase();
		v.put("deviceid", id(5));
		db.insert("userkey", null, v);
		db.close();
		// With locks 3 and 5 both held, one BLACKKEY freezes every listed key.
		push("BLACKKEY", "A1", keyPayload("B", 3, 5));
		assertEquals("1;1;", q("select status from userkey order by id"));
	}
}
