/*
 * Saves the user's credentials to its own preference file, then starts or stops the lock service
 * and the shake service together. startService launches them from a new thread, so it returns
 * before either start request has been made.
 */
package com.welvelix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.velroza.service.ZUCONBTService;
import com.velroza.service.ZUCONBTshakeService;

public final class ServiceManager {
    private static final String TAG = LogUtil.makeLogTag(ServiceManager.class);
    private Context context; // 上下文
    
    /**
     * Stores the credentials before any service is started. commit() writes synchronously, so they
     * are on disk when the constructor returns.
     */
    public ServiceManager(Context context,String userId,String productid,String token, String scrit) {

        this.context = context;
        // 存储 userId, token
        SharedPreferences sharedPrefs = context.getSharedPreferences(Constants.INTER_PREFERENCENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(Constants.ACCESSTOKEN, token);
        editor.putString(Constants.ACCESSSCRIT, scrit);
        editor.putString(Constants.PRODUCTID, productid);
        editor.putString(Constants.USERID, userId);
        editor.commit();
        Log.i(TAG, userId);
        Log.i(TAG, productid);
    }
    
    /**
     * 开启服务
     */
    public void startService() {
        Thread openServerThread = new Thread(new Runnable() {
            @Override
            public void run() {
            	// ZUCONBTService is asked to start before ZUCONBTshakeService. Both intents come
            	// from the services' static getIntent methods.
            	Intent bleintent = ZUCONBTService.getIntent();
            	context.startService(bleintent);
            	Intent intent = ZUCONBTshakeService.getIntent();
                context.startService(intent);
            }
            
        });
        openServerThread.start();
    }
    
    /**
     * 关闭服务
     */
    public void stopService() {
        // Unlike startService, this runs on the calling thread and stops both services in the same
        // order.
        Intent intent = ZUCONBTService.getIntent();
        context.stopService(intent);
        Intent intent1 = ZUCONBTshakeService.getIntent();
        context.stopService(intent1);
    }
}
