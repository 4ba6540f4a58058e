/*
 * Shows a short list of option rows in the dpm_setinglistview layout, with text from content1 and,
 * for the first two rows, an icon chosen by position. Each call inflates a new row. The second
 * text view and the check box are hidden and the trailing image is shown, so every row appears as
 * a plain entry with that image.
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

public class DPMListBondbyAdpter extends BaseAdapter{
	
	LinearLayout layout = null; 
	
	Context context;//运行上下文    
    private ArrayList<HashMap<String, String>> list;   
    LayoutInflater inflater; //视图容器 
    
    int MODE_PRIVATE;
	
	public DPMListBondbyAdpter(ArrayList<HashMap<String,String>> list,Context context,int pref) {
		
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
		
		// Only content1 is read, so the maps here need just that key; if it is missing, toString
		// throws.
		String ItemText =list.get(position).get("content1").toString();//为控件赋值
		
		// These visibility calls run for every row, so no row in this list shows its check box or
		// second text.
		holder1.tv2.setVisibility(View.INVISIBLE);
		holder1.image2.setVisibility(View.VISIBLE);
		holder1.box1.setVisibility(View.INVISIBLE);
		holder1.tv1.setText(ItemText);
		// Icons are set only for positions 0 and 1; later rows keep the layout's own image.
		if (position==0){
			holder1.image1.setImageDrawable(
					context.getResources().getDrawable(R.drawable.icon_aotuimg));	
		}	
		if (position==1){		
			holder1.image1.setImageDrawable(
					context.getResources().getDrawable(R.drawable.icon_scanimg));
		}
						
		convertView.setTag(holder1);
		
		 return convertView;
		 
	}	

}
