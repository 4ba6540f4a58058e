/*
 * Shows detail rows with four text fields and a button, all filled from content1 to content5 of
 * each map. The button's label comes from content5. Tapping the button reports the row position to
 * the ListItemClickHelp given to the constructor, with true as the flag. Each call inflates a new
 * row and attaches a new click listener to its button.
 */
package com.solraNex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalverix.ble.velroza.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DetailedBaseAdapter extends BaseAdapter{
	
	LinearLayout layout = null; 
	
	Context context;//运行上下文    
    private ArrayList<HashMap<String, String>> list;   
    LayoutInflater inflater; //视图容器 
    
    int MODE_PRIVATE;
	ListItemClickHelp callback;
	
	public DetailedBaseAdapter(ArrayList<HashMap<String,String>> list,Context context,int pref,ListItemClickHelp callback1) {
		
		this.context = context;
		MODE_PRIVATE = pref;
		this.list=list;
		this.inflater = LayoutInflater.from(context);//创建视图容器并设置上下文
		this.callback = callback1;
			
	}
	
	@Override
	public int getCount() {
		
		return this.list.size();//返回数组的长度 
		
	}

	@Override
	public Object getItem(int position) {
		
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}
	
	public final class ViewHolder1{//注册控件
		
		TextView tv1;
		TextView tv2;
		TextView tv3;
		TextView tv4;
		Button tbt1;
		
    }
	
	/**
	 * position is final so the click listener can still read it when the button is tapped after
	 * getView has returned.
	 */
	@SuppressLint("CutPasteId")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder1 holder1 = null;		
		
		holder1 = new ViewHolder1();//获取注册控件
		   
		convertView = inflater.inflate(R.layout.creditdetail_item, null);                 
		holder1.tv1 = (TextView)convertView.findViewById(R.id.SetItemText);	
		holder1.tv2 = (TextView)convertView.findViewById(R.id.NoticeText);
		holder1.tv3 = (TextView)convertView.findViewById(R.id.TimeText);
		holder1.tv4 = (TextView)convertView.findViewById(R.id.statusText);	
		holder1.tbt1 = (Button)convertView.findViewById(R.id.button1);	
		
		// All five keys, content1 to content5, must be present; a missing one makes toString throw
		// while the row is built.
		holder1.tv1.setText(list.get(position).get("content1").toString());//为控件赋值
		holder1.tv2.setText(list.get(position).get("content2").toString());	
		holder1.tv3.setText(list.get(position).get("content3").toString());	
		holder1.tv4.setText(list.get(position).get("content4").toString());	
		holder1.tbt1.setText(list.get(position).get("content5").toString());	
		
		holder1.tbt1.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {			
				// The flag is always true, so the receiver learns only which row's button was
				// tapped.
				callback.ListonClick(position, true); 
			}
						
		});		

		
								
		convertView.setTag(holder1);
		 return convertView;
		 
	}	

}
