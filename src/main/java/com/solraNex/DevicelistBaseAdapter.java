/*
 * Feeds a device list view from string maps. Row 0 is a title row, and every later row is a device
 * entry with a name, a notice, a value and a device icon. getItemViewType picks the layout from
 * the position. getView then inflates a new row for that layout, fills its text from content1 to
 * content3, and stores its holder as the row's tag. The list is kept by reference, so the caller's
 * edits decide the row count and text.
 */
package com.solraNex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalverix.ble.velroza.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DevicelistBaseAdapter  extends BaseAdapter{  
	
	LinearLayout layout = null; 

	Context context;//运行上下文    
    private ArrayList<HashMap<String, String>> list;   
    LayoutInflater inflater; //视图容器  
    
    final int VIEW_TYPE = 3;  
    final  int TYPE_0 = 0;  
    final  int TYPE_1 = 1;  
    final int TYPE_2 = 2; 
    
    int MODE_PRIVATE;  
    SharedPreferences sharedPreferences;
    
    int po; 
       
     /**
      * Position 0 returns TYPE_2 and any other position returns TYPE_1; for example, position 3
      * returns 1.
      */
     @Override  
    public int getItemViewType(int position) {  
        int type = 0;  
        switch (position) {  
            case 0: 
                type = TYPE_2;  
                break;
            default:  
                type = TYPE_1;  
                break;  
        }  
        return type;  
    }  
  
    /**
     * Returns 3, so the framework keeps a recycle bin for each index 0 to 2, which covers both
     * values getItemViewType returns.
     */
    @Override  
    public int getViewTypeCount() {  
        return VIEW_TYPE;  
    }  
	
	 /**
	  * Stores the caller's list itself, so later changes to it show up in the rows.
	  */
	 public DevicelistBaseAdapter(ArrayList<HashMap<String,String>>list,Context context,int pref) {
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
    }
	
	public final class ViewHolder2{//注册控件
		
		TextView tv1;  
		TextView tv2;
		TextView tv3;
		ImageView image1;
		ImageView image2;
    }
	
	public final class ViewHolder3{//注册控件
		
		TextView tv1;  		
		
    }

	@SuppressLint("CutPasteId") 
	@Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
        
		// The case numbers below follow getItemViewType's TYPE values, so the two must be changed
		// together.
		int position1 = position;
		int types = this.getItemViewType(position1);
		ViewHolder1 holder1 = null;
		ViewHolder2 holder2 = null;
		ViewHolder3 holder3 = null;
		
		
		switch(types){
			
		case 0:  
		
			holder1 = new ViewHolder1();//获取注册控件
			convertView = inflater.inflate(R.layout.firstpage_listview1, null);	
			
			holder1.tv1 = (TextView)convertView.findViewById(R.id.SetItemText);	
			holder1.tv2 = (TextView)convertView.findViewById(R.id.Notic_textView);
			holder1.image1=(ImageView)convertView.findViewById(R.id.imageView1);
			holder1.tv1.setText(list.get(position).get("content1").toString());//为控件赋值
									
			convertView.setTag(holder1);
			break;                  
			
		case 1:		
			
			// Device rows need content1, content2 and content3 in their map; a missing key throws
			// on toString.
			holder2 = new ViewHolder2();//获取注册控件
			convertView = inflater.inflate(R.layout.firstpage_listview2, null);	
			
			holder2.tv1 = (TextView)convertView.findViewById(R.id.SetItemText);	
			holder2.tv2 = (TextView)convertView.findViewById(R.id.NoticeText);
			holder2.tv3 = (TextView)convertView.findViewById(R.id.SetvalueText);
			holder2.image1=(ImageView)convertView.findViewById(R.id.imageView1);
			holder2.tv1.setText(list.get(position).get("content1").toString());//为控件赋值
			holder2.tv2.setText(list.get(position).get("content2").toString());
			holder2.tv3.setText(list.get(position).get("content3").toString());	
			
			// Every device row gets the same icon, whatever its position.
			holder2.image1.setImageDrawable(
					context.getResources().getDrawable(R.drawable.icon_deviceimg));//更改图片			
			
			convertView.setTag(holder2);
			break;
		case 2:			
			
			// The title row at position 0 shows only content1.
			holder3 = new ViewHolder3();//获取注册控件
			convertView = inflater.inflate(R.layout.firstpage_listview3, null);			

			holder3.tv1 = (TextView)convertView.findViewById(R.id.func_title);			
			holder3.tv1.setText(list.get(position).get("content1").toString());//为控件赋值			

			convertView.setTag(holder3);				
			break;		
			
		}		

		return convertView;         
              
    
    }



}
