// Stand-in for the QR-code scanner activity (it needs a camera): shows the scan screen with its
// title, prompt and back arrow, and finishes when left.
package com.QRCode;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalverix.ble.velroza.R;

public class MipcaActivityCapture extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_styl1);
		((TextView) findViewById(R.id.TitleView)).setText("扫描二维码");
		ImageView back = (ImageView) findViewById(R.id.Back_Image);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
