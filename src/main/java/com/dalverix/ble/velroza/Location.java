/*
 * Tracks the device's city for the whole app, as an Application subclass. onCreate builds the
 * Baidu location client, registers the listener and opens a private preferences file; sharedPrefs
 * is only set there, so listener callbacks rely on onCreate having run. When a location or a
 * network-typed POI result arrives, its city is written under USER_LOCATION and then broadcast
 * with type UPDATE_LOCATION through SendBroadcastReceiverLocation.
 */
package com.dalverix.ble.velroza;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.BDNotifyListener;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;
import com.welvelix.LogUtil;

//获取位置信息的类
public class Location extends Application {
    /**百度地图*/
    public LocationClient mLocationClient = null;
    /**
     * Built when the field is initialised, so it already exists when onCreate registers it with
     * the client.
     */
    public MyLocationListenner myListener = new MyLocationListenner();
    public GeofenceClient mGeofenceClient;
    public NotifyLister mNotifyer=null;
    public Vibrator mVibrator01;

    /**
     * Sent as the "type" extra of every city broadcast from this class.
     */
    static final int UPDATE_LOCATION = 244;

    /**sharedPrefs*/
    private SharedPreferences sharedPrefs;

    /**LOG*/
    private static final String TAG = LogUtil.makeLogTag( Location.class );

    @Override
    public void onCreate() {
        /***
         * 初始化定位sdk，建议在Application中创建
         */
        mLocationClient = new LocationClient(this);
        mLocationClient.setAK("YOUR_BAIDU_LOCATION_AK");
        // Without this registration no callback of MyLocationListenner is ever invoked.
        mLocationClient.registerLocationListener( myListener);

        mGeofenceClient = new GeofenceClient(this);

        //获取SharedPreferences对象
        sharedPrefs = getSharedPreferences("ble_velroza_client_preferences", Context.MODE_PRIVATE);

        // Called after the clients and preferences are set up, so they exist once startup
        // finishes.
        super.onCreate();
        Log.d( TAG, "Location start..." );
    }

    /**
     * 监听函数，有新位置的时候，保存城市并广播出去
     */
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix is ignored: nothing is stored and nothing is broadcast.
            if (location == null)
                return ;

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("USER_LOCATION", location.getCity());
            // commit writes synchronously, so the city is already stored when the broadcast below
            // goes out.
            editor.commit();

            SendBroadcastReceiverLocation(UPDATE_LOCATION, location.getCity());
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) {
            if (poiLocation == null){
                return ;
            }

            // Only network-located POI results update the stored city; other location types are
            // dropped.
            if (poiLocation.getLocType() == BDLocation.TypeNetWorkLocation ){

                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("USER_LOCATION", poiLocation.getCity());
                editor.commit();

                SendBroadcastReceiverLocation(UPDATE_LOCATION, poiLocation.getCity());
            }
        }
    }

    public class NotifyLister extends BDNotifyListener{
        @Override
        public void onNotify(BDLocation mlocation, float distance){
            mVibrator01.vibrate(1000 );
        }
    }

    /**
     * Packs the code and the text into the "type" and "value" extras and sends them from the
     * application context.
     */
    public void SendBroadcastReceiverLocation(int   Instruction_type, String Instruction_value){
        Intent intent = new Intent();
        intent.setAction(" android.intent.action.velroza.uptate.ble.location");
        intent.putExtra("type", Instruction_type);
        intent.putExtra("value", Instruction_value);
        Location.this.sendBroadcast(intent);
    }
}
