/*
 * Binds HistoryListItemObject rows into item_history_list views. It inflates only when given no
 * recycled row and rebinds the icon, texts, count and delete control each time. The list reference
 * is kept rather than copied, so edits appear after notifyDataSetChanged. A tap on the delete
 * control goes back through the ListItemClickHelp callback with the row's position.
 */
package com.widget.swipelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalverix.ble.velroza.R;
import com.solraNex.ListItemClickHelp;

import java.util.List;

/**
 * Rows of message summaries. The unread count shows only above zero. Each row's delete control
 * starts hidden (CustomSwipeListView shows it) and calls ListonClick(position, true).
 */
public class HistoryListViewAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<HistoryListItemObject> list;
	private ListItemClickHelp callback;

	public HistoryListViewAdapter(Context context, List<HistoryListItemObject> list, ListItemClickHelp callback) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.callback = callback;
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.item_history_list, parent, false);
		HistoryListItemObject item = list.get(position);
		((ImageView) convertView.findViewById(R.id.item_icon)).setImageResource(item.getIconRes());
		((TextView) convertView.findViewById(R.id.item_title)).setText(item.getTitle());
		((TextView) convertView.findViewById(R.id.item_msg)).setText(item.getMsg());
		((TextView) convertView.findViewById(R.id.item_time)).setText(item.getTime());
		// The count is always written but shown only when positive: 3 shows "3", while 0 or a
		// negative value hides the view.
		TextView count = (TextView) convertView.findViewById(R.id.item_count);
		count.setText(String.valueOf(item.getCount()));
		count.setVisibility(item.getCount() > 0 ? View.VISIBLE : View.GONE);
		View delete = convertView.findViewById(R.id.item_delete);
		// Hiding the control on every bind stops a control left visible by a swipe from appearing
		// on the recycled row's new item.
		delete.setVisibility(View.GONE);
		// A new listener on each bind captures the current position.
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.ListonClick(position, true);
			}
		});
		return convertView;
	}
}
