/*
 * Opens a named SQLite database and, on first creation, builds five tables: userkey, userfriend,
 * keyshare, contacts_match and message, each keyed by an autoincrementing integer id. Most columns
 * are varchar text, and keyshare.usecount is the only int column. getUserKeyfromdb reads every
 * userkey row into a deviceUtil object, opening the database itself and closing both cursor and
 * database before returning, so callers get a plain list with no open handles. The two-argument
 * constructor uses schema version 1.
 */
package com.galdeno.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welvelix.LogUtil;
import com.velroza.service.deviceUtil;

import java.util.ArrayList;
import java.util.List;

public class SqliteDataBaseHelper extends SQLiteOpenHelper {
private static final String TAG = LogUtil.makeLogTag(SqliteDataBaseHelper.class);
/**
 * Schema version used by the constructor that takes only a context and a name.
 */
private static final int VERSION = 1;

public SqliteDataBaseHelper(Context context, String name,SQLiteDatabase.CursorFactory factory, int version) {
super(context, name, factory, version);
}

/**
 * Chains to the three-argument constructor with VERSION, which then passes a null CursorFactory so
 * the platform's default cursor is used.
 */
public SqliteDataBaseHelper(Context context, String name) {
this(context, name, VERSION);
}

public SqliteDataBaseHelper(Context context, String name, int version) {
this(context, name, null, version);
}

@Override
public void onCreate(SQLiteDatabase db) {
	// SQLiteOpenHelper calls this only when the database file does not exist yet, so a table added
	// here appears only in databases created afterwards.
	Log.i(TAG, "Creat SQLite DataBase!");
	/**
	 * 创建钥匙列表DB
	 */
	String SQL_CREATE_USERKEY = "create table userkey(" + "id integer PRIMARY KEY AUTOINCREMENT,"
			+ "devicename varchar(50)," + "deviceid varchar(50)," + "devicemac varchar(24)," + "devicenettype varchar(2)," + "starttime varchar(50)," + "endtime varchar(50)," + "devicetype varchar(2)," + "pushstate varchar(2)," + "status varchar(2))";
	// SQLite does not enforce varchar lengths, so values longer than the declared sizes are still
	// stored in full.
	db.execSQL(SQL_CREATE_USERKEY);
	/**
	 * 创建好友列表DB
	 */
	String SQL_CREATE_USERFRIEND = "create table userfriend(" + "id integer PRIMARY KEY AUTOINCREMENT,"+ "username varchar(50)," + "userid varchar(50),"+ "usernumber varchar(50))";
	db.execSQL(SQL_CREATE_USERFRIEND);
	/**
	 * 创建共享列表DB
	 */
	String SQL_CREATE_KEYSHARE = "create table keyshare(" + "id integer PRIMARY KEY AUTOINCREMENT,"+ "username varchar(100)," + "userid varchar(50)," + "deviceid varchar(50)," + "devicename varchar(50)," + "usecount int," + "starttime varchar(50)," + "endtime varchar(50),"
			+ "updatetime varchar(50)," + "status varchar(2))";
	// usecount is the only integer column in this schema; all times and status flags are kept as
	// text.
	db.execSQL(SQL_CREATE_KEYSHARE);
	/**
	 * 创建通讯录匹配DB
	 */
	String SQL_CREATE_MATCH = "create table contacts_match(" + "id integer PRIMARY KEY AUTOINCREMENT," + "username varchar(100)," + "userid varchar(50))";
	db.execSQL(SQL_CREATE_MATCH);
	/**
	 * 创建通知状态DB
	 */
	String SQL_CREATE_MESSAGE = "create table message(" + "id integer PRIMARY KEY AUTOINCREMENT,"+"title varchar(50)," + "messages varchar(1000)," +"uri varchar(100)"+","+ "time varchar(30)," +"type varchar(1)," +"status varchar(1))";
	db.execSQL(SQL_CREATE_MESSAGE);
}

@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
}


/**
 * 从SQLite中取出设备列表
 */

public List<deviceUtil> getUserKeyfromdb() {
	List<deviceUtil> userdeivceList = new ArrayList<deviceUtil>();
	// The first call on a new database runs onCreate before the query, so the userkey table always
	// exists here.
	SQLiteDatabase db = getReadableDatabase();
	Cursor cursor = db.query("userkey", null, null, null, null, null, null, null);
	// An empty table skips the loop, and the method returns an empty list rather than null.
	if (cursor.getCount() > 0) {
		while (cursor.moveToNext()) {
			// Columns are found by name on each row, so their order in the table does not matter.
			String deviceId = cursor.getString(cursor.getColumnIndex("deviceid"));
			String devicemac = cursor.getString(cursor.getColumnIndex("devicemac"));
			String devicename = cursor.getString(cursor.getColumnIndex("devicename"));
			String devicetype = cursor.getString(cursor.getColumnIndex("devicetype"));
			String pushstate = cursor.getString(cursor.getColumnIndex("pushstate"));
			String starttime = cursor.getString(cursor.getColumnIndex("starttime"));
			String endtime = cursor.getString(cursor.getColumnIndex("endtime"));
			String status = cursor.getString(cursor.getColumnIndex("status"));
			String devicenettype=cursor.getString(cursor.getColumnIndex("devicenettype"));
			deviceUtil userkey = new deviceUtil();
			userkey.setdeviceId(deviceId);
			userkey.setdevicename(devicename);
			userkey.setdeviceType(devicetype);
			userkey.setdeviceMac(devicemac);
			userkey.setpushstate(pushstate);
			userkey.setstatus(status);
			userkey.setstarttime(starttime);
			userkey.setendtime(endtime);
			userkey.setdevicenettype(devicenettype);
			userdeivceList.add(userkey);
			Log.i(TAG, "Get device mac:" + devicemac);
		}	
	}
	Log.i(TAG, "Get device list");
	cursor.close();
	// Closing the helper's database here means the next getReadableDatabase call on this helper
	// opens it again.
	db.close();
	return userdeivceList;
}
}
