package com.dalverix.ble.velroza;

public class ConstantUtil 
{
	/**
	 * Must stay distinct from other request codes used by the same caller.
	 */
	static final int SCANNIN_GREQUEST_CODE = 1; // 扫描
}
