/*
 * Wraps a set of remote account, contact, device and push calls so each runs off the UI thread in
 * an AsyncTask. Every public method copies its arguments into shared instance fields, stores the
 * listener, builds a fresh task and executes it. The task's doInBackground reads those fields,
 * passes them to a static method of post and returns the raw response text. onPostExecute then
 * parses that text as JSON and turns error_code into the int passed to the listener. Because the
 * tasks read the shared fields rather than their own copies, a second call made before a running
 * task reads them changes what that task sends.
 */
package com.jy.sdk;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JYLOCK {

	/**
	 * Password read only by the task behind useridRegisterApi; it is separate from userPassword,
	 * which only userLoginApi sets and only the login task sends.
	 */
	private String UserPassword = null;
	private String AppId = null;
	/**
	 * Set by both registerApi and useridRegisterApi, so whichever ran last supplies the value the
	 * next reading task sends.
	 */
	private String appSecrit = null;
	private String Productid = null;
	private String userId = null;
	private String userPassword = null;
	/**
	 * Shared token field; login, push, contacts and device calls each overwrite it, and
	 * hanoverMgApi, getSmsCodeApi and userRegisterApi neither set nor send it.
	 */
	private String accessToken = null;
	private String smscode = null;
	private String touserId = null;
	private String apiUsername = null;
	private String apiUseremail = null;
	private String apiUserPassword = null;
	/**
	 * Push message text set by pushApi and sent as-is by the send-key task.
	 */
	private String keyJsonString = null;
	// 联系人信息
	private JSONArray info;
	/**
	 * Both arrays are set only by updateuserDeviceApi and read only by its task.
	 */
	private JSONArray deviceinfo;
	private JSONArray shareinfo;
	
	/**
	 * Each field holds only the most recently started task of its kind. An AsyncTask instance can
	 * run once, so every call builds a new one, and an earlier task keeps running after its
	 * reference is replaced.
	 */
	private registerApiTask registerapiTask;
	private userLoginTask userloginTask;
	private userapiRigsterTask userapirigsterTask;
	private matchContactsapiTask matchcontactsapiTask;
	private getContactsapiTask getcontactsapiTask;
	private userapiGetsmscodeTask getsmscodeTask;
	private getUserdeviceapiTask getuserdeviceapiTask;
	private userRegisterapiTask userregisterapiTask;
	private updateUserdeviceapiTask updateuserdeviceapiTask;
	private HandoverMgapiTask handoverMgapiTask;
	/**
	 * Read when a task finishes, not when it starts: if another call replaces it while task A is
	 * still running, A reports its result to the newer listener.
	 */
	private CallbackListener apilistener;
	private sendKeyapiTask sendkeyapiTask;
	private getPushMessageapiTask getpushmessageapiTask;
	
	/**
	 * Action value set by pushApi and sent with the push request.
	 */
	private String pushAction = null;
	
	/**
	 * Some codes come from this class rather than the server. 10007 means no response came or it
	 * could not be read as the expected JSON. 10006 means any server-side failure of getSmsCodeApi or
	 * getContactsApi. Every other non-zero code is the server's error_code parsed as an int.
	 */
	public interface CallbackListener {
		/**
		 * 
		 * @param code
		 *            0成功，其他为错误代码
		 * @param msg
		 *            接口返回的数据，可能为 null
		 */
		void onStateChange(int code, String msg);
	}
	
	
	/**
	 * On an "ok" reply the listener's message is the accessToken value from the response.
	 */
	public void registerApi(String appId, String appSecrit, String productId,
			CallbackListener listener) {
		this.AppId = appId;
		this.appSecrit = appSecrit;
		this.Productid = productId;
		this.apilistener = listener;
		registerapiTask = new registerApiTask();
		registerapiTask.execute((Void) null);
	}

	/**
	 * The login task reports only a code; the token argument is sent alongside user id and
	 * password.
	 */
	public void userLoginApi(String userId, String userpassword, String token,
			CallbackListener listener) {
		this.userId = userId;
		this.userPassword = userpassword;
		this.accessToken = token;
		this.apilistener = listener;
		userloginTask = new userLoginTask();
		userloginTask.execute((Void) null);
	}

	/**
	 * Takes no listener. Failures go to whatever listener an earlier call left in apilistener, if
	 * any, and success is never reported.
	 */
	public void userRegisterApi(String Username, String Useremail,
			String UserPassword) {
		this.apiUsername = Username;
		this.apiUseremail = Useremail;
		this.apiUserPassword = UserPassword;
		userapirigsterTask = new userapiRigsterTask();
		userapirigsterTask.execute((Void) null);
	}

	/**
	 * The listener is stored in the shared field like every other call, so final has no further
	 * effect here.
	 */
	public void pushApi(String userId, String action, String accessToken,String message,
            final CallbackListener listener) {
		this.accessToken = accessToken;
		this.userId = userId;
		this.pushAction = action;
		this.keyJsonString = message;
		this.apilistener = listener;
		sendkeyapiTask = new sendKeyapiTask();
		sendkeyapiTask.execute((Void) null);
	}
	
	
	/**
	 * On success the listener receives the response's msglist value as its message.
	 */
	public void getPushmessageApi(String userId,String accessToken,String productId,final CallbackListener listener){
		this.accessToken=accessToken;
		this.userId=userId;
		this.Productid=productId;
		this.apilistener=listener;
		getpushmessageapiTask=new getPushMessageapiTask();
		getpushmessageapiTask.execute((Void)null);
	}

	/**
	 * The array is stored in the same field getContactsApi uses; on success the listener receives
	 * the response's contacts value.
	 */
	public void matchContactsApi(String userId, String accessToken,
			JSONArray array, CallbackListener listener) {
		this.info = array;
		this.userId = userId;
		this.accessToken = accessToken;
		this.apilistener = listener;
		matchcontactsapiTask = new matchContactsapiTask();
		matchcontactsapiTask.execute((Void) null);
	}

	/**
	 * Shares the info field with matchContactsApi; any server failure is reported as 10006 with
	 * sub_msg as message.
	 */
	public void getContactsApi(String userId, String accessToken,
			JSONArray array, CallbackListener listener) {
		this.info = array;
		this.userId = userId;
		this.accessToken = accessToken;
		this.apilistener = listener;
		getcontactsapiTask = new getContactsapiTask();
		getcontactsapiTask.execute((Void) null);
	}

	public void getuserDeviceApi(String userId, String accessToken,
			String productId, CallbackListener listener) {
		this.userId = userId;
		this.Productid = productId;
		this.accessToken = accessToken;
		this.apilistener = listener;
		getuserdeviceapiTask = new getUserdeviceapiTask();
		getuserdeviceapiTask.execute((Void) null);
	}

	/**
	 * The password goes into UserPassword, not userPassword, so it does not affect a later login
	 * call.
	 */
	public void useridRegisterApi(String userId, String productId,
			String password, String AppId, String AppSecrit, String Smscode,
			CallbackListener listener) {
		this.userId = userId;
		this.Productid = productId;
		this.AppId = AppId;
		this.smscode = Smscode;
		this.appSecrit = AppSecrit;
		this.UserPassword = password;
		this.apilistener = listener;
		userregisterapiTask = new userRegisterapiTask();
		userregisterapiTask.execute((Void) null);
	}

	/**
	 * The parameters arrive as shareinfo then deviceinfo; the task sends them to post in the order
	 * deviceinfo, shareinfo.
	 */
	public void updateuserDeviceApi(String userId, String accessToken,
			String productId, JSONArray shareinfo, JSONArray deviceinfo,
			CallbackListener listener) {
		this.userId = userId;
		this.Productid = productId;
		this.accessToken = accessToken;
		this.deviceinfo = deviceinfo;
		this.shareinfo = shareinfo;
		this.apilistener = listener;
		updateuserdeviceapiTask = new updateUserdeviceapiTask();
		updateuserdeviceapiTask.execute((Void) null);
	}

	/**
	 * The sender id overwrites userId, so any task started earlier that has not yet read userId
	 * will send this id instead; no access token is sent.
	 */
	public void hanoverMgApi(String fromuserId, String touserId,
			String productId, CallbackListener listener) {
		this.userId = fromuserId;
		this.Productid = productId;
		this.touserId = touserId;
		this.apilistener = listener;
		handoverMgapiTask = new HandoverMgapiTask();
		handoverMgapiTask.execute((Void) null);
	}

	public void getSmsCodeApi(String userId, String productId,
			CallbackListener listener) {
		this.Productid = productId;
		this.userId = userId;
		this.apilistener = listener;
		getsmscodeTask = new userapiGetsmscodeTask();
		getsmscodeTask.execute((Void) null);
	}

	private class registerApiTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Stays empty when any of the three exceptions is caught; new JSONObject("") then
			// throws JSONException in onPostExecute, giving code 10007.
			String postresult = "";
			try {
				postresult = post.ApiRegisterPost(AppId, appSecrit, Productid);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return postresult;
		}

		@Override
		protected void onPostExecute(String back) {
			try {
				JSONObject backresult = new JSONObject(back);
				// A missing key makes getString throw, which the catch turns into 10007. Example:
				// {"error_code":"ok","accessToken":"t"} reaches the listener as (0, "t").
				String errorcode = backresult.getString("error_code");
				if (errorcode.equals("ok")) {
					apilistener
							.onStateChange(0, backresult
									.getString("accessToken"));
				} else {
					// Example: "10012" becomes 10012. The error branch still reads accessToken, so
					// an error reply without that key is reported as 10007 instead of the server's
					// code.
					int errorcodeinteger = Integer.parseInt(errorcode);
					apilistener.onStateChange(errorcodeinteger,
							backresult.getString("accessToken"));

				}
			} catch (ParseException e) {
				apilistener.onStateChange(10007, null);
				e.printStackTrace();
			} catch (JSONException e) {
				apilistener.onStateChange(10007, null);
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	private class userapiRigsterTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Written in doInBackground but not read anywhere in this task.
		 */
		String userregisterResult = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				userregisterResult = post.userapiRegister(apiUsername,
						apiUseremail, apiUserPassword);
				System.out.println("api用户注册返回:" + userregisterResult);
			} catch (ParseException e) {
				// This runs in doInBackground, so here the listener is called on the worker
				// thread, unlike the UI-thread callbacks of the other tasks.
				if (apilistener != null)
					apilistener.onStateChange(10007, null);
				e.printStackTrace();
			} catch (IOException e) {
				if (apilistener != null)
					apilistener.onStateChange(10007, null);
				e.printStackTrace();
			} catch (JSONException e) {
				if (apilistener != null)
					apilistener.onStateChange(10007, null);
				e.printStackTrace();
			}
			// onPostExecute is empty, so a completed request produces no callback at all.
			return null;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * This task parses the response inside doInBackground and reports its code in onPostExecute,
	 * on the UI thread. The message is always null.
	 */
	private class userLoginTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			String loginResult = null;
			try {
				loginResult = post.userLoginPost(userId, userPassword,
						accessToken);
				// Parsing happens on the worker thread; for example {"error_code":"10003"} makes
				// the task return 10003.
				String errorcode = new JSONObject(loginResult)
						.getString("error_code");
				if (errorcode.equals("ok")) {
					return 0;
				} else {
					System.out.println(errorcode);
					int errorcodeinteger = Integer.parseInt(errorcode);
					return errorcodeinteger;

				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Reached only when one of the caught exceptions interrupted the block above.
			return 10007;
		}

		@Override
		protected void onPostExecute(final Integer code) {
			// doInBackground always returns a non-null Integer, so the unboxing here is sound.
			apilistener.onStateChange(code, null);
		}

		@Override
		protected void onCancelled() {

		}
	}

	public class matchContactsapiTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String backresult = "";
			try {
				backresult = post
						.matchContacsapi(userId, accessToken, info);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return backresult;
		}

		@Override
		protected void onPostExecute(final String result) {
			String errorcode;
			try {
				JSONObject backresult = new JSONObject(result);
				// Both branches below read contacts, so a reply lacking that key ends in 10007
				// regardless of error_code.
				errorcode = backresult.getString("error_code");
				if (errorcode.equals("ok")) {
					apilistener.onStateChange(0,
							backresult.getString("contacts"));
				} else {
					int errorcodeinteger = Integer.parseInt(errorcode);
					apilistener.onStateChange(errorcodeinteger,
							backresult.getString("contacts"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				apilistener.onStateChange(10007, null);
			}

		}

		@Override
		protected void onCancelled() {

		}

	}

	public class userRegisterapiTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String userapiregisterResult = "";
			try {
				// Sends the fields set by useridRegisterApi, including the SMS code from
				// getSmsCodeApi's flow.
				userapiregisterResult = post.userrgisterapi(userId,
						UserPassword, Productid, AppId, appSecrit, smscode);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return userapiregisterResult;
		}

		@Override
		protected void onPostExecute(final String back) {
			try {
				JSONObject backresult = new JSONObject(back);
				String errorcode = backresult.getString("error_code");
				if (errorcode.equals("ok")) {
					apilistener.onStateChange(0, null);
				} else {
					int errorcodeinteger = Integer.parseInt(errorcode);
					apilistener.onStateChange(errorcodeinteger, null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				apilistener.onStateChange(10007, null);
			}

		}

		@Override
		protected void onCancelled() {

		}
	}

	public class sendKeyapiTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String backresult = "";
			try {
				// Sends user id, action, token and the stored message text; the reply is parsed in
				// onPostExecute.
				backresult = post.sendkeyapi(userId, pushAction, accessToken,
						keyJsonString);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return backresult;
		}

		@Override
		protected void onPostExecute(final String result) {
			String errorcode;
			try {
				JSONObject backresult = new JSONObject(result);
				errorcode = backresult.getString("error_code");
				if (errorcode.equals("ok")) {
					apilistener.onStateChange(0, null);
				} else {
					int errorcodeinteger = Integer.parseInt(errorcode);
					apilistener.onStateChange(errorcodeinteger, null);
				}
			} catch (ParseException e) {
				apilistener.onStateChange(10007, null);
				e.printStackTrace();
			} catch (JSONException e) {
				apilistener.onStateChange(10007, null);
				e.printStackTrace();
			}

		}

		@Override
		protected void onCancelled() {

		}

	}

	private class HandoverMgapiTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String handoverResult = "";
			try {
				// The raw reply is printed before being returned for parsing.
				handoverResult = post.handoverMg(userId, touserId, Productid);
				System.out.println("api移交管理权:" + handoverResult);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return handoverResult;
		}

		@Override
		protected void onPostExecute(final String back) {
			try {
				JSONObject backresult = new JSONObject(back);
				String errorcode = backresult.getString("error_code");
				if (errorcode.equals("ok")) {
					apilistener.onStateChange(0, null);
				} else {
					int errorcodeinteger = Integer.parseInt(errorcode);
					apilistener.onStateChange(errorcodeinteger, null);
				}
			} catch (JSONException e) {
				apilistener.onStateChange(10007, null);
				e.printStackTrace();
			}

		}

		@Override
		protected void onCancelled() {

		}
	}

	private class userapiGetsmscodeTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String backresult = "";
			try {
				backresult = post.usersmscodeapi(userId, Productid);
				System.out.println("api用户注册返回:" + backresult);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return backresult;
		}

		@Override
		protected void onPostExecute(final String back) {
			try {
				JSONObject backresult = new JSONObject(back);
				String errorcode = backresult.getString("error_code");
				if (errorcode.equals("ok")) {
					// Any non-"ok" error_code collapses to 10006 below, so the server's own code
					// is not passed on.
					apilistener.onStateChange(0, backresult.getString("sub_msg"));
				} else {
					apilistener.onStateChange(10006, backresult
							.getString("sub_msg"));
				}
			} catch (JSONException e) {
				// Unlike most tasks, a parse failure here carries a fixed text message instead of
				// null.
				apilistener.onStateChange(10007, "发送失败");
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {

		}

	}

	private class getContactsapiTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String backresult = "";
			try {
				backresult = post.getContacsapi(userId, accessToken, info);
				System.out.println("api用户注册返回:" + backresult);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return backresult;
		}

		@Override
		protected void onPostExecute(final String back) {
			try {
				JSONObject backresult = new JSONObject(back);
				String errorcode = backresult.getString("error_code");
				if (errorcode.equals("ok")) {
					apilistener.onStateChange(0, backresult.getString("sub_msg"));
				} else {
					apilistener.onStateChange(10006, backresult
							.getString("sub_msg"));
				}
			} catch (JSONException e) {
				// Same pattern as the SMS task: 10007 with a fixed text message when the reply
				// cannot be parsed.
				apilistener.onStateChange(10007, "获取权限失败");
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {

		}

	}

	public class getPushMessageapiTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String backresult = "";
			try {
				backresult = post
						.getMessageapi(userId, accessToken, Productid);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return backresult;
		}

		@Override
		protected void onPostExecute(final String result) {
			String errorcode;
			try {
				JSONObject backresult = new JSONObject(result);
				errorcode = backresult.getString("error_code");
				// msglist is read before error_code is checked, so an error reply without msglist
				// reports 10007 rather than the server's code.
				String msg=backresult.getString("msglist");
				if (errorcode.equals("ok")) {
					apilistener.onStateChange(0,msg);

				} else {
					int errorcodeinteger = Integer.parseInt(errorcode);
					// The msglist value read above is dropped on error; the message is null.
					apilistener.onStateChange(errorcodeinteger, null);
				}
			} catch (ParseException e) {
				apilistener.onStateChange(10007, null);
				e.printStackTrace();
			} catch (JSONException e) {
				apilistener.onStateChange(10007, null);
				e.printStackTrace();
			}

		}

		@Override
		protected void onCancelled() {

		}

	}
	public class getUserdeviceapiTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String backresult = "";
			try {
				backresult = post
						.getuserdeviceapi(userId, accessToken, Productid);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return backresult;
		}

		@Override
		protected void onPostExecute(final String result) {
			String errorcode;
			try {
				JSONObject backresult = new JSONObject(result);
				errorcode = backresult.getString("error_code");
				if (errorcode.equals("ok")) {
					// Strips the status so the listener receives only the payload. Example:
					// {"error_code":"ok","devices":[1]} is passed on as {"devices":[1]}.
					backresult.remove("error_code");
					apilistener.onStateChange(0, backresult.toString());
				} else {
					int errorcodeinteger = Integer.parseInt(errorcode);
					// On error the full object, error_code included, is passed as the message.
					apilistener.onStateChange(errorcodeinteger,
							backresult.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				apilistener.onStateChange(10007, null);
			}

		}

		@Override
		protected void onCancelled() {
		}
	}

	public class updateUserdeviceapiTask
			extends	AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String backresult = "";
			try {
				// deviceinfo is sent before shareinfo, the reverse of updateuserDeviceApi's
				// parameter order.
				backresult = post.updateuserdeviceapi(userId, accessToken,
						Productid, deviceinfo, shareinfo);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return backresult;
		}

		@Override
		protected void onPostExecute(final String result) {
			String errorcode;
			try {
				JSONObject backresult = new JSONObject(result);
				errorcode = backresult.getString("error_code");
				if (errorcode.equals("ok")) {
					// A successful update reports no payload, only code 0.
					apilistener.onStateChange(0, null);
				} else {
					int errorcodeinteger = Integer.parseInt(errorcode);
					apilistener.onStateChange(errorcodeinteger, null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				apilistener.onStateChange(10007, null);
			}

		}

		@Override
		protected void onCancelled() {
		}
	}
}
