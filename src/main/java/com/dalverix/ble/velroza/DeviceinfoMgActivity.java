/*
 * Shows the door-access devices saved in the local SQLite table "userkey" as a list and lets the
 * user act on a chosen one: manage, rename, quick-unlock or delete. Tapping a row stores that
 * device's name, MAC, id, status label and type in the selection fields, and the action-sheet
 * callbacks read those fields later. Each Bluetooth request goes through DeviceDo while a loading
 * bar is shown. The result comes back as a broadcast that the receiver turns into a code on
 * PushMessageHandler, which closes the loading bar and shows a toast or opens the
 * access-management screen. The list is rebuilt from the database in onStart and after each rename
 * or delete.
 */
package com.dalverix.ble.velroza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jy.sdk.SdkTools;
import com.solraNex.DevicelistBaseAdapter;
import com.galdeno.db.SqliteDataBaseHelper;
import com.widget.ActionSheetDialog;
import com.widget.ActionSheetDialog.OnSheetItemClickListener;
import com.widget.ActionSheetDialog.SheetItemColor;
import com.widget.AlertDialog;
import com.widget.AlerteditDialog;
import com.widget.LoadingBarDialog;
import com.welvelix.LogUtil;
import com.velroza.service.DeviceDo;
import com.velroza.service.bleCommand;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("InflateParams")
public class DeviceinfoMgActivity extends Activity{
	private static final String TAG=LogUtil.makeLogTag(DeviceinfoMgActivity.class);
	private DeviceDo devicedo;
	/**
	 * Backing data for the list adapter, one map per row. Keys: content1 name, content2 type
	 * description, content3 status label, content4 type code, content5 MAC, content6 device id.
	 * Row 0 is a header holding only content1.
	 */
	private ArrayList<HashMap<String, String>> BondDevice_Uslist;
	private DevicelistBaseAdapter BondDevicelistadapter;
	private ListView BondDevice_Listview;
	/**
	 * Selection state set by the row click listener and read by the menu callbacks, the rename and
	 * delete steps and the message handler. These values stay as they were until another device
	 * row is tapped.
	 */
	private String Select_DeviceName="";
	private String Select_DeviceMac="";
	private String selectdevice_Status="";
	private String selectdeviceId="";
	private String dType;
	private SqliteDataBaseHelper dbhelper;
	/**
	 * Holds only the most recently shown loading bar, so closeLoadingbarDialog closes that one.
	 */
	private LoadingBarDialog loadingprocessbar;
	private bleServiceReturnReceiver blereciver;
	/**
	 * Runs on the main thread and turns broadcast results into UI work. Each handled code first
	 * closes the loading bar. Code 2 opens AccessManagmentActivity and passes the selected MAC
	 * under the "deviceId" extra.
	 */
	@SuppressLint("HandlerLeak")
	public final Handler PushMessageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0://开锁成功
					closeLoadingbarDialog();
					Toast.makeText(DeviceinfoMgActivity.this, "门开了", Toast.LENGTH_SHORT).show();
					break;
				case 1://开锁失败
					closeLoadingbarDialog();
					Toast.makeText(DeviceinfoMgActivity.this, "开锁失败", Toast.LENGTH_SHORT).show();
					break;
				case 2://进入门禁管理成功
					closeLoadingbarDialog();
					Intent  intent=new Intent();
					intent.putExtra("deviceId", Select_DeviceMac);
					intent.setClass(DeviceinfoMgActivity.this, AccessManagmentActivity.class);
					startActivity(intent);
					break;
				case 4://连接超时
					closeLoadingbarDialog();
					Toast.makeText(DeviceinfoMgActivity.this, "尝试连接失败,请确保您在门禁机周边", Toast.LENGTH_SHORT).show();
					break;
				case 5://设备不在周边
					closeLoadingbarDialog();
					Toast.makeText(DeviceinfoMgActivity.this, "设备不在周边,无法连接", Toast.LENGTH_SHORT).show();
					break;
				case 6://设备忙
					closeLoadingbarDialog();
					Toast.makeText(DeviceinfoMgActivity.this, "设备忙,无法连接", Toast.LENGTH_SHORT).show();
					break;		
				}
			}
	 };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this call comes before
		// setContentView. The custom title layout is applied with setFeatureInt only after the
		// content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deviceinfo_mg);
		ActivityCollector.addActivity(this);
		// The helper has to exist before onStart, because onStart reads the table to fill the
		// list.
		InitSQL();
		 getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar_styl1);
		 TextView title_View=(TextView)findViewById(R.id.TitleView);
		 title_View.setText("门禁设备管理");
	        ImageView Back_ImageButton=(ImageView)findViewById(R.id.Back_Image);
	        Back_ImageButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
											finish();
									}
			});
		BondDevice_Listview=(ListView)findViewById(R.id.DevicelistView);
		BondDevice_Uslist=new ArrayList<HashMap<String,String>>();
		// The adapter wraps the same list object that init_BindDevicelist fills. Clearing and
		// refilling that list is enough to change what the ListView shows.
		BondDevicelistadapter=new DevicelistBaseAdapter(BondDevice_Uslist, DeviceinfoMgActivity.this, 0);
		BondDevice_Listview.setAdapter(BondDevicelistadapter);
		BondDevice_Listview.setOnItemClickListener(new BondDevicelist_ItemClickListener());
         devicedo=new DeviceDo(DeviceinfoMgActivity.this);
         // Registered once here and unregistered in onDestroy, so results keep arriving while
         // another activity is on top, for example during a connection attempt.
         RegisterbleReciver();
		
	}
	
	public class BondDevicelist_ItemClickListener implements OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 is the "我的设备" header row, so it opens no menu.
			switch(position){
				case 0:break;
				default:
					//显示所选设备的操作选项
					HashMap<String, String> listmap=new HashMap<String, String>();
					listmap=BondDevice_Uslist.get(position);
					Select_DeviceName=listmap.get("content1");
					Select_DeviceMac=listmap.get("content5");
					selectdeviceId=listmap.get("content6");
					selectdevice_Status=listmap.get("content3");
					dType=listmap.get("content4");
					// Type "1" gets the full menu with management, type "3" (a shared key) gets
					// the status-checked unlock, and type "2" (a card reader) gets the
					// card-binding menu.
					if(dType.equals("1")){
						showBtMenuDialog_Styl1(Select_DeviceMac, selectdeviceId);}
					else if(dType.equals("3")){
						showBtMenuDialog_Styl2(Select_DeviceMac, selectdevice_Status);}
					else if(dType.equals("2")){
						 showBtMenuDialog_Styl3(Select_DeviceMac, selectdevice_Status);}
					Log.i(TAG, "select device:"+Select_DeviceName+"-->"+Select_DeviceMac);
					break;
			}
		}
	}
	
    private void showLoadingbarDialog(String tip_msg){
    	loadingprocessbar=new LoadingBarDialog(DeviceinfoMgActivity.this);
    	loadingprocessbar.builder().setTitle(tip_msg).show();
    }
    
    /**
     * Safe to call before any loading bar exists; the null check covers the first result that
     * arrives without one.
     */
    private void closeLoadingbarDialog(){
    	if(loadingprocessbar!=null)
    	loadingprocessbar.close();
    }
    
	private void InitSQL() {
		dbhelper = new SqliteDataBaseHelper(this, "ble_zuconapkdb");
	}

	/**
	 * Appends rows to BondDevice_Uslist without clearing it first, so every caller clears the list
	 * beforehand to avoid duplicate rows. An empty table adds nothing, not even the header.
	 */
	private void init_BindDevicelist() {
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = db.query("userkey", null, null, null, null, null, null);
		if (cursor.getCount() > 0) {
			HashMap<String, String> titlemap = new HashMap<String, String>();
			titlemap.put("content1", "我的设备");
			BondDevice_Uslist.add(titlemap);
			while (cursor.moveToNext()) {
				HashMap<String, String> listitemmap = new HashMap<String, String>();
				String devicename = cursor.getString(cursor.getColumnIndex("devicename"));
				String devicetype = cursor.getString(cursor.getColumnIndex("devicetype"));
				String devicetmac = cursor.getString(cursor.getColumnIndex("devicemac"));
				String deviceId = cursor.getString(cursor.getColumnIndex("deviceid"));
				String status = cursor.getString(cursor.getColumnIndex("status"));
				String starttime = cursor.getString(cursor.getColumnIndex("starttime"));
				String endtime = cursor.getString(cursor.getColumnIndex("endtime"));

				listitemmap.put("content1", devicename);
				listitemmap.put("content6", deviceId);
				// Any devicetype other than "1", "2" or "3" leaves the row without a description
				// and a type code.
				switch(devicetype){
				case "1":listitemmap.put("content2", "门禁一体机,权限可被分享");
				listitemmap.put("content4", "1");
				break;
				case "2":listitemmap.put("content2", "读头,权限不可被分享");
				listitemmap.put("content4", "2");
				break;
				// For a shared key (type 3), a false result from check_keytimeout forces status to
				// "2". The label step then sees "23" and shows "过期".
				case "3":boolean result =SdkTools.check_keytimeout(starttime,endtime);
				         if(!result){
					       status="2";
					     }
				     listitemmap.put("content2", "朋友分享的权限,权限不可再被分享");
					listitemmap.put("content4", "3");
				     break;
				}
				listitemmap.put("content5", devicetmac);
				// The label comes from the status and the type joined as strings. For example,
				// status "1" with type "3" gives "13" and shows "冻结", and status "0" with type "2"
				// gives "02" and shows "卡号已绑定". Type "1" with any other status falls through to
				// "正常". Other combinations get no content3.
				if ((status + devicetype).equals("01") || (status + devicetype).equals("03")
						|| (status + devicetype).equals("11")) {
					listitemmap.put("content3", "正常");

				} else if ((status + devicetype).equals("13")) {
					listitemmap.put("content3", "冻结");
				} else if ((status + devicetype).equals("23")) {
					listitemmap.put("content3", "过期");
				}  else  if ((status + devicetype).equals("33")) {
					listitemmap.put("content3", "冻结");
				} else  if ((status + devicetype).equals("02")) {
					listitemmap.put("content3", "卡号已绑定");
				}  else if ((status + devicetype).equals("12")) {
					listitemmap.put("content3", "未绑定卡号");
				}else if(devicetype.equals("1")){
					listitemmap.put("content3", "正常");
				}
				BondDevice_Uslist.add(listitemmap);
			}
		}
		// Only the cursor is closed here; the database handle is left open.
		cursor.close();
	}
	
    /**
     * Builds a dialog that cannot be cancelled, with a rotating image and the given text. The
     * linear interpolator keeps the rotation at a constant speed instead of easing in and out.
     */
    public static Dialog CreateLoadingDialog(Context context,String msg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading_dailog, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView); 
        ImageView Loading_ImageView=(ImageView) v.findViewById(R.id.Loading_image);
        Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.update_rotating);
    	LinearInterpolator lin = new LinearInterpolator();
    	operatingAnim.setInterpolator(lin);
        Loading_ImageView.startAnimation(operatingAnim);
        tipTextView.setText(msg);
        Dialog loadingDialog = new Dialog(context,R.style.loading_bar);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        return loadingDialog;
    }
	
    /**
     * Menu for type 1 devices, whose access can be shared. Only this menu offers management mode,
     * and its unlock entry does not check the status label.
     */
    private  void showBtMenuDialog_Styl1(String deviceMac,String deviceId){
    	new ActionSheetDialog(DeviceinfoMgActivity.this).builder().setCancelable(false).setCanceledOnTouchOutside(false)
		.addSheetItem("门禁管理", SheetItemColor.Blue,
				new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						intoaccessManagment();
					}
				}).addSheetItem("重命名门禁", SheetItemColor.Blue,
				new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						showEditdeviceName( Select_DeviceName);
					}
				}).addSheetItem("快速开锁", SheetItemColor.Blue,
				new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) { 
						fastopen_lock();
					}
				}).addSheetItem("删除", SheetItemColor.Red,
				new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						showDeterminedeleteDialog();
					}
				}).show();	
    	
    }
    
    
    /**
     * Menu for keys shared by a friend (type 3). Quick unlock runs only when the row's label is
     * "正常". Otherwise the label is shown, so an expired key shows "此门禁已经过期".
     */
    private  void showBtMenuDialog_Styl2(String deviceMac,String status){
    	new ActionSheetDialog(DeviceinfoMgActivity.this).builder().setCancelable(false).setCanceledOnTouchOutside(false)
		.addSheetItem("重命名门禁", SheetItemColor.Blue,
				new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						showEditdeviceName( Select_DeviceName);
					}
				}).addSheetItem("快速开锁", SheetItemColor.Blue,
				new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						if (status.equals("正常")) {
							fastopen_lock();
						} else {
							showMessageDoDialog("此门禁已经" + status);
						}
					}
				}).addSheetItem("删除", SheetItemColor.Red,
				new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						showDeterminedeleteDialog();
					}
				}).show();	
    	
    }
    
    
   /**
    * Menu for card readers (type 2). Quick unlock needs the label "卡号已绑定". A row labelled "未绑定卡号"
    * gets "此门禁未绑定卡号" instead.
    */
   private void showBtMenuDialog_Styl3(String deviceMac,String status){
    	
    	new ActionSheetDialog(DeviceinfoMgActivity.this).builder().setCancelable(false).setCanceledOnTouchOutside(false)
		.addSheetItem("重命名门禁", SheetItemColor.Blue,
				new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						showEditdeviceName( Select_DeviceName);
					}
				}).addSheetItem("输入绑定卡号", SheetItemColor.Blue,
				new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
					}
				}).addSheetItem("扫一扫绑定卡号", SheetItemColor.Blue,
				new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {

					}
				}).addSheetItem("快速开锁", SheetItemColor.Blue,
				new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						if (status.equals("卡号已绑定")) {
							fastopen_lock();
                            
						} else {
							showMessageDoDialog("此门禁" + status);
						}
					}
				}).addSheetItem("删除", SheetItemColor.Red,
				new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						showDeterminedeleteDialog();
					}
				}).show();	
    }

    
    /**
     * One-button notice. The button callback does nothing beyond what the dialog itself does.
     */
    private void showMessageDoDialog(String msg){
    	new AlertDialog(DeviceinfoMgActivity.this).builder()
		.setMsg(msg).setNegativeButton("确定",new OnClickListener() {
			@Override
			public void onClick(View v) {
					
			}
		}).show();
    }
    
    /**
     * Asks for confirmation before the database row is removed. Only the positive button calls
     * deletDevicefromdb.
     */
    private void showDeterminedeleteDialog(){
    	new AlertDialog(DeviceinfoMgActivity.this).builder()
		.setTitle("删除设备").setMsg("删除后将不可再恢复，确定删除？")
		.setPositiveButton("确认删除", new OnClickListener() {
			@Override
			public void onClick(View v) {
			      deletDevicefromdb();
				}
		}).setNegativeButton("取消", new OnClickListener() {
					@Override
					public void onClick(View v) {

					}
		}).show();
    }
    
    /**
     * Opens a text box pre-filled with the current name. Nothing is written if the text is
     * unchanged.
     */
    private void showEditdeviceName(final String defaultext){
   	 final  AlerteditDialog editdialog=new  AlerteditDialog(DeviceinfoMgActivity.this).builder();
	 editdialog.setTitle("重命名").setMsg(defaultext, 1, false)
	   .setPositiveButton("确定修改", new OnClickListener() {
				@Override
				public void onClick(View v) {
					String newname=editdialog.geteditText();
					if(!newname.equals(defaultext)){
					    Log.i(TAG, newname);
						//修改本地数据库
						SQLiteDatabase db=dbhelper.getReadableDatabase();
						ContentValues value=new ContentValues();
						value.put("devicename", newname);
						value.put("pushstate", "0");
						db.update("userkey",value,"devicemac=?",new String[]{Select_DeviceMac});
						ContentValues value2=new ContentValues();
						value2.put("devicename", newname);
						db.update("keyshare", value2, "deviceid=?",new String[]{selectdeviceId});
						db.close();
                          devicedo.rename_device(Select_DeviceMac, newname);
                        // 刷新显示列表
	               	    BondDevice_Uslist.clear();
	               	    init_BindDevicelist();
	               	    BondDevice_Listview.setAdapter(BondDevicelistadapter);
	               	    BondDevicelistadapter.notifyDataSetChanged();
					}
				}
			}).setNegativeButton("取消", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
			}).show();
   	
   }
    
    /**
     * Only starts the connection attempt. The loading bar stays up until the receiver reports a
     * result and the handler closes it.
     */
    private void intoaccessManagment(){
    	showLoadingbarDialog("连接设备...");
    	devicedo.intoDeviceManagmentMode(Select_DeviceMac);
    }
    
	/**
	 * The outcome arrives later as OPEN_SUCCESS or OPEN_FAIL through the receiver, and the handler
	 * then closes this loading bar.
	 */
	private void fastopen_lock() {
		showLoadingbarDialog("正在开锁...");
		devicedo.derictopenLockBydeviceMac(Select_DeviceMac);
		Log.e(TAG, "open device mac" + Select_DeviceMac);
	}

	/**
	 * Calls removeDeviceBydeviceMac with 2 both before and after deleting the "userkey" row for
	 * the selected MAC. It then reloads the list so the deleted device disappears.
	 */
	private void deletDevicefromdb() {
		devicedo.removeDeviceBydeviceMac(Select_DeviceMac,2);
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		db.delete("userkey", "devicemac=?", new String[] { Select_DeviceMac });
		db.close();
		Log.e(TAG, "remove user key mac is " + Select_DeviceMac);
		devicedo.removeDeviceBydeviceMac(Select_DeviceMac,2);
		// 刷新显示列表
		BondDevice_Uslist.clear();
		init_BindDevicelist();
		BondDevice_Listview.setAdapter(BondDevicelistadapter);
		BondDevicelistadapter.notifyDataSetChanged();
	}

	 private class bleServiceReturnReceiver extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only broadcasts with this custom action are handled. The "type" extra defaults
				// to -1 when missing, and -1 matches no case here.
				if(intent.getAction().equals("android.intent.action.velroza.blereturn")){
				int cmd=intent.getIntExtra("type", -1);
				intent.getStringExtra("value");
				switch(cmd){
				//---------操作响应消息------------------
				case bleCommand.ENT_MGMODE_SUCCESS:
					PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(2));
					break;
				case bleCommand.OPEN_SUCCESS:
					PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(0));
					break;
				case bleCommand.OPEN_FAIL:
					PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(1));
					break;
				//---------蓝牙连接状态----------------------
				case bleCommand.DEVICEISNOT:
					PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(5));
					break;
				case bleCommand.ENT_MGMODE_FAIL:
					PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(4));
					break;
				case bleCommand.DEVICE_BUSY:
					PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(6));
					break;
				case bleCommand.LINKDEVICE_FAIL:
					PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(3));
					break;
				}
			   }
			}
		 }
	 
	 private void RegisterbleReciver(){
			//注册广播接收器
			blereciver=new bleServiceReturnReceiver();
			  IntentFilter filter = new IntentFilter();
			  filter.addAction("android.intent.action.velroza.blereturn");
			  // From Android 13 (TIRAMISU) the registration takes an export flag.
			  // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
			  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				  registerReceiver(blereciver, filter, Context.RECEIVER_NOT_EXPORTED);
			  } else {
				  registerReceiver(blereciver, filter);
			  }
		}
		 /**
		  * The null check prevents an exception if onDestroy runs when no receiver was registered.
		  */
		 private void UnregisterbleReciver(){
			if(blereciver!=null){
			unregisterReceiver(blereciver);}
		}
		 
	@Override
	protected void onPause() {
		super.onPause();
	};
	
	/**
	 * Rebuilds the list each time the screen becomes visible again, so a rename made on another
	 * screen shows up here.
	 */
	@Override
	protected void onStart(){
		BondDevice_Uslist.clear();
		init_BindDevicelist();
		BondDevice_Listview.setAdapter(BondDevicelistadapter);
		BondDevicelistadapter.notifyDataSetChanged();
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Balances the registration made in onCreate, so the destroyed activity no longer receives
		// broadcasts.
		UnregisterbleReciver();
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}

}
