/*
 * Shows one summary row per message type from the "message" table: key messages (type "2") first,
 * then system messages (type "1"). Each row takes the text of the last record the cursor returns
 * and the count of that type's records whose status is "1". A broadcast on the action
 * "android.intent.action.velroza.ble.frashui" drives refreshes: UPDATE_MESSAGE rebuilds the list
 * and closes the loading dialog, and START_UPDATE_MESSAGE shows that dialog. Tapping a row opens
 * ChatViewActivity for that type. Swiping to delete a row removes every record of its type and
 * broadcasts a refresh.
 */
package com.dalverix.ble.velroza;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.solraNex.ListItemClickHelp;
import com.galdeno.db.SqliteDataBaseHelper;
import com.welvelix.Constants;
import com.widget.LoadingBarDialog;
import com.widget.swipelist.CustomSwipeListView;
import com.widget.swipelist.HistoryListItemObject;
import com.widget.swipelist.HistoryListViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class MessageUIActivity extends Activity implements OnItemClickListener,ListItemClickHelp {
	
    private static String TAG = "MessageUIActivity";	
    /**
     * This is the same list object handed to the adapter, so row positions from clicks index
     * straight into it, and clearing and refilling it changes what the list view shows.
     */
    private List<HistoryListItemObject> mMessageItems = new ArrayList<HistoryListItemObject>();
	private CustomSwipeListView mListView;
	private HistoryListViewAdapter mAdapter;
	private frashUIBrodcasterReciver frashuiReciver;
	private LoadingBarDialog loadingprocessbar; 
	
    private SqliteDataBaseHelper dbhelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCollector.addActivity(this);
		setContentView(R.layout.activity_message_ui);
		mListView =  (CustomSwipeListView) findViewById(R.id.messagelistview);
		// The helper must exist before the two loaders run, and they fill the list that initView
		// then hands to the adapter.
		InitSQL();
		initData_KeyMessage();
		initData_SysMessage();
		initView();
		UpdateMessageBrodcasterInit();
	}
	
	
	private void InitSQL()
	{
		dbhelper = new SqliteDataBaseHelper(MessageUIActivity.this, "ble_zuconapkdb");
	}
	
	/**
	 * The receiver registered here stays active until onDestroy unregisters it, so broadcasts this
	 * activity sends to itself refresh its own list.
	 */
	private void UpdateMessageBrodcasterInit()
	{
		frashuiReciver = new frashUIBrodcasterReciver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.velroza.ble.frashui");	
		registerReceiver(frashuiReciver, filter);
	}
	
	private void showLoadingbarDialog(String msg)
	{
		// Closes any open dialog first, so a second START_UPDATE_MESSAGE replaces the old dialog
		// instead of stacking another one.
		closeLoadingbarDialog();
		loadingprocessbar=new LoadingBarDialog(this);
		loadingprocessbar.builder().setTitle(msg).show();		
	}
	
	private void closeLoadingbarDialog()
	{
		if(loadingprocessbar!=null) {
		 loadingprocessbar.close();
		 loadingprocessbar=null;
		}
	}
	
	/**
	 * Sends the action this activity's receiver listens for, with the command in "type" and a
	 * string in "value".
	 */
	public void UpdateMassageBroadcast(Context context, int Instruction_type,String Instruction_value) {
        // 发送广播
        Intent intent = new Intent();
        intent.setAction("android.intent.action.velroza.ble.frashui"); //action与接收器相同
        intent.putExtra("type", Instruction_type);
        intent.putExtra("value", Instruction_value);
        context.sendBroadcast(intent);
    }
	
	
	private void initView() {	
		mAdapter = new HistoryListViewAdapter(this, mMessageItems,this);	
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	
	/**
	 * Adds at most one row: grouping by "id" gives one cursor row per distinct id. For example,
	 * three rows with status "1", "2", "1" give an unread count of 2, and the item takes its
	 * title, text and time from the third row. With no rows, nothing is added.
	 */
	private void initData_KeyMessage()
	{
		int i=0;
		int count_unreaded=0;
		SQLiteDatabase db = dbhelper.getReadableDatabase();		
	    Cursor cursor = db.query("message", 
	                 new String[] {"title","messages","time","type","status"}, 
	                 "type=?", 
	                 new String[] {"2"}, 
	                 "id", 
	                 null, 
	                 null, 
	                 null);
	    int cursor_nums=cursor.getCount();
	    if(cursor_nums>0) //if no record then do nothing
	    {
		    while (cursor.moveToNext()) 
		    {
		    	i+=1;
			 	// Only status "1" counts as unread; every other status is skipped.
			 	if(cursor.getString(cursor.getColumnIndex("status")).equals("1"))
			 	{
			 		count_unreaded+=1;
			 	}
			 	// Builds the item only when the cursor reaches its final row, so the count covers
			 	// all rows before it.
			 	if(i==cursor_nums)
			 	{
				 	HistoryListItemObject hitem= new HistoryListItemObject();						 	
				 	String title= cursor.getString(cursor.getColumnIndex("title"));
				 	String messages=cursor.getString(cursor.getColumnIndex("messages"));
				 	String time = cursor.getString(cursor.getColumnIndex("time"));
				 	String type = cursor.getString(cursor.getColumnIndex("type"));	
				 	hitem.setIconRes(R.drawable.icon_kmsg);
				 	hitem.setTitle(title);
				 	hitem.setMsg(messages);
				 	hitem.setTime(time);
				 	hitem.setCount(count_unreaded);
				 	hitem.setType(type);
				 	mMessageItems.add(hitem);
			 	}
		    }
	    }
	    cursor.close();
	 	db.close();

	}
	
	/**
	 * Same steps as the key-message loader, with type "1" and the system icon. Because it runs
	 * second, its row follows the key-message row when both exist.
	 */
	private void initData_SysMessage()
	{
		int i=0;
		int count_unreaded=0;
		SQLiteDatabase db = dbhelper.getReadableDatabase();		
	    Cursor cursor = db.query("message", 
	                 new String[] {"title","messages","time","type","status"}, 
	                 "type=?", 
	                 new String[] {"1"}, 
	                 "id", 
	                 null, 
	                 null, 
	                 null);
	    int cursor_nums=cursor.getCount();
	    if(cursor_nums>0) //if no record then do nothing
	    {
		    while (cursor.moveToNext()) 
		    {
		    	i+=1;
			 	if(cursor.getString(cursor.getColumnIndex("status")).equals("1"))
			 	{
			 		count_unreaded+=1;
			 	}
			 	if(i==cursor_nums)
			 	{
				 	HistoryListItemObject hitem= new HistoryListItemObject();						 	
				 	String title= cursor.getString(cursor.getColumnIndex("title"));
				 	String messages=cursor.getString(cursor.getColumnIndex("messages"));
				 	String time = cursor.getString(cursor.getColumnIndex("time"));
				 	String type = cursor.getString(cursor.getColumnIndex("type"));	
				 	hitem.setIconRes(R.drawable.icon_smsg);
				 	hitem.setTitle(title);
				 	hitem.setMsg(messages);
				 	hitem.setTime(time);
				 	hitem.setCount(count_unreaded);
				 	hitem.setType(type);
				 	mMessageItems.add(hitem);
			 	}
		    }
	    }
	    cursor.close();
	 	db.close();
	}
	
	
	/**
	 * Sets every unread system message to status "2", which zeroes that row's count on the next
	 * reload. Key messages are left as they are.
	 */
	private void Update_SysMessage()
	{
		 SQLiteDatabase db = dbhelper.getReadableDatabase();
		 ContentValues value = new ContentValues();
		 value.put("status", "2");
		 db.update("message", value, "status=? and type=?", new String[]{"1","1"});
		 db.close();
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		 HistoryListItemObject h1= mMessageItems.get(position);
		 String Mgtype= h1.getType();	 
		 
		 // Only system messages are marked read and refreshed on tap; key messages keep their
		 // count.
		 if(Mgtype.equals("1"))
		 {
			 Update_SysMessage();
			 UpdateMassageBroadcast(MessageUIActivity.this,Constants.UPDATE_MESSAGE,"UPDATE");
		 }
		 
		 Intent intent = new Intent();
		 intent.setClass(getApplicationContext(), ChatViewActivity.class);
		 intent.putExtra("mg_type", Mgtype);
	     startActivity(intent);
	}
	
	
	@Override
	protected void onDestroy() {
		if(frashuiReciver!=null)
				unregisterReceiver(frashuiReciver);		
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}
	
	
	
	@Override
	protected void onPause() {
		// Rebuilds the list from the database each time the activity leaves the foreground, for
		// example when onItemClick starts ChatViewActivity. Clearing first keeps rows from being
		// added twice.
		mMessageItems.clear();
		initData_KeyMessage();
		initData_SysMessage();
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		super.onPause();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();		
	}
	
	
	
	private void Delet_Message(String type)
	{
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		// Deletes every record of the given type, not only the record shown in the row.
		db.delete("message", "type=?", new String[]{type});
		db.close();		
	}
	
	
	@Override
	public void ListonClick(int option, boolean state) {
		
		HistoryListItemObject hitem= new HistoryListItemObject();
		hitem=mMessageItems.get(option);	
		String Mgtype= hitem.getType();
		Delet_Message(Mgtype);
		UpdateMassageBroadcast(MessageUIActivity.this,Constants.UPDATE_MESSAGE,"UPDATE");		
	}
	
	
	
	
	public class frashUIBrodcasterReciver extends BroadcastReceiver {	
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("android.intent.action.velroza.ble.frashui"))
			{
				// Reads the command, which is -1 when the extra is missing; the "value" extra is
				// read but its result is discarded.
				int cmd=intent.getIntExtra("type", -1);
				intent.getStringExtra("value");
				
				switch(cmd)
				{
					case Constants.UPDATE_MESSAGE:
					   Log.e(TAG, "fresh data.......");	
					   // Clears before reloading, because both loaders only append.
					   mMessageItems.clear();
					   initData_KeyMessage();
					   initData_SysMessage();
					   mListView.setAdapter(mAdapter);
					   mAdapter.notifyDataSetChanged();
					   closeLoadingbarDialog();
					break;
					
					case Constants.START_UPDATE_MESSAGE:
						   showLoadingbarDialog("正在获取消息....");	
				    break;
				}				
			}
		}
	}	
	

}
