/*
 * Feeds a settings ListView from a list of string maps and picks one of five row layouts by
 * position alone. Position 0 is a header row with a head image, 1 and 6 are plain title rows, 3 is
 * a text-and-state row, 2, 4 and 5 have an on/off checkbox, and every other position is an icon
 * row. Labels come from each map's content1 key and, where shown, content2. Checkbox changes reach
 * the ListItemClickHelp callback with the row position, so the caller maps positions back to
 * settings. Icons are also tied to fixed positions, so the list's order must match these numbers.
 */
package com.solraNex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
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
import com.welvelix.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint({ "ViewHolder", "InflateParams" })
public class SetingBaseAdapter extends BaseAdapter{
	private static final String TAG = LogUtil
			.makeLogTag(SetingBaseAdapter.class);
	private ArrayList<HashMap<String, String>> list;
	LayoutInflater inflater;
	Context context;
	LinearLayout layout = null;
	int po;
	// Must equal the number of distinct values getItemViewType returns (TYPE_0 to TYPE_4), because
	// ListView requires every type to lie between zero and this count minus one.
	final int VIEW_TYPE = 5;
	final int TYPE_0 = 0;
	final int TYPE_1 = 1;
	final int TYPE_2 = 2;
	final int TYPE_3 = 3;
	final int TYPE_4 = 4;
	private ListItemClickHelp callback;
	int MODE_PRIVATE;
	// The list is kept by reference, so changes the caller makes to it show after
	// notifyDataSetChanged.
	public SetingBaseAdapter(ArrayList<HashMap<String, String>> list, Context context,int MODE_PRIVATE,ListItemClickHelp callback) {
		this.context=context;
		this.MODE_PRIVATE=MODE_PRIVATE;
		this.list=list;
		this.callback = callback;
		inflater = LayoutInflater.from(context);
		}
	//根据当前位置设置Item的类型
		@Override
		public int getItemViewType(int position) {
			// For example, position 5 gives TYPE_4, a checkbox row, and position 7 falls to
			// default and gives TYPE_3, an icon row.
			int type = 0;
			switch (position) {
			case 0:
				type = TYPE_1;
				break;
			case 1:
		    case 6:
				type = TYPE_0;
				break;
			case 2:
				type = TYPE_4;
				break;
			case 4:
				type = TYPE_4;
				break;
			case 3:
				type = TYPE_2;
				break;
			case 5:
				type = TYPE_4;
				break;
			default:
				type = TYPE_3;
				break;
			}
			return type;
		}
		//设置ListView的Item类型数量
		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE;
		}
	@Override
	public int getCount() {
		// The count follows the list, while the types for positions 0 to 6 are fixed above, so a
		// shorter list simply never reaches the later cases.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@SuppressLint("CutPasteId")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder2 holder2=null;//ListView1
		ViewHolder1 holder1=null;//ListView2
		ViewHolder3 holder3 = null;//ListView3
		ViewHolder4 holder4=null;//ListView4
		ViewHolder5 holder5=null;//ListView5
		// Each call inflates a fresh layout for the row's type and overwrites convertView, so no
		// view state carries over from a recycled row.
		int type = getItemViewType(position);//获取对应位置Item类型
			switch (type) {
			case TYPE_0:
				holder3=new ViewHolder3();
				convertView=inflater.inflate(R.layout.selfinfopagelistview3, null);
				holder3.tv=(TextView)convertView.findViewById(R.id.Title_textView);
				// Calling toString on the map value throws NullPointerException if the map has no
				// content1 entry.
				holder3.tv.setText(list.get(position).get("content1").toString());
				convertView.setTag(holder3);
				break;
			case TYPE_1:
				holder2=new ViewHolder2();
				convertView=inflater.inflate(R.layout.selfinfopagelistview1, null);
				holder2.tv1=(TextView)convertView.findViewById(R.id.SetItemText);
				holder2.tv2=(TextView)convertView.findViewById(R.id.SetDirectionText);
				holder2.image=(ImageView)convertView.findViewById(R.id.user_headerImage);
				holder2.tv1.setText(list.get(position).get("content1").toString());
				convertView.setTag(holder2);
				break;
			case TYPE_2:
				holder1=new ViewHolder1();
				convertView=inflater.inflate(R.layout.selfinfopagelistview2, null);
				holder1.tv1=(TextView)convertView.findViewById(R.id.SetItemText);
				holder1.tv2=(TextView)convertView.findViewById(R.id.State_Text);
				holder1.image1=(ImageView)convertView.findViewById(R.id.imageView1);
				holder1.image2=(ImageView)convertView.findViewById(R.id.imageView2);
				holder1.tv1.setText(list.get(position).get("content1").toString());
				// content2 is set without toString, so a missing key leaves the text empty instead
				// of throwing.
				holder1.tv2.setText(list.get(position).get("content2"));
			if(position == 2)
			{
				holder1.image1.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_broadcast));
			}
			if(position == 3)
			{
				holder1.image1.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_weight_goal));
			}
		
				convertView.setTag(holder1);
				break;
			case TYPE_3:
				holder4=new ViewHolder4();
				convertView=inflater.inflate(R.layout.selfinfopagelistview4, null);
				holder4.tv1=(TextView)convertView.findViewById(R.id.SetItemText);
				holder4.image=(ImageView)convertView.findViewById(R.id.imageView1);
				holder4.image1=(ImageView)convertView.findViewById(R.id.imageView2);
				convertView.setTag(holder4);
				holder4.tv1.setText(list.get(position).get("content1").toString());
				
				// Only positions 7 to 11 get their own icon; TYPE_3 rows past 11 keep the image
				// set in the layout.
				if(position == 7)
				{
					holder4.image.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_upload));
				}
				if(position == 8)
				{
					holder4.image.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_download));
				}
				if(position == 9)
				{
					holder4.image.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_prrmove));
				}
				if(position == 10)
				{
					holder4.image.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_about));
				}
				if(position == 11)
				{
					holder4.image.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_feedback));
				}
				
				
			
				break;
			case TYPE_4:
				holder5=new ViewHolder5();
				convertView=inflater.inflate(R.layout.selfinfopagelistview5, null);
				holder5.tv1=(TextView)convertView.findViewById(R.id.SetItemText);
				holder5.image1=(ImageView)convertView.findViewById(R.id.imageView1);
				holder5.box1=(CheckBox)convertView.findViewById(R.id.OnOffCheckBox);
				holder5.tv1.setText(list.get(position).get("content1").toString());
				// Checkbox rows at positions 2, 4 and 5 each get their own icon.
				if(position == 2)
				{
					holder5.image1.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_shakeonoff));
				}
				
				if(position == 4)
				{
					holder5.image1.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_screenonoff));
				}
				if(position == 5)
				{
					holder5.image1.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_voice));
				}
		
				// The listener is attached before setChecked below, and setChecked fires it
				// whenever it changes the box's state, so restoring the state from content2 can
				// itself call the callback while the row is built.
				holder5.box1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
				    @Override
				    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)   
				    {  
				        if (isChecked == true)   
				        {  //选中  
				        	// position is captured from getView's parameter, so the callback gets
				        	// the row index, and isChecked gives the new state in both branches.
				        	callback.ListonClick(position, isChecked);
				        	Log.d(TAG, position+"select");	
				        }  
				        else   
				        {  //未选中
				        	callback.ListonClick(position, isChecked);
				        	Log.d(TAG, position+"unselect");
				        }     
				    }
				});  
				// Only the exact strings ON and OFF change the box; any other value leaves its
				// inflated state, and a missing content2 throws NullPointerException.
				if(list.get(position).get("content2").toString().equals("ON"))
				{
					holder5.box1.setChecked(true);
				}
				if(list.get(position).get("content2").toString().equals("OFF"))
				{
					holder5.box1.setChecked(false);
				}
				convertView.setTag(holder2);
				break;
			}
		return convertView;
	}
	// Views of a TYPE_2 row, which shows a label, a state text and icons.
	public final class ViewHolder1{
		TextView tv1,tv2;
		ImageView image1,image2;
	}
	// Views of the TYPE_1 header row at position 0.
	public final class ViewHolder2{
		TextView tv1,tv2;
		ImageView image;
	}
	// View of a TYPE_0 title row at position 1 or 6.
	public final class ViewHolder3{
		TextView tv;
	}
	// Views of a TYPE_3 icon row at position 7 or later.
	public final class ViewHolder4{
		TextView tv1;
		ImageView image,image1;
	}
	// Views of a TYPE_4 checkbox row at position 2, 4 or 5.
	public final class ViewHolder5{
		TextView tv1;
		ImageView image1;
		CheckBox box1;
	}

}
