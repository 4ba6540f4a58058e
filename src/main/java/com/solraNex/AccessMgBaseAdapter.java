/*
 * Feeds a ListView from a list of string maps and picks one of three row layouts by position. Row
 * 0 is a title row. Rows 1 to 6 are settings rows, each with an icon chosen by its position. Every
 * later row uses a layout with a check box. getView asks getItemViewType which layout to use,
 * inflates a new row, fills it from the map keys content1 to content3, and stores its holder as
 * the row's tag. The list is shared with the caller, so the row count and text follow whatever the
 * caller puts in it.
 */
package com.solraNex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalverix.ble.velroza.R;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("CutPasteId")
public class AccessMgBaseAdapter extends BaseAdapter{
	
	private Context context;//运行上下文    
    private ArrayList<HashMap<String, String>> list;   
    LayoutInflater inflater; //视图容器 
    /**
     * The framework keeps recycled rows per type index, so this must be at least the largest type
     * number plus one; the types here are 0, 1 and 2.
     */
    final int VIEW_TYPE = 3;  
    final  int TYPE_0 = 0;  
    final  int TYPE_1 = 1;  
    final int TYPE_2 = 2;  
    int MODE_PRIVATE;
    
    /**
     * Maps position to layout: position 0 gives TYPE_2 (title), positions 1 to 6 give TYPE_0, and
     * 7 and up give TYPE_1. For example, position 4 returns 0 and position 9 returns 1.
     */
    @Override  
    public int getItemViewType(int position) {  
        int type = 0;  
        switch (position) {  
            case 0:  
                type = TYPE_2;  
                break;  
            case 1:  
            case 2:
            case 3:
            case 4:            	
            case 5:
            case 6:
                type =TYPE_0;  
                break;
            default:  
                type = TYPE_1;  
                break;  
        }  
        return type;  
    }  
  
    @Override  
    public int getViewTypeCount() {  
        return VIEW_TYPE;  
    }  
	
	/**
	 * Keeps the caller's list itself, not a copy, so later edits by the caller change what the
	 * adapter serves.
	 */
	public AccessMgBaseAdapter(ArrayList<HashMap<String,String>> list,Context context,int pref) {
	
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
		TextView tv3;
		ImageView image1;
		ImageView image2;
    }
	
	
	public final class ViewHolder2{//注册控件
		
		TextView tv1;  
		TextView tv2;
		CheckBox box1;
		ImageView image1;
		
    }
	
	public final class ViewHolder3{//注册控件
		
		TextView tv1;  		
		
    }


	@SuppressLint({ "CutPasteId", "ViewHolder" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The case numbers below follow getItemViewType's TYPE values, so the two must be changed
		// together.
		int position1 = position; 
		int types = this.getItemViewType(position1);
		ViewHolder1 holder1 = null;
		ViewHolder2 holder2 = null;
		ViewHolder3 holder3 = null;
		
		switch (types){
		
		case 0:
		
		holder1 = new ViewHolder1();//获取注册控件
		// Each call inflates a new row and does not use convertView. With a null parent, the
		// layout params on the row's root are not resolved against the ListView.
		convertView = inflater.inflate(R.layout.shakeseting_listview1, null);                 
		holder1.tv1 = (TextView)convertView.findViewById(R.id.SetItemText);
		holder1.tv2 = (TextView)convertView.findViewById(R.id.NoticeText);	
		holder1.tv3 = (TextView)convertView.findViewById(R.id.SetvalueText);
		holder1.image1=(ImageView)convertView.findViewById(R.id.imageView1);
		// A TYPE_0 row's map must hold content1, content2 and content3; a missing key makes get
		// return null, and toString then throws.
		holder1.tv1.setText(list.get(position).get("content1").toString());//为控件赋值
		holder1.tv2.setText(list.get(position).get("content2").toString());
		holder1.tv3.setText(list.get(position).get("content3").toString());	
		// content3 is filled but hidden; INVISIBLE still keeps its space in the row.
		holder1.tv3.setVisibility(View.INVISIBLE);
		if (position==1){
		holder1.image1.setImageDrawable(
				context.getResources().getDrawable(R.drawable.icon_add_card_v1));
		}
		if (position==2){
			holder1.image1.setImageDrawable(
					context.getResources().getDrawable(R.drawable.icon_delet_card_v1));
		}
		if (position==3){
			holder1.image1.setImageDrawable(
					context.getResources().getDrawable(R.drawable.icon_add_pw_v1));
		}
		if (position==4){
			holder1.image1.setImageDrawable(
					context.getResources().getDrawable(R.drawable.icon_delet_pw_v1));
		}
		// Positions 5 and 6 are given the same icon.
		if (position==5){
			holder1.image1.setImageDrawable(
					context.getResources().getDrawable(R.drawable.icon_delet_dvuser_v1));
		}
		if (position==6){
			holder1.image1.setImageDrawable(
					context.getResources().getDrawable(R.drawable.icon_delet_dvuser_v1));
		}
						
		convertView.setTag(holder1);
		break;   
		
		case 1:
		
		// Rows from position 7 onward use this layout and read only content1 and content2.
		holder2 = new ViewHolder2();//获取注册控件
		convertView = inflater.inflate(R.layout.shakeseting_listview2, null);                 
		holder2.tv1 = (TextView)convertView.findViewById(R.id.SetItemText);
		holder2.tv2 = (TextView)convertView.findViewById(R.id.NoticeText);	
		holder2.image1=(ImageView)convertView.findViewById(R.id.imageView1);
		holder2.box1 = (CheckBox)convertView.findViewById(R.id.OnOffCheckBox);
		holder2.tv1.setText(list.get(position).get("content1").toString());//为控件赋值
		holder2.tv2.setText(list.get(position).get("content2").toString());		
			
		if(position==1){
			holder2.image1.setImageDrawable(
			context.getResources().getDrawable(R.drawable.icon_broadcast));			
			}		
		
		if (position==5){
		holder2.image1.setImageDrawable(
				context.getResources().getDrawable(R.drawable.icon_sport_result_notify));
		}
		if (position==6){
		holder2.image1.setImageDrawable(
				context.getResources().getDrawable(R.drawable.icon_weight_goal));
		}
									
		convertView.setTag(holder2);
		break;   
		
		case 2:		
		
		// The title row at position 0 reads only content1, into func_title.
		holder3 = new ViewHolder3();//获取注册控件
		convertView = inflater.inflate(R.layout.shakeseting_listview3, null);   			
		holder3.tv1 = (TextView)convertView.findViewById(R.id.func_title);			
		holder3.tv1.setText(list.get(position).get("content1").toString());//为控件赋值		
			
		convertView.setTag(holder3);				
		break;	

		}
		
		return convertView;
	}

}
