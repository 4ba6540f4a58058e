/*
 * Feeds a sharing-settings ListView from a list of string maps, using three row layouts picked by
 * position. Positions 0 and 3 are section titles, and 1, 2 and 4 show a label, a notice and a
 * value. Position 5 and every later one show a label, a notice and a checkbox. Text comes from
 * each map's content1, content2 and content3 keys. The adapter attaches no listeners, and it never
 * sets checkbox state from the data.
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

@SuppressLint("InflateParams")
public class ShareSetingBaseAdapter extends BaseAdapter{
	private ArrayList<HashMap<String, String>> list;
	LayoutInflater inflater;
	/**
	 * Must match the three distinct values getItemViewType returns, because ListView requires
	 * every type to be below this count.
	 */
	final int VIEW_TYPE = 3;
	final int TYPE_0 = 0;
	final int TYPE_1 = 1;
	final int TYPE_2 = 2;
	int MODE_PRIVATE;
	public ShareSetingBaseAdapter(ArrayList<HashMap<String, String>> list,Context context,int MODE_PRIVATE) {
		this.MODE_PRIVATE=MODE_PRIVATE;
		this.list=list;
		inflater = LayoutInflater.from(context);
		}
	//根据当前位置设置Item的类型
		@Override
		public int getItemViewType(int position) {
			// For example, position 3 gives TYPE_2, a title row, and position 6 falls to default
			// and gives TYPE_1, a checkbox row.
			int type = 0;
			switch (position) {
			case 0:
				type = TYPE_2;
				break;
			case 1:
				type = TYPE_0;
				break;
			case 2:
				type = TYPE_0;
				break;
			case 3:
				type = TYPE_2;
				break;
			case 4:
				type = TYPE_0;
				break;
			default:
				type = TYPE_1;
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

	@SuppressLint({ "CutPasteId", "ViewHolder" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder1 holder1=null;//ListView1
		ViewHolder2 holder2=null;//ListView2
		ViewHolder3 holder3=null;//ListView3
		// A fresh layout is inflated on every call and replaces convertView, so recycled views are
		// not reused.
		int type = getItemViewType(position);//获取对应位置Item类型
			switch (type) {
			case TYPE_0:
				holder1=new ViewHolder1();
				convertView=inflater.inflate(R.layout.shareseting_listview1, null);
				holder1.tv1=(TextView)convertView.findViewById(R.id.SetItemText);
				holder1.tv2=(TextView)convertView.findViewById(R.id.NoticeText);
				holder1.tv3=(TextView)convertView.findViewById(R.id.SetvalueText);
				// All three keys are read with toString, so each map at positions 1, 2 and 4 must
				// hold content1 to content3, or this throws NullPointerException.
				holder1.tv1.setText(list.get(position).get("content1").toString());
				holder1.tv2.setText(list.get(position).get("content2").toString());
				holder1.tv3.setText(list.get(position).get("content3").toString());
				convertView.setTag(holder1);
				break;
			case TYPE_1:
				holder2=new ViewHolder2();
				convertView=inflater.inflate(R.layout.shareseting_listview2, null);
				holder2.tv1=(TextView)convertView.findViewById(R.id.SetItemText);
				holder2.tv2=(TextView)convertView.findViewById(R.id.NoticeText);
				holder2.box1=(CheckBox)convertView.findViewById(R.id.OnOffCheckBox);
				// The checkbox in these rows is only looked up, so it keeps whatever state the
				// layout gives it.
				holder2.tv1.setText(list.get(position).get("content1").toString());
				holder2.tv2.setText(list.get(position).get("content2").toString());
				convertView.setTag(holder2);
				break;
			case TYPE_2:
				holder3=new ViewHolder3();
				convertView=inflater.inflate(R.layout.shakeseting_listview3, null);
				holder3.tv1=(TextView)convertView.findViewById(R.id.func_title);
				// Title rows read only content1.
				holder3.tv1.setText(list.get(position).get("content1").toString());
				convertView.setTag(holder3);
				break;
			}
		return convertView;
	}
	/**
	 * Views of a TYPE_0 row: label, notice and value texts.
	 */
	public final class ViewHolder1{
		TextView tv1,tv2,tv3;
		ImageView image1;
	}
	/**
	 * Views of a TYPE_1 row: label, notice and on/off checkbox.
	 */
	public final class ViewHolder2{
		TextView tv1,tv2;
		CheckBox box1;
	}
	/**
	 * View of a TYPE_2 section title.
	 */
	public final class ViewHolder3{
		TextView tv1;
	}

}
