/*
 * Gives the app one object for driving the lock service. The constructor makes sure ZUCONBTService
 * is running, and each command method then either calls a static ZUCONBTService method directly or
 * sends a broadcast that only this app's package receives. Broadcasts carry an int "type" from
 * bleCommand and a string "value", plus "value1" for the two-argument wifi commands. Shake
 * settings go out on the separate return action rather than the command action. Password and
 * user-number commands hex-encode their argument with bytesToHexString first, so the receiver gets
 * space-separated byte pairs.
 */
package com.velroza.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.jy.sdk.Api_Tools;
import com.welvelix.Constants;
import com.welvelix.LogUtil;
import com.welvelix.ServiceManager;

import java.util.List;

import org.json.JSONArray;

public class DeviceDo {
	private static final String TAG=LogUtil.makeLogTag(DeviceDo.class);
	private Context context;

	public DeviceDo(Context context) {
		this.context=context;

		// The stored credentials are read only when Api_Tools reports the service as not running;
		// keys that are missing come back as empty strings. The ServiceManager then writes them to
		// its own preference file and starts the services on a background thread.
		if (Api_Tools.isServiceExisted(context, "com.velroza.service.ZUCONBTService") == false) {
			SharedPreferences sharedPrefs2 = context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			String accessToken = sharedPrefs2.getString(Constants.ACCESSTOKEN,"");
			String accessScrit = sharedPrefs2.getString(Constants.ACCESSSCRIT, "");
			String userId =  sharedPrefs2.getString(Constants.USERID,"");
			ServiceManager serviceManager = new ServiceManager(context,userId,Constants.productId,accessToken,accessScrit);
			serviceManager.startService();
			Log.e(TAG, "ZUCONBTService is not run.");
		} else {
			Log.e(TAG, "ZUCONBTService is runing......");
		}
	}

	/**
	 * Convert byte array data to hex string
	 * 
	 * @param src
	 *            byte[]
	 * @return hex string
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		// Null and empty arrays both give null rather than an empty string. As a result,
		// addNewuserPassword sends a null value when the password is empty.
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking with 0xFF turns negative bytes into 0–255, and values below 16 get a leading
			// zero so every byte prints as two digits: {0x0A, (byte)0xFF} gives "0a ff", in lower
			// case.
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
			if(i<src.length-1){
				stringBuilder.append(" ");
			}
		}
		return stringBuilder.toString();
	}

	public void closeDeviceDo(Context context) {
		stopbonddevice();
	}

	public void initKeyList(List<deviceUtil> users,int userType) {
		ZUCONBTService.setUserList(users);
	}
	
	public void rename_device(String deviceMac,String deviceName) {
		ZUCONBTService.device_rename(deviceMac, deviceName);
	}

	public void addKey(deviceUtil user,int userType) {
		ZUCONBTService.addDeviceBydevice(user);
	}

	public void autobonddevice(String userId) {
		SendBroadcastReceiver(context,bleCommand.BOND_DEVICE,userId);
	}
	
	public void SetbleCallbackListener(ZUCONBTService blecallbacklistener){
	}

	/**
	 * The wifi variants put the device id in "value", where the plain variants send null or the
	 * hex payload; wifiexitMode sends exactly the same broadcast as exitMode.
	 */
	public void wifiintoAddcardMode(String deviceId) {
		//wifi设备进入录卡模式
		SendBroadcastReceiver(context,bleCommand.ENTER_CARDADDMODE,deviceId);
	}
	
	public void wifiintoDeletcardMode(String deviceId) {
		//wifi设备进入删卡模式
		SendBroadcastReceiver(context,bleCommand.ENTER_CARDDELETMODE,deviceId);
	}
	
	public void wifiexitMode(){
		SendBroadcastReceiver(context,bleCommand.EXIT_MODE,null);
	}
	
	/**
	 * Unlike addNewuserPassword, this sends the password as plain text in "value1", not
	 * hex-encoded.
	 */
	public void wifiaddNewuserPassword(String deviceId,String userPassword) {
		SendBroadcast2Receiver(context,bleCommand.USERPASSWORD_ADD,deviceId,userPassword);
	}
	
	public void wifideletuserPassword(String deviceId,String userPassword){
		SendBroadcast2Receiver(context,bleCommand.USERPASSWORD_DELET,deviceId,userPassword);
	}
	
	public void wifideletuserBynumber(String deviceId,String usernumber) {
		SendBroadcast2Receiver(context,bleCommand.DELETUSERBYNUMBER,deviceId,usernumber);
	}

	public void intoAddcardMode() {
		//进入录卡模式
		SendBroadcastReceiver(context,bleCommand.ENTER_CARDADDMODE,null);
	}
	
	public void intoDeletcardMode() {
		//进入删卡模式
		SendBroadcastReceiver(context,bleCommand.ENTER_CARDDELETMODE,null);
	}
	
	public void exitMode(){
		SendBroadcastReceiver(context,bleCommand.EXIT_MODE,null);
	}
	
	public void exitMgMode(){
		SendBroadcastReceiver(context,bleCommand.EXIT_MGMODE,null);
	}
	
	public void addNewuserPassword(String userPassword) {
		// getBytes uses the platform default charset, so "1234" is sent as "31 32 33 34".
		byte[] btpas= userPassword.getBytes();
		String hexpas=bytesToHexString(btpas);
		SendBroadcastReceiver(context,bleCommand.USERPASSWORD_ADD,hexpas);
	}
	
	public void deletuserPassword(String userPassword) {
		byte[] btpas= userPassword.getBytes();
		String hexpas=bytesToHexString(btpas);
		SendBroadcastReceiver(context,bleCommand.USERPASSWORD_DELET,hexpas);
	}
	
	public void deletuserBynumber(String userNumb) {
		// parseInt throws NumberFormatException for non-numeric text. Numbers above 1000 are only
		// logged, and nothing is sent.
		int Intusernumber=Integer.parseInt(userNumb);
		if(Intusernumber>1000)
		{
			Log.i(TAG, "this user number is so big.");
		}
		else
		{

			// The number is split into a high byte and a low byte, high first: 300 gives 1 and 44,
			// which is sent as "01 2c".
			byte[] btpas=new byte[2];
			btpas[0]=(byte)(Intusernumber/256); 
			btpas[1]=(byte)(Intusernumber%256);
			String hexpas=bytesToHexString(btpas);
			Log.i(TAG, hexpas);
			SendBroadcastReceiver(context,bleCommand.DELETUSERBYNUMBER,hexpas);
		}
	}
	
	public void stopbonddevice() {
		SendBroadcastReceiver(context,bleCommand.STOPBOND_DEVICE,null);
	}

	public void autoopendevice(String mode) {
		SendBroadcastReceiver(context,bleCommand.OPEN_LOCK,mode);
	}

	public void derictopenLockBydeviceMac(String deviceMac) {
		SendBroadcastReceiver(context,bleCommand.SELECTOPEN_LOCK,deviceMac);
	}
	
	public void intoDeviceManagmentMode(String deviceMac) {
		SendBroadcastReceiver(context,bleCommand.ENT_MGMODE,deviceMac);
	}

	/**
	 * Sends the same broadcast as exitMgMode.
	 */
	public void exitDeviceManagmentMode() {
		SendBroadcastReceiver(context,bleCommand.EXIT_MGMODE,null);
	}
	
	public void removeDeviceBydeviceId(String mac) {
	}
	
	public void removeDeviceBydeviceMac(String deviceMac, int practomerId) {
		ZUCONBTService.removeDeviceBydeviceMac(deviceMac);
	}
	
	public void addnewkey(JSONArray json)
	{
		// The whole array is sent as its JSON text in the "value" extra.
		SendBroadcastReceiver(context,bleCommand.ADD_NEWUSERDEVICE,json.toString());
	}
	
	public void setShakeListnerOnOff(boolean onOff)
	{
		// Shake settings use SendSetBroadcastReceiver, so they reach receivers of the return
		// action rather than the command action.
		if(onOff)
			SendSetBroadcastReceiver(context,bleCommand.SHAKE_LISTNERON,null);
		else
			SendSetBroadcastReceiver(context,bleCommand.SHAKE_LISTNEROFF,null);
	}
	
	public void setShakeMode(String Mode)
	{
		SendSetBroadcastReceiver(context,bleCommand.SHAKE_LISTNERMODE,Mode);
	}

	public void SendBroadcastReceiver(Context context,int Instruction_type,String value){
		Intent intent = new Intent();
		intent.setAction(Constants.DEVICE_BROADCAST_FILTER);
		// Setting the package limits delivery to receivers inside this app, and the action must
		// match the receiver's filter; value may be null.
		intent.setPackage(context.getPackageName());
		intent.putExtra("type", Instruction_type);
		intent.putExtra("value", value); 
		context.sendBroadcast(intent); 
	}
	
	public void SendBroadcast2Receiver(Context context,int Instruction_type,String deviceId,String value){
		Intent intent = new Intent();
		intent.setAction(Constants.DEVICE_BROADCAST_FILTER);
		intent.setPackage(context.getPackageName());
		intent.putExtra("type", Instruction_type);
		// Here "value" holds the device id and "value1" holds the second argument.
		intent.putExtra("value", deviceId); 
		intent.putExtra("value1", value); 
		context.sendBroadcast(intent); 
	}
	
	public void SendSetBroadcastReceiver(Context context,int Instruction_type,String value){
		Intent intent = new Intent();
		intent.setAction(Constants.DEVICE_BROADCAST_BACKFILTER);
		intent.setPackage(context.getPackageName());
		intent.putExtra("type", Instruction_type);
		intent.putExtra("value", value); 
		context.sendBroadcast(intent); 
	}
}
