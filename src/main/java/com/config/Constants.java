/*
 * Gathers string constants shared across the app: broadcast intent actions, SharedPreferences
 * names and file names, stored-value keys, a SQLite database name, app credentials and HTTPS URLs
 * of the server API. All are static final String constants with literal values, so those values
 * are compiled into the classes that use them, and a change needs those classes rebuilt.
 */
package com.config;

public class Constants {
	
	//广播message
    public static final String DEVICE_BROADCAST_FILTER="android.intent.action.velroza.bleservice.command";
    public static final String DEVICE_BROADCAST_BACKFILTER="android.intent.action.velroza.blereturn";
    
    public static final String FRASHUI_BROADCAST_FILTER="android.intent.action.velroza.ble.frashui";

    /**
     * The value starts with a space, which is part of the action a receiver must match.
     */
    public static final String UPDATELOCAT_BROADCAST_FILTER=" android.intent.action.velroza.uptate.ble.location";
    
    public static final String PUSHRETURN_BROADCAST_FILTER="android.intent.action.velroza.ble.pushreturn";
    
	//shareprefrence
    public static final String SHARED_PREFERENCE_NAME="ble_velroza_client_preferences";
    /**
     * Android keeps a SharedPreferences store named N in the file N.xml, so this is the file
     * behind SHARED_PREFERENCE_NAME, and the next two are the files behind INTER_PREFERENCENAME
     * and DEVICE_PREFERENCENAME.
     */
    public static final String SHARED_MAIN_XML1="ble_velroza_client_preferences.xml";
    public static final String SHARED_MAIN_XML2="ble_velroza_access_prefernce.xml";
    public static final String SHARED_DEVICE_XML1="ble_velroza_device_prefernce.xml";//设备信息
   
    //sqllite
    public static final String SQLLITE_NAME="ble_zuconapkdb";
    
    
    /**
     * These store names are the file names above without the .xml suffix, so the two sets must
     * change together.
     */
    public static final String DEVICE_PREFERENCENAME="ble_velroza_device_prefernce";
    public static final String INTER_PREFERENCENAME="ble_velroza_access_prefernce";
    
    //accesscon配置信息相关 and device
    public static final String ACCESSTOKEN="ACCESSTOKEN";
    public static final String ACCESSSCRIT="ACCESSSCRIT";
    
    //user
    public static final String USERLOGINED="USERLOGINED";
    public static final String USERID="USERID";
    public static final String USERLOGINONCE="USERLOGINONCE";
    
    public static final String ISCONTACTS="ISCONTACTS";
    
    
    public static final String SET_STARTTIME="SET_STARTTIME";
    public static final String SET_ENDTIME="SET_ENDTIME";
    
    
    public static final String USER_LOCATION="USER_LOCATION";
    
	//appinfo
	 public static final String appId="YOUR_APP_ID";//appid
	 public static final String productId="YOUR_PRODUCT_ID";//productid
	 public static final String appSecrit="YOUR_APP_SECRET";//密钥
	 
	 
	 //获取apToken
	 public static final String apiRegisterToken_url="https://203.0.113.10:8080/jyapi/apiauth.do?action=apiRegister";
	 
	 //密码注册
	 public static final String userRigster_url="https://203.0.113.10:8080/jyapi/user.do?action=userRegister";
	 
	 //密码登陆
	 public static final String userLogin_url="https://203.0.113.10:8080/jyapi/user.do?action=userloginapi";
	 
	 //获取用户token
	 public static final String userapiRegister_url="https://203.0.113.10:8080/jyapi/apiauth.do?action=userRegisterapi";
	 
	 //注册时获取短信验证码
	 public static final String getsmscode_url="https://203.0.113.10:8080/jyapi/user.do?action=apiGetsmscode";
		 
	 //upaccess
	 public static final String updateudevice_url="https://203.0.113.10:8080/jyapi/user.do?action=updateUserdevice";
	 
	 //get 用户绑定设备list
	 public static final String getudevice_url="https://203.0.113.10:8080/jyapi/user.do?action=getUserdevice";
	 	 
	 //推送消息
	 public static final String pushmsg_url="https://203.0.113.10:8080/jyapi/push.do?action=pushMessage";
	 //获取消息
	 public static final String getpushmsg_url="https://203.0.113.10:8080/jyapi/push.do?action=getMessage";
	 
	 //上传用户联系人
	 public static final String getcontacts_url="https://203.0.113.10:8080/jyapi/user.do?action=apiSavecontacts";
	 //匹配用户联系人
	 public static final String matchContacts_url="https://203.0.113.10:8080/jyapi/user.do?action=matchContacts";
	
	 //获取apk更新说明
	 public static final String getupdatexml_url="https://203.0.113.10:8080/jyapi/app/update.xml";//获取xml文件
	 
	 
	 //用户交接
	 public static final String banovermg_url="https://203.0.113.10:8080/jyapi/user.do?action=apihandovermg";
	 
}
