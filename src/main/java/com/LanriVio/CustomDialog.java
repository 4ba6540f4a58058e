/*
 * Builds a non-cancelable dialog from a fixed layout: the Builder gathers a title, a bottom
 * message or a custom content view, a background color and a close-icon listener, and create()
 * inflates the layout and applies them. The Builder keeps the created dialog and two of its text
 * views, so after create() the caller can change the user-number and bottom texts or close the
 * dialog through the same Builder. A message takes precedence over a content view, and only one of
 * them is applied.
 */
package com.LanriVio;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalverix.ble.velroza.R;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Setters only store values and return the Builder for chaining; nothing reaches the views
     * until create().
     */
    public static class Builder {

        private Context context;
        private String title;
        private String message;
        /**
         * Set by create() and used by close(); each create() replaces it with a new dialog.
         */
        CustomDialog dilog;
        DialogInterface.OnClickListener exitimageClickListener;
        private View contentView;
        /**
         * Both views are looked up in create(), so the methods that use them must run after it;
         * bottm_text stays null unless a message was set.
         */
        private TextView usernumber_text;
        private TextView bottm_text;
        /**
         * Stays 0 if setLayoutback is never called, which as an Android color int is fully
         * transparent.
         */
        private int backcolor;//弹窗背景色
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
        public Builder setBottmtext(String message) {
            this.message = message;
            return this;
        }
        public Builder setBottmtext(int message) {
            this.message = (String) context.getText(message);
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }
        public Builder setLayoutback(int v) {
            this.backcolor = v;
            return this;
        }

        /**
         * INVISIBLE hides the text but keeps its space in the layout, so the dialog does not
         * change size.
         */
        public void ChangeusernumberText(String text,boolean isvisiable) {
            if(isvisiable){
                usernumber_text.setVisibility(View.VISIBLE);
            }else{
                usernumber_text.setVisibility(View.INVISIBLE);
            }
            usernumber_text.setText(text);
        }

        public void setusernumberText(boolean isvisiable) {
            if(isvisiable){
                usernumber_text.setVisibility(View.VISIBLE);
            }else{
                usernumber_text.setVisibility(View.INVISIBLE);
            }
        }

        public void ChangeBottomText(String text) {
           bottm_text.setText(text);
        }
        /**
         * Dismisses the dialog from the most recent create(); before any create() the field is
         * null.
         */
        public void close() {
            dilog.dismiss();
        }

        public Builder setImageView(DialogInterface.OnClickListener listener) {
            this.exitimageClickListener = listener;
            return this;
        }

        /**
         * Each call inflates a fresh layout and creates a new dialog, rebinding the Builder's
         * stored views to it.
         */
        @SuppressLint({"WrongViewCast", "InflateParams"})
        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dilog = new CustomDialog(context, R.style.Dialog);
            // The back key and outside touches do not close the dialog, so it closes only when
            // code dismisses it, such as the close-icon listener or close().
            dilog.setCancelable(false);
            View layout = inflater.inflate(R.layout.dialog_normal_layout, null);
            LinearLayout userLayout;
            userLayout = layout.findViewById(R.id.dialog_back);
            userLayout.setBackgroundColor(backcolor);
            dilog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // set the dialog title
            ((TextView) layout.findViewById(R.id.Title_Text)).setText(title);
            // set the cancel image
                if (exitimageClickListener != null) {//关闭图标点击回调
                    ((ImageView) layout.findViewById(R.id.cancel_imageview))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The close icon reports itself as the negative button. The
                                    // dialog is not dismissed here, so the listener must do it.
                                    exitimageClickListener.onClick(
                                            dilog,DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }

            usernumber_text = layout.findViewById(R.id.usernumber_text);//用户ID号

            // set the content message
            if (message != null) {
                // Keeping this view lets ChangeBottomText update the message after the dialog is
                // shown.
                bottm_text=layout.findViewById(R.id.bottom_text);
                ((TextView) layout.findViewById(R.id.bottom_text))
                        .setText(message);
            } else if (contentView != null) {
                ((LinearLayout) layout.findViewById(R.id.content))
                        .removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.content)).addView(
                        contentView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));

            }
            dilog.setContentView(layout);
            return dilog;
        }
    }
}
