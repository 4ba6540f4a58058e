/*
 * Turns a list of ChatMsgEntity into rows. getView inflates item_chat_msg only when it is given no
 * recycled row, then rebinds every field from the entity at that position. The adapter keeps the
 * list reference rather than copying it, so changes appear after the owner calls
 * notifyDataSetChanged. Clicks go back through the ListItemClickHelp callback passed to the
 * constructor.
 */
package com.widget.swipelist;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalverix.ble.velroza.R;
import com.solraNex.ListItemClickHelp;

import java.util.List;

/**
 * Message rows with date, name and text; incoming messages sit on the left, others on the right.
 * A tap on the text calls ListonClick(position, true).
 */
public class ChatMsgViewAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<ChatMsgEntity> list;
	private ListItemClickHelp callback;

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> list, ListItemClickHelp callback) {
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
			convertView = inflater.inflate(R.layout.item_chat_msg, parent, false);
		// Alignment is set on every bind because a recycled row may still carry the other side's
		// gravity.
		ChatMsgEntity entity = list.get(position);
		((LinearLayout) convertView).setGravity(entity.getMsgType() ? Gravity.LEFT : Gravity.RIGHT);
		((TextView) convertView.findViewById(R.id.item_time)).setText(entity.getDate());
		((TextView) convertView.findViewById(R.id.item_title)).setText(entity.getName());
		TextView msg = (TextView) convertView.findViewById(R.id.item_msg);
		msg.setText(entity.getMessage());
		// A fresh listener on each bind captures this position, so a recycled row never reports
		// the row it showed before.
		msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.ListonClick(position, true);
			}
		});
		return convertView;
	}
}
