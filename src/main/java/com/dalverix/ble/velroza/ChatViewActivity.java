/*
 * Lists stored messages of one type, chosen by the intent extra mg_type, from the local SQLite
 * "message" table, and lets the user claim keys from key messages. initData fills mDataArrays and
 * the adapter, and the adapter calls back into ListonClick, which uses its option as an index into
 * mDataArrays. For an unclaimed key message, getKeyfromMsg parses the message's uri payload into
 * rows of the "userkey" table and refreshes the key list held by DeviceDo. The message is then
 * marked claimed, the list is rebuilt, and a broadcast goes out.
 */
package com.dalverix.ble.velroza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jy.sdk.SdkTools;
import com.solraNex.ListItemClickHelp;
import com.galdeno.db.SqliteDataBaseHelper;
import com.widget.AlertDialog;
import com.widget.swipelist.ChatMsgEntity;
import com.widget.swipelist.ChatMsgViewAdapter;
import com.welvelix.Constants;
import com.welvelix.LogUtil;
import com.velroza.service.DeviceDo;
import com.velroza.service.deviceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatViewActivity extends Activity implements ListItemClickHelp {
	private ListView mListView;
	private ChatMsgViewAdapter mAdapter;
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	private static final String TAG = LogUtil.makeLogTag(ChatViewActivity.class);
	private ImageView  Back_ImageButton;
	private TextView HeadTitle;
	/**
	 * Message type from the intent: "1" shows system messages and "2" key messages; only "2" makes
	 * items claimable.
	 */
	private String Mgtype;
	private SqliteDataBaseHelper dbhelper;
	private DeviceDo devicedo;
	private List<deviceUtil> userdeivceList=null;
	private List<deviceUtil> effectivedeivceList=null;
	
	@SuppressLint("WorldReadableFiles")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	super.onCreate(savedInstanceState);

        //添加到Activity 管理堆栈集合
        ActivityCollector.addActivity(this);
    	setContentView(R.layout.activity_chat_view);
    	
    	
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_styl1); 
		HeadTitle =(TextView)findViewById(R.id.TitleView);
		
		Intent intent = getIntent();	
		Mgtype= intent.getStringExtra("mg_type");
		// mg_type must be present in the intent, since equals is called on it directly.
		if(Mgtype.equals("1"))
		{
			HeadTitle.setText("系统消息");
		}
		else if(Mgtype.equals("2"))
		{
			HeadTitle.setText("领取钥匙");
		}
		
		devicedo=new DeviceDo(this);
		userdeivceList=new ArrayList<deviceUtil>();
		
	     Back_ImageButton = (ImageView)findViewById(R.id.Back_Image);
	     Back_ImageButton.setOnClickListener(new OnClickListener(){
		    public void onClick(View v) 
		    {		    
		    	finish();
		    	
		    }	
	     });
	     
	     
	    InitSQL();
	    
	   this.getSharedPreferences("keypackg", Activity.MODE_PRIVATE);
	   
        initView();
       
	    initData(Mgtype);
	}
	
	private void InitSQL()
	{
		// Opens the helper on the database named ble_zuconapkdb; initData, Update_KeyMessage and
		// getKeyfromMsg each open and close their own connection from it.
		dbhelper=new SqliteDataBaseHelper(this,"ble_zuconapkdb");
		
	}
	
	 public void initView() {
   
	        mListView = (ListView) findViewById(R.id.chatviewlistview);
	       
	 }
	 
	 /**
	  * Appends to mDataArrays rather than replacing it, so a caller that reloads must clear the
	  * list first, as ListonClick does.
	  */
	 public void initData(String MgType) {
	       
	        SQLiteDatabase db=dbhelper.getReadableDatabase();
	    	String[] columns = {"title","messages","time","uri","status"};
	    	String selection = "type=?";
			String[] selectionArgs = { MgType };	
			// Passed as the groupBy argument of query, so rows are grouped by id.
			String groupBy = "id";		
			
			Cursor cursor = db.query("message", columns, selection,
					selectionArgs, groupBy, null, null, null);
			
			if(cursor.getCount() > 0)
			{		
				while(cursor.moveToNext())
				{
					ChatMsgEntity   entity=new ChatMsgEntity();
					String title = cursor.getString(cursor.getColumnIndex("title"));
					String messages = cursor.getString(cursor.getColumnIndex("messages"));
					String time=cursor.getString(cursor.getColumnIndex("time"));
					String Urimessage = cursor.getString(cursor.getColumnIndex("uri"));
					String msgStatus=cursor.getString(cursor.getColumnIndex("status"));
					// Key messages get a claim marker: status "2" shows as claimed, and any other
					// status shows as tap-to-claim.
					if(MgType.equals("2"))
	    			{
	    			   if(msgStatus.equals("2"))
	    			   {
	    				   messages =messages+"<已领取>";
	    			   }else{
	    				   messages =messages+"<点击领取>";
	    			   }
	    			}
					
					entity.setName(title);
			        entity.setMsgType(true);
			        entity.setDate(time);
			        entity.setMessage(messages);
			        entity.setMsgUri(Urimessage);
			        entity.setMsgstatus(msgStatus);
			        mDataArrays.add(entity);
	    	
				}		
				
			}	
			
			cursor.close();
			db.close();
			
	        // The activity is passed as the ListItemClickHelp, which routes item taps into
	        // ListonClick.
	        mAdapter = new ChatMsgViewAdapter(this, mDataArrays,this);
	        mListView.setAdapter(mAdapter);
	        mListView.setOnItemClickListener(new ChatListClickListener());
	 }	
	 
	 /**
	  * Matches by time, so every key message with status "1" and exactly this time string is set
	  * to "2"; rows with any other status are left unchanged.
	  */
	 private void Update_KeyMessage(String time)
	 {
		    SQLiteDatabase db=dbhelper.getReadableDatabase();
			ContentValues value = new ContentValues();
			value.put("status","2");
			db.update("message",value,"status=? and type=? and time=?", new String[] {"1","2",time });		
			db.close();
	 }
	 
	 /**
	  * Sends a broadcast under the action string below, carrying an int type and a string value as
	  * the "type" and "value" extras.
	  */
	 public void UpdateMassageBroadcast(Context context,int Instruction_type,String Instruction_value)
	    {	    
	    	   Intent intent = new Intent();    
	    	   intent.setAction("android.intent.action.velroza.ble.frashui");
	    	   intent.putExtra("type", Instruction_type);
	    	   intent.putExtra("value", Instruction_value);
	    	   context.sendBroadcast(intent);  
	    }	 
	 
	 /**
	  * The payload holds "dlist" (a string containing a JSON array of {dnb, dnm}), "stime" and
	  * "etime". An existing key gets new times only if they differ; a new one is inserted as
	  * device type "3", status "0". A missing field throws JSONException and stops processing the
	  * rest of the payload; then false is returned and the message stays unclaimed.
	  */
	 private boolean getKeyfromMsg(String msg)
	 {
		 JSONObject keyMsgJson;
		  try 
		  {
			keyMsgJson=new JSONObject(msg);
			String deviceList=keyMsgJson.getString("dlist");
			String starttime=keyMsgJson.getString("stime");
			String endtime=keyMsgJson.getString("etime");
			int newkeycount=0;
			int updatekeycount=0;
			Log.i(TAG, deviceList);
			Log.i(TAG, starttime);
			Log.i(TAG, endtime);
			SQLiteDatabase db=dbhelper.getReadableDatabase();
			JSONArray backdeviceList=new JSONArray(deviceList);
			for(int i=0;i<backdeviceList.length();i++)
			{
			    // Entries whose dnb is a single space are skipped.
			    if(backdeviceList.getJSONObject(i).getString("dnb")!=null&&!backdeviceList.getJSONObject(i).getString("dnb").equals(" "))
			    {
			    	String[] columns = {"devicename","starttime","endtime"};
			    	String selection = "deviceid=?";
					String[] selectionArgs = { backdeviceList.getJSONObject(i).getString("dnb") };		
				    String groupBy = "id";					
				    // Looks up the key by device id; only the first matching row is compared.
				    Cursor cursor = db.query("userkey", columns, selection, selectionArgs, groupBy, null, null, null);		
			           if(cursor.getCount() > 0)
			           {
			        	   cursor.moveToNext();			        	
							String dbstime = cursor.getString(cursor.getColumnIndex("starttime"));
							Log.d(TAG, dbstime);
							String dbetime =cursor.getString(cursor.getColumnIndex("endtime"));
							Log.d(TAG, dbetime);
						    // A difference in either time counts as one update and rewrites both
						    // times for every row with that device id.
						    if(!dbstime.equals(starttime)||!dbetime.equals(endtime))
						    { 
						    	updatekeycount++;
						    	ContentValues value = new ContentValues();			
								value.put("starttime", starttime);	
								value.put("endtime", endtime);	
								db.update("userkey", value, "deviceid=?",new String[] { backdeviceList.getJSONObject(i).getString("dnb")});
						    	
						    }
						    cursor.close();
			           }else{		          	   
			        	   ContentValues value = new ContentValues();
			        	    value.put("devicename", backdeviceList.getJSONObject(i).getString("dnm"));
			        	    value.put("deviceid", backdeviceList.getJSONObject(i).getString("dnb"));
			        	    value.put("devicetype", "3");
							value.put("pushstate", "1");
							value.put("status", "0");
							value.put("devicenettype", "0");
							value.put("starttime", starttime);
							value.put("endtime", endtime);
							// The MAC stored with the new key is derived from its device id by
							// SdkTools.
							String mac=SdkTools.deviceIdtodeviceMac(backdeviceList.getJSONObject(i).getString("dnb"));
					    	Log.i(TAG, mac);
					    	value.put("devicemac", mac);
							db.insert("userkey", null, value);
							newkeycount++;							
			        	   cursor.close();
			           }
	      
			    }		
			}
			db.close();
			// The two counters pick the dialog. For example, 2 new keys and 3 updated ones fall
			// through to the last branch and report 5.
			if(newkeycount==0&&updatekeycount==0)
			{
				showMessageDoDialog("此钥匙您已经领取过了");
			}else{
				Toastshow("您有新的数据更新操作,请及时进行手动备份!");
				if(newkeycount==0&&updatekeycount!=0)
				{
					showMessageDoDialog("您成功更新了"+updatekeycount+"把钥匙");
				}else if(newkeycount!=0&&updatekeycount==0)
				{
					showMessageDoDialog("您成功新增"+newkeycount+"把钥匙");
				}else{
					updatekeycount=newkeycount+updatekeycount;
					showMessageDoDialog("新增和更新"+updatekeycount+"把钥匙");	
				}
				
			}
		    
		    // Rebuilds the active key list from the whole userkey table. Only status "0" rows are
		    // kept, and type "3" rows also need check_keytimeout to return true for their start
		    // and end times.
		    userdeivceList=dbhelper.getUserKeyfromdb();
			effectivedeivceList=new ArrayList<deviceUtil>();
			for(deviceUtil device : userdeivceList)
			{				
				if(device.getstatus().equals("0"))
				{
					if(device.getdeviceType().equals("3"))
				   {
					   boolean result= SdkTools.check_keytimeout(device.getstarttime(),device.getendtime());
					   if(result)
					   {
					       effectivedeivceList.add(device);
					   }	
				   }
				   else 
				   {
					   effectivedeivceList.add(device); 
				   } 
					
				}
			}
			
		    devicedo.initKeyList(effectivedeivceList, 2);
			remove_timeoutKey();
			
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		 
	 }
	 
	 private void Toastshow(String str)
	 {
		 Toast.makeText(this, str, Toast.LENGTH_SHORT).show(); 
	 }
	 
	 /**
	  * Called after initKeyList. It reads the table again and removes from DeviceDo each status
	  * "0", type "3" key whose check_keytimeout returns false.
	  */
	 private void remove_timeoutKey()
	 {
		 userdeivceList.clear();
		 userdeivceList=dbhelper.getUserKeyfromdb();
			for(deviceUtil device : userdeivceList)
			{				
				if(device.getstatus().equals("0"))
				{				 
				   if(device.getdeviceType().equals("3"))
				   {
					   boolean result= SdkTools.check_keytimeout(device.getstarttime(),device.getendtime());
					   if(!result)
					   {
						   devicedo.removeDeviceBydeviceMac(device.getdeviceMac(), 2);
					   }	
				   }
				}
			}	 
	 }
	 
	 /**
	  * Shows a one-button dialog; the button's own handler does nothing.
	  */
	 private void showMessageDoDialog(String msg)
	{
		new AlertDialog(this).builder().setMsg(msg)
		.setNegativeButton("确定", new OnClickListener() {	
			@Override
			public void onClick(View arg0) {
			}
		}).show(); 
	 }

	 public class ChatListClickListener implements OnItemClickListener{
	
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}
		}

	/**
	 * Only key messages react. Keys are parsed first, and a false return exits before the message
	 * is marked, so a failed payload stays claimable. After marking, the list is cleared and
	 * reloaded so the claim marker updates, and then the broadcast goes out.
	 */
	@Override
	public void ListonClick(int option,boolean state)
	{
		Log.d(TAG, "get message option"+option);		
		if(Mgtype.equals("2"))
		{
			ChatMsgEntity   entity1=new ChatMsgEntity();
			// option indexes mDataArrays, so it must be within the list the adapter shows.
			entity1=mDataArrays.get(option);
			String uri=entity1.getMsgUri();
			String Msgstatus=entity1.getMsgstatus();
			Log.d(TAG, "get message key string"+uri);
		    if(!Msgstatus.equals("2"))
		    {			         
		    	  if(!getKeyfromMsg(uri))
		    	  {
		    	  	  return;
		    	  }
		    	  String time=entity1.getDate();
		    	  System.out.println("get message time:"+time);
		    	  Update_KeyMessage(time);
		    	  mDataArrays.clear();
		    	  initData(Mgtype);	
		    	  UpdateMassageBroadcast(this, Constants.UPDATE_MESSAGE, "UPDATE");
	         }else{
	        	 showMessageDoDialog("失效了,此钥匙已经领取过一次了");	        	  
	         }
		}		
	}


	@Override
	protected void onDestroy() {
		// Removes this screen from ActivityCollector, matching the add in onCreate.
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}
}
