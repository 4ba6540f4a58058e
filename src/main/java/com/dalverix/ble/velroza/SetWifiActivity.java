/*
 * Reads the Wi-Fi network the phone is on and shows its name. It fills in the saved password when
 * that same network name was stored last time. The next button refuses to go on without a network,
 * stores the name and password in shared preferences, then starts BondDeviceProccessActivity with
 * the SSID, BSSID and password as extras.
 */
package com.dalverix.ble.velroza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelix.Constants;

/**
 * Wi-Fi step of device setup: the phone's current network and its password go on to
 * BondDeviceProccessActivity. The last network and password are kept for next time.
 */
public class SetWifiActivity extends Activity {
	private EditText pass_EditText;
	private String apSsid;
	private String apBssid;
	private SharedPreferences sharedPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_wifi);
		ActivityCollector.addActivity(this);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_styl1);
		TextView TitleTextView = (TextView) findViewById(R.id.TitleView);
		TitleTextView.setText("设置WiFi");
		ImageView Back_ImageButton = (ImageView) findViewById(R.id.Back_Image);
		Back_ImageButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// getSSID gives the name in quotes, or "<unknown ssid>" when the phone is on no network.
		WifiInfo wifiInfo = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		// Stripping the quotes lets the name match the one stored by the next button.
		apSsid = wifiInfo.getSSID().replace("\"", "");
		apBssid = wifiInfo.getBSSID();
		((TextView) findViewById(R.id.wifi_ssid_text)).setText(apSsid);
		pass_EditText = (EditText) findViewById(R.id.wifi_pass_edit);
		sharedPrefs = getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, MODE_PRIVATE);
		// Only an exact name match restores the password; a stored "Home" with a current "Office"
		// leaves the field empty.
		if (apSsid.equals(sharedPrefs.getString(Constants.WIFI_SSID, ""))) {
			pass_EditText.setText(sharedPrefs.getString(Constants.WIFI_PASS, ""));
		}

		Button nextButton = (Button) findViewById(R.id.wifi_next_button);
		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Checks the name read in onCreate, so a network joined after the screen opened is
				// not seen.
				if (apSsid.equals("") || apSsid.equals("<unknown ssid>")) {
					Toast.makeText(SetWifiActivity.this, "请先连接WiFi网络", Toast.LENGTH_SHORT).show();
					return;
				}
				String apPassword = pass_EditText.getText().toString();
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(Constants.WIFI_SSID, apSsid);
				editor.putString(Constants.WIFI_PASS, apPassword);
				// commit writes synchronously, so the values are stored before the next screen
				// starts.
				editor.commit();
				Intent intent = new Intent(SetWifiActivity.this, BondDeviceProccessActivity.class);
				intent.putExtra("apSsid", apSsid);
				intent.putExtra("apBssid", apBssid);
				intent.putExtra("apPassword", apPassword);
				startActivity(intent);
				// Finishing keeps Back on the bonding screen from returning here.
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}
}
