/*
 * Runs a registration screen with a phone number, a password entered twice and an SMS code. The
 * get-code button starts a 60-second countdown that locks the button, then asks JYLOCK to send a
 * code; on failure it stops the countdown and unlocks the button. The register button checks the
 * fields locally before calling useridRegisterApi, and keeps a loading dialog open until the
 * callback. Status 0 opens LoginActivity; every other status only shows a toast.
 */
package com.dalverix.ble.velroza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jy.sdk.JYLOCK;
import com.jy.sdk.JYLOCK.CallbackListener;
import com.widget.LoadingBarDialog;

public class RegisterActivity extends Activity {

	private EditText et_phone;
	private JYLOCK jylockapi;
	private Button getcode_button;
	private Button bt_register;
	private EditText pass1;
	private EditText pass2;
	private EditText smscode;
	private TimeCount time;
	private LoadingBarDialog loadingprocessbar; 
	
	protected static final String appId = "YOUR_APP_ID";   
	protected static final String authKey = "YOUR_AUTH_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android needs window features requested before content is added, so this comes before
		// setContentView, and the custom title layout is set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		ActivityCollector.addActivity(this);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_styl1);
		TextView title=(TextView)findViewById(R.id.TitleView);
		title.setText("用户注册");
		jylockapi=new JYLOCK();
		ImageView Back_ImageButton=(ImageView)findViewById(R.id.Back_Image);
		getcode_button=(Button)findViewById(R.id.reapgetcode_button);
		bt_register =(Button)findViewById(R.id.bt_register);
		getcode_button.setText("获取验证码");
		
		Back_ImageButton.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
				
			}
		});
		// Counts down 60000 ms in 1000 ms ticks, so the resend button stays locked for one minute.
		time = new TimeCount(60000, 1000);
		pass1= (EditText)findViewById(R.id.userpassedittext);
		pass2= (EditText)findViewById(R.id.userpassconfirmedittext);
		smscode= (EditText)findViewById(R.id.uservrcodeedittext);
		et_phone=(EditText)findViewById(R.id.telnumberareatextview);
		et_phone.setInputType(InputType.TYPE_CLASS_PHONE);
		getcode_button.setOnClickListener(new GetCodeButtonOnclistener());
		bt_register.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
			   String userid = et_phone.getText().toString();
			   String pass11= pass1.getText().toString();
			   String pass12= pass2.getText().toString();
			   String SMS_CODE=smscode.getText().toString();
				// Checks run in order: phone and password are non-empty, then the SMS code, then
				// whether both passwords match. The first check that fails shows its own toast and
				// stops there.
				if((userid!=null)&&(!userid.equals(""))&&(!pass11.equals(""))&&(pass11!=null))
				{
					if((SMS_CODE!=null)&&(!SMS_CODE.equals("")))
					{ 
						// Passwords must match exactly, including case and spaces.
						if(pass11.equals(pass12))
						{
						 showLoadingbarDialog("正在提交注册信息...");	
                         jylockapi.useridRegisterApi(userid, "YOUR_SERVICE_APP_ID", pass11, "YOUR_SERVICE_APP_SECRET", "YOUR_SERVICE_TOKEN", SMS_CODE, new CallbackListener() {	
						 @Override
						 public void onStateChange(int status, String msg) {
							 // The dialog is closed before the status is handled, so it goes away
							 // on success and on failure alike.
							 closeLoadingbarDialog();
							 switch(status)
							 {  
							   // On success LoginActivity is started, and this activity stays in
							   // the back stack.
							   case 0:
								   showToast("账号注册成功");
								    Intent myIntent = new Intent();
								    myIntent = new Intent(RegisterActivity.this,LoginActivity.class);
								    startActivity(myIntent);
							   break;
							   
							   case 10001:
								   showToast("注册失败,不合法的参数");
							   break;
							   
							   case 10003:
								   showToast("注册失败,不合法的API");
							   break;
							   
							   case 10004:
								   showToast("注册失败,用户重复注册");
							   break;
							   
							   case 10005:
								   showToast("验证码不正确");
							   break;
							   
							   case 10006:
								   showToast("验证码失效");
							   break;
							   // Any status not listed above, including unknown codes, shows a
							   // general failure toast.
							   default:
								   showToast("注册失败");
							   break;							  
							  }						   
							}
						});
						}
						else
						{
							showToast("两次输入的密码不一致");
						}
						
					}
					else
					{
						showToast("请输入短信验证码");
					}
					
				}else
				{
					RegisterActivity.this.showToast("请输入手机号和密码");
				}			
			}
		
	   });

	}
	
	
	/**
	 * Each call creates a new dialog and replaces the field, so closeLoadingbarDialog closes only
	 * the latest one.
	 */
	private void showLoadingbarDialog(String msg)
	{
		
		loadingprocessbar=new LoadingBarDialog(this);
	    loadingprocessbar.builder().setTitle(msg).show();	
		
	}
	
	private void closeLoadingbarDialog()
	{
     loadingprocessbar.close();
	}
	
	private void showToast(String txt) {
		 Toast toast = Toast.makeText(RegisterActivity.this, txt, Toast.LENGTH_LONG);		
		 toast.show();
		}
		
	 public class GetCodeButtonOnclistener implements OnClickListener
     {
      
		@Override
		public void onClick(View v) {
			// The countdown starts before the request, so the button is locked while the request
			// is in progress.
			time.start();
			showLoadingbarDialog("正在发送验证码...");
			jylockapi.getSmsCodeApi(et_phone.getText().toString(), "YOUR_SERVICE_APP_ID", new  CallbackListener() {
			 @Override
			 public void onStateChange(int status, String msg) {
					closeLoadingbarDialog();				
				  // A non-zero status stops the countdown, restores the button's text and
				  // clickability, and shows the message from the callback.
				  if(status==0)
				  {
				   showToast("验证码已发送");
				  }else
				  {
					time.cancel();
				    getcode_button.setText("获取验证码");
				    getcode_button.setClickable(true);
				    showToast(msg);
				  }					
                 }
	
		});		 
            
	           }
     }
	 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops onTick and onFinish from updating the button after the
		// activity is gone.
		time.cancel();
		ActivityCollector.removeActivity(this);
	}


	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}
		
		@Override
		public void onFinish() {// 计时完毕时触发
			// Restores the button text and unlocks it once the full 60 seconds have passed.
			getcode_button.setText("获取验证码");
			getcode_button.setClickable(true);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			getcode_button.setClickable(false);
			// Integer division drops the fraction: 45300 ms left shows 45, followed by the resend
			// suffix.
			getcode_button.setText(millisUntilFinished / 1000 + "s重发"); 
		}
	}
	
	

}
