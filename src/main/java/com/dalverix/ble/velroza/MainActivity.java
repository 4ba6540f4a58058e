package com.dalverix.ble.velroza;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TabHost;

import com.config.ConValue;
import com.jy.sdk.JYLOCK;
import com.jy.sdk.JYLOCK.CallbackListener;
import com.welvelix.Constants;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The tab host of the three main screens. It starts the location client and fetches the messages
 * waiting on the server.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {

	private JYLOCK jylockapi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ActivityCollector.addActivity(this);
		TabHost tabHost = getTabHost();
		// mImageViewArray is empty, so each tab shows its label only.
		for (int i = 0; i < ConValue.mTabClassArray.length; i++) {
			tabHost.addTab(tabHost.newTabSpec(ConValue.mTextviewArray[i])
					.setIndicator(ConValue.mTextviewArray[i])
					.setContent(new Intent(this, ConValue.mTabClassArray[i])));
		}
		((Location) getApplication()).mLocationClient.start();
		jylockapi = new JYLOCK();
		getPushMessage();
	}

	/**
	 * 60002 opens MessageUIActivity's loading bar. Each message goes to MainBroadCastReceiver as a
	 * 2100 broadcast, which stores it and sends 60001; with none, 60001 is sent here.
	 */
	private void getPushMessage() {
		SendBroadcast(Constants.FRASHUI_BROADCAST_FILTER, Constants.START_UPDATE_MESSAGE, "UPDATE");
		SharedPreferences sharedPrefs = getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, MODE_PRIVATE);
		jylockapi.getPushmessageApi(sharedPrefs.getString(Constants.USERID, ""),
				sharedPrefs.getString(Constants.ACCESSTOKEN, ""), Constants.productId, new CallbackListener() {
			@Override
			public void onStateChange(int code, String msg) {
				int count = 0;
				if (code == 0) {
					try {
						JSONArray msglist = new JSONArray(msg);
						for (count = 0; count < msglist.length(); count++) {
							SendBroadcast(Constants.PUSHRETURN_BROADCAST_FILTER, Constants.PUSHBACK_MSG,
									msglist.getJSONObject(count).toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (count == 0) {
					SendBroadcast(Constants.FRASHUI_BROADCAST_FILTER, Constants.UPDATE_MESSAGE, "UPDATE");
				}
			}
		});
	}

	private void SendBroadcast(String action, int Instruction_type, String Instruction_value) {
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		intent.putExtra("type", Instruction_type);
		intent.putExtra("value", Instruction_value);
		sendBroadcast(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}
}
