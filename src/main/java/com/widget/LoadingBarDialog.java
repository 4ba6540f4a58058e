/*
 * A waiting indicator: builder() creates the Dialog with the loading_bar style, show() starts the
 * rotation on the image and opens the dialog, and close() stops the rotation and dismisses it.
 * builder() must run before any other call.
 */
package com.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalverix.ble.velroza.R;

/**
 * Waiting dialog: a spinning image above a title. setTitle also works while it is shown.
 */
public class LoadingBarDialog {
	private Context context;
	private Dialog dialog;
	private ImageView img;
	private TextView title;

	public LoadingBarDialog(Context context) {
		this.context = context;
	}

	public LoadingBarDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_loadingbar, null);
		img = (ImageView) view.findViewById(R.id.widget_img);
		title = (TextView) view.findViewById(R.id.widget_title);
		dialog = new Dialog(context, R.style.loading_bar);
		dialog.setContentView(view);
		return this;
	}

	public LoadingBarDialog setTitle(String text) {
		title.setText(text);
		return this;
	}

	public LoadingBarDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public void show() {
		img.startAnimation(AnimationUtils.loadAnimation(context, R.anim.update_rotating));
		dialog.show();
	}

	public void close() {
		// Stops the rotation so the hidden image does not keep animating; the next show() starts
		// it again.
		img.clearAnimation();
		dialog.dismiss();
	}
}
