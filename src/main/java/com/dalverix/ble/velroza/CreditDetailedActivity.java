/*
 * Shows the devices whose keys are shared with one user, taken from the local "keyshare" table,
 * and lets the operator blacklist them, lift a blacklist, or delete all of that user's rows.
 * Tapping a row goes through ListonClick to a confirmation dialog, which stores the pending
 * operation in now_mode, oprate_userId and oprate_deviceId and sends a JSON request through the
 * JYLOCK push API. The result comes back either through the API callback, which posts to
 * PushResultHandler, or as a broadcast caught by pushServiceReturnReceiver. On success both paths
 * write the new status, reload the list and close the loading dialog, and they read the pending
 * fields, so those must be set before the push is sent.
 */
package com.dalverix.ble.velroza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jy.sdk.JYLOCK;
import com.solraNex.DetailedBaseAdapter;
import com.solraNex.ListItemClickHelp;
import com.galdeno.db.SqliteDataBaseHelper;
import com.widget.AlertDialog;
import com.widget.LoadingBarDialog;
import com.welvelix.LogUtil;
import com.velroza.service.bleCommand;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditDetailedActivity extends Activity implements ListItemClickHelp{
	private final static String TAG = LogUtil.makeLogTag(CreditDetailedActivity.class);
	private ImageView Back_ImageButton;
	private ListView creditlistview;
	/**
	 * Row models for the adapter: content1 device name, content2 time range, content3 update text,
	 * content4 status label, content5 action label, content6 device id, content7 raw status code.
	 */
	private ArrayList<HashMap<String, String>> Detailed_Uslist;
	private DetailedBaseAdapter Detailedadapter;
	
	private SharedPreferences sharedPrefs;
	
	private SqliteDataBaseHelper dbhelper;
	private String usernumber;
	private LoadingBarDialog loadingprocessbar;
	
	private String puductId = "";
	private String location_userId = "";
	private String oprate_deviceId = "";
	private String oprate_userId = "";
	/**
	 * Operation awaiting a push result: -1 before any, 0 blacklist, 1 lift blacklist, 2
	 * reauthorize; only 0 and 1 change the stored status on success.
	 */
	private int now_mode = -1;
	private JYLOCK jyapi = null;
	private String accessToken = "";
	private pushServiceReturnReceiver pushreciver;
	
	@SuppressLint("HandlerLeak")
	public final Handler PushResultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				if(now_mode == 0)
				{
					// Blacklisting moves the row's status to "1", while lifting the blacklist
					// resets it to "0", matching the codes read in initDate_Credit_List.
					Update_ShareKeyStatus(oprate_userId, oprate_deviceId, "1");
				}else if(now_mode == 1)
				{
					Update_ShareKeyStatus(oprate_userId, oprate_deviceId, "0");
				}
				initDate_Credit_List(usernumber);
				// Setting the adapter again makes the ListView rebuild its rows from the refilled
				// list.
				creditlistview.setAdapter(Detailedadapter);
				closeLoadingbarDialog("操作成功");
				Toastshow("您有新的数据更新操作,请及时进行手动备份!");
				break;
			case 1:
				closeLoadingbarDialog("操作失败");
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the custom title layout set further down cannot be
		// applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit_detailed);
		ActivityCollector.addActivity(this);
		sharedPrefs = getSharedPreferences("ble_velroza_client_preferences", Context.MODE_PRIVATE);				
		accessToken = sharedPrefs.getString("ACCESSTOKEN", "");
		puductId = "YOUR_PRODUCT_ID";
		location_userId = sharedPrefs.getString("USERID", "");
		InitSQL();
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_styl2);
		((TextView)findViewById(R.id.TitleView)).setText("授权详情");
		TextView doTitle = (TextView)findViewById(R.id.textView1);
		doTitle.setText("清空");
		doTitle.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				showDeterminedeleteDialog();
			}
		});
		jyapi = new JYLOCK();
		Back_ImageButton = (ImageView)findViewById(R.id.Back_Image);
		Back_ImageButton.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		creditlistview = (ListView)findViewById(R.id.delaillistView);
		Detailed_Uslist = new ArrayList<HashMap<String,String>>();	
		Intent getIntent = getIntent();
		// The launching intent must carry extras with a "userid" string, since getExtras() is
		// dereferenced directly.
		usernumber = getIntent.getExtras().getString("userid");
		Log.i(TAG, "user id" + usernumber);
		initDate_Credit_List(usernumber);
		Detailedadapter = new DetailedBaseAdapter(Detailed_Uslist, this , 0 , CreditDetailedActivity.this);
		creditlistview.setAdapter(Detailedadapter);
		RegisterpushReciver();
	}
	
	private void showDeterminedeleteDialog()
	{
		 new AlertDialog(this).builder()   
         .setTitle("删除权限")   
         .setMsg("删除后将不可再恢复，确定删除？")   
         .setPositiveButton("确认删除", new View.OnClickListener() {   
             @Override   
             public void onClick(View v) { 
            	 // Rows are removed locally and the screen closes at once, so the list is not
            	 // reloaded here.
            	 deletuserpermission();
            	 finish();
             }   
         }).setNegativeButton("取消", new View.OnClickListener() {   
             @Override   
             public void onClick(View v) {   
             }   
         }).show(); 
	}
	
	private void deletuserpermission()
	{
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		String table ="keyshare";
		String whereClause= "userid=?";
		String[] whereArgs = new String[]{usernumber};
		// Deletes every keyshare row for this user across all devices; no push request is sent for
		// it.
		db.delete(table, whereClause, whereArgs);
		db.close();
	}
	
	/**
	 * 初始化SQL
	 */
	private void InitSQL()
	{
		dbhelper =  new SqliteDataBaseHelper(CreditDetailedActivity.this, "ble_zuconapkdb");
	}
	
	/**
	 * 对数据库查询
	 * @param number
	 */
	private void initDate_Credit_List(String number)
	{
		// Clearing first lets repeated calls replace the rows instead of appending duplicates.
		Detailed_Uslist.clear();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
 		String table = "keyshare";
 		String[] columns = new String[]{"username","deviceid","devicename","starttime","endtime","updatetime","status"};
 		String selection = "userid=?";
 		String[] selectionArgs = new String[]{number};
 		String groupBy =	"id";
 		// Groups by the id column so each stored id yields one row; no ordering is requested.
 		Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, null, null,null);
 		int Col_number = cursor.getCount();
 		if(Col_number > 0)
 		{
 			while(cursor.moveToNext())
 			{
 				HashMap<String, String> map = new HashMap<String, String>();
 				String deviceid = cursor.getString(cursor.getColumnIndex("deviceid"));
 				String devicename = cursor.getString(cursor.getColumnIndex("devicename"));
 				String starttime = cursor.getString(cursor.getColumnIndex("starttime"));
 				String endtime = cursor.getString(cursor.getColumnIndex("endtime"));
 				String updatetime = cursor.getString(cursor.getColumnIndex("updatetime"));
 				String status = cursor.getString(cursor.getColumnIndex("status"));
 				map.put("content1", devicename);
 				// Start "A" and end "B" become "A至B"; ListonClick splits on the same separator to
 				// get the two times back, so times must not contain it.
 				map.put("content2", starttime + "至" + endtime);
 				map.put("content3", "更新时间:" + updatetime);
 				// A status other than "0", "1" or "2" leaves content4 and content5 unset for that
 				// row.
 				if(status.equals("0"))
 				{
 					map.put("content4", "正常");
 					map.put("content5", "加入黑名单");
 				}else if(status.equals("1"))
 				{
 					map.put("content4", "黑名单");
 					map.put("content5", "删除黑名单");
 				}else if(status.equals("2"))
 				{
 					map.put("content4", "过期");
 					map.put("content5", "重新授权");
 				}
 				map.put("content6",deviceid);
 				map.put("content7",status);
 				Detailed_Uslist.add(map);
 			}
 		}
 		cursor.close();
 		db.close();
	}
	
	private void Update_ShareKeyStatus(String userId,String deviceId,String newstatus)
	{
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		String table = "keyshare";
		String whereClause = "userid=? and deviceid=?";
		String[] whereArgs = new String[]{userId,deviceId};
		ContentValues value = new ContentValues();
		value.put("status", newstatus);
	    // Only the row matching both user and device is changed.
	    db.update(table, value, whereClause, whereArgs);
		db.close();
	}
	
	@Override
	public void ListonClick(int option, boolean state) {
		// option is the tapped row's position in Detailed_Uslist, which holds the same order as
		// the list shown.
		String status = Detailed_Uslist.get(option).get("content7");
		final String deviceId = Detailed_Uslist.get(option).get("content6");
		// Index 0 and 1 of the split recover the start and end times packed into content2.
		final String start_time =  Detailed_Uslist.get(option).get("content2").split("至")[0];
		final String end_time = Detailed_Uslist.get(option).get("content2").split("至")[1];
		final String devicename = Detailed_Uslist.get(option).get("content1");
		// The status code picks the mode passed on: "0" offers mode 0, "1" mode 1, "2" mode 2.
		if(status.equals("0"))
		{
			 showMessageDialog("加入黑名单", "确定将用户加入黑名单?", usernumber, deviceId,start_time,end_time,devicename,0);
		}else if(status.equals("1"))
		{
			 showMessageDialog("解除黑名单", "确定将用户解除黑名单?", usernumber, deviceId,start_time,end_time,devicename,1);
		}else if(status.equals("2"))
		{
			 showMessageDialog("重新授权", "确定给用户重新授权?", usernumber, deviceId,start_time,end_time,devicename,2);
		}
	}
	
	private void showMessageDialog(String operatename,String tips,final String userId,final String deviceId,final String starttime,
			final String endtime,final String devicename,final int mode)
	{
		new AlertDialog(this).builder()   
        .setTitle(operatename)   
        .setMsg(tips) 
        .setPositiveButton("确认", new View.OnClickListener() {   
            @Override   
            public void onClick(View v) {   
            	// Stored before sending because both result paths read these fields, not values
            	// from the callback.
            	now_mode = mode;
            	oprate_userId = userId;
            	oprate_deviceId = deviceId;
        		showLoadingbarDialog("正在推送,请稍后...");
            	try{
            		switch(mode){
            		case 0:

            			// Request body: "flist" holds a JSON array, stored as a string, with one
            			// user entry (unb id, empty unm), "dlist" likewise one device (dnb id, dnm
            			// name), plus stime, etime, fuid for the local user and pid.
            			JSONObject pushKeyjson = new JSONObject();
            			JSONArray select_userList = new JSONArray();
            			JSONObject userjson = new JSONObject();
            			userjson.put("unb",userId);
            			userjson.put("unm","");
            			select_userList.put(userjson);
            			pushKeyjson.put("flist", select_userList.toString());
            			JSONArray deviceList = new JSONArray();
            			JSONObject devicejson = new JSONObject();
            			devicejson.put("dnb",deviceId);
            			devicejson.put("dnm",devicename);
            			deviceList.put(devicejson);
            			pushKeyjson.put("dlist", deviceList.toString());
            			pushKeyjson.put("stime", starttime);
            			pushKeyjson.put("etime", endtime);
            			pushKeyjson.put("fuid", location_userId);
             			pushKeyjson.put("pid", puductId);
            			// The callback only posts a message: result 0 becomes success message 0,
            			// while 10007 and every other code become failure message 1.
            			jyapi.pushApi(location_userId, "PUSHBLACKLIST", accessToken, pushKeyjson.toString(), new JYLOCK.CallbackListener() {
							
							@Override
							public void onStateChange(int result, String msg) {
								switch(result)
								{
								case 0:
									PushResultHandler.sendMessageDelayed(PushResultHandler.obtainMessage(0), 10);
									break;
								case 10007:
									PushResultHandler.sendMessageDelayed(PushResultHandler.obtainMessage(1), 10);
									break;
								default:
									PushResultHandler.sendMessageDelayed(PushResultHandler.obtainMessage(1), 10);
									break;
								}								
							}
						});
            			break;
            		case 1:
            			// Same payload as mode 0 under different names, sent with the
            			// PUSHWHITELIST command instead.
            			JSONObject removepushKeyjson = new JSONObject();
            			JSONArray removeselect_userList = new JSONArray();
            			JSONObject removeuserjson = new JSONObject();
            			removeuserjson.put("unb",userId);
            			removeuserjson.put("unm","");
            			removeselect_userList.put(removeuserjson);
            			removepushKeyjson.put("flist", removeselect_userList.toString());
            			JSONArray removedeviceList = new JSONArray();
            			JSONObject removedevicejson = new JSONObject();
            			removedevicejson.put("dnb",deviceId);
            			removedevicejson.put("dnm",devicename);
            			removedeviceList.put(removedevicejson);
            			removepushKeyjson.put("dlist", removedeviceList.toString());
            			removepushKeyjson.put("stime", starttime);
            			removepushKeyjson.put("etime", endtime);
            			removepushKeyjson.put("fuid", location_userId);
            			removepushKeyjson.put("pid", puductId);
            			
            			jyapi.pushApi(location_userId, "PUSHWHITELIST", accessToken, removepushKeyjson.toString(), new JYLOCK.CallbackListener() {
							
							@Override
							public void onStateChange(int result, String msg) {
								switch(result)
								{
								case 0:
									PushResultHandler.sendMessageDelayed(PushResultHandler.obtainMessage(0), 10);
									break;
								case 10007:
									PushResultHandler.sendMessageDelayed(PushResultHandler.obtainMessage(1), 10);
									break;
								default:
									PushResultHandler.sendMessageDelayed(PushResultHandler.obtainMessage(1), 10);
									break;
								}								
							}
						});
            			break;
            		case 2:
            			break;
            		}
            		
            	}catch(JSONException e)
            	{
            		e.printStackTrace();
            	}
            }   
        }).setNegativeButton("取消", new View.OnClickListener() {   
            @Override   
            public void onClick(View v) {   
            }   
        }).show(); 
	}
	
	private void Toastshow(String showmessage)
	{
		Toast.makeText(CreditDetailedActivity.this, showmessage, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Second result path: a broadcast whose int "type" extra is compared with bleCommand codes;
	 * success repeats the handler's steps for message 0.
	 */
	private class pushServiceReturnReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("android.intent.action.velroza.ble.pushreturn"))
			{
				int cmd = intent.getIntExtra("type", -1);
				// Any other "type" value, including the -1 default for a missing extra, is ignored
				// and leaves the loading dialog open.
				switch(cmd){
				case bleCommand.PUSHKEY_FAIL:
					closeLoadingbarDialog("操作失败");
					break;
				case bleCommand.PUSHKEY_SUCCESS:
					if(now_mode == 0)
					{
						Update_ShareKeyStatus(oprate_userId, oprate_deviceId, "1");
					}else if(now_mode == 1)
					{
						Update_ShareKeyStatus(oprate_userId, oprate_deviceId, "0");
					}
					initDate_Credit_List(usernumber);
					creditlistview.setAdapter(Detailedadapter);
					closeLoadingbarDialog("操作成功");
					Toastshow("您有新的数据更新操作,请及时进行手动备份!");
					break;
				}
			}
		}
	}
	
	private void RegisterpushReciver()
	{
		pushreciver = new pushServiceReturnReceiver();
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("android.intent.action.velroza.ble.pushreturn");
		// The overload with an export flag exists from API 33; RECEIVER_NOT_EXPORTED limits
		// delivery to broadcasts sent from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(pushreciver, intentfilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(pushreciver,intentfilter);	
		}
	}
	
	private void UnregisterbleReciver()
	{
		// Guards the case where onCreate ended before the receiver was registered.
		if(pushreciver != null)
			unregisterReceiver(pushreciver);
	}
	
	private void showLoadingbarDialog(String tips)
	{
		// Each call builds a new dialog and replaces the field, so closeLoadingbarDialog acts on
		// the latest one and must only run after this method.
		loadingprocessbar = new LoadingBarDialog(this);
		loadingprocessbar.builder()
		.setTitle(tips).show();
	}
	
	private void closeLoadingbarDialog(String resulttip)
	{
		// The result text stays visible for 1500 ms before the dialog closes.
		loadingprocessbar.setTitle(resulttip);
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				loadingprocessbar.close();				
			}
		} , 1500);
	}
	
	@Override
	protected void onDestroy() {
		// Unregistered here, on the only teardown path, so broadcasts stop reaching this activity
		// once it is destroyed.
		UnregisterbleReciver();
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}

}
