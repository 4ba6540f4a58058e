/*
 * Holds three index-aligned arrays describing the app's tabs: the Activity class behind each tab
 * and that tab's label.
 */
package com.config;

import com.dalverix.ble.velroza.MainUiActivity;
import com.dalverix.ble.velroza.MessageUIActivity;
import com.dalverix.ble.velroza.MineUIActivity;

public class ConValue {
	public static Class<?>[] mTabClassArray=new Class<?>[]{MainUiActivity.class,MessageUIActivity.class,MineUIActivity.class};
	public static String[] mTextviewArray={"智灵门禁","消息","我"};
	public static int[] mImageViewArray=new int[]{};
}
