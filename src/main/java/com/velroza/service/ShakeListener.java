/*
 * Turns accelerometer readings into shake events. A reading that arrives sooner than the update
 * interval after the last accepted one is dropped. Otherwise the change in x, y and z since that
 * reading is divided by the elapsed milliseconds, scaled by 10000, and compared with the speed
 * threshold; reaching it calls OnShakeListener.onShake. The constructor and setShakemode choose
 * the threshold and interval for modes 1 to 3. Both values are static, so a change made through
 * one instance applies to every instance.
 */
package com.velroza.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class ShakeListener implements SensorEventListener {
	String TAG="ShakeListener";

	private Context mContext;
	/**
	 * Static, so the threshold and interval are shared by every ShakeListener.
	 */
	private static int SPEED_SHRESHOLD = 2000;// 这个值越大需要越大的力气来摇晃手机
	private static int UPTATE_INTERVAL_TIME = 100;// 这个值越小，每次检测的进度越短，对传感器精度要求越高

	private SensorManager sensorManager; // 定义传感器管理器

	private Sensor sensor;// 定义传感器

	private OnShakeListener onShakeListener; // 调用传感器做的事情

	private long lastUpdateTime;// 上次更新的时间

	private float lastX;
	private float lastY;
	private float lastZ;

	SharedPreferences sharedPreferences;


	public ShakeListener(Context context,int Shakemode) {
		this.mContext = context;
		switch(Shakemode)
		{
		// Mode 0 unregisters this listener and does not start it; modes 1–3 set the values and
		// start listening; any other value does neither.
		case 0:
			sensorManager = (SensorManager) mContext
			.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager != null) {//这是硬件返回的，这是加速返回的，包括x、y、z三个轴向的加速度，实用性更强
				sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}

			if (sensorManager != null && sensor !=null)
			{
				sensorManager.unregisterListener(this);
				Log.e(TAG, "关闭检测");

			}
			Log.e(TAG, "关闭检测");
			break;
		case 1:// 这个值越大需要越大的力气来摇晃手机
			SPEED_SHRESHOLD = 2000;
			UPTATE_INTERVAL_TIME = 110;// 这个值越小，每次检测的进度越短，对传感器精度要求越高
			Log.e(TAG, "温柔甩");
			start();
			break;
		case 2:// 这个值越大需要越大的力气来摇晃手机
			SPEED_SHRESHOLD = 3000;
			UPTATE_INTERVAL_TIME = 110;// 这个值越小，每次检测的进度越短，对传感器精度要求越高
			Log.e(TAG, "普通甩");
			start();
			break;
		case 3:// 这个值越大需要越大的力气来摇晃手机
			SPEED_SHRESHOLD = 3500;
			UPTATE_INTERVAL_TIME = 115;// 这个值越小，每次检测的进度越短，对传感器精度要求越高
			Log.e(TAG, "用力甩");
			start();
			break;
		default: 
			break;
		}

	}
	/**
	 * Changes only the threshold and interval, without registering or unregistering. Modes outside
	 * 1–3 leave the current values as they are.
	 */
	public void setShakemode(int Shakemode){
		switch(Shakemode)
		{
		case 1:// 这个值越大需要越大的力气来摇晃手机
			SPEED_SHRESHOLD = 2000;
			UPTATE_INTERVAL_TIME = 110;// 这个值越小，每次检测的进度越短，对传感器精度要求越高
			Log.e(TAG, "温柔甩");
			break;
		case 2:// 这个值越大需要越大的力气来摇晃手机
			SPEED_SHRESHOLD = 3000;
			UPTATE_INTERVAL_TIME = 110;// 这个值越小，每次检测的进度越短，对传感器精度要求越高
			Log.e(TAG, "普通甩");
			break;
		case 3:// 这个值越大需要越大的力气来摇晃手机
			SPEED_SHRESHOLD = 3500;
			UPTATE_INTERVAL_TIME = 115;// 这个值越小，每次检测的进度越短，对传感器精度要求越高
			Log.e(TAG, "用力甩");
			break;
		default: 
			break;
		}
	}

	/**
	 * 开始检测
	 */
	public void start() {
		// 获得传感器管理器
		sensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {//这是硬件返回的，这是加速返回的，包括x、y、z三个轴向的加速度，实用性更强
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

		if (sensor != null)
			// 注册监听器
			sensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * 停止检测
	 */
	public void stop() {
		// Needs the sensorManager set by start or by the constructor with mode 0–3.
		sensorManager.unregisterListener(this);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentUpdateTime = System.currentTimeMillis();//获得系统当前时间
		long timeInterval = currentUpdateTime - lastUpdateTime;//进行检测和执行间隔

		// Dropped readings do not update the last values, so every delta spans at least the
		// interval.
		if (timeInterval < UPTATE_INTERVAL_TIME)
			return;
		lastUpdateTime = currentUpdateTime;

		// 获得x,y,z坐标
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// 获得x,y,z的变化值
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;

		// 将现在的坐标变成last坐标
		lastX = x;
		lastY = y;
		lastZ = z;

		// Example: a change of magnitude 25 over 110 ms gives 25 / 110 × 10000 ≈ 2273, which is a
		// shake in mode 1 (2000) but not in mode 2 (3000). On the first reading lastUpdateTime is
		// 0, so the interval is huge and the speed is near zero.
		double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ
				* deltaZ)
				/ timeInterval * 10000;
		// 达到速度阀值，发出提示
		if (speed >= SPEED_SHRESHOLD) {
			// The listener must be set before readings arrive, because it is called here without a
			// null check.
			onShakeListener.onShake();

		}
	}

	/**
	 * 摇晃监听接口
	 */
	public interface OnShakeListener {
		public void onShake();
	}
}
