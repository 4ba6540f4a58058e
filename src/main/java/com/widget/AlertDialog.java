/*
 * A message dialog built step by step: builder() inflates the layout and creates the Dialog, the
 * setters fill the title, message and buttons, and show() displays it. builder() must run first,
 * because every setter uses the views it looks up. Both button setters go through bind, which
 * shows the button and wraps the caller's listener.
 */
package com.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalverix.ble.velroza.R;

/**
 * Message dialog with an optional title and up to two buttons. A button runs its listener, then
 * closes the dialog.
 */
public class AlertDialog {
	private Context context;
	private Dialog dialog;
	private TextView title;
	private TextView msg;
	private Button pos;
	private Button neg;

	public AlertDialog(Context context) {
		this.context = context;
	}

	public AlertDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_alertdialog, null);
		title = (TextView) view.findViewById(R.id.widget_title);
		msg = (TextView) view.findViewById(R.id.widget_msg);
		pos = (Button) view.findViewById(R.id.widget_pos);
		neg = (Button) view.findViewById(R.id.widget_neg);
		dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(view);
		return this;
	}

	public AlertDialog setTitle(String text) {
		title.setText(text);
		title.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog setMsg(String text) {
		msg.setText(text);
		return this;
	}

	public AlertDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	/**
	 * A button that is never given text through these setters keeps the visibility it has in the
	 * layout.
	 */
	public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
		bind(pos, text, listener);
		return this;
	}

	public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
		bind(neg, text, listener);
		return this;
	}

	private void bind(Button button, String text, final View.OnClickListener listener) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		// Each call replaces any earlier click handler. The caller's listener receives the button
		// as its view and must not be null.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dialog.dismiss();
			}
		});
	}

	public void show() {
		dialog.show();
	}
}
