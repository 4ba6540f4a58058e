package com.solraNex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalverix.ble.velroza.R;
import com.view.SortAdapter;

import java.util.List;

/**
 * Contact rows: SortAdapter's letter header and name, with the number and a checkbox. Ticking or
 * unticking calls ListonClick(position, checked).
 */
public class ContactsSortAdapter extends SortAdapter {
	private ListItemClickHelp callback;

	public ContactsSortAdapter(Context context, List<ContactSortModel> list, ListItemClickHelp callback) {
		super(context, list, R.layout.item_contacts_sort);
		this.callback = callback;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		ContactSortModel model = (ContactSortModel) getItem(position);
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
