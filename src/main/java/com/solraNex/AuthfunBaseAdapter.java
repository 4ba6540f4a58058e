/*
 * Shows each map in the list as one row with a title, a notice line and an icon, using a single
 * layout. getView inflates a new row on each call and fills the two text views from content1 and
 * content2. It sets the icon by position for the first three rows. The list is held by reference,
 * so its size sets the row count.
 */
package com.solraNex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalverix.ble.velroza.R;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint({ "InflateParams", "ViewHolder" }) 
public class AuthfunBaseAdapter extends BaseAdapter{  


	private Context context;//运行上下文    
    private ArrayList<HashMap<String, String>> list;    
    LayoutInflater inflater; //视图容器
    // One view type, matching the single value getItemViewType can return.
    final int VIEW_TYPE = 1;  
    final  int TYPE_0 = 0; 
    int MODE_PRIVATE; 
   
    // Positions 0 to 2 return TYPE_0 directly, and every other position falls through to the
    // starting value 0, so the result is 0 for any position.
    @Override  
    public int getItemViewType(int position) {  
        int type = 0;  
        switch (position) {  
            case 0:  
            case 1:
            case 2:                 
                type =TYPE_0; 
                return type;     
           }
        return type;
    }  


    @Override  
    public int getViewTypeCount() {  
        return VIEW_TYPE;  
    }


	public AuthfunBaseAdapter(ArrayList<HashMap<String,String>> list,Context context,int pref) {		
	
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

	@SuppressLint("CutPasteId")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int position1 = position;
		int types = this.getItemViewType(position1);	
		ViewHolder1 holder1 = null;
			
		switch (types){
		
		case 0:
			holder1 = new ViewHolder1();//获取注册控件
			convertView = inflater.inflate(R.layout.auth_funitemlistview, null);                 
			holder1.tv1 = (TextView)convertView.findViewById(R.id.SetItemText);	
			holder1.tv2 = (TextView)convertView.findViewById(R.id.NoticeText);
			holder1.image1 = (ImageView)convertView.findViewById(R.id.imageView1);
			// Each map must hold content1 and content2, or toString on the null result throws.
			holder1.tv1.setText(list.get(position).get("content1").toString());//为控件赋值
			holder1.tv2.setText(list.get(position).get("content2").toString());	
			
			// Only positions 0, 1 and 2 get an icon here; later rows keep whatever image the
			// layout declares.
			if(position==0){
			holder1.image1.setImageDrawable(
			context.getResources().getDrawable(R.drawable.phone_share));
			}
			
			if(position==1){
				holder1.image1.setImageDrawable(
				context.getResources().getDrawable(R.drawable.weixin_share));
			}
			
			if(position==2){
				holder1.image1.setImageDrawable(
				context.getResources().getDrawable(R.drawable.get_auth));
			}			
									
			convertView.setTag(holder1);
			break;   											
	}	
		 return convertView;
	}

}
