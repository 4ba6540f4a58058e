/*
 * A choice dialog: builder() inflates the layout and creates the Dialog, setItem fills the list
 * through an ArrayAdapter of the given strings, and the listener setters wrap the caller's
 * callbacks so that the dialog closes after each one. builder() must run before any setter. The
 * position passed to the item listener is the index into the array given to setItem.
 */
package com.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalverix.ble.velroza.R;

/**
 * Dialog listing items to choose from, with a cancel button. A choice or the button runs its
 * listener, then closes the dialog.
 */
public class AlertlistDialog {
	private Context context;
	private Dialog dialog;
	private TextView title;
	private ListView list;
	private Button neg;

	public AlertlistDialog(Context context) {
		this.context = context;
	}

	public AlertlistDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_alertlistdialog, null);
		title = (TextView) view.findViewById(R.id.widget_title);
		list = (ListView) view.findViewById(R.id.widget_list);
		neg = (Button) view.findViewById(R.id.widget_neg);
		dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(view);
		return this;
	}

	public AlertlistDialog setTitle(String text) {
		title.setText(text);
		return this;
	}

	public AlertlistDialog setItem(String[] items) {
		// Each call installs a new adapter, so a later setItem replaces the earlier items.
		list.setAdapter(new ArrayAdapter<String>(context, R.layout.item_alertlist, items));
		return this;
	}

	public AlertlistDialog setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The arguments pass through unchanged, so the caller can read the chosen string
				// with parent.getItemAtPosition(position).
				listener.onItemClick(parent, view, position, id);
				dialog.dismiss();
			}
		});
		return this;
	}

	public AlertlistDialog setNegativeButton(String text, final View.OnClickListener listener) {
		// Unlike bind in the other dialogs, this leaves the button's visibility alone, so the
		// button shows only if the layout shows it.
		neg.setText(text);
		neg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dialog.dismiss();
			}
		});
		return this;
	}

	public void show() {
		dialog.show();
	}
}
