/*
 * Holds the shared request code, 1, used for the scanning request.
 */
package com.dalverix.ble.velroza;

public class ConstantUtil 
{
	static final int SCANNING_REQUEST_CODE = 1; // 扫描
}
