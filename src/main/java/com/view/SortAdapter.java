package com.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalverix.ble.velroza.R;

import java.util.List;

/**
 * Rows of names, each under a letter header where the letter differs from the row above.
 */
public class SortAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private int layout;
	private List<? extends SortModel> list;

	public SortAdapter(Context context, List<? extends SortModel> list) {
		this(context, list, R.layout.item_sort);
	}

	/** For rows that add to the letter header and name of item_sort in a layout of their own. */
	protected SortAdapter(Context context, List<? extends SortModel> list, int layout) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.layout = layout;
	}

	public void updateListView(List<? extends SortModel> list) {
		this.list = list;
		notifyDataSetChanged();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(layout, parent, false);
		SortModel model = list.get(position);
		TextView letter = (TextView) convertView.findViewById(R.id.item_letter);
		letter.setText(model.getSortLetters());
		letter.setVisibility(position == 0 || !model.getSortLetters().equals(list.get(position - 1).getSortLetters())
				? View.VISIBLE : View.GONE);
		((TextView) convertView.findViewById(R.id.item_title)).setText(model.getName());
		return convertView;
	}
}
