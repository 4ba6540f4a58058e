package com.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalverix.ble.velroza.R;

/**
 * Dialog with a title, one input field and up to two buttons. A button runs its listener, then
 * closes the dialog.
 */
public class AlerteditDialog {
	private Context context;
	private Dialog dialog;
	private TextView title;
	private EditText edit;
	private Button pos;
	private Button neg;

	public AlerteditDialog(Context context) {
		this.context = context;
	}

	public AlerteditDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_alerteditdialog, null);
		title = (TextView) view.findViewById(R.id.widget_title);
		edit = (EditText) view.findViewById(R.id.widget_edit);
		pos = (Button) view.findViewById(R.id.widget_pos);
		neg = (Button) view.findViewById(R.id.widget_neg);
		dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(view);
		return this;
	}

	public AlerteditDialog setTitle(String text) {
		title.setText(text);
		return this;
	}

	/**
	 * text is the field's starting text, inputType an android.text.InputType value (callers pass
	 * TYPE_CLASS_NUMBER, 1 text, 3 phone or 4 date/time), and hidden masks the typed characters as
	 * in a password field.
	 */
	public AlerteditDialog setMsg(String text, int inputType, boolean hidden) {
		edit.setInputType(inputType);
		if (hidden)
			edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		edit.setText(text);
		edit.setSelection(edit.length());
		return this;
	}

	public String geteditText() {
		return edit.getText().toString();
	}

	public AlerteditDialog setPositiveButton(String text, View.OnClickListener listener) {
		bind(pos, text, listener);
		return this;
	}

	public AlerteditDialog setNegativeButton(String text, View.OnClickListener listener) {
		bind(neg, text, listener);
		return this;
	}

	private void bind(Button button, String text, final View.OnClickListener listener) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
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
