/*
 * Binds a nearby device to the user id stored in shared preferences and records it locally. A
 * search tap toggles a rotating animation and the search_state flag, and the handler's final
 * outcomes clear both again. On a successful bind, the device details from the broadcast's JSON
 * are checked against the userkey table. A new device opens a naming dialog whose confirm button
 * writes the key to the database and hands it to DeviceDo.addKey. onDestroy unregisters the
 * receiver and calls closeDeviceDo.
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
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdeno.db.SqliteDataBaseHelper;
import com.widget.AlerteditDialog;
import com.welvelix.LogUtil;
import com.velroza.service.DeviceDo;
import com.velroza.service.deviceUtil;
import com.velroza.service.bleCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Automatic binding screen. Tapping search starts devicedo.autobonddevice, and results come back
 * as "velroza.blereturn" broadcasts. Those are turned into status codes that the handler shows.
 */
public class AutoBondActivity extends Activity {
	private static final String TAG = LogUtil.makeLogTag(AutoBondActivity.class);
	private ImageView Cancel_ImageButton;
	private ImageView Search_ImageButton;
	private TextView  search_stateText;
	/**
	 * True while a search is shown as running. A second tap or any final result message (1 to 5)
	 * clears it, and a tap starts a new search only while it is false.
	 */
	boolean search_state = false;
	
	private bleServiceReturnReceiver blereciver;
	private SqliteDataBaseHelper dbhelper;
	private DeviceDo devicedo;
	
	private SharedPreferences sharepreference;
	/**
	 * Stays empty when no "USERID" is stored, and then the search button does nothing.
	 */
	private String userId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_bond);	
		ActivityCollector.addActivity(AutoBondActivity.this);
		// Created before any click handler can run, because both the search button and the naming
		// dialog call into it.
		devicedo=new DeviceDo(this);
		
		sharepreference = getSharedPreferences("ble_velroza_client_preferences", Activity.MODE_PRIVATE);
		userId=sharepreference.getString("USERID", "");
		
		// 取消绑定
		Cancel_ImageButton = (ImageView) findViewById(R.id.cancel_bind);
		Cancel_ImageButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
		search_stateText = (TextView) findViewById(R.id.Search_stateTextView);
		// 扫描
		Search_ImageButton = (ImageView) findViewById(R.id.search_image);
		Animation operatingAnim = AnimationUtils.loadAnimation(this,
				R.anim.update_rotating);
		LinearInterpolator lin = new LinearInterpolator();
		// A linear interpolator keeps the rotation speed constant across repeats instead of easing
		// at each cycle's start and end.
		operatingAnim.setInterpolator(lin);
		
		Search_ImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!search_state) {
					// Starting needs a non-empty user id; without one, the tap changes nothing and
					// search_state stays false.
					if(userId != null && !userId.equals("")){
						Search_ImageButton.startAnimation(operatingAnim);
						search_stateText.setText("停止搜索");
						search_state = true;
						devicedo.autobonddevice(userId);
					}
				}else{
					// Stopping only resets the animation, the text and the flag; no call is made
					// to devicedo here.
					Search_ImageButton.clearAnimation();
					search_stateText.setText("开始搜索");
					search_state = false;
				}
			}
		});
		// Both calls run inside onCreate on the main thread, where this receiver's broadcasts are
		// also delivered. So no result can be handled before dbhelper exists.
		RegisterbleReciver();
		InitSQL();
	}
	
	//数据库初始化
	private void InitSQL() {
		dbhelper=new SqliteDataBaseHelper(this, "ble_zuconapkdb");
	}
	
	/**
	 * Scans every userkey row and returns at the first one whose deviceid equals deviceId, after
	 * closing the cursor and database. Otherwise it shows the naming dialog, and nothing is
	 * written until its confirm button is pressed.
	 */
	private void InsertnewKey(String deviceId,String deviceMac,String deviceType,String deviceName) {
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor;
        cursor = db.query("userkey", null, null, null, null, null, null, null);
        int length = cursor.getCount();
        if(length > 0)
        {
        	while(cursor.moveToNext())
        	{
        		// Despite the variable name, this holds the row's deviceid value.
        		String username = cursor.getString(cursor.getColumnIndex("deviceid")); 
            	if(deviceId.equals(username)){
            		Log.i(TAG, "The same device insert");
            		cursor.close();
            		db.close();
            		return;
            	}
        	}
        }
        cursor.close();
        db.close();
        
        AlerteditDialog editdialog = new AlerteditDialog(AutoBondActivity.this).builder();
        editdialog.setTitle("设置门禁名称")
        .setMsg("", 1, false)
		.setPositiveButton("确定保存", new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// The name entered in the dialog becomes devicename in both the userkey row and
				// the key handed to devicedo.
				String newname = editdialog.geteditText();
				SQLiteDatabase db = dbhelper.getReadableDatabase();
			    ContentValues value = new ContentValues();
			    value.put("devicename", newname);
			    value.put("deviceid", deviceId);
			    value.put("devicemac", deviceMac);
			    value.put("devicetype", deviceType);
			    value.put("devicenettype", "0");
			    value.put("pushstate", "0");
			    value.put("starttime", "0000/00/00");
	            value.put("endtime", "0000/00/00");
	            value.put("status", "0");
	            // The row starts with status and network type "0" and fixed start and end dates.
	            // The same values are mirrored below into the deviceUtil passed to addKey with
	            // argument 2.
	            db.insert("userkey",null,value);
			    db.close();
			    
			    deviceUtil deviceKey = new deviceUtil();
			    deviceKey.setdeviceId(deviceId);
	            deviceKey.setdeviceMac(deviceMac);
	            deviceKey.setdevicename(newname);
	            deviceKey.setdevicenettype("0");
	            deviceKey.setdeviceRssi(0);
	            deviceKey.setdeviceType(deviceType);
	            deviceKey.setendtime("0000/00/00");
	            deviceKey.setstarttime("0000/00/00");
	            deviceKey.setstatus("0");
	            devicedo.addKey(deviceKey,2);
				Toastshow("您有新的数据更新操作,请及时进行手动备份!");
			}
		})
		.setNegativeButton("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v){

			}
		}).show();
	}
	/******蓝牙返回*******///
	@SuppressLint("HandlerLeak")
	public final Handler PushMessageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){		  
			// msg.what comes from bleServiceReturnReceiver: 0 for BOND_CONNECT, 1 for
			// BOND_SUCCESS, 2 for BOND_NODEVICE, 3 for BOND_REAPT, 4 for BOND_FAIL or bad JSON,
			// and 5 for BOND_NOPERMISSION.
			switch (msg.what){
			  case 0:
				  // Binding is still under way, so the animation and search_state are left
				  // running.
				  search_stateText.setText("开始绑定");
				  break;
			  case 1:
				  // Cases 1 to 5 end the attempt: each one stops the animation and clears
				  // search_state so the next tap starts a new search.
				  search_stateText.setText("绑定成功");
				  Search_ImageButton.clearAnimation();
				  search_state = false;
				  break;
			  case 2:
				  search_stateText.setText("绑定失败");
				  Search_ImageButton.clearAnimation();
				  search_state = false;
				  Toast.makeText(AutoBondActivity.this,
							"周围没有发现可绑定的设备",
							Toast.LENGTH_SHORT).show();
				  break;
			  case 3:
				  search_stateText.setText("重复绑定");
				  Search_ImageButton.clearAnimation();
				  search_state = false;
				  break;
			  case 4:
				  search_stateText.setText("绑定失败");
				  Search_ImageButton.clearAnimation();
				  search_state = false;
				  Toast.makeText(AutoBondActivity.this,
							"您可以尝试重新绑定",
							Toast.LENGTH_SHORT).show();
				  break;
			  case 5:
				  search_stateText.setText("没有权限");
				  Search_ImageButton.clearAnimation();
				  search_state = false;
				  Toast.makeText(AutoBondActivity.this,
							"此设备已有管理员绑定",
							Toast.LENGTH_SHORT).show();
				  break;
			  default:
				  break;
			  }
		}
	};
	
	private void RegisterbleReciver(){
		blereciver=new bleServiceReturnReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.velroza.blereturn"); 
		// The flags overload of registerReceiver exists from API 33, and RECEIVER_NOT_EXPORTED
		// there keeps other apps' broadcasts out. Older versions use the plain overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(blereciver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(blereciver, filter);
		}
	}
	
	private void UnregisterbleReciver(){
		if(blereciver != null){
			unregisterReceiver(blereciver);
		}
	}
	
	private class bleServiceReturnReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.velroza.blereturn")){
				// A missing "type" extra yields -1, which falls to the default branch and is
				// ignored.
				int cmd = intent.getIntExtra("type", -1);
				String value = intent.getStringExtra("value");
				switch (cmd) {
				/***********自动添加钥匙功能*******************/
				case bleCommand.BOND_SUCCESS:
					Log.i(TAG, value);
					try {
						// value must be JSON with string keys "deviceId", "devicemac" and
						// "devicetype". A missing key or bad JSON throws JSONException, and
						// message 4 is posted instead.
						JSONObject deviceStr = new JSONObject(value); 
						String deviceId = deviceStr.getString("deviceId"); 
						String devicemac = deviceStr.getString("devicemac"); 
						String devicetype = deviceStr.getString("devicetype"); 
						// InsertnewKey returns right after showing the dialog. So message 1 is
						// posted before the user names the device, and it is also posted when the
						// device was already stored.
						InsertnewKey(deviceId, devicemac, devicetype, "新增设备");
						Log.i(TAG, deviceId + ";" + devicemac + ";" + devicetype + ";");
						PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(1));
					} catch (JSONException e) {
						PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(4));
						e.printStackTrace();
					}
					break;
				case bleCommand.BOND_FAIL:
					PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(4));
					break;
				case bleCommand.BOND_NODEVICE:
					PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(2));
					break;
				case bleCommand.BOND_CONNECT:
					PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(0));
					break;
				case bleCommand.BOND_REAPT:
					PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(3));
					break;
				case bleCommand.BOND_NOPERMISSION:
					PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(5));
					break;
				default:
					break;
				}
			}
		}
	}
	
	//Toast 提示
	private void Toastshow(String str) {
		Toast.makeText(AutoBondActivity.this,
				str,
				Toast.LENGTH_SHORT).show();
	}
	
	//退出
	@Override
	protected void onDestroy() {
		UnregisterbleReciver();
		// The receiver is unregistered just before this, so no later result can reach DeviceDo
		// once it is closed.
		devicedo.closeDeviceDo(this);
		super.onDestroy();
		// Paired with addActivity in onCreate.
		ActivityCollector.removeActivity(AutoBondActivity.this);
	}
	
}
