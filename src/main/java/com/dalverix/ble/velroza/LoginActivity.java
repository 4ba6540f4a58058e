/*
 * Checks the saved logged-in flag first and, when it is set, goes straight to MainActivity without
 * building the login screen. Otherwise the login button fetches an API token with registerApi,
 * then calls userLoginApi with the phone, password and that token. The login status is handed to
 * loginHandler, which on success saves the user id, token and flag, then opens MainActivity; on
 * failure it shows a message chosen by status code. The userid and token fields carry values from
 * the click and the token callback to the handler.
 */
package com.dalverix.ble.velroza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.config.Constants;
import com.jy.sdk.JYLOCK;
import com.jy.sdk.JYLOCK.CallbackListener;

/**
 * The launcher: an API token, then login with phone and password. A user already logged in goes
 * straight to MainActivity.
 */
public class LoginActivity extends Activity {

	private EditText et_phone;
	private EditText et_password;
	private JYLOCK jylockapi;
	private SharedPreferences sharedPrefs;
	private String userid;
	private String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes first.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		sharedPrefs = getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, MODE_PRIVATE);
		if (sharedPrefs.getBoolean(Constants.USERLOGINED, false)) {
			openMain();
			// Returning here skips setContentView and addActivity; onDestroy's removeActivity then
			// finds nothing to remove and leaves the list unchanged.
			return;
		}
		setContentView(R.layout.activity_login);
		ActivityCollector.addActivity(this);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_styl1);
		TextView title = (TextView) findViewById(R.id.TitleView);
		title.setText("用户登录");
		ImageView Back_ImageButton = (ImageView) findViewById(R.id.Back_Image);
		Back_ImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		jylockapi = new JYLOCK();
		et_phone = (EditText) findViewById(R.id.login_phone_edit);
		et_phone.setInputType(InputType.TYPE_CLASS_PHONE);
		et_password = (EditText) findViewById(R.id.login_pass_edit);
		Button bt_login = (Button) findViewById(R.id.login_button);
		bt_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				userid = et_phone.getText().toString();
				final String password = et_password.getText().toString();
				// An empty field stops here, before any network call is made.
				if (userid.equals("") || password.equals("")) {
					showToast("请输入手机号和密码");
					return;
				}
				// registerApi and userLoginApi both report on the UI thread.
				jylockapi.registerApi(Constants.appId, Constants.appSecrit, Constants.productId, new CallbackListener() {
					@Override
					public void onStateChange(int code, String msg) {
						if (code != 0) {
							showToast("获取授权失败:" + code);
							return;
						}
						// Kept in a field so the handler can store it once login succeeds.
						token = msg;
						jylockapi.userLoginApi(userid, password, token, new CallbackListener() {
							@Override
							public void onStateChange(int status, String msg) {
								// The status travels as msg.what, so the switch below runs on the
								// main looper.
								loginHandler.sendMessage(loginHandler.obtainMessage(status));
							}
						});
					}
				});
			}
		});
		findViewById(R.id.login_register_text).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private final Handler loginHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(Constants.USERID, userid);
				editor.putString(Constants.ACCESSTOKEN, token);
				editor.putBoolean(Constants.USERLOGINED, true);
				// commit writes synchronously, so the flag is stored before the next screen
				// starts, and the next launch takes the early path in onCreate.
				editor.commit();
				openMain();
				break;
			case 10001:
				showToast("登录失败,不合法的参数");
				break;
			case 10003:
				showToast("登录失败,不合法的API");
				break;
			case 10007:
				showToast("登录失败,网络异常");
				break;
			// Any other status, for example 10002, is reported as a wrong phone number or
			// password.
			default:
				showToast("登录失败,手机号或密码错误");
				break;
			}
		}
	};

	private void openMain() {
		startActivity(new Intent(this, MainActivity.class));
		// Finishing removes the login screen, so Back from MainActivity does not return here.
		finish();
	}

	private void showToast(String txt) {
		Toast.makeText(LoginActivity.this, txt, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}
}
