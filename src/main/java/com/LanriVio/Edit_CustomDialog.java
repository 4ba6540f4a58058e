/*
 * Builds a dialog with a title, an editable text field, a close icon and a confirm button, using a
 * Builder whose setters store values and return it for chaining. create() inflates the edit layout
 * into a CustomDialog, fills in the title and starting text, and routes the icon and button taps
 * to the stored listeners as negative and positive clicks. The Builder keeps the EditText, so the
 * entered text is read back through GetEditText after create().
 */
package com.LanriVio;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalverix.ble.velroza.R;

public class Edit_CustomDialog extends Dialog {

    public Edit_CustomDialog(Context context) {
        super(context);
    }

    public Edit_CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {

        private Context context;
        private String title;
        /**
         * Both listeners are optional; each is checked for null in create().
         */
        DialogInterface.OnClickListener exitimageClickListener;
        DialogInterface.OnClickListener ButtonClickListener;
        private View contentView;
        /**
         * Assigned in create(); GetEditText reads it, so calling GetEditText earlier fails on a
         * null field.
         */
        private EditText slefedit;
        /**
         * Starting text for the field; when never set it stays null and the field starts empty.
         */
        private String edit_text;
        public Builder(Context context) {
            this.context = context;
        }

        public Edit_CustomDialog.Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        public Edit_CustomDialog.Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Resolves the string resource at once using the Builder's context.
         */
        public Edit_CustomDialog.Builder setEdit_text(int text) {
            this.edit_text = (String) context.getText(text);
            return this;
        }

        public Edit_CustomDialog.Builder setEdit_text(String text) {
            this.edit_text = text;
            return this;
        }

        public Edit_CustomDialog.Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Edit_CustomDialog.Builder setImageView(DialogInterface.OnClickListener listener) {
            this.exitimageClickListener = listener;
            return this;
        }

        public Edit_CustomDialog.Builder setButtonView(DialogInterface.OnClickListener listener) {
            this.ButtonClickListener = listener;
            return this;
        }

        /**
         * Reads the field live, so it returns whatever the user has typed so far, not the starting
         * text.
         */
        public String GetEditText() {
            return slefedit.getText().toString();
        }

        /**
         * Returns a CustomDialog rather than an instance of this class, and unlike CustomDialog's
         * own builder it leaves the dialog cancelable, so the back key can close it.
         */
        @SuppressLint("InflateParams")
        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Declared final so the click handlers below can pass it to the listeners.
            final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.edit_dialog_layout, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // set the dialog title
            ((TextView) layout.findViewById(R.id.Title_Text)).setText(title);
            // set the Edit Text
            slefedit=(EditText) layout.findViewById(R.id.neweditText);
            slefedit.setText(edit_text);
            // set the cancel button
                if (exitimageClickListener != null) {//退出对话框按钮
                    ((ImageView) layout.findViewById(R.id.cancel_imageview))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The close icon reports itself as the negative button.
                                    exitimageClickListener.onClick(
                                            dialog,DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
                // Without a listener the button gets no click handler and tapping it does nothing.
                if (ButtonClickListener != null) {//确定按钮
                    ((Button) layout.findViewById(R.id.Confirm_Button))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Neither callback dismisses the dialog, so the listener
                                    // must call dismiss itself if it wants the dialog closed.
                                    ButtonClickListener.onClick(
                                            dialog,DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            // set the content message
            if (contentView != null) {
                ((LinearLayout) layout.findViewById(R.id.content1))
                        .removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content1)).addView(
                        contentView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                ((LinearLayout) layout.findViewById(R.id.content2))
                        .removeAllViews();
            }
            // If a content view was given, it has already replaced content1 and content2 was
            // emptied; otherwise the layout's own content is kept.
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
