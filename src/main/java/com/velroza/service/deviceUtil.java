/*
 * Mutable holder for one lock's scan and account data, filled through paired getters and setters
 * with no validation.
 */
package com.velroza.service;

public class deviceUtil {
	private String deviceMac;
	private String deviceIp;
	private String pushstate;
	/**
	 * ble_epb builds this as "JY0<type>;JY<...>;<MAC>" and uses it to match scanned locks to the
	 * user's list.
	 */
	private String deviceId;
	private String devicename;
	private String starttime;
	private String endtime;
	private String status;
	private String devicenettype;
	/**
	 * ble_epb stores rssi plus 200 here; for example, -70 becomes 130.
	 */
	private int deviceRssi;
	/**
	 * Age counter for ble_epb's result list: reset to 0 on each sighting and raised on each aging
	 * pass, with the entry dropped once it exceeds 1.
	 */
	private int search_cnt = 0;
	/**
	 * ble_epb sets it to "1", "2" or null from scan byte 16.
	 */
	private String deviceType;
	
	public void setdeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;	
	}
	
	public String getdeviceIp() {
		return deviceIp;
	}
	
	public void setdevicenettype(String devicenettype) {
		this.devicenettype = devicenettype;	
	}
	
	public String getdevicenettype() {
		return devicenettype;
	}
	
	public void setstarttime(String starttime) {
		this.starttime = starttime;	
	}
	
	public String getstarttime() {
		return starttime;
	}
	
	public void setendtime(String endtime) {
		this.endtime = endtime;	
	}
	
	public String getendtime() {
		return endtime;
	}
	
	public void setstatus(String status) {
		this.status = status;	
	}
	
	public String getstatus() {
		return status;
	}
	
	public void setpushstate(String pushstate) {
		this.pushstate = pushstate;	
	}
	
	public String getpushstate() {
		return pushstate;
	}
	
	public void setdevicename(String devicename) {
		this.devicename = devicename;	
	}
	
	public String getdevicename() {
		return devicename;
	}
	
	
	public void setdeviceId(String deviceId) {
		this.deviceId = deviceId;	
	}
	
	public String getdeviceId() {
		return this.deviceId;
	}
	
	public void setdeviceRssi(int rssi) {
		deviceRssi = rssi;	
	}
	
	public int getdeviceRssi() {
		return this.deviceRssi;
	}
	
	public void setdeviceType(String deviceType) {
		this.deviceType = deviceType;	
	}
	
	public String getdeviceType() {
		return this.deviceType;
	}
	
	public void setdeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;	
	}
	
	public String getdeviceMac() {
		return this.deviceMac;
	}
	public void setsearch_cnt(int cnt) {
		search_cnt = cnt;	
	}
	
	public int getsearch_cnt() {
		return this.search_cnt;
	}
	
}
