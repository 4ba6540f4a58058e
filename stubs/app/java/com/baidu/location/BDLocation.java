// Stand-in for the Baidu location SDK's BDLocation: a located city and how it was located.
package com.baidu.location;

public class BDLocation {
	public static final int TypeNetWorkLocation = 161;

	private final String city;
	private final int locType;

	BDLocation(String city, int locType) {
		this.city = city;
		this.locType = locType;
	}

	public String getCity() {
		return city;
	}

	public int getLocType() {
		return locType;
	}
}
