/*
 * Shows a failure screen after device network setup. The back icon and the next button do the same
 * thing: each reopens BondDeviceActivity and finishes this screen. The guide therefore restarts,
 * and this screen leaves the back stack.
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

public class BondDeviceFailActivity extends Activity {
	private Button next_bnt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bond_device_fail);
		ActivityCollector.addActivity(BondDeviceFailActivity.this);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar_styl1);
		TextView TitleTextView = (TextView)findViewById(R.id.TitleView);
		TitleTextView.setText("配置失败"); 
		
		next_bnt = (Button)findViewById(R.id.nextbutton);
		
		ImageView Back_button = (ImageView)findViewById(R.id.Back_Image);		
		Back_button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The back icon does not simply close the screen; it routes to the guide just as
				// the next button does.
				Intent intent = new Intent();  
				intent.setClass(getApplicationContext(),BondDeviceActivity.class);  
				startActivity(intent); 
				finish();	
			}
		});
		
		next_bnt.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent();  
				intent.setClass(getApplicationContext(),BondDeviceActivity.class);  
				startActivity(intent); 				
				finish();	
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with addActivity in onCreate.
		ActivityCollector.removeActivity(BondDeviceFailActivity.this);
	}
	
}
