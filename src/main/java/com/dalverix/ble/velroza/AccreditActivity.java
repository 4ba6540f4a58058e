/*
 * Shows an authorization-management screen with two lists: a fixed list of sharing methods and an
 * A–Z sorted, searchable list of people read from the keyshare table. onCreate builds both lists
 * and their click handlers, but the people list is filled only in onStart. Each time the screen
 * becomes visible, onStart reloads the people from the database, sorts them with PinyinComparator
 * and installs a fresh SortAdapter. Typing in the filter box narrows that list by name substring
 * or pinyin prefix and re-sorts it. Tapping a person opens CreditDetailedActivity; tapping the
 * first sharing method opens ContactsActivity.
 */
package com.dalverix.ble.velroza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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

import com.solraNex.AuthfunBaseAdapter;
import com.galdeno.db.SqliteDataBaseHelper;
import com.view.CharacterParser;
import com.view.ClearEditText;
import com.view.PinyinComparator;
import com.view.SortAdapter;
import com.view.SortModel;
import com.welvelix.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AccreditActivity extends Activity {
	private static final String TAG = LogUtil.makeLogTag(AccreditActivity.class);
	/**
	 * Row titles for the sharing-method list. initDate_funlistview_List picks each row's subtitle
	 * by index, and with one entry here only the first switch case is reached.
	 */
	private String[] fun = { "通讯录授权" }; 
	/**
	 * Backing list handed to AuthfunBaseAdapter. Each row is a map with the title under "content1"
	 * and the subtitle under "content2".
	 */
	private ArrayList<HashMap<String, String>> Authfun_Uslist;
	
	private ListView funlistview;
	private ListView sortListView;
	AuthfunBaseAdapter authfunadapter;
	private ClearEditText mClearEditText;
	private SqliteDataBaseHelper dbhelper;
	
	private SortAdapter adapter;
	private CharacterParser characterParser;
	/**
	 * Filled in place by filledData. The adapter built in onStart wraps this same list, and
	 * filterData sorts it in place when the filter is empty.
	 */
	private List<SortModel> SourceDateList;
	private PinyinComparator pinyinComparator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, and setFeatureInt after it, or
		// the custom title bar layout cannot be applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accredit);
		ActivityCollector.addActivity(AccreditActivity.this);
		
		// dbhelper must exist before onStart runs, because filledData reads through it.
		InitSQL();
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar_styl1);
		TextView TitleTextView = (TextView)findViewById(R.id.TitleView);
		TitleTextView.setText("授权管理"); 
		
		ImageView Back_ImageButton=(ImageView)findViewById(R.id.Back_Image);		
		Back_ImageButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				finish();	
			}
		});
		
		
		/************************************************************/
		//授权类型
		funlistview=(ListView)findViewById(R.id.fun_list);
		Authfun_Uslist=new ArrayList<HashMap<String,String>>();
		authfunadapter=new AuthfunBaseAdapter(Authfun_Uslist, this, 0);
		funlistview.setAdapter(authfunadapter);
		funlistview.setOnItemClickListener(new funlistview_ItemClickListener());
		// Wires the people list and the filter box; the list stays empty here until onStart fills
		// it.
		authlist_initViews();
		
		//加载缓存授权功能
		initDate_funlistview_List();
	}

	//数据库初始化
	private void InitSQL() {
		dbhelper=new SqliteDataBaseHelper(this, "ble_zuconapkdb");
	}
	//权限
	private void initDate_funlistview_List() {
		for(int i = 0; i<fun.length; i++){
			HashMap<String, String> map = new HashMap<String, String>();
			switch(i){
				case 0:
					map.put("content1", fun[i]);
					map.put("content2", "通过手机通讯录分享门禁权限");
					Authfun_Uslist.add(map);
				    break;
				case 1:
					map.put("content1", fun[i]);
					map.put("content2", "通过微信分享门禁权限");
					Authfun_Uslist.add(map);
				    break;
			}
		}
	}
	
	private void authlist_initViews() {
		characterParser = CharacterParser.getInstance();
		
		pinyinComparator = new PinyinComparator();
		
		sortListView = (ListView) findViewById(R.id.authority_list);
		
		sortListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent intent = new Intent();  
				intent.setClass (getApplicationContext(),CreditDetailedActivity.class);  
				// Reads the tapped person through the current adapter rather than SourceDateList,
				// so the lookup follows the list that adapter is showing.
				intent.putExtra("userid", ((SortModel)adapter.getItem(position)).getUsernumber());
				startActivity(intent); 
			}
		});
		
		// Sorting this new empty list has no effect; the real ordering happens in onStart and
		// filterData.
		SourceDateList = new ArrayList<SortModel>();
		Collections.sort(SourceDateList, pinyinComparator);// 根据a-z进行排序源数据
		adapter = new SortAdapter(this, SourceDateList);
		sortListView.setAdapter(adapter);
		
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		
		mClearEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				filterData(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	@SuppressLint("DefaultLocale")
	private void filledData() {
		String username;
		String usernumber;
		// Marks the current row as a duplicate. It is reset in the else branch after each skipped
		// row; without that reset, every later row would be dropped too.
		boolean existsign = false;
		// Clearing first makes each onStart reload replace the list rather than append to it.
		SourceDateList.clear();
		
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		String[] columns={"username", "userid"};
		String selection = null;
        String[] selectionArgs = null;
        // GROUP BY id returns one row per id value. Rows with different ids but the same userid
        // still come back, and the loop below removes those duplicates.
        String groupBy = "id";
        String having = null;
        String orderBy = null;
        Cursor cursor = db.query("keyshare", columns, selection, selectionArgs, groupBy, having, orderBy, null);
        int length = cursor.getCount();
        if(length > 0)
        {
        	while (cursor.moveToNext()) 
        	{  
        		username = cursor.getString(cursor.getColumnIndex("username"));
        		usernumber = cursor.getString(cursor.getColumnIndex("userid"));
        		//去除重复数据
        		for(int i = 0; i < SourceDateList.size(); i++)
        		{
        			String usernum = SourceDateList.get(i).getUsernumber();
        			if (usernumber.equals(usernum)) 
        			{
        				existsign = true;
        				break;
        			}
        		}
        		if (!existsign) 
        		{
        			SortModel sortModel = new SortModel();
    				sortModel.setName(username);
    				sortModel.setUsernumber(usernumber);
  					//汉字转换成拼音
  					String pinyin = characterParser.getSelling(username);
  					// The first pinyin letter becomes the section key; substring(0, 1) requires
  					// getSelling to return at least one character.
  					String sortString = pinyin.substring(0, 1).toUpperCase();
  					
  					// 正则表达式，判断首字母是否是英文字母
  					if(sortString.matches("[A-Z]")){
  						sortModel.setSortLetters(sortString.toUpperCase());
  					}else{
  						sortModel.setSortLetters("#");
  					}
  					SourceDateList.add(sortModel);
        			
				}else {
					existsign = false;
				}
  			}
		}
        // The cursor and database are closed on each load because filledData opens them anew on
        // every onStart.
        cursor.close();
        db.close();
	}
	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * @param filterStr
	 */
	private void filterData(String filterStr){
		List<SortModel> filterDateList = new ArrayList<SortModel>();
		
		// An empty filter aliases SourceDateList itself, so the sort below reorders the source
		// list in place.
		if(TextUtils.isEmpty(filterStr)){
			filterDateList = SourceDateList;
		}else{
			filterDateList.clear();
			for(SortModel sortModel : SourceDateList){
				String name = sortModel.getName();
				// A person matches when the raw name contains the text or when the name's pinyin
				// starts with it. For example, if getSelling returns "zhangsan" for a name, typing
				// "zh" matches it.
				if(name.indexOf(filterStr.toString()) != -1 || characterParser.getSelling(name).startsWith(filterStr.toString())){
					filterDateList.add(sortModel);
				}
			}
		}
		
		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
	}

	/*******功能列表监听********/
	public class funlistview_ItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) { 
			Intent intent = null;
			// arg2 is the tapped row's position in the sharing-method list.
			switch (arg2) {
		      case 0:
		        intent = new Intent();  
				intent.setClass (getApplicationContext(),ContactsActivity.class);  
				// The "form" extra tells ContactsActivity which screen opened it.
				intent.putExtra("form", "AccreditActivity");
				startActivity(intent); 
		        break;
		      case 1:
		        break;
		      default: 
		    	  SortModel item = new SortModel();
		    	  item = SourceDateList.get(arg2);
		    	  
		    	  intent = new Intent();  
		    	  intent.setClass (getApplicationContext(),CreditDetailedActivity.class);
		    	  intent.putExtra("usernumber", item.getUsernumber());
		    	  startActivity(intent); 
		    	  break;
		    }
		}
	}
	
	@Override
	protected void onStart() {
		Log.i(TAG, "onStart...");
		// Reloads the people every time the screen becomes visible, so changes made in screens
		// opened from here show on return.
		filledData();
		// 根据a-z进行排序
		Collections.sort(SourceDateList, pinyinComparator);
		// Replaces the adapter built in authlist_initViews. filterData and the row click handler
		// read the adapter field, so from here on they use this instance.
		adapter = new SortAdapter(this, SourceDateList);
		sortListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		Log.i(TAG, "onPause...");
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with addActivity in onCreate.
		ActivityCollector.removeActivity(AccreditActivity.this);
	}

}
