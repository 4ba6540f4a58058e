/*
 * Lets the user manage access-control users from the phone. Tapping a row in a fixed list either
 * sends a device command through DeviceDo (enter add-card or delete-card mode) or opens an input
 * dialog for adding or deleting a password, or deleting a user by number. Results come back as
 * broadcasts from the BLE service, which bleServiceReturnReceiver turns into PushMessageHandler
 * messages that update or close the card-mode dialog held in builder. The receiver is registered
 * in onCreate and unregistered in onDestroy, after the device is told to leave management mode.
 */
package com.dalverix.ble.velroza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.LanriVio.CustomDialog;
import com.solraNex.AccessMgBaseAdapter;
import com.widget.AlertDialog;
import com.widget.AlerteditDialog;
import com.widget.LoadingBarDialog;
import com.welvelix.LogUtil;
import com.velroza.service.DeviceDo;
import com.velroza.service.bleCommand;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessManagmentActivity extends Activity {
private final static String TAG=LogUtil.makeLogTag(AccessManagmentActivity.class);
private ListView AcessMgListView;
private AccessMgBaseAdapter AcessMgadapter;
/**
 * Backing rows for the list adapter; its index order must match the positions handled in
 * AcessMg_ItemClickListener.
 */
private ArrayList<HashMap<String, String>> AcessMg_Uslist;
private bleServiceReturnReceiver blereciver;
private View AccessUI;
private DeviceDo devicedo;
private LoadingBarDialog loadingprocessbar;
/**
 * Card-mode dialog builder, replaced each time showAlertDialog runs; handler cases 1, 3, 6 and 7
 * write into it, so they rely on a card mode having been entered first.
 */
private CustomDialog.Builder builder;
 private String[] AcessMgItemString=
{   "\u544A\u522B\u7E41\u7410\u7684\u4EE3\u7801\u64CD\u4F5C,\u624b\u673A\u4E5F\u53EF\u4EE5\u5B8C\u6210\u95E8\u7981\u7BA1\u7406",//告别繁琐的代码操作,手机也可以完成门禁管理
	"\u589E\u52A0\u7528\u6237\u5361",//增加用户卡
    "\u5220\u9664\u7528\u6237\u5361",//删除用户卡
    "\u589E\u52A0\u7528\u6237\u5BC6\u7801",//增加用户密码
    "\u5220\u9664\u7528\u6237\u5BC6\u7801",//删除用户密码
    "\u7528\u6237\u7F16\u53F7\u5220\u9664\u7528\u6237"//用户编号删除用户
};
/**
 * Only ever incremented, so the shown count is cumulative over the activity's lifetime, not per
 * card-mode session; deletsuccess_cnt behaves the same way.
 */
private int success_cnt =0;
private int deletsuccess_cnt=0;
/**
 * Set from the "number" field of a successful add or delete result, then shown by handler case 1.
 */
private String cardnumber="";
private String deviceId="";
	/**
	 * Receives what-codes 0 to 7 from the broadcast receiver and does the matching dialog work;
	 * codes outside that range are ignored.
	 */
	@SuppressLint("HandlerLeak")
	public final Handler  PushMessageHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){

			// Codes 2, 4 and 5 show a message whose OK button closes the card-mode dialog, while
			// code 0 shows one whose OK button finishes the activity.
			switch (msg.what) {
			case 0:
				showMessageDialog("\u95E8\u7981\u610F\u5916\u65AD\u5f00\u8fde\u63a5\u4E86");//门禁意外断开连接了
				break;
			case 1:
				builder.ChangeBottomText("\u5DF2\u65B0\u589E"+Integer.toString(success_cnt)+"\u4E2A\u7528\u6237");//已新增n个用户
				builder.ChangeusernumberText("\u7528\u6237\u7F16\u53F7:"+cardnumber,true);
				break;
			case 2:
				showMessageDoDialog("\u7B49\u5F85\u5237\u5361\u8D85\u65F6");//等待刷卡超时
				break;
			case 3:
				builder.ChangeBottomText("\u5DF2\u5220\u9664"+Integer.toString(deletsuccess_cnt)+"\u4E2A\u7528\u6237");//已删除n个用户
				builder.ChangeusernumberText("\u5220\u9664\u6210\u529F",true);//删除成功
				break;
			case 4:
				showMessageDoDialog("\u5DF2\u9000\u51FA\u4E86\u589E\u52A0\u5361\u6A21\u5F0F");//已退出了增加卡模式
				break;
			case 5:
				showMessageDoDialog("\u5DF2\u9000\u51FA\u4E86\u5220\u9664\u5361\u6A21\u5F0F");//已退出了删除卡模式
				break;
			case 6:
				builder.ChangeusernumberText("\u7528\u6237\u4E0D\u5B58\u5728",true);//用户不存在
				break;
			case 7:
				builder.ChangeusernumberText("\u7528\u6237\u5DF2\u5B58\u5728,\u91CD\u590D\u6DFB\u52A0",true);//用户已存在,重复添加
				break;
			default:
				break;
			}
		}
	};
   @Override
protected void onCreate(Bundle savedInstanceState){
	 // The custom title feature must be requested before setContentView, and setFeatureInt can
	 // only apply the title layout after it.
	 this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	super.onCreate(savedInstanceState);
	ActivityCollector.addActivity(this);
	this.setContentView(R.layout.activity_access_managment);
	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_styl1);
	((TextView)findViewById(R.id.TitleView)).setText(R.string.access_manag);//设置标题	
	ImageView Back_ImageButton=(ImageView) findViewById(R.id.Back_Image);
	AccessUI=findViewById(R.id.accessUI);
	this.devicedo=new DeviceDo(this);
	Intent intent = getIntent();
	deviceId = intent.getStringExtra("deviceId");
	// Registered before the list is built so device replies are not missed once commands start
	// being sent.
	RegisterbleReciver();
	Back_ImageButton.setOnClickListener(new View.OnClickListener(){
		    @Override
			public void onClick(View v) {
				finish();
			 }
	 	 });
	            AcessMgListView= (ListView) findViewById(R.id.access_listview);//初始化listitem事件
		    	// Rows are filled by initDate_AcessMg_List after the adapter is attached; the
		    	// adapter is created with this same list object.
		    	AcessMg_Uslist= new ArrayList<HashMap<String,String >>();
		    	AcessMgadapter=new AccessMgBaseAdapter(AcessMg_Uslist,this,0);
		    	AcessMgListView.setAdapter(AcessMgadapter);//设置适配器
		    	AcessMgListView.setOnItemClickListener(new AcessMg_ItemClickListener());//事件		    
		    	this.initDate_AcessMg_List();//初始化数据
}


   /**
    * Builds one map per entry of AcessMgItemString, so the list gets six rows with positions 0 to
    * 5.
    */
   private void initDate_AcessMg_List(){
	   for(int i=0;i<AcessMgItemString.length;i++)
		{
			HashMap<String, String> map= new HashMap<String,String>();
		    switch(i){
			// Row 0 is a header with only content1, and tapping it does nothing.
			case 0:
				map.put("content1", AcessMgItemString[i]);
				AcessMg_Uslist.add(map);
				break;
			case 1://增加用户卡
				map.put("content1", AcessMgItemString[i]);
				map.put("content2", "\u60A8\u53EF\u4EE5\u5B8C\u6210\u6CE8\u518C\u7528\u6237\u5361");//您可以完成注册用户卡
				map.put("content3", "0/0\u6761");//0/0条
				AcessMg_Uslist.add(map);
				break;
			case 2://删除用户卡
				map.put("content1", AcessMgItemString[i]);
				map.put("content2", "\u60A8\u53EF\u4EE5\u5B8C\u6210\u5220\u9664\u7528\u6237\u5361");//您可以完成删除用户卡
				map.put("content3","0");
				AcessMg_Uslist.add(map);
				break;
			case 3://增加用户密码
				map.put("content1", AcessMgItemString[i]);
				map.put("content2", "\u60A8\u53EF\u4EE5\u6DFB\u52A0\u65B0\u7684\u7528\u6237\u5BC6\u7801");//您可以添加新的用户密码
				map.put("content3","0");
				AcessMg_Uslist.add(map);
				break;
			case 4://删除用户密码
				map.put("content1", AcessMgItemString[i]);
				map.put("content2", "\u60A8\u53EF\u4EE5\u5220\u9664\u7528\u6237\u5BC6\u7801");//您可以删除用户密码
				map.put("content3","0");
				AcessMg_Uslist.add(map);
				break;
			case 5://用户编号删除用户
				map.put("content1", AcessMgItemString[i]);
				map.put("content2", "\u60A8\u53EF\u4EE5\u6839\u636E\u7528\u6237\u7F16\u53F7\u5220\u9664\u6CE8\u518C\u7528\u6237");//您可以根据用户编号删除注册用户
				map.put("content3","0");
				AcessMg_Uslist.add(map);
				break;
			default:break;
			}
		}
   }
   /**
    * mode picks the action: 1 adds a password, 2 deletes one, and 3 deletes a user by number;
    * hintmode is passed to the dialog's input setup.
    */
   private void showEditDgDevicePassword(String titleText,String buttonText,final String noticString,int hintmode,final int mode){
   final AlerteditDialog editdialog=new  AlerteditDialog(this).builder();	 
   editdialog.setTitle(titleText).setMsg("",hintmode,true).setPositiveButton(buttonText, new View.OnClickListener(){
       @Override
		public void onClick(View v) {
			String newpassword=editdialog.geteditText();
			// Empty input does nothing at all, in every mode.
			if(!newpassword.equals("")){//判断一下输入
			// Password modes need exactly six characters; for example "12345" shows noticString
			// and sends nothing, while "123456" is sent to the device.
			if(mode<3){//新增或删除密码
			if(newpassword.length()!=6)
			{
				showMessageDoDialog(noticString);
			}
			else{
			Log.i(TAG,"password entered, mode "+mode);
			if(mode==1)devicedo.addNewuserPassword( newpassword);
			else if(mode==2)devicedo.deletuserPassword(newpassword);
			}
			}
			else if(mode==3){//3按编号删除
				// Any non-empty input is sent here, with no length check.
				devicedo.deletuserBynumber(newpassword);//删除用户
			}
		}
       }
	   }).setNegativeButton("\u53D6\u6D88", new View.OnClickListener(){
            @Override
			public void onClick(View v) {
			} 
	   }).show();
	   }
   
   /**
    * Positions 1 and 2 send the mode command at once and show a loading bar, which the receiver
    * closes when the device confirms or reports a disconnect; positions 3 to 5 only open the input
    * dialog.
    */
   public class AcessMg_ItemClickListener implements AdapterView.OnItemClickListener {
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
	switch(arg2)
		{
		case 1://增加用户卡
			devicedo.intoAddcardMode();
			showLoadingbarDialog("\u8BF7\u7A0D\u540E...");//请稍后...
			break;
		case 2://删除用户卡
			devicedo.intoDeletcardMode();
			showLoadingbarDialog("\u8BF7\u7A0D\u540E...");//请稍后...
			break;
		case 3://输入6位数字密码
			showEditDgDevicePassword("\u65B0\u589E\u7528\u6237\u5BC6\u7801",//新增用户密码
					"\u786E\u5B9A\u65B0\u589E",//确定新增
					"\u8BF7\u8F93\u51656\u4F4D\u6570\u5B57\u5BC6\u7801",//请输入6位数字密码
					InputType.TYPE_CLASS_NUMBER,1);//编号值1
			break;
		case 4://输入6位数字密码
			showEditDgDevicePassword("\u5220\u9664\u7528\u6237\u5BC6\u7801",
					"\u786E\u5B9A\u5220\u9664",//确定删除
					"\u8BF7\u8F93\u51656\u4F4D\u6570\u5B57\u5BC6\u7801",//请输入6位数字密码
					InputType.TYPE_CLASS_NUMBER,2);//编号值2
			break;
		case 5://按编号删除用户
			showEditDgDevicePassword("\u7F16\u53F7\u5220\u9664\u7528\u6237",
					"\u786E\u5B9A\u5220\u9664",//确定删除
					"\u8BF7\u8F93\u5165\u6709\u6548\u7684\u7528\u6237\u7F16\u53F7",				
					3,3);//编号值3
			break;
		default:break;
		}
	}
    }
   


   /**
    * Builds a new card-mode dialog and keeps its builder in the field, so later handler updates go
    * to this dialog; colorid sets the layout background.
    */
   public void showAlertDialog(View view, String TitleText,
           String Message,boolean visiablenumber,int colorid) {
       builder = new CustomDialog.Builder(this);
       builder.setBottmtext(Message);
       builder.setTitle(TitleText);
       builder.setLayoutback(colorid);
       // Closing the dialog also tells the device to leave the current card mode.
       builder.setImageView(new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
               devicedo.exitMode();//退出模式
           }
       });
       builder.create().show();
   }
	/**
	 * Returns lowercase two-digit hex per byte with a trailing space after each, e.g. {0x0A,
	 * (byte)0xFF} gives "0a ff ".
	 */
	public static String bytesToHexString(byte[] src){   
	    StringBuilder stringBuilder = new StringBuilder("");   
	    // Null or empty input gives null rather than an empty string.
	    if (src == null || src.length <= 0) {   
	        return null;   
	    }   
	    for (int i = 0; i < src.length; i++) {   
	        // Masking with 0xFF turns a negative byte such as -1 into 255 before formatting.
	        int v = src[i] & 0xFF;   
	        String hv = Integer.toHexString(v);   
	        if (hv.length() < 2) {   
	            stringBuilder.append(0);   
	        }   
	        stringBuilder.append(hv);
	        stringBuilder.append(" ");
	    }   
	    return stringBuilder.toString();   
	}  
	
	/**
	 * Maps BLE service replies (the "type" extra plus an optional JSON "value") to loading-bar and
	 * dialog actions.
	 */
	private class bleServiceReturnReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if(intent.getAction().equals("android.intent.action.velroza.blereturn")){
	        	// A missing "type" gives -1, which falls through to the default case.
	        	int cmd = intent.getIntExtra("type", -1);
	        	String value=intent.getStringExtra("value");
	        	switch(cmd){
	        	case bleCommand.ACCIDENT_DISCNT://门禁断开
	        		closeLoadingbarDialog();
	        		PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(0));
	        		break;
	        	// The device confirmed add-card mode, so the loading bar from the row tap is
	        	// replaced by the green card-registration dialog.
	        	case bleCommand.ENT_ADDCARMODE_SUCCESS:
	        		closeLoadingbarDialog();
	        		showAlertDialog(AccessUI,"\u7528\u6237\u5361\u6CE8\u518C",//用户卡注册
	        	              "\u5DF2\u65B0\u589E0\u4E2A\u7528\u6237",//已新增0个用户
	        	              true,Color.rgb(49, 195, 124));
	        		break;
	        	// The user-number text is cleared right after the new dialog is built, because
	        	// builder now points to it.
	        	case bleCommand.ENT_DELETCARMODE_SUCCESS:
	        		closeLoadingbarDialog();
	        		showAlertDialog(AccessUI,"\u7528\u6237\u5361\u5220\u9664",//用户卡删除
	        	              "\u5DF2\u5220\u96640\u4E2A\u7528\u6237",//已删除0个用户
	        	              false,Color.rgb(243, 102, 102));
	        		builder.ChangeusernumberText("",true);
	        		break;
	        	// value is expected to be JSON holding "eMsg" and "number"; "ok" counts a new
	        	// card, and anything else is reported as a duplicate user through message 7.
	        	case bleCommand.ADDNEW_CARD://新增卡结果
	        		try {
						JSONObject result=new JSONObject(value);
						if(result.getString("eMsg").equals("ok")){//判断消息
							cardnumber=result.getString("number");//cardnumber
							success_cnt++;
							Log.d(TAG,"success add card..");
							PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(1));
						}
						else{
							PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(7));
						}
					} catch (JSONException e) {
						// Malformed JSON is only printed, so no dialog update happens for that
						// reply.
						e.printStackTrace();
					}
	        		break;
	        	// Add and delete timeouts both use message 2, so they show the same text.
	        	case bleCommand.WAIT_ADDOUTTIME:
	        		PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(2));
	        		break;
	        	case bleCommand.DELET_CARD_SUCCESS://删除用户操作
	        		try {
						JSONObject result=new JSONObject(value);
						if(result.getString("eMsg").equals("ok")){//判断消息
							cardnumber=result.getString("number");//cardnumber
							deletsuccess_cnt++;
							Log.d(TAG,"success delet card..");
							PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(3));
						}
						else{
							Log.e(TAG,"illegal delet card..");
							PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(6));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        		break;
	        	case bleCommand.WAIT_DELETOUTTIME:
	        		PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(2));
	        		break;
	        	case bleCommand.EXITADDCARMODE:
	        		PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(4));
	        		break;
	        	case bleCommand.EXITDELETCARMODE:
	        		PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(5));
	        		break;
	        	// Only the loading bar is closed; no dialog is opened for this reply.
	        	case bleCommand.IS_RUNWAIT:
	        		closeLoadingbarDialog();
	        		break;
	      default:break;
	      }
	        }
	    }
	}

/**
 * Device management mode is exited before the receiver is removed; the activity is then dropped
 * from ActivityCollector.
 */
@Override
protected void onDestroy() {
    Log.d(TAG, "onDestroy!");
    devicedo.exitDeviceManagmentMode();//退出门禁管理模式
    UnregisterbleReciver();
    super.onDestroy();
    ActivityCollector.removeActivity(this);
}

   /**
    * Builds a non-cancelable dialog whose content is the inflated layout's dialog_view, with a
    * linearly rotating image and msg as its text; the caller must show it.
    */
   @SuppressLint("InflateParams")
public static Dialog CreateLoadingDialog(Context context,String msg) {

	       LayoutInflater inflater = LayoutInflater.from(context);
	       View v = inflater.inflate(R.layout.loading_dailog, null);//得到加载view
	       LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
	       TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
	       ImageView Loading_ImageView= (ImageView) v.findViewById(R.id.Loading_image);
		   Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.update_rotating);
		   LinearInterpolator lin = new LinearInterpolator();
		   operatingAnim.setInterpolator(lin);
		   Loading_ImageView.startAnimation(operatingAnim);
	       // 加载动画
	       // 使用ImageView显示动画
	       tipTextView.setText(msg);// 设置加载信息
	       Dialog loadingDialog = new Dialog(context,R.style.loading_bar);// 创建自定义样式dialog

	       // The back key cannot dismiss this dialog, so the code must close it.
	       loadingDialog.setCancelable(false);// 不可以用返回键取消
	       loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
	       LinearLayout.LayoutParams.FILL_PARENT,
	       LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
	       return loadingDialog;
	}

   /**
    * The field is overwritten without closing any bar that is already showing; only the newest one
    * can be closed by closeLoadingbarDialog.
    */
   private void showLoadingbarDialog(String msg)
	{
	    loadingprocessbar=new LoadingBarDialog(this);
		loadingprocessbar.builder().setTitle(msg).setCancelable(true).show();
	}
   /**
    * Clearing the field makes repeat calls, such as a disconnect after a mode reply, do nothing.
    */
   private void closeLoadingbarDialog()
   {
  	 if(loadingprocessbar!=null)
  	 {
  		 loadingprocessbar.close();
  		 loadingprocessbar=null;
  	 }
   }
   /**
    * OK closes the card-mode dialog if one was ever built.
    */
   private void showMessageDoDialog(String msg){
   AlertDialog alertdialog=new AlertDialog(this).builder();
   alertdialog.setMsg(msg).setNegativeButton("\u786E\u5B9A", new View.OnClickListener(){//确定
      @Override
	public void onClick(View v) {
    	  // builder is null until a card mode has been entered.
    	  if(builder!=null)
    		  builder.close();//关闭对话框 
	}
	   }).show();
	   }
   /**
    * Used for a disconnect: OK finishes the activity rather than just dismissing.
    */
   private void showMessageDialog(String msg){
   AlertDialog alertdialog=new AlertDialog(this).builder();
   alertdialog.setMsg(msg).setNegativeButton("\u786E\u5B9A", new View.OnClickListener(){//确定
      @Override
	public void onClick(View v) {
    	  finish();
	}
	   }).show();
	   }
	// 广播接收者，接收蓝牙数据 
	 private void RegisterbleReciver(){
		// Only intents with this action reach onReceive, which also checks the action.
		blereciver= new bleServiceReturnReceiver();
	    IntentFilter filter = new IntentFilter();  
	    filter.addAction("android.intent.action.velroza.blereturn");     //只有持有相同的action的接受者才能接收此广播  
	    // From Android 13 the not-exported flag is passed, so other apps cannot deliver this
	    // broadcast to the receiver.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	        registerReceiver(blereciver, filter, Context.RECEIVER_NOT_EXPORTED);
	    } else {
	        registerReceiver(blereciver, filter);
	    }
	}
	/**
	 * The null check covers the case where registration never ran.
	 */
	private void UnregisterbleReciver(){
		if(blereciver!=null)
		unregisterReceiver(blereciver);
	}
	
}
