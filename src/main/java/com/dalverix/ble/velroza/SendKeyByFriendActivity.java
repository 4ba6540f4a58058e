/*
 * Lets the user choose a key validity period and a set of door devices, then pushes those keys to
 * the users passed in through the starting intent. onCreate reads the access token, user id and
 * saved dates from shared preferences, builds a five-row settings list, and prepares a popup that
 * lists devices from the local userkey table. Device selections reach select_deviceList through
 * ListonClick. The popup's confirm button posts to PushKeyHandler, which serialises users, devices
 * and dates into PUSH_KEYVALUE and calls the JYLOCK push API. The API callback reports through
 * PushResultHandler, which on success records one keyshare row per user and device pair and then
 * closes the loading dialog.
 */
package com.dalverix.ble.velroza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jy.sdk.JYLOCK;
import com.jy.sdk.JYLOCK.CallbackListener;
import com.jy.sdk.SdkTools;
import com.solraNex.DPMDeviceListAdpter;
import com.solraNex.ListItemClickHelp;
import com.solraNex.ShareSetingBaseAdapter;
import com.galdeno.db.SqliteDataBaseHelper;
import com.widget.LoadingBarDialog;
import com.welvelix.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "SimpleDateFormat", "InflateParams" })
public class SendKeyByFriendActivity extends Activity implements ListItemClickHelp{
	
	private final static String TAG = LogUtil.makeLogTag(AccessManagmentActivity.class);
	private ImageView Back_ImageButton;
	private TextView HeadTitle;

	private ListView ShareListView;
	ShareSetingBaseAdapter Shareadapter;
	// Rows of the settings list, keyed content1 (title), content2 (hint) and content3 (value), in
	// the order built by initDate_Share_List.
	private ArrayList<HashMap<String, String>> Share_Uslist;
	
	private View SendKeyByFriendUI;
	private LoadingBarDialog loadingprocessbar;
	private ListView ShareDevice_ListView;
	private DPMDeviceListAdpter dpmdevicelistadapter;
	// Popup rows with content1 as the device name and content2 as the device id; their indexes are
	// the option values ListonClick receives.
	private ArrayList<HashMap<String, String>> ShareDevice_Uslist;
	private ArrayList<HashMap<String, String>> SelectShare_Uslist;
	private PopupWindow pw;
	
	private SharedPreferences sharedPrefs;
	private SqliteDataBaseHelper dbhelper;
	
	// Raw string from the intent extra. It is sent unchanged as "flist" and later parsed as a JSON
	// array of objects with "unb" (user id) and "unm" (user name).
	private String userList = "";
	// Request body of the last push, kept so that PushResultHandler can write the same users,
	// devices and dates to the database; both result branches reset it.
	private String PUSH_KEYVALUE = null;
	private JYLOCK jyapi = null;
	// Currently selected devices as objects {dnb: id, dnm: name}; it is replaced by an empty array
	// after each push attempt.
	private JSONArray select_deviceList;
	// Array positions match the list positions handled by ShareList_ItemClickListener: 1 is start
	// time, 2 is end time, 4 opens the device popup.
	private String[] ShareItemString = {"选择授权时间","开始时间","结束时间","门禁设备选择","选择门禁并发送钥匙"};
	private String StartTime = "";
	private String EndTime = "";
	
	private String location_userId = "";
	private String puductId = "";
	private String accessToken = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/** 进入该Activity，自定义标题进行调用，对应的自定义 titlebar_styl1 **/
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		ActivityCollector.addActivity(this);
		this.setContentView(R.layout.activity_send_key_by_friend);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_styl1);
		
		HeadTitle = (TextView) this.findViewById(R.id.TitleView);
		HeadTitle.setText(R.string.sharebyuser_seting);

		jyapi = new JYLOCK();
		
		//返回上一级
		Back_ImageButton = (ImageView) this.findViewById(R.id.Back_Image);
		Back_ImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		InitSQL();
		
		sharedPrefs = this.getSharedPreferences("ble_velroza_client_preferences",MODE_PRIVATE);
		puductId = "YOUR_PRODUCT_ID";//需要手动设置
		accessToken= sharedPrefs.getString("ACCESSTOKEN", "");
		location_userId = sharedPrefs.getString("USERID", "");
		StartTime=sharedPrefs.getString("SET_STARTTIME", "");
		EndTime=sharedPrefs.getString("SET_ENDTIME", "");
		// On a first run this only writes default dates to preferences. StartTime and EndTime keep
		// the empty strings read above, so the list shows blank dates until a date is picked or
		// the activity is created again.
		if(StartTime.equals("") || StartTime==null){
			SharedPreferences.Editor editor = sharedPrefs.edit();
  			editor.putString("SET_STARTTIME", "2016/01/01");	
  			editor.putString("SET_ENDTIME", "2017/01/01");
  			editor.commit();
		}
		select_deviceList=new JSONArray();
		ShareListView =(ListView)findViewById(R.id.shareseting_list);
		Share_Uslist = new ArrayList<HashMap<String, String>>();
		SelectShare_Uslist  = new ArrayList<HashMap<String, String>>();
		// Rows must exist before the adapter below is built from Share_Uslist.
		initDate_Share_List();
		
		Shareadapter=new ShareSetingBaseAdapter(Share_Uslist,this,0);
		ShareListView.setAdapter(Shareadapter);
		ShareListView.setOnItemClickListener(new ShareList_ItemClickListener());
		
		
		SendKeyByFriendUI = (View) this.findViewById(R.id.SendKeyByFriendUI);		
		/**初始化popwindow**/
		PopupWindow2init();

		/** 获取传过来的值 **/
		Intent getIntent=this.getIntent();  
        Bundle bundle=getIntent.getExtras();  
        // The starting intent must carry extras. Only userList is kept; the friendname value is
        // read and not stored.
        userList = bundle.getString("userList");
        bundle.getString("friendname");
        Log.i(TAG, userList);
	}
	
	
	private void InitSQL(){
		// The helper has to exist before PopupWindow2init runs, because that method queries the
		// userkey table through it.
		dbhelper = new SqliteDataBaseHelper(this,"ble_zuconapkdb");
	}
	
	// Builds one row per ShareItemString entry. Rows 0 and 3 carry only a title and act as section
	// headers, rows 1 and 2 show the current StartTime and EndTime, and row 4 is the send action.
	private void initDate_Share_List(){
		for (int i = 0; i < ShareItemString.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			switch(i){
			case 0:
			case 3:
				map.put("content1",this.ShareItemString[i]);
				this.Share_Uslist.add(map);
				break;
			case 1:
				map.put("content1",this.ShareItemString[i]);
				map.put("content2","设定钥匙生效时间");
				map.put("content3",this.StartTime);
				this.Share_Uslist.add(map);
				break;
			case 2:
				map.put("content1",this.ShareItemString[i]);
				map.put("content2","设定钥匙到期时间");
				map.put("content3",this.EndTime);
				this.Share_Uslist.add(map);
				break;
			case 4:
				map.put("content1",this.ShareItemString[i]);
				map.put("content2","选择需要分享的门禁钥匙");
				map.put("content3"," ");
				this.Share_Uslist.add(map);
				break;
			}
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();	
		/** 退出Activity集合类 **/
		ActivityCollector.removeActivity(this);
	}
	
	private void Toastshow(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	
	@SuppressLint("InflateParams")
	private void PopupWindow2init() {
		// 通过 LayoutInflater加载 layout -- PopupWindow_style2
		View view = LayoutInflater.from(this).inflate(R.layout.popupwindow_style2, null);
		ShareDevice_ListView = (ListView) view.findViewById(R.id.DeviceItemView);
		
		// 创建View
		View cancelortrueButtonView = getLayoutInflater().inflate(R.layout.cancelortrue_button, null);
		// 注意要在setAdapter之前addFooterView
		ShareDevice_ListView.addFooterView(cancelortrueButtonView);
		
		/**
		 * 创建PopupWindow 对象 pw
		 * 第一个参数是要展示的 View；
		 * 第二个是窗口的宽； 
		 * 第三个参数是窗口的高；
		 * 最后一个参数是：设置PopupWindow是否是获取焦点
		 * **/
		pw = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		// 设置PopupWindow可以获取焦点
		pw.setFocusable(true);
		// 设置半透明背景
		ColorDrawable cd = new ColorDrawable(0xb0000000);  
		pw.setBackgroundDrawable(cd); 
		// 为 PopupWindow 设置动画效果
		pw.setAnimationStyle(R.style.PopupAnimation);
		
		ShareDevice_Uslist = new ArrayList<HashMap<String, String>>();
		/**
		 * 使用ListView 需要绑定一个 Adapter
		 */
		dpmdevicelistadapter=new DPMDeviceListAdpter(ShareDevice_Uslist, this,0,this);
		ShareDevice_ListView.setAdapter(dpmdevicelistadapter);

		Button CancelButton = (Button)cancelortrueButtonView.findViewById(R.id.cancel_button);
		Button TrueButton = (Button)cancelortrueButtonView.findViewById(R.id.true_button);
		
		CancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling only hides the popup; devices already added to select_deviceList stay
				// selected for the next opening.
				pw.dismiss();
			}
		});
		
		TrueButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
				// The popup is closed first, and the push is started by message 0 to
				// PushKeyHandler 100 ms later rather than directly from the click.
				PushKeyHandler.sendMessageDelayed(PushKeyHandler.obtainMessage(0), 100);
			}
		});
		
		init_ShareDevice_List();
		ShareDevice_ListView.setOnItemClickListener(new dpmdevicelist_ItemClickListener());
		
		
		/** 设置PopupWindow可触摸 **/
		pw.setTouchable(true);
		pw.update();
		view.setFocusableInTouchMode(true);
		// The root view is made focusable in touch mode above so it can receive key events; the
		// menu key closes the popup while it is showing.
		view.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU && pw.isShowing()) {
					pw.dismiss();// 按菜单键关闭PopupWindow
					return true;
				}
				return false;
			}
		});
	}
	private void init_ShareDevice_List(){
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		// Reads devices whose devicetype is "1", grouped by deviceid, so each device id appears
		// once even if several userkey rows share it.
		Cursor cursor = db.query("userkey",new String[] {"devicename","deviceid"},"devicetype=?", new String[] {"1"},"deviceid",null,null,null);
		if(cursor.getCount()>0){
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			String keyid = cursor.getString(cursor.getColumnIndex("deviceid"));
			String devicename = cursor.getString(cursor.getColumnIndex("devicename"));
			
			map.put("content1",devicename);
			map.put("content2",keyid);	
			ShareDevice_Uslist.add(map);
		}
		}else{
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("content1","还没有任何可分享的设备！");
			map.put("content2","NULL");		
			ShareDevice_Uslist.add(map);
		}
		cursor.close();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void ListonClick(int option,boolean state) {
		HashMap<String, String> map = new HashMap<String, String>();
		map=ShareDevice_Uslist.get(option);
		
		String devicename=map.get("content1");
		String deviceid=map.get("content2");
		if(state){
			try {
				JSONObject userjson = new JSONObject();
				userjson.put("dnb",deviceid);
				userjson.put("dnm",devicename);
				select_deviceList.put(userjson);
				Log.i(TAG, select_deviceList.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			
		}else{
			try {
				// checkDevicesave returns position plus one, so 0 means not found. For example, a
				// match at array index 1 returns 2 and removes index 1.
				int index = checkDevicesave(deviceid);
				if(index>0){
					select_deviceList.remove(index-1);
				}
				Log.i(TAG, select_deviceList.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	// Linear scan comparing each entry's "dnb" with the given id. It returns j+1 for the first
	// match and 0 when none matches, so that index 0 stays distinguishable from absent.
	private int checkDevicesave(String object) throws JSONException{
		int result=0;
		for (int j = 0; j < select_deviceList.length(); j++){
			 if (select_deviceList.getJSONObject(j).getString("dnb").equals(object)) {
				 return result=j+1;
			}
		}
		return result;
	}
	
	public class ShareList_ItemClickListener implements OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			// Positions follow the rows from initDate_Share_List. Position 3 is a header and does
			// nothing, and position 0 has no case.
			switch(position){
			case 1:
				DatePickerDialog datePicker = new DatePickerDialog (SendKeyByFriendActivity.this,new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// DatePicker months are zero-based, hence monthOfYear + 1. Fields are
						// padded to yyyy/MM/dd, so month index 0 with day 5 gives "/01/05".
						StartTime=new StringBuilder().append(String.format("%04d", year)).append("/").append(String.format("%02d", (monthOfYear + 1))).append("/").append(String.format("%02d", dayOfMonth)).toString();
						SharedPreferences.Editor editor = sharedPrefs.edit();
			  			editor.putString("SET_STARTTIME", StartTime);	
			  			editor.commit();
						// The rows are rebuilt from scratch and a new adapter is attached, so the
						// updated StartTime shows in row 1; the value is also saved so the next
						// onCreate restores it.
						Share_Uslist.clear();
						initDate_Share_List();	
						Shareadapter=new ShareSetingBaseAdapter(Share_Uslist,SendKeyByFriendActivity.this,0);
						ShareListView.setAdapter(Shareadapter);
						Shareadapter.notifyDataSetChanged();
					}
				}, 2013, 7, 20);
				datePicker.show();
				break;
				
			case 2:
				DatePickerDialog endpicker = new DatePickerDialog (SendKeyByFriendActivity.this,new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// Same formatting as the start date, with month index plus one and zero
						// padding, stored under SET_ENDTIME.
						EndTime=new StringBuilder().append(String.format("%04d", year)).append("/").append(String.format("%02d", (monthOfYear + 1))).append("/").append(String.format("%02d", dayOfMonth)).toString();
						SharedPreferences.Editor editor = sharedPrefs.edit();
			  			editor.putString("SET_ENDTIME", EndTime);	
			  			editor.commit();
						Share_Uslist.clear();
						initDate_Share_List();	
						Shareadapter=new ShareSetingBaseAdapter(Share_Uslist,SendKeyByFriendActivity.this,0);
						ShareListView.setAdapter(Shareadapter);
						Shareadapter.notifyDataSetChanged();
					}
				}, 2013, 7, 20);
				endpicker.show();
				break;
				
			case 3:
				break;
				
			case 4:
				SelectShare_Uslist.clear();
				// Shows the device popup anchored to the parent of the root layout at the bottom;
				// the popup is MATCH_PARENT in both dimensions, so it covers the screen.
				pw.showAtLocation((View) SendKeyByFriendUI.getParent(), Gravity.BOTTOM, 0, 0);				
				break;
				
			}
		}
	}
	
	public class dpmdevicelist_ItemClickListener implements OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			// Tapping a row body only closes the popup; device selection itself arrives through
			// ListonClick.
			pw.dismiss();
			switch(position){
			
			}
		}
	}
	
	
	
	// Created on the activity's thread, so messages run there. Message 0 sends the keys, and it
	// does nothing when no device is selected, in which case no dialog appears.
	public final Handler PushKeyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if(select_deviceList.length()>0){
					showLoadingbarDialog("正在发送钥匙...");
					try {
						JSONObject pushKeyjson = new JSONObject();
						pushKeyjson.put("fuid",location_userId);
						pushKeyjson.put("flist",userList);	
						// dlist is stored as a string holding a JSON array, not as a nested array;
						// Update_SendKeySQLList parses it back with new JSONArray.
						pushKeyjson.put("dlist",select_deviceList.toString());
						
						pushKeyjson.put("stime",StartTime);
						pushKeyjson.put("etime",EndTime);				
						pushKeyjson.put("pid",puductId);
						PUSH_KEYVALUE = pushKeyjson.toString();
						
						// The callback may fire on any thread, so it only forwards the outcome:
						// state 0 becomes message 0 (success) and every other state becomes
						// message 1, both handled by PushResultHandler.
						jyapi.pushApi(location_userId , "PUSHKEY",accessToken,PUSH_KEYVALUE,new CallbackListener() {
							@Override
							public void onStateChange(int state, String serialno) {
								switch (state) {
									case 0:
										PushResultHandler.sendMessageDelayed(PushKeyHandler.obtainMessage(0), 0);
										break;
									default:
										PushResultHandler.sendMessageDelayed(PushKeyHandler.obtainMessage(1), 0);
										break;
								}
							}
						});
						
						// Selections are cleared as soon as the request is handed off, whatever
						// its result, so a retry needs devices to be selected again.
						select_deviceList=new JSONArray();
						Log.i(TAG, PUSH_KEYVALUE);
					} catch (JSONException e) {
						e.printStackTrace();
					}
		
				}

				break;
			}
		}
	};
	
	// Result messages for a push. Both branches expect loadingprocessbar to have been created by
	// showLoadingbarDialog during the same send.
	public final Handler PushResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toastshow("您有新的数据更新操作,请及时进行手动备份!");
				loadingprocessbar.setTitle("发送成功");
				// Must run before PUSH_KEYVALUE is reset on the next line, because it parses that
				// string to know what was sent.
				Update_SendKeySQLList(PUSH_KEYVALUE);
				PUSH_KEYVALUE="";
				// The dialog stays up for 1500 ms so that the updated title is visible before it
				// closes.
				new Handler().postDelayed(new Runnable() {		
					@Override
					public void run() {
						closeLoadingbarDialog();			
					}
				}, 1500);
				break;
			case 1:
				loadingprocessbar.setTitle("发送失败");
				PUSH_KEYVALUE="";
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						closeLoadingbarDialog();
					}
				}, 1500);
				break;
			}
		}
	};
	
	
		// Records each share locally by parsing the pushed body and visiting every user and device
		// pair. For example, 2 users and 3 devices give 6 lookups. An existing (userid, deviceid)
		// row gets its device name, dates and updatetime refreshed; otherwise a new row is
		// inserted.
		private void Update_SendKeySQLList(String keyvalue) {
			SQLiteDatabase db = dbhelper.getReadableDatabase();
			JSONObject sendKeyJson;
			try {
				Log.d(TAG, keyvalue);
				sendKeyJson = new JSONObject(keyvalue);
				final String device_list = sendKeyJson.getString("dlist");
				final String user_list = sendKeyJson.getString("flist");
				final String starttime = sendKeyJson.getString("stime");
				final String endtime = sendKeyJson.getString("etime");
				
				JSONArray deviceAy= new JSONArray(device_list);
				JSONArray userAy= new JSONArray(user_list);
				
				for (int i = 0; i < userAy.length(); i++){
					JSONObject revuserJson = new JSONObject(userAy.get(i).toString());
					for (int x = 0; x < deviceAy.length(); x++){
						JSONObject deviceJson = new JSONObject(deviceAy.get(x).toString());
						// The lookup only checks whether a row for this user and device exists;
						// the selected starttime and endtime columns are not read.
						Cursor cursor = db.query("keyshare",new String[] {"starttime","endtime"},"userid=? and deviceid=?", new String[] {revuserJson.getString("unb"),deviceJson.getString("dnb")},"id",null,null,null);
						if(cursor.getCount()>0){
							ContentValues value = new ContentValues();
							value.put("devicename",deviceJson.getString("dnm"));
							value.put("starttime",starttime);
							value.put("endtime",endtime);
							value.put("updatetime",SdkTools.getDate());
							db.update("keyshare",value,"userid=? and deviceid=?", new String[] {revuserJson.getString("unb"),deviceJson.getString("dnb")});
							Log.i(TAG, "update");		
						}else{						
							ContentValues value = new ContentValues();
							value.put("username",revuserJson.getString("unm"));
							value.put("userid",revuserJson.getString("unb"));
							value.put("deviceid",deviceJson.getString("dnb"));
							value.put("devicename",deviceJson.getString("dnm"));
							value.put("starttime",starttime);
							value.put("endtime",endtime);
							value.put("updatetime",SdkTools.getDate());
							// New rows start with status "0"; updates leave an existing status
							// unchanged.
							value.put("status","0");
							db.insert("keyshare", null, value);
							Log.i(TAG, "insert");
						}
						cursor.close();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A JSONException stops the loops, but rows written before it remain, and the database
			// is closed in either case.
			db.close();
		}
	
	
	/***********************************************************
	 * Function:   showLoadingbarDialog,closeLoadingbarDialog
	 * Description:显示/关闭等待的处理框 
	 * input:无
	 * output:无
	 *************************************************************/
	private void showLoadingbarDialog(String msg) {
		// A new dialog is created for each send, and closeLoadingbarDialog acts on the most recent
		// one.
		loadingprocessbar = new LoadingBarDialog(this);
		loadingprocessbar.builder().setTitle(msg)
				.show();

	}
	private void closeLoadingbarDialog() {
		loadingprocessbar.close();
	}
}
