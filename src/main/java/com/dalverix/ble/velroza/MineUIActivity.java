/*
 * Runs the personal settings screen: a list of options with a logout button at the bottom, where
 * switch rows save flags in the access preferences and tapping a row starts a backup, a download
 * or a handover of admin rights. Backup and handover read the userkey and keyshare tables through
 * dbhelper, turn them into device and share JSON arrays and send them with JYLOCK. Download writes
 * the server's deviceList and shareList back into the same tables. JYLOCK callbacks report results
 * as dialogs, either directly or as message codes 0 to 3 sent to PushMessageHandler. is_exitLogin
 * carries the logout choice into the upload callback, and effectivedeivceList is shared by
 * download, handover and remove_serviceDevice.
 */
package com.dalverix.ble.velroza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.jy.sdk.JYLOCK;
import com.jy.sdk.SdkTools;
import com.solraNex.ListItemClickHelp;
import com.solraNex.SetingBaseAdapter;
import com.galdeno.db.DataCleanManager;
import com.galdeno.db.SqliteDataBaseHelper;
import com.widget.ActionSheetDialog;
import com.widget.AlertDialog;
import com.widget.AlerteditDialog;
import com.widget.LoadingBarDialog;
import com.welvelix.LogUtil;
import com.velroza.service.DeviceDo;
import com.velroza.service.deviceUtil;
import com.velroza.service.bleCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ListItemClickHelp so that the adapter built with this activity as its listener
 * reports switch changes to ListonClick.
 */
public class MineUIActivity extends Activity implements ListItemClickHelp
{

	private static final String TAG = LogUtil.makeLogTag(MineUIActivity.class);
	/**
	 * One map per list row: "content1" holds the label (row 0 holds the user id instead) and
	 * "content2" the optional state text. The adapter keeps this same list, so refilling it in
	 * place changes what the list shows.
	 */
	private ArrayList<HashMap<String, String>> Seting_Uslist;

	private SqliteDataBaseHelper dbhelper;

	private ListView SetingListView;
	private SetingBaseAdapter Setingadapter;
	private Button ExitregisterButton;

	/**
	 * sharedPrefs holds the login data read here (ACCESSTOKEN, USERID); intersharedPrefs holds the
	 * switch settings shakeListener, shakeMode, onScreen and opvoice.
	 */
	private SharedPreferences sharedPrefs;
	private SharedPreferences intersharedPrefs;

	private JYLOCK jyapi;
	private DeviceDo devicedo;
	private LoadingBarDialog loadingprocessbar;

	/**
	 * Labels indexed by list position. Index 0 is never shown because row 0 shows the user id.
	 * ListonClick handles switch positions 2, 4 and 5, and SelfinfoList_ItemClickListener handles
	 * taps on 3, 7, 8 and 9.
	 */
	private String[] SetItemString = new String[] { "空", "功能设置", "摇一摇开锁", "摇一摇灵敏度", "亮屏开锁", "声音提示", "更多", "个人数据备份", "个人数据下载", "移交管理权",
			"关于我们", "意见反馈" };
	private String accessToken = "";
	private String productid = "";
	private String location_userId;
	private View ExitregisterView;
	/**
	 * Keys reloaded from the userkey table after each download.
	 */
	private List<deviceUtil> userdeivceList = null;
	/**
	 * Created lazily; holds either the status "0" keys given to devicedo after a download or the
	 * type "1" keys that a handover will remove from devicedo.
	 */
	private List<deviceUtil> effectivedeivceList = null;

	/**
	 * Set only by the logout dialog. When true, a successful upload clears local data instead of
	 * reporting success.
	 */
	private boolean is_exitLogin = false;

	/**
	 * @Description:进行Activity绘制和进行初始化设置
	 * 
	 * @param savedInstanceState
	 */
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActivityCollector.addActivity(this);
		setContentView(R.layout.activity_mine_ui);
		devicedo = new DeviceDo(this);

		// Both preference files are opened before initDate_Seting_List, which reads the switch
		// states from intersharedPrefs and the user id loaded from sharedPrefs.
		intersharedPrefs = getSharedPreferences("ble_velroza_access_prefernce", MODE_PRIVATE);
		sharedPrefs = getSharedPreferences("ble_velroza_client_preferences", MODE_PRIVATE);

		accessToken = sharedPrefs.getString("ACCESSTOKEN", "");
		location_userId = sharedPrefs.getString("USERID", "");
		productid = "YOUR_PRODUCT_ID";
		userdeivceList = new ArrayList<deviceUtil>();

		SetingListView = (ListView) findViewById(R.id.selfinfo_list);

		Seting_Uslist = new ArrayList<HashMap<String, String>>();

		ExitregisterView = getLayoutInflater().inflate(R.layout.exit_registerbutton, null);
		ExitregisterButton = (Button) ExitregisterView.findViewById(R.id.Exit_RegisterButton);

		Setingadapter = new SetingBaseAdapter(Seting_Uslist, this, 0, this);

		// The footer is added before setAdapter, which older platform versions require for footer
		// views. It takes list position 12, which the item click listener ignores because the
		// button has its own listener.
		SetingListView.addFooterView(ExitregisterView);

		// The list is filled before the adapter is attached, so the first layout already shows all
		// 12 rows.
		initDate_Seting_List();// 数据源初始化

		SetingListView.setAdapter(Setingadapter);

		SetingListView.setOnItemClickListener(new SelfinfoList_ItemClickListener());

		ExitregisterButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				showDeterminedeleteDialog();
			}

		});

		// jyapi and dbhelper are created after the listeners are registered. This works only
		// because they are first used in click handlers, which run after onCreate returns.
		jyapi = new JYLOCK();

		InitSQL();// 初始化数据库

	}

	private void exitLoginClearUserData()
	{
		// Sends the exit command to the BLE service first, then removes the three preference
		// files, the databases and both caches, and last broadcasts FORCEDOFFLINE on the
		// push-return action.
		bleSendBroadcastReceiver(bleCommand.SEVICE_EXIT, null);
		DataCleanManager.cleanSharedPreference(this, "ble_velroza_client_preferences.xml");
		DataCleanManager.cleanSharedPreference(this, "ble_velroza_access_prefernce.xml");
		DataCleanManager.cleanSharedPreference(this, "ble_velroza_device_prefernce.xml");
		DataCleanManager.cleanDatabases(this);
		DataCleanManager.cleanInternalCache(this);
		DataCleanManager.cleanExternalCache(this);
		PushKeyRsultBroadcast(bleCommand.FORCEDOFFLINE, null);
	}

	private void InitSQL()
	{
		// All table reads and writes in this class go through this helper's ble_zuconapkdb
		// database.
		dbhelper = new SqliteDataBaseHelper(this, "ble_zuconapkdb");

	}

	/***
	 * 
	 * @Description:初始化设置列表数据源
	 */
	private void initDate_Seting_List()
	{

		// Clearing first lets setShakeListenerMode call this again to rebuild the rows instead of
		// adding 12 more.
		Seting_Uslist.clear();
		for (int i = 0; i < SetItemString.length; i++)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			switch (i)
			{
			case 0:
				map.put("content1", location_userId);
				Seting_Uslist.add(map);
				break;
			case 1:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				map.put("content1", SetItemString[i]);
				Seting_Uslist.add(map);
				break;
			case 2:
				map.put("content1", SetItemString[i]);
				if (intersharedPrefs.getBoolean("shakeListener", false))
				{
					map.put("content2", "ON");
				} else
				{
					map.put("content2", "OFF");
				}
				Seting_Uslist.add(map);
				break;
			case 3:
				map.put("content1", SetItemString[i]);
				// If shakeMode is unset (-1) or outside 1 to 3, no "content2" is put and the row
				// shows no mode. For example, a stored 2 shows "普通甩".
				if (intersharedPrefs.getInt("shakeMode", -1) == 1)
				{
					map.put("content2", "温柔甩");
				}
				if (intersharedPrefs.getInt("shakeMode", -1) == 2)
				{
					map.put("content2", "普通甩");
				}
				if (intersharedPrefs.getInt("shakeMode", -1) == 3)
				{
					map.put("content2", "用力甩");
				}
				Seting_Uslist.add(map);
				break;
			case 4:
				map.put("content1", SetItemString[i]);
				if (intersharedPrefs.getBoolean("onScreen", false))
				{
					map.put("content2", "ON");
				} else
				{
					map.put("content2", "OFF");
				}
				Seting_Uslist.add(map);
				break;
			case 5:
				map.put("content1", SetItemString[i]);
				if (intersharedPrefs.getBoolean("opvoice", false))
				{
					map.put("content2", "ON");
				} else
				{
					map.put("content2", "OFF");
				}
				Seting_Uslist.add(map);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 
	 * @Description:从服务器上下载数据
	 */
	private void getSQLkey()
	{

		// The loading dialog is shown before the request and closed at the start of the callback,
		// whatever the status.
		showLoadingbarDialog("正下载，请稍候...");
		jyapi.getuserDeviceApi(location_userId, accessToken, productid, new JYLOCK.CallbackListener()
		{

			@Override
			public void onStateChange(int status, String msg)
			{
				closeLoadingbarDialog();
				switch (status)
				{
				// Status 0: the reply's deviceList and shareList strings are parsed as arrays and
				// merged into the local tables. A JSONException is only printed, and the code
				// still reloads keys and reports success.
				case 0:

					String devicemsg = null;
					String sharemsg = null;
					Log.i(TAG, msg);
					try
					{
						JSONObject getInitListJson = new JSONObject(msg);
						devicemsg = getInitListJson.getString("deviceList");
						sharemsg = getInitListJson.getString("shareList");

						JSONArray backdeviceList = new JSONArray(devicemsg);
						updateDeviceListdb(backdeviceList);
						JSONArray backshareList = new JSONArray(sharemsg);
						updateShareListdb(backshareList);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}

					// Reads every key from the table after the merge, so rows that were already
					// stored and not in the reply are included too.
					userdeivceList = dbhelper.getUserKeyfromdb();
					// Created lazily because handoverMg uses the same field, and emptied so that
					// each key whose status is "0" is passed to devicedo once.
					if (effectivedeivceList == null)
					{
						effectivedeivceList = new ArrayList<deviceUtil>();
					}
					effectivedeivceList.clear();
					for (deviceUtil device : userdeivceList)
					{
						/**
						 * 这里只对没有移除的才进行更新
						 */
						if (device.getstatus().equals("0"))
						{
							effectivedeivceList.add(device);
						}
					}
					// Message 2 shows the download success dialog on the handler's thread.
					PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(2));
					devicedo.initKeyList(effectivedeivceList,2);
					break;
				// 10007 reports a failed download. Any other non-zero status closes the dialog and
				// shows nothing.
				case 10007:
					PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(3));
					break;
				default:
					break;
				}

			}
		});

	}

	private void updateDeviceListdb(JSONArray deviceList) throws JSONException
	{
		// Merges each server device into userkey. A row with the same deviceid has only its type
		// and period rewritten, while name, state and net are kept. An unknown deviceid gets a new
		// row.
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		for (int i = 0; i < deviceList.length(); i++)
		{
			if (deviceList.getJSONObject(i).getString("id") != null
					&& !deviceList.getJSONObject(i).getString("id").equals(" "))
			{
				// "piroed" is split on '-' into start [0] and end [1]; for example "100-200" gives
				// starttime "100" and endtime "200".
				String[] piroed = deviceList.getJSONObject(i).getString("piroed").split("-"); // 解析数据
				Cursor cursor = db.query("userkey", new String[] { "devicename",
						"devicetype", "starttime", "endtime" }, "deviceid=?", new String[] { deviceList.getJSONObject(i)
						.getString("id") }, "id", null, null, null);

				int count = cursor.getCount();
				if (count > 0)
				{

					cursor.moveToNext();
					String devicetype = cursor.getString(cursor.getColumnIndex("devicetype"));

					String dbstime = cursor.getString(cursor.getColumnIndex("starttime"));
					Log.d(TAG, dbstime);
					String dbetime = cursor.getString(cursor.getColumnIndex("endtime"));
					Log.d(TAG, dbetime);
					// If the stored period matches, only the type is rewritten, and only when it
					// differs. Otherwise type, start and end are all rewritten in one update.
					if (dbstime.equals(piroed[0]) && dbetime.equals(piroed[1]))
					{
						cursor.close();

						if (!deviceList.getJSONObject(i).getString("type").equals(devicetype))
						{
							ContentValues value = new ContentValues();

							value.put("devicetype", deviceList.getJSONObject(i).getString("type"));
							db.update("userkey", value ,"deviceid=?", new String[]{deviceList.getJSONObject(i).getString("id")});
						}

					} else
					{
						cursor.close();
						ContentValues value = new ContentValues();

						value.put("devicetype", deviceList.getJSONObject(i).getString("type"));
						value.put("starttime", piroed[0]);
						value.put("endtime", piroed[1]);
						db.update("userkey", value ,"deviceid=?", new String[]{deviceList.getJSONObject(i).getString("id")});
					}

				} else
				{

					ContentValues value = new ContentValues();
					value.put("devicename", deviceList.getJSONObject(i).getString("name"));
					value.put("deviceid", deviceList.getJSONObject(i).getString("id"));
					value.put("devicetype", deviceList.getJSONObject(i).getString("type"));
					// New keys start with pushstate "1". A missing or null "net" is stored as "0",
					// and the MAC is derived from the device id by SdkTools.
					value.put("pushstate", "1");
					value.put("status", deviceList.getJSONObject(i).getString("state"));
					if (!deviceList.getJSONObject(i).isNull("net"))
					{
						value.put("devicenettype", deviceList.getJSONObject(i).getString("net"));
					} else
					{
						value.put("devicenettype", "0");
					}
					String mac = SdkTools.deviceIdtodeviceMac(deviceList.getJSONObject(i).getString("id"));
					Log.i(TAG, mac);
					value.put("devicemac", mac);
					value.put("starttime", piroed[0]);
					value.put("endtime", piroed[1]);
					db.insert("userkey", null, value);
				}

				cursor.close();
			}
		}

		db.close();
	}

	private void updateShareListdb(JSONArray deviceList) throws JSONException
	{
		// Adds a share only when no keyshare row already has the same deviceid and userid.
		// Existing shares are never updated from the server, so running the download again adds no
		// duplicates.
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		for (int i = 0; i < deviceList.length(); i++)
		{
			if (deviceList.getJSONObject(i).getString("touserId") != null
					&& !deviceList.getJSONObject(i).getString("touserId").equals(" "))
			{

				Cursor cursor = db.query("keyshare", new String[] { "username" },
						"deviceid=? and userid=?", new String[] { deviceList.getJSONObject(i).getString("deviceId"),
								deviceList.getJSONObject(i).getString("touserId") }, "id", null, null, null);

				int count = cursor.getCount();
				cursor.close();

				if (count <= 0)
				{

					ContentValues value = new ContentValues();
					value.put("username", deviceList.getJSONObject(i).getString("tousername"));
					value.put("userid", deviceList.getJSONObject(i).getString("touserId"));
					value.put("devicename", deviceList.getJSONObject(i).getString("devicename"));
					value.put("starttime", deviceList.getJSONObject(i).getString("starttime"));
					value.put("endtime", deviceList.getJSONObject(i).getString("endtime"));
					value.put("updatetime", deviceList.getJSONObject(i).getString("updatetime"));
					value.put("status", deviceList.getJSONObject(i).getString("status"));
					value.put("deviceid", deviceList.getJSONObject(i).getString("deviceId"));
					db.insert("keyshare", null, value);
				}
			}
		}
		db.close();
	}

	/**
	 * 
	 * @throws JSONException
	 * @Description:将用户信息更新到服务器
	 */
	private void upLoadUserInfoToSever() throws JSONException
	{

		// Builds a full snapshot of the local tables: every userkey row as a device object and
		// every keyshare row as a share object, using the same field names that the download
		// reads.
		JSONArray shareList = new JSONArray();
		JSONArray deviceList = new JSONArray();

		List<deviceUtil> userdeivceList = dbhelper.getUserKeyfromdb();

		for (deviceUtil userdevice : userdeivceList)
		{
			JSONObject devicejson = new JSONObject();
			devicejson.put("id", userdevice.getdeviceId());
			devicejson.put("name", userdevice.getdevicename());
			devicejson.put("type", userdevice.getdeviceType());
			devicejson.put("state", userdevice.getstatus());
			// Joins the period back into the "start-end" form that updateDeviceListdb splits. For
			// example, "100" and "200" become "100-200".
			devicejson.put("piroed", userdevice.getstarttime() + "-" + userdevice.getendtime());
			devicejson.put("net", userdevice.getdevicenettype());
			deviceList.put(devicejson);
		}
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = db.query("keyshare", null, null, null, null, null, null, null);
		if (cursor.getCount() > 0)
		{
			while (cursor.moveToNext())
			{
				String deviceId = cursor.getString(cursor.getColumnIndex("deviceid"));
				String devicename = cursor.getString(cursor.getColumnIndex("devicename"));
				String tousername = cursor.getString(cursor.getColumnIndex("username"));
				String touserid = cursor.getString(cursor.getColumnIndex("userid"));
				String starttime = cursor.getString(cursor.getColumnIndex("starttime"));
				String endtime = cursor.getString(cursor.getColumnIndex("endtime"));
				String status = cursor.getString(cursor.getColumnIndex("status"));
				String updatetime = cursor.getString(cursor.getColumnIndex("updatetime"));

				JSONObject sharedevicejson = new JSONObject();
				sharedevicejson.put("tousername", tousername);
				sharedevicejson.put("touserId", touserid);
				sharedevicejson.put("devicename", devicename);
				sharedevicejson.put("deviceId", deviceId);
				sharedevicejson.put("starttime", starttime);
				sharedevicejson.put("endtime", endtime);
				sharedevicejson.put("updatetime", updatetime);
				sharedevicejson.put("status", status);
				shareList.put(sharedevicejson);
			}
		}
		cursor.close();
		db.close();

		// The dialog opens only after the tables are read and closed, just before the request. A
		// JSONException thrown while building the arrays stops the method before this point, so no
		// dialog appears.
		showLoadingbarDialog("正在努力上传，请稍候...");
		jyapi.updateuserDeviceApi(location_userId, accessToken, productid, shareList, deviceList, new JYLOCK.CallbackListener()
		{

			@Override
			public void onStateChange(int status, String msg)
			{
				closeLoadingbarDialog();
				switch (status)
				{
				case 0:
					// is_exitLogin is set by the logout dialog. When it is set, a successful
					// upload clears all local data instead of showing a message. A failed upload
					// shows message 1, keeps the data and resets the flag.
					if (is_exitLogin) // 如果是从退出进来的话那直接执行清除过程
					{
						exitLoginClearUserData();
					} else
					{
						PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(0));
					}

					break;
				default:
					is_exitLogin = false;
					PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(1));
					break;
				}
			}
		});

	}

	/**
	 * 
	 * @param touserId
	 * @throws JSONException
	 * @Description:移交管理权，这里移交一个手机号
	 */
	private void handoverMg(final String touserId) throws JSONException
	{
		// Uploads the current snapshot first and asks the server to hand over admin rights only if
		// that upload succeeds, so the receiver gets the latest keys and shares.
		JSONArray shareList = new JSONArray();
		JSONArray deviceList = new JSONArray();
		showLoadingbarDialog("正操作，请稍候...");
		// This local list hides the field of the same name; the field effectivedeivceList is
		// filled below instead.
		List<deviceUtil> userdeivceList = dbhelper.getUserKeyfromdb();
		if (effectivedeivceList == null)
		{
			effectivedeivceList = new ArrayList<deviceUtil>();
		}
		effectivedeivceList.clear();
		for (deviceUtil userdevice : userdeivceList)
		{
			JSONObject devicejson = new JSONObject();
			devicejson.put("id", userdevice.getdeviceId());
			devicejson.put("name", userdevice.getdevicename());
			devicejson.put("type", userdevice.getdeviceType());
			devicejson.put("state", userdevice.getstatus());
			devicejson.put("piroed", userdevice.getstarttime() + "-" + userdevice.getendtime());
			devicejson.put("net", userdevice.getdevicenettype());
			deviceList.put(devicejson);

			// Only keys of type "1" are collected. These match the rows deletuserBonddevice later
			// deletes, so devicedo loses exactly the keys removed from the table.
			if (userdevice.getdeviceType().equals("1"))
			{
				effectivedeivceList.add(userdevice);
			}

		}

		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = db.query("keyshare", null, null, null, null, null, null, null);
		if (cursor.getCount() > 0)
		{
			while (cursor.moveToNext())
			{
				String deviceId = cursor.getString(cursor.getColumnIndex("deviceid"));
				String devicename = cursor.getString(cursor.getColumnIndex("devicename"));
				String tousername = cursor.getString(cursor.getColumnIndex("username"));
				String touserid = cursor.getString(cursor.getColumnIndex("userid"));
				String starttime = cursor.getString(cursor.getColumnIndex("starttime"));
				String endtime = cursor.getString(cursor.getColumnIndex("endtime"));
				String status = cursor.getString(cursor.getColumnIndex("status"));
				String updatetime = cursor.getString(cursor.getColumnIndex("updatetime"));

				JSONObject sharedevicejson = new JSONObject();
				sharedevicejson.put("tousername", tousername);
				sharedevicejson.put("touserId", touserid);
				sharedevicejson.put("devicename", devicename);
				sharedevicejson.put("deviceId", deviceId);
				sharedevicejson.put("starttime", starttime);
				sharedevicejson.put("endtime", endtime);
				sharedevicejson.put("updatetime", updatetime);
				sharedevicejson.put("status", status);
				shareList.put(sharedevicejson);
			}
		}
		cursor.close();
		db.close();

		jyapi.updateuserDeviceApi(location_userId, accessToken, productid, shareList, deviceList, new JYLOCK.CallbackListener()
		{

			@Override
			public void onStateChange(int status, String msg)
			{
				switch (status)
				{
				case 0:
					Log.i(TAG, "数据上传成功!");
					// The loading dialog stays open across both requests and is closed in each
					// final branch: here, or in the upload failure branch below.
					jyapi.hanoverMgApi(location_userId, touserId, productid, new JYLOCK.CallbackListener()
					{

						@Override
						public void onStateChange(int status, String msg)
						{
							closeLoadingbarDialog();
							switch (status)
							{
							// On success the type "1" keys are removed from devicedo first, while
							// effectivedeivceList still holds them, and then their table rows and
							// the status "0" shares are deleted.
							case 0:
								remove_serviceDevice();
								showMessageDoDialog("移交成功");
								deletuserBonddevice(); // 移除绑定的钥匙
								deletshareDevice(); // 移除共享
								break;
							// 10004 means the receiving phone number is not registered. Local data
							// is kept on this and every other failure.
							case 10004:
								showMessageDoDialog("接收手机号码没有注册");
								break;
							default:
								showMessageDoDialog("移交失败");
								break;
							}
						}
					});
					break;
				default:
					closeLoadingbarDialog();
					showMessageDoDialog("移交失败");
					break;
				}
			}
		});

	}

	/**
	 * @Description:退出登录时,用户可选择是否备份个人数据
	 */
	private void showDeterminedeleteDialog()
	{
		// "确认先备份" sets is_exitLogin and starts the upload; clearing then happens only in the
		// upload callback on status 0. "直接退出" clears at once without uploading.
		new AlertDialog(MineUIActivity.this).builder().setTitle("备份数据").setMsg("退出前是否先备份个人数据呢？")
				.setPositiveButton("确认先备份", new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						is_exitLogin = true;
						try
						{
							upLoadUserInfoToSever();
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}).setNegativeButton("直接退出", new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						is_exitLogin = false;
						exitLoginClearUserData();
					}
				}).show();
	}

	/**
	 * @Description:清除服务中的数据
	 */
	private void remove_serviceDevice()
	{
		// Uses the list filled by the most recent handoverMg, then empties it so a later call does
		// not remove the same MACs again.
		for (deviceUtil userdevice : effectivedeivceList)
		{

			devicedo.removeDeviceBydeviceMac(userdevice.getdeviceMac(),2);	

		}
		effectivedeivceList.clear();

	}

	/**
	 * 
	 * @Description:删除用户绑定的钥匙
	 */
	private void deletuserBonddevice()
	{

		SQLiteDatabase db = dbhelper.getReadableDatabase();

		// Deletes only rows of devicetype "1"; keys of other types stay in the table.
		db.delete("userkey", "devicetype=?", new String[] { "1" });
		db.close();
	}

	/**
	 * 
	 * @Description:仅仅删除被共享用户的数据
	 * 
	 *                      在切换管理权后进行
	 */
	private void deletshareDevice()
	{
		SQLiteDatabase db = dbhelper.getReadableDatabase();

		// Deletes only shares whose status is "0"; shares with other status values are kept.
		db.delete("keyshare", "status=?", new String[] { "0" });
		db.close();

	}

	/**
	 * @Description:显示对话框消息
	 * 
	 * @param msg
	 */
	private void showMessageDoDialog(String msg)
	{
		// The only button closes the dialog and does nothing else.
		new AlertDialog(MineUIActivity.this).builder().setMsg(msg)
				.setNegativeButton("确定", new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
					}
				}).show();
	};

	/**
	 * @Description:向蓝牙服务发送指令广播
	 */
	public void bleSendBroadcastReceiver(int Instruction_type, String value)
	{

		// Implicit broadcast on the service command action with the "type" and "value" extras.
		// value may be null, as in the exit command.
		Intent intent = new Intent();
		intent.setAction("android.intent.action.velroza.bleservice.command");
		intent.putExtra("type", Instruction_type);
		intent.putExtra("value", value);
		sendBroadcast(intent);


	}
	
	/**
	 * @Description:发送推送结果广播
	 */
	public void PushKeyRsultBroadcast(int Instruction_type,String Instruction_value){
		// Same extras as bleSendBroadcastReceiver, but sent on the push-return action.
		Intent intent = new Intent();
		intent.setAction("android.intent.action.velroza.ble.pushreturn");
		intent.putExtra("type", Instruction_type);
		intent.putExtra("value", Instruction_value);
		sendBroadcast(intent);
	}


	/***
	 * @Description:销毁时从Activity管理中移除
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removes this activity from ActivityCollector, which onCreate added it to.
		ActivityCollector.removeActivity(this);
	}

	/**
	 * 
	 * @param onoff
	 * @Description:设置摇一摇开关
	 */
	private void setShakeListener(boolean onoff)
	{
		// Sends the new state to devicedo, then saves it so that row 2 shows it after the list is
		// rebuilt. commit() writes synchronously.
		devicedo.setShakeListnerOnOff(onoff);
		SharedPreferences.Editor editor1 = intersharedPrefs.edit();
		editor1.putBoolean("shakeListener", onoff);
		editor1.commit();
	}

	/**
	 * 
	 * @param onoff
	 * @Description:设置亮屏开锁
	 */
	private void setonScreenListener(boolean onoff)
	{
		SharedPreferences.Editor editor1 = intersharedPrefs.edit();
		editor1.putBoolean("onScreen", onoff);
		editor1.commit();
	}

	/**
	 * 
	 * @param mode
	 * @Description:设置摇一摇模式
	 */
	private void setShakeListenerMode(int mode)
	{
		// Maps modes 1 to 3 to "1" to "3", and any other value to "5". For example, 3 sends "3" to
		// devicedo. The int itself is saved under shakeMode for row 3 to read.
		String modeString = "5";

		if (mode == 1)
		{
			modeString = "1";
		}
		if (mode == 2)
		{
			modeString = "2";
		}
		if (mode == 3)
		{
			modeString = "3";

		}

		devicedo.setShakeMode(modeString);
		SharedPreferences.Editor editor1 = intersharedPrefs.edit();
		editor1.putInt("shakeMode", mode);
		editor1.commit();

		// Rebuilds the rows and attaches the adapter again so that row 3 shows the new mode label.
		initDate_Seting_List();
		SetingListView.setAdapter(Setingadapter);
	}

	/**
	 * @Description:显示摇一摇灵敏度选择
	 */
	private void showBtMenuDialog_Styl1()
	{
		// Back press and outside taps are disabled, so the sheet closes only when the user picks
		// one of the three modes, 1, 2 or 3.
		new ActionSheetDialog(this).builder().setCancelable(false).setCanceledOnTouchOutside(false)
				.addSheetItem("温柔甩", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener()
				{

					@Override
					public void onClick(int which)
					{
						setShakeListenerMode(1);

					}
				}).addSheetItem("普通甩", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener()
				{

					@Override
					public void onClick(int which)
					{
						setShakeListenerMode(2);

					}
				}).addSheetItem("用力甩", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener()
				{

					@Override
					public void onClick(int which)
					{
						setShakeListenerMode(3);

					}
				}).show();

	}

	/**
	 * @Description:设置播放声音开关
	 * 
	 * @param onoff
	 */
	private void setVoiceOnOff(boolean onoff)
	{
		SharedPreferences.Editor editor1 = intersharedPrefs.edit();
		editor1.putBoolean("opvoice", onoff);
		editor1.commit();
	}

	/**
	 * @Description:显示等待窗口
	 * 
	 * @param msg
	 */
	private void showLoadingbarDialog(String msg)
	{
		// Each call creates a new dialog and replaces the field. closeLoadingbarDialog closes only
		// the latest one, so calls should not overlap.
		loadingprocessbar = new LoadingBarDialog(this);
		loadingprocessbar.builder().setTitle(msg).show();
	}

	/**
	 * @Description:关闭等待窗口
	 */
	private void closeLoadingbarDialog()
	{
		// Requires that showLoadingbarDialog ran first; otherwise the field is still null.
		loadingprocessbar.close();
	}

	/**
	 * @Description:移交管理员权限
	 */
	private void Changeadmistrators()
	{

		// Whatever the user types in the edit field is passed unchanged to handoverMg as the
		// receiving user id.
		final AlerteditDialog editdialog = new AlerteditDialog(MineUIActivity.this).builder();
		editdialog
				.setTitle("移交管理权")
				.setMsg("", 4, true)
				.setPositiveButton("确定移交", new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						try
						{
							handoverMg(editdialog.geteditText());
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}).setNegativeButton("取消", new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{

					}
				}).show();

	}

	/**
	 * @Description:在主线程显示上传/下载结果
	 */
	@SuppressLint("HandlerLeak")
	public final Handler PushMessageHandler = new Handler()
	{
		// Created during field setup with no Looper argument, so it is bound to the thread that
		// builds the activity. Codes 0 and 1 report upload success and failure; 2 and 3 report
		// download success and failure.
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				showMessageDoDialog("数据上传成功");
				break;
			case 1:
				showMessageDoDialog("数据上传失败");
				break;
			case 2:
				showMessageDoDialog("数据下载成功");
				break;
			case 3:
				showMessageDoDialog("数据下载失败");
				break;
			default:
				break;
			}
		}

	};

	/**
	 * option is the row position and state is the switch's new value; only rows 2, 4 and 5 have
	 * switches that are handled.
	 */
	@Override
	public void ListonClick(int option, boolean state)
	{

		switch (option)
		{
		case 2:
			setShakeListener(state);
			Log.d(TAG, "设置摇一摇");
			break;
		case 4:
			setonScreenListener(state);
			Log.d(TAG, "设置亮屏开锁");
			break;
		case 5:
			setVoiceOnOff(state);
			Log.d(TAG, "设置声音");
			break;

		default:
			break;
		}
	}

	/**
	 * arg2 is the list position, which equals the SetItemString index because the list has no
	 * header view.
	 */
	public class SelfinfoList_ItemClickListener implements AdapterView.OnItemClickListener
	{
		Intent intent;

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
		{
			switch (arg2)
			{
			case 3:
				showBtMenuDialog_Styl1();
				break;
			case 7:
				try
				{
					upLoadUserInfoToSever();
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				break;
			case 8:
				getSQLkey();
				break;
			case 9:
				Changeadmistrators();
				break;

			default:
				break;
			}
		}
	}

}
