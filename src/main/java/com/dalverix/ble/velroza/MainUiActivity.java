/*
 * Runs the home screen of a BLE door-access client: it shows the stored location and fetched
 * weather, a looping image banner, navigation buttons and an unlock button. Tapping unlock starts
 * a spin animation and a stopwatch, then asks DeviceDo to open a nearby lock. The BLE service
 * answers by broadcast, and bleServiceReturnReceiver turns each answer into a numbered message for
 * PushMessageHandler, which shows a toast, stops the animation and toggles the stopwatch off. With
 * several locks in range the receiver shows a picker instead. Weather is fetched on a worker
 * thread and drawn from Weather's static fields on the main thread.
 */
package com.dalverix.ble.velroza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.QRCode.MipcaActivityCapture;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.view.CycleViewPager;
import com.view.cycleviewpager.bean.ADInfo;
import com.view.cycleviewpager.utils.ViewFactory;
import com.wather.Weather;
import com.wather.XinZhiWather;
import com.widget.ActionSheetDialog;
import com.widget.AlertlistDialog;
import com.welvelix.LogUtil;
import com.velroza.service.DeviceDo;
import com.velroza.service.bleCommand;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainUiActivity extends Activity{
	/**
	 * Guards the unlock button: true from the tap until PushMessageHandler handles a reply, so
	 * repeated taps cannot send a second request while one is pending.
	 */
	private boolean unlock_isPress = false;
	private final static String TAG = LogUtil.makeLogTag(MainUiActivity.class);
	/**
	 * Weather icons indexed by Weather.current_wathercode; the array holds 40 entries, and index
	 * 39 (the last one) is the default shown in onCreate before any weather arrives.
	 */
	static final int[] watherimgs = {R.drawable.wather_v0,R.drawable.wather_v1,R.drawable.wather_v2,R.drawable.wather_v3,R.drawable.wather_v4,R.drawable.wather_v5,R.drawable.wather_v6,R.drawable.wather_v7,R.drawable.wather_v8,R.drawable.wather_v9,
		R.drawable.wather_v10,R.drawable.wather_v11,R.drawable.wather_v12,R.drawable.wather_v13,R.drawable.wather_v14,R.drawable.wather_v15,R.drawable.wather_v16,R.drawable.wather_v17,R.drawable.wather_v18,R.drawable.wather_v19,
		R.drawable.wather_v20,R.drawable.wather_v21,R.drawable.wather_v22,R.drawable.wather_v23,R.drawable.wather_v24,R.drawable.wather_v25,R.drawable.wather_v26,R.drawable.wather_v27,R.drawable.wather_v28,R.drawable.wather_v29,
		R.drawable.wather_v30,R.drawable.wather_v31,R.drawable.wather_v32,R.drawable.wather_v33,R.drawable.wather_v34,R.drawable.wather_v35,R.drawable.wather_v36,R.drawable.wather_v37,R.drawable.wather_v38,R.drawable.wather_v99,};
	private TextView LocationView;
	private TextView WatherView;
	private TextView WeekView;
	private TextView TempView;
	private DeviceDo devicedo;
	private String userlocation = "";
	private bleServiceReturnReceiver blereciver;
	private LocationReciver locationreciver;
	private ImageView wetherImage;
	/**
	 * Value of the "type" extra that LocationReciver reacts to; any other type is ignored.
	 */
	static final int UPDATE_LOCATION = 244;
	// 开锁按键按下时候的图片,
	// 按下后增加动画,
	// 抬起时候恢复图片,clear动画
	// 同时定时器开始工作 状态为在工作
		private ImageView unlock_img;
		private Animation operatingAnim;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCollector.addActivity(this);
		setContentView(R.layout.activity_main_ui);
		LocationView = (TextView) findViewById(R.id.locationTextview);
		WatherView = (TextView) findViewById(R.id.watherTextview);
		WeekView = (TextView) findViewById(R.id.weekTextview);
		TempView = (TextView) findViewById(R.id.tempTextview);
		wetherImage = (ImageView) findViewById(R.id.imageView1);
		wetherImage.setBackgroundResource(watherimgs[39]);
		imagebutton_init();	
		// Receivers are registered before sharedPrefs is assigned, but their onReceive runs on the
		// main thread and so cannot fire until onCreate returns and sharedPrefs is set.
		RegisterbleReciver();
		RegisterLocationReciver();
		sharedPrefs = getSharedPreferences("ble_velroza_client_preferences",
				MODE_PRIVATE);	
		userlocation = sharedPrefs.getString("USER_LOCATION", "");
		// A saved location triggers an immediate weather fetch; without one, the weather views
		// keep their layout defaults until a location broadcast arrives.
		if (userlocation != null&&!userlocation.equals(""))
		{
			LocationView.setText(userlocation);
			Update_WatherInfo();
		}
		else
		{
			LocationView.setText("未获取到定位信息");
		}
		CycleLoadImage();
		CycleViewPagerinitialize();
		// Created after imagebutton_init attached the unlock listener; clicks are only dispatched
		// after onCreate returns, so the listener never sees a null devicedo.
		devicedo = new DeviceDo(this);
		minuteTv = (TextView) findViewById(R.id.textView3);
		secondTv = (TextView) findViewById(R.id.textView1);
		longmillTv = (TextView) findViewById(R.id.textView2);	
		// The stopwatch views start hidden; the timer still ticks and updates their text while
		// they stay invisible.
		invisable_time();
	}
	/**
	 * Elapsed stopwatch time in milliseconds, grown by 100 on each tick and zeroed by reset_timer.
	 */
	private long longmillTime;
	private String timeUsed;
	private static final int TICK_WHAT = 2;
	private TextView secondTv;
	private TextView minuteTv;

	private TextView longmillTv;
	private static final int TIME_TO_SEND = 100;// 100毫秒
	public void addTimeUsed() {
		// Example: at 75300 ms, getMin gives "01", getSec gives 75 % 60 = "15", getLongMill gives
		// 753 % 10 = "3", so timeUsed becomes "01:15:3".
		longmillTime += TIME_TO_SEND;
		timeUsed = String.valueOf(getMin()) + ":" + getSec() + ":" + getLongMill();
	}

	private void updateClockUI() {
		minuteTv.setText(String.valueOf(getMin()) + ":");
		secondTv.setText(String.valueOf(getSec()) + ".");
		longmillTv.setText(getLongMill());

	}

	private void invisable_time()
	{
		minuteTv.setVisibility(View.INVISIBLE);
		secondTv.setVisibility(View.INVISIBLE);
		longmillTv.setVisibility(View.INVISIBLE);	
	}
	private void reset_timer()
	{
		// Drops any queued tick first, so a stale message cannot advance the freshly zeroed clock.
		uiHandle.removeMessages(TICK_WHAT);
		longmillTime = 0;
		minuteTv.setText("00:");
		secondTv.setText("00.");
		longmillTv.setText("0");
	}

	public String getMin() {
		// Whole minutes, zero-padded to two digits below 10; values of 100 or more simply print
		// three digits.
		long temp = (longmillTime / (1000 * 60));
		return temp < 10 ? "0" + temp : "" + temp;
	}

	public String getSec() {
		long temp = (longmillTime / 1000 % 60);
		return temp < 10 ? "0" + temp : "" + temp;
	}

	public String getLongMill() {
		// Tenths of a second only, so the last display field runs 0 to 9.
		long temp = (longmillTime / 100 % 10) ;
		return temp +"";
	}


	private void startTime() {
		uiHandle.sendEmptyMessageDelayed(TICK_WHAT, TIME_TO_SEND);
	}
	private boolean leftBtnFlag = false;
	/**
	 * True means the stopwatch is stopped; it starts true so the first start_timer call starts
	 * ticking.
	 */
	private boolean rightBtnFlag = true;



	/**
	 * Acts as a toggle, not a plain start: each call flips rightBtnFlag. The unlock tap flips it
	 * to running, and every PushMessageHandler message flips it again, which normally stops it.
	 */
	private void start_timer() {
		rightBtnFlag = !rightBtnFlag;
		if (rightBtnFlag) {
			leftBtnFlag = false;
			uiHandle.removeMessages(TICK_WHAT);
		

		}else {

			startTime();
			leftBtnFlag = true;
			isPaused = false;

		}
	}

	/**
	 * When true, ticks keep being rescheduled but the clock neither advances nor redraws.
	 */
	private boolean isPaused = false;
	@SuppressLint("HandlerLeak")
	private Handler uiHandle = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TICK_WHAT:
				if (!isPaused) {
					addTimeUsed();
					updateClockUI();


				}
				// Each tick schedules the next one, so the loop runs until
				// removeMessages(TICK_WHAT) is called from start_timer, reset_timer or onDestroy.
				uiHandle.sendEmptyMessageDelayed(TICK_WHAT, TIME_TO_SEND);
				break;
			}
		}

	};
	private CycleViewPager cycleViewPager;
	
	private List<ImageView> views = new ArrayList<ImageView>();
	private List<ADInfo> infos = new ArrayList<ADInfo>();
	private String[] imageUrls = { "http://img.example/pimg/zfv7p8fnahgb67w_titleImg1.jpg",
			"http://img.example/pimg/zfv7p8fnahgb67w_titleImg2.jpg"};


	//广告栏的点击事件响应
	private CycleViewPager.ImageCycleViewListener mAdCycleViewListener = new CycleViewPager.ImageCycleViewListener()
	{
		@Override
		public void onImageClick(ADInfo info, int position, View imageView) {
			// The browser is opened only while the pager is in cycle mode; the logged index is
			// position shifted down by one.
			if (cycleViewPager.isCycle()) {
				
				Log.d(TAG, "open image url:" + (position-1));
				Intent intent = new Intent();        
				intent.setAction(Intent.ACTION_VIEW);    
				Uri content_url = Uri.parse("https://shop.example");   
				intent.setData(content_url);  
				startActivity(intent);
			}
		}
	};

	private void bond_deviceBtMenu() {
		ActionSheetDialog dialog = new ActionSheetDialog(MainUiActivity.this)
				.builder()
				.setTitle("二维码在购买门禁包装中可以找到")
				.setCancelable(false)
				.setCanceledOnTouchOutside(false)
				.addSheetItem("自动绑定(推荐使用)", ActionSheetDialog.SheetItemColor.Red,
						new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								// 跳转到自动绑定页面
								Intent intent = new Intent();
								intent.setClass(getApplicationContext(), AutoBondActivity.class);
								startActivity(intent);
							}
						})
				.addSheetItem("二维码绑定(限读头)", ActionSheetDialog.SheetItemColor.Blue,
						new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								// 扫描二维码
								Intent intent = new Intent();
								intent.setClass(MainUiActivity.this,
										MipcaActivityCapture.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								// The scan result comes back through onActivityResult under
								// SCANNING_REQUEST_CODE.
								MainUiActivity.this.startActivityForResult(intent, ConstantUtil.SCANNING_REQUEST_CODE);
							}
						});
		dialog.show();
	}

	private void imagebutton_init()
	{
		//绑定设备按钮
		ImageView bonddevice_img = (ImageView) findViewById(R.id.imageView4);
		bonddevice_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bond_deviceBtMenu();
			}
		});
		// 设备管理按钮
		ImageView devicemg_img = (ImageView) findViewById(R.id.imageView5);
		devicemg_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainUiActivity.this, DeviceinfoMgActivity.class);
				startActivity(intent);
			}
		});
		// 访客管理按钮
		ImageView vistormg_img = (ImageView) findViewById(R.id.imageView3);
		vistormg_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainUiActivity.this, BondDeviceActivity.class);
				startActivity(intent);		
			}
		});
		// 授权管理按钮
		ImageView accreditmg_img = (ImageView) findViewById(R.id.imageView6);
		accreditmg_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainUiActivity.this, AccreditActivity.class);
				startActivity(intent);	
				
			}
		});
		unlock_img = (ImageView) findViewById(R.id.imageView7);
		operatingAnim = AnimationUtils.loadAnimation(this,R.anim.update_rotating);
		
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		unlock_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap order matters: the clock is zeroed before start_timer flips it to
				// running, and the unlock request goes out last, so a reply cannot stop a timer
				// that has not yet started.
				if(!unlock_isPress)
				{
					unlock_img.startAnimation(operatingAnim);		
					
					unlock_isPress = true;
					reset_timer();
					start_timer();

					devicedo.autoopendevice("01");
				}
			}
		});		
	}
	private SharedPreferences sharedPrefs;
	
	// 创建页面参数
	// 创建 DisplayImageOptions,
	private void CycleLoadImage()
	{		
				// Configures the shared ImageLoader once: stub, empty and error drawables, memory
				// and disk caching with MD5-named files, last-in-first-out loading and a lowered
				// thread priority.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.icon_stub)
				.showImageForEmptyUri(R.drawable.icon_empty)
				.showImageOnFail(R.drawable.icon_error).cacheInMemory(true)
				.cacheOnDisc(true).build();
				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
						getApplicationContext()).defaultDisplayImageOptions(options)
						.threadPriority(Thread.NORM_PRIORITY - 2)
						.denyCacheImageMultipleSizesInMemory()
						.discCacheFileNameGenerator(new Md5FileNameGenerator())
						.tasksProcessingOrder(QueueProcessingType.LIFO).build();
						ImageLoader.getInstance().init(config);	
		
	}
	@SuppressLint("NewApi")
	private void CycleViewPagerinitialize()
	{
		cycleViewPager = (CycleViewPager) getFragmentManager()
				.findFragmentById(R.id.cycle_viewpager_content);
	
		for (int i = 0; i < imageUrls.length; i++) {
			ADInfo info = new ADInfo();
			info.setUrl(imageUrls[i]);
			infos.add(info);
		}

		// 将最后一个ImageView添加进来
		views.add(ViewFactory.getImageView(this, infos.get(infos.size() - 1)
				.getUrl()));
		for (int i = 0; i < infos.size(); i++) {
			views.add(ViewFactory.getImageView(this, infos.get(i).getUrl()));
		}
		// 将第一个ImageView添加进来
		views.add(ViewFactory.getImageView(this, infos.get(0).getUrl()));
		cycleViewPager.setCycle(true);
		cycleViewPager.setData(views, infos, mAdCycleViewListener);
		cycleViewPager.setWheel(true);

		// Auto-scroll interval of 2000 ms for the banner.
		cycleViewPager.setTime(2000);
		cycleViewPager.setIndicatorCenter();
	}
	private void RegisterbleReciver()
	{
		blereciver = new bleServiceReturnReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.velroza.blereturn");
		registerReceiver(blereciver, filter);		
	}
	private void UnregisterbleReciver()
	{
		if(blereciver != null)
		{
			unregisterReceiver(blereciver);
		}
	}
	private void RegisterLocationReciver()
	{
		locationreciver = new   LocationReciver();
		IntentFilter filter = new IntentFilter();
		// The filter action begins with a space, and LocationReciver compares against the same
		// spaced string, so senders must use it exactly.
		filter.addAction(" android.intent.action.velroza.uptate.ble.location");
		registerReceiver(locationreciver, filter);		
	}
	private void UnregisterLocationReciver()
	{
		if(locationreciver != null)
		{
			unregisterReceiver(locationreciver);
		}		
	}
	/*
	 * 定位更新广播接收
	 */
	private class  LocationReciver extends BroadcastReceiver
	{
			@Override
			public void onReceive(Context context, Intent intent) {
				// action必须相符合
				if (intent.getAction().equals(" android.intent.action.velroza.uptate.ble.location"))
				{
					int cmd = intent.getIntExtra("type", -1);
					switch (cmd) {
					case MainUiActivity.UPDATE_LOCATION:
						// 重新读取定位并更新天气
						userlocation = sharedPrefs.getString("USER_LOCATION", "");
						if (userlocation != null&&!userlocation.equals(""))
						{
							LocationView.setText(userlocation);
						}
						else
						{
							LocationView.setText("未获取到定位信息");
						}
						Update_WatherInfo();
						break;			
					default:
						break;
					}
				}					
			}		
	}
	
	/*
	 * 广播接收函数,服务广播返回信息都在此处
	 */
	private class bleServiceReturnReceiver extends BroadcastReceiver
	{
			@Override
			public void onReceive(Context context, Intent intent) {
				// action必须相符合
				if (intent.getAction().equals("android.intent.action.velroza.blereturn"))
				{
					int cmd = intent.getIntExtra("type", -1);
					String value = intent.getStringExtra("value");
					switch (cmd) {
					// 开门成功
					case bleCommand.OPEN_SUCCESS:			
						// Replies count only when value is "01", the same argument autoopendevice
						// received at the unlock tap.
						if (value.equals("01"))
						{
							PushMessageHandler.sendMessage(PushMessageHandler.obtainMessage(0));
						}
						break;
					// 请求开门失败
					case bleCommand.OPEN_FAIL:
						if (value.equals("01"))
						{
							// Failure-type replies reach the handler after a 600 ms delay, while
							// success is handled at once.
							PushMessageHandler.sendMessageDelayed(PushMessageHandler.obtainMessage(1),600);
						}
						break;
					// 周围设备列表,弹出选择框
					case bleCommand.WAIT_SELECTDEVICE:
						JSONArray onlinedevice;
						try {
							// Expects a JSON array of objects, each with "mac" and "name"; the two
							// arrays stay parallel by index so the picker position maps back to a
							// MAC. A parse failure is reported as an open failure, message 1.
							onlinedevice = new JSONArray(value);
							Log.i(TAG, onlinedevice.toString());
							String[] itemList = new String[onlinedevice.length()];
							String[] deviceNameList = new String[onlinedevice.length()];
							for (int i=0;i<onlinedevice.length();i++) {
								JSONObject device = onlinedevice.getJSONObject(i);
								itemList[i] = device.getString("mac");
								deviceNameList[i] = device.getString("name");
							}
							showListDialog(itemList,deviceNameList);
						} catch (JSONException e) {
							PushMessageHandler.sendMessageDelayed(PushMessageHandler.obtainMessage(1),600);
							e.printStackTrace();
						}	
						break;
					// 开锁太频繁
					case bleCommand.DEVICE_BUSY:
						if (value.equals("01"))
						{
							PushMessageHandler.sendMessageDelayed(PushMessageHandler.obtainMessage(4),600);
						}
						break;
					// 周围没有设备
					case bleCommand.OPEN_NODEVICE:
						if (value.equals("01"))
						{
							PushMessageHandler.sendMessageDelayed(PushMessageHandler.obtainMessage(3),600);
						}
						break;
					// This case is handled whatever value carries.
					case bleCommand.DEVICEISNOT:
						//找不到这个门禁
						PushMessageHandler.sendMessageDelayed(PushMessageHandler.obtainMessage(5),600);
						break;
					}
				}					
			}		
	}
	
	@SuppressLint("HandlerLeak")
	public final Handler PushMessageHandler = new Handler(){

		@Override
		public void handleMessage(Message msg)
		{			
			// Runs for every message, including cancel, so each reply toggles the stopwatch; the
			// cases then reset the spinner and the pressed flag so the button can be tapped again.
			start_timer();
			switch(msg.what)
			{
			case 0:
				//开门成功
				Toastshow("门开了");
	            unlock_img.clearAnimation();
				unlock_isPress = false;
				break;
			case 1:
				//开门失败
				Toastshow("开锁失败");
	            unlock_img.clearAnimation();
				unlock_isPress = false;
				break;
			// Picker cancelled: no toast, only the button state is reset.
			case 2:	
				//取消选择门禁
	            unlock_img.clearAnimation();
				unlock_isPress = false;
				break;
			case 3:
				//周围找不到设备时，弹出一个提示框
				Toastshow("周围没有发现设备");
	            unlock_img.clearAnimation();
				unlock_isPress = false;
				
				break;
			case 4:
				//开锁太频繁时，弹出一个提示框
				Toastshow("开锁太过于频繁,休息一下吧");
	            unlock_img.clearAnimation();
				unlock_isPress = false;
				break;
			case 5:	
				//门禁不在周边时，弹出一个提示框
				Toastshow("此门禁已经不在周边了");
	            unlock_img.clearAnimation();
				unlock_isPress = false;
				break;
			}
		};
    };
    private void Toastshow(String message)
    {
    	Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
	private void showListDialog(final String[] itemList,String[] deviceNameList)
	{
		
		new AlertlistDialog(MainUiActivity.this).builder()
		.setItem(deviceNameList)
		.setTitle("请选择门禁")
		.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The picker lists names, but the lock is opened by the MAC at the same index.
				String selectdevice =  itemList[position];
				devicedo.derictopenLockBydeviceMac(selectdevice);
				Log.d(TAG,"select open lock" + selectdevice);
			}
		})
		.setNegativeButton("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling sends message 2 after 500 ms to release the unlock button; choosing a
				// lock sends nothing here and waits for the service's broadcast.
				PushMessageHandler.sendMessageDelayed(PushMessageHandler.obtainMessage(2),500);
			}
		})
		.show();
	}
	
	/**
	 * 获取天气结果
	 */
	private void Update_WatherInfo()
	{
		// Every call starts a new thread, since the fetch blocks and must stay off the main
		// thread.
		Thread thread = new Thread(run);
		thread.start();		
	}
    Runnable run = new Runnable() {

		@Override
		public void run() {
			// 从网络上获取天气信息,属于同步操作
			Message msg = new Message();
			Bundle data = new Bundle();
			// The fetch reads userlocation when the thread runs, not when it was started.
			data.putString("value",XinZhiWather.getWeather(userlocation));
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};
    // UI处理函数
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//获取到消息数据
			Bundle data = msg.getData();
			data.getString("value");
			// The display is built from Weather's static fields rather than from the bundle, so it
			// shows whatever the last fetch stored; the icon lookup uses current_wathercode
			// directly as the array index.
			if (Weather.current_weather != null)
			{
				WatherView.setText(Weather.current_weather+" "+Weather.current_wind);
				wetherImage.setBackgroundResource(watherimgs[Weather.current_wathercode]);
				TempView.setText(Weather.current_temp+"℃");	
				Log.e(TAG,"获取到天气情况了");
			}
			if (Weather.current_week != null)
			{
				WeekView.setText(Weather.current_week);
			}
		  }
	};
	
	@Override
	protected void onDestroy() {
		// Teardown stops pending ticks first, then releases DeviceDo and both receivers, and
		// removes the activity from ActivityCollector after super.onDestroy.
		uiHandle.removeMessages(TICK_WHAT);
		devicedo.closeDeviceDo(this);
		UnregisterbleReciver();
		UnregisterLocationReciver();
		super.onDestroy();	
		ActivityCollector.removeActivity(this);
	}

}
