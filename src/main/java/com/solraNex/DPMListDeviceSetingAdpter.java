/*
 * Shows device setting rows in the dpm_setinglistview layout, with a title from content1 and an
 * icon set by position for rows 0 to 4. Row 0 can become a switch row: when its content2 is ON,
 * the check box replaces the trailing image and is checked from content3. All other rows, and row
 * 0 in any other case, show the trailing image with the box hidden. Each call inflates a new row
 * and stores its holder as the tag.
 */
package com.solraNex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalverix.ble.velroza.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DPMListDeviceSetingAdpter extends BaseAdapter{
	
	LinearLayout layout = null; 
	
	Context context;//运行上下文    
    private ArrayList<HashMap<String, String>> list;   
    LayoutInflater inflater; //视图容器 
    
    int MODE_PRIVATE;
	
	public DPMListDeviceSetingAdpter(ArrayList<HashMap<String,String>> list,Context context,int pref) {
		
		this.context = context;
		MODE_PRIVATE = pref;
		this.list=list;
		this.inflater = LayoutInflater.from(context);//创建视图容器并设置上下文 
			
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
		ImageView image2;
		CheckBox box1;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder1 holder1 = null;		
		
		holder1 = new ViewHolder1();//获取注册控件
		   
		convertView = inflater.inflate(R.layout.dpm_setinglistview, null);                 
		holder1.tv1 = (TextView)convertView.findViewById(R.id.SetItemText);	
		holder1.tv2 = (TextView)convertView.findViewById(R.id.textView1);
		holder1.image1 = (ImageView)convertView.findViewById(R.id.imageView1);	
		holder1.image2 = (ImageView)convertView.findViewById(R.id.imageView2);
		holder1.box1 = (CheckBox)convertView.findViewById(R.id.select_checkbox);
		
		String ItemText =list.get(position).get("content1").toString();//为控件赋值
		
		holder1.tv2.setVisibility(View.INVISIBLE);
		
		// Only row 0 reads content2 and content3, so only its map needs them. For example,
		// content2 ON with content3 OFF gives a visible, unchecked box.
		if (position==0){
			
			String Ontsta = list.get(position).get("content2").toString();
		// equals is exact and case sensitive, so values such as on or On count as off.
		if(Ontsta.equals("ON")){
			holder1.box1.setVisibility(View.VISIBLE);
			holder1.image2.setVisibility(View.INVISIBLE);
			
			String Ontstaus = list.get(position).get("content3").toString();
			if(Ontstaus.equals("ON")){
				holder1.box1.setChecked(true);
			}else{
				holder1.box1.setChecked(false);
			}
		}else{
			holder1.image2.setVisibility(View.VISIBLE);
			holder1.box1.setVisibility(View.INVISIBLE);
		}		
		}else{
			// Rows after 0 always show the trailing image and hide the box.
			holder1.image2.setVisibility(View.VISIBLE);
			holder1.box1.setVisibility(View.INVISIBLE);
		}		
		holder1.tv1.setText(ItemText);
		
		// Positions past 4 get no icon from this code and keep the layout's image.
		if (position==0){
			holder1.image1.setImageDrawable(
					context.getResources().getDrawable(R.drawable.incoming_call_alert_icon));	
		}	
		if (position==1){		
			holder1.image1.setImageDrawable(
					context.getResources().getDrawable(R.drawable.scan_qrcode));
		}	
		if (position==2){		
			holder1.image1.setImageDrawable(
					context.getResources().getDrawable(R.drawable.icon_feedback));
		}	
		if (position==3){		
			holder1.image1.setImageDrawable(
					context.getResources().getDrawable(R.drawable.icon_mqrcode));
		}	
		if (position==4){		
			holder1.image1.setImageDrawable(
					context.getResources().getDrawable(R.drawable.icon_delet));
		}
						
		convertView.setTag(holder1);
		
		 return convertView;
		 
	}	

}
