/*
 * Shows a device list in which each row has a name, a hidden ID and a selection check box. Each
 * toggle of a box is reported to the ListItemClickHelp passed in. A row whose ID is the text NULL
 * hides its box and shows a notice icon, so it serves as a message row rather than a device. The
 * box state is written back into the list maps, which the caller also holds.
 */
package com.solraNex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalverix.ble.velroza.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DPMDeviceListAdpter extends BaseAdapter{
	
	LinearLayout layout = null; 
	
	Context context;//运行上下文    
    private ArrayList<HashMap<String, String>> list;   
    LayoutInflater inflater; //视图容器 
    
    int MODE_PRIVATE;
	/**
	 * Receives the position and the new checked state on every toggle; the listener calls it
	 * without a null check.
	 */
	ListItemClickHelp callback;  
	
	public DPMDeviceListAdpter(ArrayList<HashMap<String,String>> list,Context context,int pref,ListItemClickHelp callback1) {
		
		this.context = context;
		MODE_PRIVATE = pref;
		this.list=list;
		this.inflater = LayoutInflater.from(context);//创建视图容器并设置上下文 
		callback = callback1; 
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
		ImageView image1;
		CheckBox box1;
    }
	
	/**
	 * position is final so the checkbox listener can capture it. callback must be set before any
	 * box is toggled. The box state is kept in the row's map under "checked", so a re-inflated row
	 * shows it again.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder1 holder1 = null;				
		
		holder1 = new ViewHolder1();//获取注册控件
		convertView = inflater.inflate(R.layout.dpm_devicelistview, null);                 
		holder1.tv1 = (TextView)convertView.findViewById(R.id.SetItemText);	
		holder1.tv2 = (TextView)convertView.findViewById(R.id.textView1);
		holder1.box1 = (CheckBox)convertView.findViewById(R.id.select_checkbox);
		holder1.image1 = (ImageView)convertView.findViewById(R.id.imageView1);
		// content1 is the shown name and content2 the device ID. The ID goes into a view that is
		// hidden just below, so it is kept in the row but not seen.
		String Devicename =list.get(position).get("content1").toString();//为控件赋值
		String DeviceID = list.get(position).get("content2").toString();	
			
		holder1.tv2.setVisibility(View.INVISIBLE);
		holder1.tv1.setText(Devicename);
		holder1.tv2.setText(DeviceID);
		// Compares against the literal text NULL, not a null reference; a null content2 would
		// already have thrown at toString above.
		if(DeviceID.equals("NULL")){
			holder1.box1.setVisibility(View.INVISIBLE);
			holder1.image1.setImageDrawable(
					context.getResources().getDrawable(R.drawable.icon_notice));
		}else{		
			holder1.image1.setImageDrawable(
					context.getResources().getDrawable(R.drawable.icon_deviceimgsmall));
		}	
		// parseBoolean gives false for a missing key or for any text other than true (ignoring
		// case), so new rows start unchecked. The state is set before the listener is attached, so
		// this call does not fire it.
		holder1.box1.setChecked(Boolean.parseBoolean(list.get(position).get("checked")));
		holder1.box1.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0,
					boolean arg1) {
		
				// Stores the string true or false, which parseBoolean reads back above when the
				// row is built again.
				list.get(position).put("checked", String.valueOf(arg1));
				// Both branches make the same callback; they differ only in the console message.
				if (arg1) {
					callback.ListonClick(position,arg1);
					System.out.println(position+"被选中");
				}else {
					callback.ListonClick(position,arg1);
					System.out.println(position+"取消选中");
				}	
			}		
		}); 
								
		convertView.setTag(holder1);
		 return convertView;
		 
	}

	
}
