package com.solraNex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalverix.ble.velroza.R;

import java.util.List;

/**
 * Contact rows with a letter header where the letter differs from the row above, name, number
 * and a checkbox. Ticking or unticking calls ListonClick(position, checked).
 */
public class ContactsSortAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<ContactSortModel> list;
	private ListItemClickHelp callback;

	public ContactsSortAdapter(Context context, List<ContactSortModel> list, ListItemClickHelp callback) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.callback = callback;
	}

	public void updateListView(List<ContactSortModel> list) {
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.item_contacts_sort, parent, false);
		ContactSortModel model = list.get(position);
		TextView letter = (TextView) convertView.findViewById(R.id.item_letter);
		letter.setText(model.getSortLetters());
		letter.setVisibility(position == 0 || !model.getSortLetters().equals(list.get(position - 1).getSortLetters())
				? View.VISIBLE : View.GONE);
		((TextView) convertView.findViewById(R.id.item_title)).setText(model.getName());
		((TextView) convertView.findViewById(R.id.item_msg)).setText(model.getUsernumber());
		CheckBox check = (CheckBox) convertView.findViewById(R.id.item_check);
		// Cleared first, so restoring a recycled row's state reports nothing.
		check.setOnCheckedChangeListener(null);
		check.setChecked(model.isCheckbox());
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				callback.ListonClick(position, isChecked);
			}
		});
		return convertView;
	}
}
