/*
 * Holds the shared names and values: preference file names and keys, broadcast actions, message
 * codes and product identifiers.
 */
package com.welvelix;

public class Constants {
	public static final String appId = "YOUR_APP_ID";
	public static final String appSecrit = "YOUR_APP_SECRET";
	public static final String productId = "YOUR_PRODUCT_ID";
	/**
	 * DEVICE_PREFERENCENAME is declared further down, but it is a compile-time constant and is
	 * folded in here. This value is therefore the preference name plus ".xml", the file name
	 * SharedPreferences uses on disk; the same holds for SHARED_MAIN_XML2.
	 */
	public static final String SHARED_DEVICE_XML1 = Constants.DEVICE_PREFERENCENAME+".xml";
	/**
	 * DeviceDo reads the credentials from this file, while ServiceManager writes them to
	 * INTER_PREFERENCENAME.
	 */
	public static final String SHARED_PREFERENCE_NAME = "ble_velroza_client_preferences";
	public static final String SHARED_MAIN_XML1 = SHARED_PREFERENCE_NAME+".xml";
	public static final String SHARED_MAIN_XML2 = Constants.INTER_PREFERENCENAME+".xml";
	public static final int PUSHBACK_MSG = 2100;

	
	public static final String SQLLITE_NAME="ble_zuconapkdb";
	/**
	 * DeviceDo's command broadcasts use this action; its shake settings use the return action on
	 * the next line.
	 */
	public static final String DEVICE_BROADCAST_FILTER = "android.intent.action.velroza.bleservice.command";
	public static final String DEVICE_BROADCAST_BACKFILTER = "android.intent.action.velroza.blereturn";
	public static final String PUSHRETURN_BROADCAST_FILTER = "android.intent.action.velroza.ble.pushreturn";
	
	public static final String FRASHUI_BROADCAST_FILTER ="android.intent.action.velroza.ble.frashui";
	
	public static final String UPDATELOCAT_BROADCAST_FILTER =" android.intent.action.velroza.uptate.ble.location";
	
	public static final String DEVICE_PREFERENCENAME = "ble_velroza_device_prefernce"; 					

	/**
	 * The file ServiceManager stores the access token, secret, product id and user id in.
	 */
	public static final String INTER_PREFERENCENAME="ble_velroza_access_prefernce"; 

	public final static String WIFI_SSID             = "ssid"; 
	public final static String WIFI_PASS             = "pass";
	/**
	 * Both keys equal the "value" extra that DeviceDo's broadcasts fill.
	 */
	public final static String BLE_COMMAND_KEY            = "value";
	public final static String PUSH_COMMAND_KEY            = "value";

	public static final String USERLOGINONCE = "USERLOGINONCE";
	public static final String USERID = "USERID";
	public static final String PRODUCTID = "PRODUCTID";
	public static final String ACCESSTOKEN = "ACCESSTOKEN";
	public static final String ACCESSSCRIT = "ACCESSSCRIT";
	public static final String ISCONTACTS = "ISCONTACTS";	
	
	public static final int UPDATE_MESSAGE=60001;
	public static final int START_UPDATE_MESSAGE=60002;



}
