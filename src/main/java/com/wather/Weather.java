package com.wather;

/**
 * The last weather read by XinZhiWather, shown by MainUiActivity. current_wathercode indexes
 * MainUiActivity.watherimgs; 39 is the unknown-weather image.
 */
public class Weather {
	public static String current_weather;
	public static String current_wind;
	public static String current_temp;
	public static String current_week;
	public static int current_wathercode = 39;
}
