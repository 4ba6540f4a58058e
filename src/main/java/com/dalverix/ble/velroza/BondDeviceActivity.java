/*
 * Shows a guide image for putting a device on Wi-Fi. The next button opens SetWifiActivity and
 * finishes this screen; the back icon only finishes it.
 */
package com.dalverix.ble.velroza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class BondDeviceActivity extends Activity {
	private ImageView guide_Image;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		// Must come before setContentView so the custom title bar applied by setFeatureInt below
		// can be used.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bond_device);
		ActivityCollector.addActivity(BondDeviceActivity.this);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar_styl1);
		TextView TitleTextView = (TextView)findViewById(R.id.TitleView);
		TitleTextView.setText("配置设备联网"); 
		
		guide_Image = (ImageView)findViewById(R.id.imageView1);
		guide_Image.setBackgroundResource(R.drawable.intowificonfig_guide);
	    
		ImageView Back_ImageButton=(ImageView)findViewById(R.id.Back_Image); 		
		Back_ImageButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				finish();				
			}
		});
		
		Button nextButton = (Button)findViewById(R.id.nextbutton);
		nextButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent();  
				intent.setClass (BondDeviceActivity.this,SetWifiActivity.class);  
				startActivity(intent); 
				// Finishing right after the start keeps this guide out of the back stack, so
				// backing out of SetWifiActivity skips it.
				finish();	
			}
		});
	}
	
	//退出
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with addActivity in onCreate.
		ActivityCollector.removeActivity(BondDeviceActivity.this);
	}
	
}
