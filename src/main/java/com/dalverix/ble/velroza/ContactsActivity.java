package com.dalverix.ble.velroza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

import com.jy.sdk.JYLOCK;
import com.jy.sdk.JYLOCK.CallbackListener;
import com.solraNex.AuthfunBaseAdapter;
import com.solraNex.ContactSortModel;
import com.solraNex.ContactsSortAdapter;
import com.solraNex.ListItemClickHelp;
import com.galdeno.db.DataCleanManager;
import com.galdeno.db.SqliteDataBaseHelper;
import com.view.CharacterParser;
import com.view.ClearEditText;
import com.view.ContactsPinyinComparator;
import com.widget.AlertDialog;
import com.widget.LoadingBarDialog;
import com.velroza.service.bleCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsActivity extends Activity implements ListItemClickHelp{
	private static final String TAG = "ContactsActivity";
	private static final String[] PHONES_PROJECTION = new String[] {
		Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID, Phone.CONTACT_ID }; 
	private static final int PHONES_DISPLAY_NAME_INDEX = 0; 
	private static final int PHONES_NUMBER_INDEX = 1;  
	private JYLOCK jylockapi=null;

	private ListView contactslistview;
	private ContactsSortAdapter adapter;
	private LoadingBarDialog loadingprocessbar; 
	private ClearEditText mClearEditText;

	private List<ContactSortModel> SourceDateList;
	private CharacterParser characterParser;
	private ContactsPinyinComparator pinyinComparator;
	private ContactSortModel sortModel;

	AuthfunBaseAdapter authfunadapter;

	private String accessToken;
	private String userId;
	private SqliteDataBaseHelper dbhelper;
	private matchContactsTask  matchcontactsTask;
	private Context mContext=null;

	private JSONArray locatContactsjson,backContactsList;
	private JSONArray select_userList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Custom title must be requested before setContentView, or the window throws;
		// setFeatureInt below can then apply the title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy, so the collector holds the activity only while
		// it is alive.
		ActivityCollector.addActivity(this);
		setContentView(R.layout.activity_contacts);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.next_titlebar);

		TextView TitleView = (TextView) findViewById(R.id.TitleView);
		TitleView.setText(R.string.selectfriend);
		ImageView Back_ImageButton=(ImageView)findViewById(R.id.Back_Image);
		TextView Next_Text=(TextView)findViewById(R.id.opnoticText);

		InitSQL();
		mContext=ContactsActivity.this;
		jylockapi=new JYLOCK();
		locatContactsjson=new JSONArray();
		select_userList=new JSONArray();

		Next_Text.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// An empty JSON array prints as "[]", so this means at least one friend is ticked.
				if(!select_userList.toString().equals("[]")){
					Intent SendKeyForNewUserActivity = new Intent(ContactsActivity.this, SendKeyByFriendActivity.class);
					SendKeyForNewUserActivity.putExtra("userList", select_userList.toString());
					startActivity(SendKeyForNewUserActivity); 					
				}else{
					showMessageDialog("请选择需要授权的朋友");
				}
			}
		});
		Back_ImageButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ContactsActivity.this.finish(); 
			}
		});

		// Token and user id fall back to empty strings when missing; the id is also used to drop
		// the user's own number from the uploaded contacts.
		SharedPreferences sharedPrefs = getSharedPreferences("ble_velroza_access_prefernce",Context.MODE_PRIVATE);
		accessToken = sharedPrefs.getString("ACCESSTOKEN",""); 
		userId = sharedPrefs.getString("USERID","");
		Log.i(TAG, "userId:"+userId);

		Contactslist_initViews();
		// The loading dialog is closed only by mHandler, after the server reply has been turned
		// into a message.
		showLoadingbarDialog("正在加载，请稍候...");
		matchcontactsTask=new matchContactsTask();
		matchcontactsTask.execute((Void) null);
	}

	private void showMessageDialog(String msg) {
		new AlertDialog(this).builder()
		.setMsg(msg) 
		.setNegativeButton("确定", new OnClickListener() {
			@Override
			public void onClick(View v) {             
			}
		})
		.show();			
	}

	private void InitSQL(){
		dbhelper=new SqliteDataBaseHelper(ContactsActivity.this,"ble_zuconapkdb");
	}
	private void Contactslist_initViews() {
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new ContactsPinyinComparator();
		contactslistview=(ListView)findViewById(R.id.contacts_list);
		contactslistview.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				Toast.makeText(getApplication(), ((ContactSortModel)adapter.getItem(position)).getName()+((ContactSortModel)adapter.getItem(position)).getUsernumber(), Toast.LENGTH_SHORT).show(); 
			}
		});

		SourceDateList = new ArrayList<ContactSortModel>();
		// The list is still empty here; the adapter is replaced once the match result arrives.
		Collections.sort(SourceDateList, pinyinComparator);
		adapter = new ContactsSortAdapter(ContactsActivity.this, SourceDateList,ContactsActivity.this);
		contactslistview.setAdapter(adapter);
		mClearEditText = (ClearEditText)findViewById(R.id.filter_edit);
        mClearEditText.addTextChangedListener(new TextWatcher() {  
        	  
            @Override  
            public void onTextChanged(CharSequence s, int start, int before,  
                    int count) {  
                // 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表  
            	filterData(s.toString());  
            }  
  
            @Override  
            public void beforeTextChanged(CharSequence s, int start, int count,  
                    int after) {  
  
            }  
  
            @Override  
            public void afterTextChanged(Editable s) {  
            }  
        });
        
		getContactsListData();
	}
	
	/**
	 * Only numbers not already in userfriend are inserted, so names of stored numbers are never
	 * updated. Entries whose username is a single space are skipped.
	 */
	private void Update_SQLContacts(JSONArray userjsoninfo) throws JSONException{
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		for(int i=0;i<userjsoninfo.length();i++){
			if(userjsoninfo.getJSONObject(i).getString("username")!=null){
				if(!userjsoninfo.getJSONObject(i).getString("username").equals(" ")){
					
					String table = "userfriend";
					String[] columns = { "username" };
					String selection = "usernumber=?";
					String[] selectionArgs = new String[] { userjsoninfo.getJSONObject(i).getString("usernumber")};
					String groupBy = "id";
					Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, null, null, null);
					int count=cursor.getCount();

					// 号码不存在时才插入
					if (count <= 0) {
						ContentValues value = new ContentValues();
						value.put("username",userjsoninfo.getJSONObject(i).getString("username"));
						value.put("usernumber",userjsoninfo.getJSONObject(i).getString("usernumber"));
						// 向表中插入数据 
						db.insert("userfriend", null, value);
					} 
					cursor.close();
				}
			} 
		} 
		db.close(); //关闭 SQLite 当前链接
	}
	/**
	 * Rebuilds SourceDateList from everything stored in userfriend, not just the last server
	 * reply.
	 */
	@SuppressLint("DefaultLocale")
	private void Update_ListUI(){
		SourceDateList.clear();
		SQLiteDatabase db = dbhelper.getReadableDatabase();		
		// 查询表中所有数据
		String table = "userfriend";
		String[] columns = { "username", "usernumber" };
		String groupBy = "id";
		String selection = null;
		String[] selectionArgs = null;
		Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, null, null, null);
		int count=cursor.getCount();
		if (count > 0) {
			while (cursor.moveToNext()) {
				String username = cursor.getString(cursor.getColumnIndex("username"));
				String usernumber = cursor.getString(cursor.getColumnIndex("usernumber"));
				sortModel = new ContactSortModel();
				sortModel.setName(username);
				sortModel.setUsernumber(usernumber);
				//汉字转换成拼音
				String sortString = characterParser.getSelling(username).substring(0, 1).toUpperCase();
				if(sortString.matches("[A-Z]")){//正则表达式，判断首字母是否是英文字母
					sortModel.setSortLetters(sortString.toUpperCase());
                }
                else{
                	sortModel.setSortLetters("#");
                }
				SourceDateList.add(sortModel); 
			}
		}
		cursor.close(); //关闭当前游标
		db.close(); // 关闭 SQLite 当前链接
	}

	/**
	 * An empty filter reuses SourceDateList itself, so the sort below reorders the source list in
	 * place. Otherwise an entry matches when the name contains the text or its pinyin starts with
	 * it.
	 */
	private void filterData(String filterStr) {
		List<ContactSortModel> filterDateList = new ArrayList<ContactSortModel>();
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = SourceDateList;
		} else {
			filterDateList.clear();
			for (ContactSortModel sortModel : SourceDateList) {
				String name = sortModel.getName();
				if (name.indexOf(filterStr.toString()) != -1
						|| characterParser.getSelling(name).startsWith(filterStr.toString())) {
					filterDateList.add(sortModel);
				}
			}
		}
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList); 
	} 

	private void getContactsListData() {
	}
	
	/**
	 * All result handling goes through mHandler; doInBackground returns null and onPostExecute
	 * does nothing.
	 */
	private class matchContactsTask extends AsyncTask<Void, Void,Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			// Phone contacts are read before SIM ones, so when both hold the same number the phone
			// entry's name is kept.
			getPhoneContacts();//获取Phone联系人
			getSIMContacts();//获取SIM联系人
			
			// The callback hands work to mHandler with a 50 ms delay so that database and list
			// updates run on the thread that created the handler, the UI thread.
			jylockapi.matchContactsApi(userId, accessToken, locatContactsjson, new CallbackListener(){
				@Override
				public void onStateChange(int code, String msg){
					switch (code){
					case 0:
						try {
							// On success msg is parsed as the JSON array of matched friends and
							// kept in backContactsList for the handler.
							backContactsList=new JSONArray(msg);
							mHandler.sendMessageDelayed(mHandler.obtainMessage((0)), 50);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 10004://登录验证错误
						closeLoadingbarDialog();
						showDeterminedeleteDialog();
						break;
					case 10007:
						mHandler.sendMessageDelayed(mHandler.obtainMessage((1)), 50);
						break;
					default:
						mHandler.sendMessageDelayed(mHandler.obtainMessage((1)), 50);
						break;
					} 
				}
			});  
			return null;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
		}

		@Override
		protected void onCancelled() {
		}
	}
	
	/**
	 * Created during activity construction, so it is bound to the main thread's Looper.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The reply is stored before the list is rebuilt, because Update_ListUI reads only
			// from the database.
			case 0: 
				try {
					Update_SQLContacts(backContactsList);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				Update_ListUI();
				Collections.sort(SourceDateList, pinyinComparator);
				adapter = new ContactsSortAdapter(ContactsActivity.this, SourceDateList,ContactsActivity.this);
				contactslistview.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				break;
			case 1:
				Update_ListUI();
				Collections.sort(SourceDateList, pinyinComparator);
				adapter = new ContactsSortAdapter(ContactsActivity.this, SourceDateList,ContactsActivity.this);
				contactslistview.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			case 2:
				Update_ListUI();
				Collections.sort(SourceDateList, pinyinComparator);
				adapter = new ContactsSortAdapter(ContactsActivity.this, SourceDateList,ContactsActivity.this);
				contactslistview.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				break;
			}
			// Runs for every message, so the loading dialog closes on both success and error
			// replies.
			closeLoadingbarDialog();
		}
	};
	
	private void getPhoneContacts() {
		ContentResolver resolver = mContext.getContentResolver();
		// 获取手机联系人
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,PHONES_PROJECTION, null, null, null);
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				//得到手机号码
				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
				//当手机号码为空的或者为空字段 跳过当前循环
				if (TextUtils.isEmpty(phoneNumber))
					continue;
				//得到联系人名称
				String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
				if (TextUtils.isEmpty(contactName))
					continue;
				// Spaces and a leading +86 are removed, e.g. "+86 138 0000 0000" becomes
				// "13800000000", so the same number compares equal across sources.
				phoneNumber=phoneNumber.replace(" ", "");
				if(phoneNumber.startsWith("+86")){
					phoneNumber= phoneNumber.replace("+86", "");
				}
				try {
					JSONObject json = new JSONObject();
					json.put("username", contactName);
					json.put("usernumber", phoneNumber);
					// A number already collected, or equal to the user's own id, is not sent.
					if(checkContactsduplicate(phoneNumber)==false&&!phoneNumber.equals(userId)){
						locatContactsjson.put(json);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			phoneCursor.close();
		}
	}
	private void getSIMContacts() {
		ContentResolver resolver = mContext.getContentResolver();
		// 获取Sims卡联系人
		Uri uri = Uri.parse("content://icc/adn");
		Cursor phoneCursor = resolver.query(uri, PHONES_PROJECTION, null, null,null);
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				//得到手机号码
				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
				//当手机号码为空的或者为空字段 跳过当前循环
				if (TextUtils.isEmpty(phoneNumber))
					continue;
				//得到联系人名称
				String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
				//Sim卡中没有联系人名称
				if (TextUtils.isEmpty(contactName))
					continue;
				phoneNumber=phoneNumber.replace(" ", "");
				if(phoneNumber.startsWith("+86")){
					phoneNumber= phoneNumber.replace("+86", "");
				}
				
				try {
					JSONObject json = new JSONObject();
					json.put("username", contactName);
					json.put("usernumber", phoneNumber);
					if(checkContactsduplicate(phoneNumber)==false&&!phoneNumber.equals(userId)){
						locatContactsjson.put(json);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
			phoneCursor.close();
		}
	}
	/**
	 * Linear scan of the collected numbers, so collecting n contacts costs about n²/2 comparisons.
	 */
	private boolean checkContactsduplicate(String user) throws JSONException{
		boolean result=false;
		for(int k=0;k<locatContactsjson.length();k++){
			if(locatContactsjson.getJSONObject(k).getString("usernumber").equals(user)){
				result =true;
				break;
			}
		}	
		return result;
	}
	/**
	 * JSONArray.remove needs API level 19; the annotation silences that lint check.
	 */
	@SuppressLint("NewApi")
	@Override
	public void ListonClick(int option,boolean state) {
		((ContactSortModel)adapter.getItem(option)).setCheckbox(state);
		if(state){
			try {
				JSONObject userjson=new JSONObject();
				// Selected entries use the short keys unb (number) and unm (name), unlike the
				// username/usernumber keys sent to the server.
				userjson.put("unb",((ContactSortModel)adapter.getItem(option)).getUsernumber());
				userjson.put("unm",((ContactSortModel)adapter.getItem(option)).getName());
				select_userList.put(userjson);
				Log.i(TAG, select_userList.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			try{
				String usermber=((ContactSortModel)adapter.getItem(option)).getUsernumber();
				// checkContactssave returns index + 1, with 0 meaning not found; e.g. a match at
				// index 0 returns 1 and element 0 is removed.
				int deletepos=checkContactssave(usermber);
				if(deletepos>0){
					select_userList.remove(deletepos-1) ;					
				}
				Log.i(TAG, select_userList.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	private int checkContactssave(String object) throws JSONException{
		int result=0;
		for(int k=0;k<select_userList.length();k++){
			if(select_userList.getJSONObject(k).getString("unb").equals(object)){
				result=k+1;
				break;
			}
		}	
		return result;
	}
	/**
	 * Not cancelable, so one button must be pressed; both run the same cleanup, clearing the three
	 * preference files, databases and caches whichever is chosen.
	 */
	private void showDeterminedeleteDialog() {
		new AlertDialog(this).builder().setTitle("重复提示")   
		.setMsg("您的账号在其它手机上登录!") 
		.setCancelable(false) 
		.setPositiveButton("确认", new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The command is broadcast before the data is cleared, and the result broadcast
				// follows only after cleanup.
				bleSendBroadcastReceiver(bleCommand.SEVICE_EXIT,null); 
				DataCleanManager.cleanSharedPreference(ContactsActivity.this,"ble_velroza_client_preferences.xml");
				DataCleanManager.cleanSharedPreference(ContactsActivity.this,"ble_velroza_access_prefernce.xml");
				DataCleanManager.cleanSharedPreference(ContactsActivity.this,"ble_velroza_device_prefernce.xml");
				DataCleanManager.cleanDatabases(ContactsActivity.this);
				DataCleanManager.cleanInternalCache(ContactsActivity.this);  
				DataCleanManager.cleanExternalCache(ContactsActivity.this); 
				PushKeyRsultBroadcast(bleCommand.FORCEDOFFLINE, null);
			}
		})
		.setNegativeButton("取消", new OnClickListener() {
			@Override
			public void onClick(View v) {      
				bleSendBroadcastReceiver(bleCommand.SEVICE_EXIT,null); 
				DataCleanManager.cleanSharedPreference(ContactsActivity.this,"ble_velroza_client_preferences.xml");
				DataCleanManager.cleanSharedPreference(ContactsActivity.this,"ble_velroza_access_prefernce.xml");
				DataCleanManager.cleanSharedPreference(ContactsActivity.this,"ble_velroza_device_prefernce.xml");
				DataCleanManager.cleanDatabases(ContactsActivity.this);
				DataCleanManager.cleanInternalCache(ContactsActivity.this);  
				DataCleanManager.cleanExternalCache(ContactsActivity.this); 
				PushKeyRsultBroadcast(bleCommand.FORCEDOFFLINE, null);
			}
		}).show();	
	}
	
	public void PushKeyRsultBroadcast(int Instruction_type,String Instruction_value){
		Intent intent = new Intent();  
		intent.setAction("android.intent.action.velroza.ble.pushreturn");  
		intent.putExtra("type", Instruction_type); 
		intent.putExtra("value", Instruction_value);
		sendBroadcast(intent);  
	}
	public void bleSendBroadcastReceiver(int Instruction_type,String value){
		Intent intent = new Intent();  
		intent.setAction("android.intent.action.velroza.bleservice.command");  
		intent.putExtra("type", Instruction_type);
		intent.putExtra("value", value);
		sendBroadcast(intent);  
	} 
	
	private void showLoadingbarDialog(String msg) {
	   	loadingprocessbar=new LoadingBarDialog(ContactsActivity.this);
	   	loadingprocessbar.builder().setTitle(msg).setCancelable(false).show(); 
	}
	private void closeLoadingbarDialog(){
		if(loadingprocessbar!=null){
			loadingprocessbar.close();
		} 
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}
	
}
