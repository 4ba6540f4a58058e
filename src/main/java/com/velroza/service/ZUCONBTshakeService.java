/*
 * Runs in the background to turn a phone shake into an unlock attempt and to react to the lock's
 * reply broadcasts. Setup reads saved preferences, builds the ShakeListener, registers
 * OpenLockReceiver and loads three sounds. A shake reaches shakeLitener, which stops listening,
 * gives feedback and asks DeviceDo to open with "02". The reply's "type" and "value" extras then
 * choose the feedback and a delayed restart through ShakeHandler. The receiver, the shake callback
 * and ShakeHandler share the listener, the isshakeListener flag and the preferences.
 */
package com.velroza.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import com.dalverix.ble.velroza.R;
import com.welvelix.LogUtil;

public class ZUCONBTshakeService extends Service {

	private static final String TAG = LogUtil.makeLogTag(ZUCONBTshakeService.class);
	static final int STOP_SERVICE = 1;
	/**
	 * Static, so it outlives a single instance within the process. onCreate skips setup while it
	 * is true, and onDestroy clears it.
	 */
	private static boolean isRun = false;
	public static final String SERVICE_NAME = "com.velroza.service.ZUCONBTshakeService";
	private DeviceDo devicedo;
	private SoundPool soundPool = null;
	private Vibrator vibrator;
	
	//摇一摇
	private ShakeListener mShakeListener = null;
	private BroadcastReceiver openstateReceiver;
	private SharedPreferences preferences;
	/**
	 * Lets SHAKE_LISTNERON and SHAKE_LISTNEROFF act only on a real change. NO_ANYDEVICE,
	 * HAVE_DEVICE and the handler's restart do not update it.
	 */
	private boolean isshakeListener = false;
	/**
	 * Set for one second after a handled shake, so another onShake in that window does nothing.
	 */
	private boolean isshaked = false;
	public static Intent getIntent() {
		return new Intent(SERVICE_NAME).setPackage("com.dalverix.ble.velroza");
	}

	@Override
	public void onCreate() {
		if (!isRun) {
			initialize();
			devicedo = new DeviceDo(this);
			isRun = true;
			Log.d(TAG, "start shake service...");
		}
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG,"HostMonitor: onStartCommand! I can not be Killed!");
       	return super.onStartCommand(intent, flags, startId);
    }

	private void initialize(){
		openstateReceiver = new OpenLockReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.velroza.blereturn");
		registerReceiver(openstateReceiver,filter);
		Log.d(TAG,"register shakeservice receiver");

        vibrator =(Vibrator) getSystemService(VIBRATOR_SERVICE); 
        preferences = getSharedPreferences("ble_velroza_access_prefernce",Context.MODE_PRIVATE);

        //摇一摇监听设置  
        boolean onoff = preferences.getBoolean("shakeListener", false);
        int mode = preferences.getInt("shakeMode", -1);
        // With shake off, the listener is still built with mode 0, so later broadcasts can start
        // it, and isshakeListener records it as off.
        if(onoff == false){
        	mShakeListener = new ShakeListener(this,0);
            mShakeListener.setOnShakeListener(new shakeLitener());	
            isshakeListener = false;
            mShakeListener.stop();
        }else{
        	// With shake on and a stored mode of 1 to 3, this branch calls no start(). HAVE_DEVICE
        	// or ShakeHandler's message 0 starts listening later, while SHAKE_LISTNERON skips it
        	// because isshakeListener is already true.
        	mShakeListener = new ShakeListener(this,mode);	    
            mShakeListener.setOnShakeListener(new shakeLitener());
            isshakeListener = true;
            if(mode < 1 || mode > 3){
            	//no sensitivity chosen yet: listen at the default one
            	mShakeListener.start();
            }
        }
      
        //初始化声音播放池
        if(soundPool == null){
        	soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        	// The play calls use sample IDs 1, 2 and 3 and rely on these loads getting IDs in this
        	// order: 1 is the success sound, 2 the shake sound and 3 the failure sound. Reordering
        	// the loads changes which sound each event plays.
        	soundPool.load(this, R.raw.openok1, 1);
        	soundPool.load(this, R.raw.sharkvioce1, 2); 
        	soundPool.load(this, R.raw.failvioce1, 3); 
        }
	}
	
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "shakeListener service stop...");
		isRun = false;
		unregisterReceiver(openstateReceiver);
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(mShakeListener);
		soundPool.release();
		// Drops pending restart messages and the delayed DEVICE_BUSY and OPEN_NODEVICE runnables,
		// so none of them runs after the sound pool is released.
		ShakeHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * NO_ANYDEVICE and HAVE_DEVICE arrive in the same "type" extra as the bleCommand codes.
	 * OpenLockReceiver uses them to stop or start the listener without touching isshakeListener.
	 */
	static final int NO_ANYDEVICE = 193;
	static final int HAVE_DEVICE = 194;
	static final int BUTTON_OPENLOCK = 2;
	static final int OPENLOCK_Fail = 33;
	static final int OPENLOCK_Success = 32;
	static final int RESULT_RUN = 9;
	static final int RESULT_SEACHDEVICE = 10;
	static final int SEARCH_DEVICE = 7;
	static final int SHAKE_STATECHENGED = 64;
	static final int START_SHAKELISTENER = 161;
	static final int STOP_SHAKELISTENER = 160;

	static final String COMMANDE = "cmd";
	static final String UNLOCKTIME = "delay";
	static final String UNLOCKPASSWORD = "unlockpassword";
	static final String TAGETADDR = "tagetaddr";
	static final int ADDDEVICE = 11;
	
	public class OpenLockReceiver extends BroadcastReceiver {  
        @Override  
        public void onReceive(Context context, Intent intent) { 
        	 if(intent.getAction().equals("android.intent.action.velroza.blereturn")){
        		int cmd = intent.getIntExtra("type",-1);
        		// The OPEN_FAIL, DEVICE_BUSY, OPEN_NODEVICE and SHAKE_LISTNERMODE cases call
        		// equals on Way, so those broadcasts must carry a "value" extra. A shake opens
        		// with "02".
        		final String Way = intent.getStringExtra("value");
        		switch(cmd){
        		case bleCommand.OPEN_SUCCESS:
        			//打开锁成功
        			if(preferences.getBoolean("opvoice", false)){
        				soundPool.play(1, 1, 1, 0, 0, 1);	
        			}
        			
        			vibrator.vibrate(300);
        			// After success the listener always comes back 2 seconds later through message
        			// 0, which still checks the shakeListener preference.
        			ShakeHandler.sendMessageDelayed(ShakeHandler.obtainMessage(0), 2000);
        			break;
        			
        		case bleCommand.OPEN_FAIL:
        			if(preferences.getBoolean("opvoice", false)){
        				soundPool.play(3, 1, 1, 0, 0, 1);	
        			}        			
        			vibrator.vibrate(300);    	
        			
        			// Only the ways "01", "02" and "03" schedule a restart, here after 3 seconds;
        			// any other way leaves the listener stopped.
        			if(Way.equals("02") || Way.equals("01")||Way.equals("03")){
        				ShakeHandler.sendMessageDelayed(ShakeHandler.obtainMessage(0), 3000);
        			}
        			
        			break;
        			
        		case bleCommand.DEVICE_BUSY:
        			// Feedback waits 1 second, and the failure sound and vibration are given only
        			// for way "02". The restart follows 3 seconds after that, 4 seconds after the
        			// broadcast.
        			ShakeHandler.postDelayed(new Runnable(){
        			    public void run() {
        			    	if(Way.equals("02")){
        			    		if(preferences.getBoolean("opvoice", false)){
        			    			soundPool.play(3, 1, 1, 0, 0, 1);	
        			    		}        			
        			    		vibrator.vibrate(300);    			
        			    	}
        			    	if(Way.equals("02") || Way.equals("01")||Way.equals("03")){
        			    		ShakeHandler.sendMessageDelayed(ShakeHandler.obtainMessage(0), 3000);
        					}
        			    }
        			 }, 1000); 
        			
        			break;
        			
        		case bleCommand.OPEN_NODEVICE:
        			ShakeHandler.postDelayed(new Runnable(){
        			    public void run() {
        			    	vibrator.vibrate(300);
        			    	if(Way.equals("02") || Way.equals("01")||Way.equals("03")){
        			    		ShakeHandler.sendMessageDelayed(ShakeHandler.obtainMessage(0), 3000);
        					}
        			    }
        			 }, 1000); 
        			
        			break;
        			
        		case NO_ANYDEVICE:
        			mShakeListener.stop();
        			break;
        			
        		case HAVE_DEVICE:
        			mShakeListener.start();
            		break;
            		
        		case bleCommand.SHAKE_LISTNERON:
        			if(!isshakeListener){
        				mShakeListener.start();
        				isshakeListener = true;
        			}
        			break;
        			
        		case bleCommand.SHAKE_LISTNEROFF:
        			if(isshakeListener){
        				mShakeListener.stop();
            			isshakeListener = false;
            		}
        			break;
        			
        		case bleCommand.SHAKE_LISTNERMODE:
        			if(Way.equals("1")){
        				mShakeListener.setShakemode(1);
        			}
        			if(Way.equals("2")){
        				mShakeListener.setShakemode(2);
        			}
        			if(Way.equals("3")){
        				mShakeListener.setShakemode(3);
        			}
        			break;
        			
        		case bleCommand.IS_POWERON:
        			if(preferences.getBoolean("opvoice", false)){
        				soundPool.play(2, 1, 1, 0, 0, 1);
        			}        			
        			vibrator.vibrate(300);
        			break;
        		}	
        	}
        }
     }
	
	
	private class shakeLitener implements ShakeListener.OnShakeListener {  
		  		
		@Override  
		public void onShake() {	
			
			// Re-reads the preference on each shake, so a switch turned off since setup stops the
			// listener instead of opening.
			if(preferences.getBoolean("shakeListener", false) == false){
				mShakeListener.stop();
				
			}else{
				if(isshaked == false){
					isshaked = true;
					// Stopping here keeps further shakes from firing while the open is under way.
					// The reply broadcast or ShakeHandler restarts listening.
					mShakeListener.stop();
					if(preferences.getBoolean("opvoice", false)){
						soundPool.play(2, 1, 1, 0, 0, 1);	
					}
					
					vibrator.vibrate(300);
					devicedo.autoopendevice("02");
					
					new Handler().postDelayed(new Runnable(){
	        			    public void run() {
	        			    	isshaked = false;
	        			    }
	        			 }, 1000); 				
				
				}
			}	
		}  
	}
	
	@SuppressLint("HandlerLeak")
	public final Handler ShakeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			  case 0:
				   if(preferences.getBoolean("shakeListener", false) == true){
					   mShakeListener.start();
				   }						
				   break;
			}
		}	
	};
}
