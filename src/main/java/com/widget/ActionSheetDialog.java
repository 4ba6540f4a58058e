/*
 * Builds a bottom sheet step by step: builder() inflates the layout and creates the Dialog, the
 * setters then fill or configure it, and show() displays it. builder() must run first, because
 * every other method uses the views and the dialog it assigns. Items are appended in call order,
 * so an item's number depends on how many rows exist when it is added.
 */
package com.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalverix.ble.velroza.R;

/**
 * Sheet of choices at the bottom of the screen with a cancel row. A click on an item runs its
 * listener with the item's number (from 1), then closes the sheet.
 */
public class ActionSheetDialog {
	private Context context;
	private Dialog dialog;
	private TextView title;
	private LinearLayout items;

	/**
	 * Item text colours as ARGB values; addSheetItem applies the chosen constant's color to the
	 * row's text.
	 */
	public enum SheetItemColor {
		Blue(0xFF037BFF), Red(0xFFFD4A2E);

		private final int color;

		SheetItemColor(int color) {
			this.color = color;
		}
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_actionsheet, null);
		title = (TextView) view.findViewById(R.id.widget_title);
		items = (LinearLayout) view.findViewById(R.id.widget_items);
		dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(view);
		// Pinning the window to the bottom and stretching it to full width makes the sheet span
		// the lower edge of the screen.
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The cancel row only dismisses; no item listener runs.
		view.findViewById(R.id.widget_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return this;
	}

	public ActionSheetDialog setTitle(String text) {
		title.setText(text);
		title.setVisibility(View.VISIBLE);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String text, SheetItemColor color, final OnSheetItemClickListener listener) {
		// The title is child 0 of items, so the first item is number 1.
		final int which = items.getChildCount();
		TextView item = (TextView) LayoutInflater.from(context).inflate(R.layout.item_actionsheet, items, false);
		item.setText(text);
		item.setTextColor(color.color);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs before dismiss, so it still sees the dialog open. It must not
				// be null, because it is called unconditionally.
				listener.onClick(which);
				dialog.dismiss();
			}
		});
		items.addView(item);
		return this;
	}

	public void show() {
		dialog.show();
	}
}
