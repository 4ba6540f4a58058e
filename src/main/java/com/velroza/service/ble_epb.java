/*
 * Filters lock BLE scan records into deviceUtil entries and builds the text command frames sent to
 * the lock. getresultdeviceList unpacks a scan into searchdeviceList, then copies the user's
 * devices whose IDs were seen into resultdeviceList; clearresultdeviceList ages that list so
 * devices not seen again drop out. getBonddevice checks one scan against a stronger signal bar for
 * binding. Both lists are static, so every instance and caller shares them.
 */
package com.velroza.service;

import android.annotation.SuppressLint;
import android.util.Log;

import com.jy.sdk.SdkTools;
import com.welvelix.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("DefaultLocale")
public class ble_epb {

	static final String bvre = "10";
	
	public static List<deviceUtil> searchdeviceList = null;//解包后设备列表
	public static List<deviceUtil> resultdeviceList = null;//筛选后设备列表
    private static final String LOGTAG = LogUtil.makeLogTag(ble_epb.class);
	
	
	public ble_epb(){
		// Replaces the shared lists, so building a second instance discards whatever the first had
		// collected.
		searchdeviceList = new ArrayList<deviceUtil>();
		resultdeviceList = new ArrayList<deviceUtil>();	
		Log.d(LOGTAG,"ble_epb creat");
	}
	
	//清空搜索设备列表
	public void clearsearchdeviceList(){
		searchdeviceList.clear();
	}
	
	//清空筛选设备列表
	public void clearresultdeviceList(){

		// Each call adds 1 to an entry's counter and removes entries already above 1, while a
		// sighting resets the counter to 0. So an unseen device goes 0, 1, 2 and is removed on the
		// third call in a row.
		Iterator<deviceUtil> iterator = resultdeviceList.iterator();
		while(iterator.hasNext()){
			deviceUtil resultdeivce = iterator.next();
			if(resultdeivce.getsearch_cnt() > 1){
					iterator.remove();
					Log.i(LOGTAG,"remove device mac:"+resultdeivce.getdeviceMac());
			}
			else{
				int oldcnt = resultdeivce.getsearch_cnt();
				int newcnt = oldcnt+1;
				resultdeivce.setsearch_cnt(newcnt);
			}	
		}
	}
	
	//提取设备列表
	public List<deviceUtil> getsearchdeviceList(){
		return searchdeviceList;
	}

	/****获取绑定设备*******/
	public int getBonddevice(String deviceMac,int rssi,byte[] scanRecord,List<deviceUtil> userdeivceList,
			deviceUtil banddevice){
		
		// Binding needs prssi above 140, that is rssi above -60. For example, -55 gives 145 and
		// passes, while -60 gives exactly 140 and fails.
		deviceUtil device = this.bonddeviceBroadcastUnpack(deviceMac, rssi, scanRecord, 140);//解包扫描信息;

		if(device != null){
			for(deviceUtil udevice : userdeivceList){
				if(udevice.getdeviceMac().equals(device.getdeviceMac())){
					return 1; //锁在用户列表中无效
				}
			}
		}else
			return 2; //无锁设备
		
		// Only a lock not in the user list gets here. Its fields are copied into the caller's
		// banddevice as the output, and the method returns 0; 1 means already listed and 2 means
		// no usable scan.
		banddevice.setdeviceId(device.getdeviceId());
		banddevice.setdeviceMac(device.getdeviceMac());
		banddevice.setdeviceRssi(device.getdeviceRssi());
		banddevice.setdeviceType(device.getdeviceType());		
		
		Log.i(LOGTAG,"bond device id:"+device.getdeviceId());
		
		return 0;
	}
	
	
	/****同步已添加设备与扫描到的设备*******/
	
	//判断设备是否在结果列表中
	private boolean check_addresultList(String mac){
		for(int i=0;i<resultdeviceList.size();i++){
			if(mac.equals(resultdeviceList.get(i).getdeviceMac())){
				resultdeviceList.get(i).setsearch_cnt(0);
				return true;
			}	
		}
		return false;		
	}
	
	//获取筛选后列表
	public List<deviceUtil> getresultdeviceList(String deviceMac,int rssi,byte[] scanRecord,List<deviceUtil> userdeivceList){
		
		// rssi must be above -90 here (prssi above 110). A match is appended to searchdeviceList,
		// which keeps growing, duplicates included, until clearsearchdeviceList runs.
		this.deviceBroadcastUnpack(deviceMac, rssi, scanRecord,110);//解包扫描信息
		
		for(deviceUtil sdevice : searchdeviceList){
			for(deviceUtil udevice : userdeivceList){
				// Matches by device ID and stores the user's own object, so the counters set here
				// and by the aging pass live on the caller's deviceUtil instances.
				if(sdevice.getdeviceId().equals(udevice.getdeviceId())){
					if(this.check_addresultList(sdevice.getdeviceMac()) == false){
						udevice.setsearch_cnt(0);
						resultdeviceList.add(udevice);
						Log.i(LOGTAG,"add device mac:"+sdevice.getdeviceMac());
					}
					break;
				}
			}
		}
		
		// Returns the shared static list itself, not a copy.
		return resultdeviceList;   
	}
	
	public static String bytesToHexString(byte[] src){

	    StringBuilder stringBuilder = new StringBuilder("");
	    if (src == null || src.length <= 0) {
	        return null;
	    }
	    for (int i = 0; i < src.length; i++) {
	        // Masking maps negative bytes to 128 to 255, and each byte becomes two lowercase hex
	        // digits; for example, {0x0A, (byte)0xFF} gives "0aff".
	        int v = src[i] & 0xFF;
	        String hv = Integer.toHexString(v);//将DEC 转换为16进制
	        if (hv.length() < 2) {
	            stringBuilder.append(0);
	        }
	        stringBuilder.append(hv);
	    }
	    return stringBuilder.toString();
	}
	
	public static String byteToHexString(byte src){

	    StringBuilder stringBuilder = new StringBuilder("");
	    int v = src & 0xFF;//转换为无符号整数
        String hv = Integer.toHexString(v);//将DEC 转换为16进制
        if (hv.length() < 2) {
            stringBuilder.append(0);
        }
        stringBuilder.append(hv);
	    return stringBuilder.toString();
	}
	
	/****解扫描数据包*******/
	@SuppressLint("DefaultLocale")
	private deviceUtil  bonddeviceBroadcastUnpack(String deviceMac, int rssi,byte[] scanRecord,int minRssi) {
		// 过滤
		if (scanRecord == null || scanRecord.length < 25) {
			return null;
		}
		// Byte 16 holds the type, bytes 17 and 18 must be 0x5a 0x59, and bytes 19 to 24 hold the
		// lock's MAC. The 25-byte minimum keeps every index in range.
		String scanRecordString = bytesToHexString(scanRecord).toUpperCase();
		Log.i(LOGTAG,scanRecordString);
		if ((scanRecord[17] == 0x5a) && (scanRecord[18] == 0x59)) {
			byte[] bct_mac = new byte[6];
			for (int i = 0; i < 6; i++) {
				bct_mac[i] = scanRecord[i + 19];
			}
			String bct_macStr = ble_epb.bytesToHexString(bct_mac).toUpperCase();
			// The advertised MAC must equal the scanner's address with its colons removed,
			// compared in upper case.
			String device_macStr = deviceMac.toUpperCase().replace(":", "");

			int prssi = rssi + 200; // 计算信号强度
			// 比较mac地址
			if ((device_macStr.equals(bct_macStr)) && (prssi > minRssi)) {
				Log.i(LOGTAG,"search device mac:"+deviceMac+"rssi:"+Integer.toString(prssi));
				String Type = null;
				// Type bytes other than 0x31 and 0x32 leave Type null.
				if (scanRecord[16] == 0x31)
					Type = "1";
				if (scanRecord[16] == 0x32)
					Type = "2";

				deviceUtil util = new deviceUtil(); //转换分析数据
				// The ID is "JY0" plus the type, then "JY" plus the SdkTools value, then the bare
				// upper-case MAC, separated by semicolons. getresultdeviceList matches user
				// devices on this string.
				util.setdeviceId("JY0"+Type+";JY"+SdkTools.devicemacTodeviceId(device_macStr)+";"+device_macStr);
				util.setdeviceMac(deviceMac);
				util.setdeviceRssi(prssi);
				util.setdeviceType(Type);
				
				return util;
			} else {
				return null;
			}

		}
		
		
		return null;
		
	}
	
	/****解扫描数据包*******/
	@SuppressLint("DefaultLocale")
	private static void deviceBroadcastUnpack(String deviceMac, int rssi,byte[] scanRecord,int minRssi) {
		// 过滤
		if (scanRecord == null || scanRecord.length < 25) {
			return;
		}
		if ((scanRecord[17] == 0x5a) && (scanRecord[18] == 0x59)) {
			byte[] bct_mac = new byte[6];
			for (int i = 0; i < 6; i++) {
				bct_mac[i] = scanRecord[i + 19];
			}
			String bct_macStr = bytesToHexString(bct_mac).toUpperCase();
			String device_macStr = deviceMac.toUpperCase().replace(":", "");

			int prssi = rssi + 200; // 计算信号强度
			// 比较mac地址
			if ((device_macStr.equals(bct_macStr)) && (prssi > minRssi)) {
				String Type = null;
				if (scanRecord[16] == 0x31)
					Type = "1";
				if (scanRecord[16] == 0x32)
					Type = "2";

				deviceUtil device = new deviceUtil(); //转换分析数据
				device.setdeviceId("JY0"+Type+";JY"+SdkTools.devicemacTodeviceId(device_macStr)+";"+device_macStr);
				device.setdeviceMac(deviceMac);
				device.setdeviceRssi(prssi);
				device.setdeviceType(Type);
				searchdeviceList.add(device);
			} else {
				// 添加调试输出
				if (!(device_macStr.equals(bct_macStr))) {
					Log.i(LOGTAG,deviceMac+"mac addr check fail."+bct_macStr);
				}
				
				if (prssi < minRssi) {
					Log.i(LOGTAG,deviceMac+"rssi is so small of value.");
				}
			}

		}
	}
	
	/****数据打包*******/
	public static String Packsenddata(String cmdId,String ProtobufStr,int protobuf_length){
		// Counts 5 header bytes plus the caller-declared payload size, not the length of
		// ProtobufStr. For example, Packbindingbuf gives 16, so its frame starts "FE 10 00 10 02".
		int data_Length = 5+protobuf_length;
		// Splits the length into high and low bytes, printed in lowercase hex; lengths above 65535
		// lose their upper bits.
		byte length_h = (byte)(data_Length/256);
		byte length_l = (byte)(data_Length%256);
		// An empty payload still leaves a trailing space after the command ID.
		String Strdata = "FE "+ble_epb.bvre+" "+ble_epb.byteToHexString(length_h)
				+" "+ble_epb.byteToHexString(length_l) +" "+ cmdId +" "+ ProtobufStr;
		
		Log.i(LOGTAG,Strdata);
		return Strdata;
	}
	
	public static String Packbindingbuf(String userId){
		return Packsenddata("02",userId,11);
	}
	
	public static String Packintomgmodebuf(String userId){
		return Packsenddata("03",userId,11);
	}
	
	public static String PackintoaddcardModedebuf(){
		return Packsenddata("04","",0);
	}
	
	public static String PackintodeletcardModedebuf(){
		return Packsenddata("05","",0);
	}
	
	public static String PackintoadduserPasswordbuf(String password){
		return Packsenddata("06",password,6);
	}
	
	public static String PackintodeletuserPasswordbuf(String password){
		return Packsenddata("07",password,6);
	}
	
	public static String PackintodeletuserBynumberbuf(String usernumber){
		return Packsenddata("08",usernumber,2);
	}
	
	public static String PackintoexitAnyModedebuf(){
		return Packsenddata("09","",0);
	}
	
	public static String PackintoexitMgModedebuf(){
		return Packsenddata("10","",0);
	}
	
	public static String PackunLockbuf(String userId,String dlytime){
		return Packsenddata("01",userId+" "+dlytime,12);
	}

}
