/*
 * Runs as a background Android service that scans for BLE locks, connects over GATT to one lock at
 * a time, writes command frames to it and turns the replies into broadcasts. Commands arrive as
 * broadcasts carrying an int "type" and a string "value". LockServiceBcRecive records the
 * operation in run_process and posts to blerunHandler, which first connects (what 1); once service
 * discovery finds the notify characteristic, findService posts what 2 and the frame is sent.
 * Replies go through do_blebackdata_from_device into result codes for blebackMsgHandler, which
 * resets run_process, disconnects where needed, restarts background scanning and broadcasts the
 * outcome. run_process is the busy flag read by the receivers, handlers, timers and scan
 * callbacks, and saved devices live in static lists backed by SharedPreferences, so ServiceInit
 * must run before the static helpers are used.
 */
package com.velroza.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.jy.sdk.SdkTools;
import com.welvelix.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZUCONBTService extends Service {

	/**
	 * Used as the intent action by getIntent when this service is started.
	 */
	public final static String SERVICE_NAME = "com.velroza.service.ZUCONBTService";
	private static final String TAG = LogUtil.makeLogTag(ZUCONBTService.class);
	/**
	 * Characteristic that findService enables notifications on; BluetoothSendStringToRemoteDevice
	 * also writes command frames to this same characteristic.
	 */
	public final static UUID UUID_NOTIFY = UUID
			.fromString("0000fec6-0000-1000-8000-00805f9b34fb");
	/**
	 * Only the GATT service with this UUID is searched for the notify characteristic.
	 */
	public final static UUID UUID_SERVICE = UUID
			.fromString("0000fee7-0000-1000-8000-00805f9b34fb");

	/**
	 * Saved devices, loaded from devicesharedPrefs by getuserKeyList only while the list is empty.
	 * It is static so the static add, remove and rename helpers can change it, and it stays null
	 * until ServiceInit creates it.
	 */
	private static List<deviceUtil> userdeivceList = null;
	/**
	 * Devices from the latest scan result that bleepd accepted. Each advertisement in scan mode 0
	 * replaces the whole list, and OPEN_LOCK and open_lock branch on its size.
	 */
	private static List<deviceUtil> allowdeviceList = null;
	/**
	 * Static store keyed by device MAC; the static writers need ServiceInit to have assigned it
	 * first.
	 */
	private static SharedPreferences devicesharedPrefs = null;
	private SharedPreferences sharedPrefs = null;
	/**
	 * Must be above 17 for the service to start; 20 or above selects the BluetoothLeScanner API
	 * and the high connection priority request.
	 */
	private int Android_SDK_Ver = 0;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The single active GATT connection; connect closes any previous one before opening a new one,
	 * and disconnect clears it.
	 */
	private BluetoothGatt mBluetoothGatt;
	private BluetoothLeScanner mScanner;
	/**
	 * Set by findService and used as the write target for every command frame.
	 */
	public BluetoothGattCharacteristic mNotifyCharacteristic;
	/**
	 * Guards startLeScan and stopLeScan so repeated calls start or stop the scan only once.
	 */
	private boolean mScanning = false;
	/**
	 * 0 collects allowed devices from the scan results; 1 means a bond search, set by BOND_DEVICE
	 * and set back to 0 once a device is chosen, is found to be repeated, or the bond times out.
	 */
	private int bleScan_Mode = 0;
	private ble_epb bleepd = null;
	private boolean isRun = false;
	/**
	 * Operation in progress, 0 when idle. The receiver sets 1 open, 2 bond, 3 enter management, 4
	 * add card mode, 5 delete card mode, 6 add password, 7 delete password, 8 delete user by
	 * number, 9 exit mode and 10 exit management.
	 */
	private int run_process = 0;
	/**
	 * Stays 0 while no device has been chosen or no frame sent yet, and becomes 1 after that. The
	 * scan callbacks accept only the first bond match while it is 0, and OutTimeTask uses it to
	 * choose between BOND_NODEVICE and BOND_FAIL.
	 */
	private int runchild_process = 0;
	/**
	 * Holds the hex form of the stored USERID after ServiceInit, and is put into the open, bind
	 * and management frames.
	 */
	private String userId = "";
	private int mg_mode = 0; // 0 normal /1 add card /2 delet card
	/**
	 * True only after the device confirms management mode (blebackMsgHandler case 7). The card and
	 * password commands need it, and a disconnect while it is true is handled through message 19.
	 */
	private boolean mg_status = false;
	/**
	 * Carries the card number in decimal, or "illegal", from the reply parser to blebackMsgHandler
	 * cases 13 and 16.
	 */
	private String blereturnResult = "";
	/**
	 * Cleared for 4 s after a successful open by creat_nextopenlockTimeTask; while it is false,
	 * open requests get DEVICE_BUSY.
	 */
	private boolean allow_openlock = true;
	/**
	 * Target MAC for every connect except a bond, which uses bondselecDevice instead.
	 */
	private String connectDeviceMac = "";
	/**
	 * Filled by bleepd.getBonddevice during the bond scan; its id, MAC and type are reported on
	 * BOND_SUCCESS.
	 */
	private deviceUtil bondselecDevice;
	/**
	 * At most one timeout exists at a time, because Creat_WaitTimeOutTask creates a new one only
	 * when this is null.
	 */
	private OutTimeTask proccess_outtime;
	private NexOpenLock_DelayTimeTask nextAllow_OpenTimeTask;
	private LockServiceBcRecive lockserviceReciver;
	/**
	 * Echoed in open broadcasts. With several devices in range, "01" offers a choice list and "02"
	 * fails; open_lock forces "02".
	 */
	private String openway = "00";
	private boolean is_screen_status = true;
	/**
	 * Counts background scan toggles while the screen is off; when it reaches 5, background
	 * scanning stops.
	 */
	private int screenoff_scancnt = 0;
	/**
	 * True while the background timer is toggling scans, and false after the screen-off stop; the
	 * screen-on handling chooses its path by this flag.
	 */
	private boolean is_scan = false;
	/**
	 * Command value kept for the password and delete-by-number frames, which are built later in
	 * blerunHandler.
	 */
	private String pramString = "";
	private OpenLockTimerTask openlockTimerTask;
	private PowerManager powerManager;

	private Timer ScanTimer;
	private TimerTask ScanTaskTimer;
	/**
	 * Timer ticks, each 100 ms, between scan toggles. It grows by Search_increment on each scan
	 * start while below 60, so it runs 20, 25 and so on up to 60 and then stays there.
	 */
	private int Search_time = 20;
	private int Search_increment = 5;
	private int Search_TimerCnt = 0;

	// ble service call back
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@SuppressLint("InlinedApi")
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {

			// Any status other than success goes to the else branch, which closes the connection
			// and retries it.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Connected is only the first step: discoverServices leads to
				// onServicesDiscovered, then findService, which posts the frame send.
				if (newState == BluetoothGatt.STATE_CONNECTED) {
					Log.i(TAG, "Connected to GATT server.");
					Log.i(TAG, "Attempting to start service discovery:");
					mBluetoothGatt.discoverServices();
				} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
					// Outside management mode, an operation still in progress gets a reconnect and
					// an idle service just drops the connection.
					if (!mg_status) {
						// The timer is cancelled and then started again; CountDownTimer.start
						// counts down the full time from now, so the retry gets a fresh timeout.
						if (run_process > 0) {
							if (proccess_outtime != null) {
								proccess_outtime.cancel();
							}
							if (mBluetoothGatt != null) {
								Log.e(TAG, "Disconnected from GATT server.");
								try {
									mBluetoothGatt.disconnect();
									mBluetoothGatt.close();
								} catch (Exception e) {

								}

								mBluetoothGatt = null;
								Log.e(TAG, "reconnect to remote device.");
								if (proccess_outtime != null) {
									proccess_outtime.start();
								}
								// After 150 ms, what 1 reconnects to the same target chosen by
								// run_process.
								blerunHandler.sendMessageDelayed(
										blerunHandler.obtainMessage(1), 150);
							}
						} else {
							// Idle case: the connection is only closed and forgotten, and nothing
							// is broadcast.
							try {
								mBluetoothGatt.close();
							} catch (Exception e) {

							}
							mBluetoothGatt = null;
							if (proccess_outtime != null) {
								proccess_outtime.cancel();
							}
						}
					} else {
						// In management mode, message 19 clears the management state, disconnects
						// and broadcasts ACCIDENT_DISCNT.
						blebackMsgHandler.sendMessageDelayed(
								blebackMsgHandler.obtainMessage(19), 0);
					}
				}
			} else {
				// Whatever run_process is, an existing connection is closed and a reconnect is
				// posted after 100 ms.
				if (mBluetoothGatt != null) {
					if (proccess_outtime != null) {
						proccess_outtime.cancel();
					}
					Log.e(TAG, " This other error cause of disconnected from GATT server.");
					try {
						mBluetoothGatt.close();
					} catch (Exception e) {

					}
					mBluetoothGatt = null;
					Log.e(TAG, "reconnect to remote device.");
					if (proccess_outtime != null) {
						proccess_outtime.start();
					}
					blerunHandler.sendMessageDelayed(
							blerunHandler.obtainMessage(1), 100);
				}
			}
		}

		@SuppressLint("InlinedApi")
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Keeps the gatt object that the callback reports as the one used for the
				// following writes.
				mBluetoothGatt = gatt;

				if (Android_SDK_Ver >= 20) {
					// request high performence connect param
					mBluetoothGatt
							.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
				}
				// findService posts the send step only if the expected characteristic is found.
				findService(mBluetoothGatt.getServices());
			} else {
				// A failed discovery is only logged here; no send is posted.
				if (mBluetoothGatt.getDevice().getUuids() == null) {
					Log.e(TAG, "Gatt Service is null.");
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "onCharacteristicRead");
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Log.d(TAG, "onCharacteristicChanged");
			byte[] data = characteristic.getValue();
			// Non-empty notifications are the device's replies, and every one of them is parsed as
			// such.
			if (data != null && data.length > 0) {
				Log.i(TAG, "Recivered message form ble device.");
				Log.i(TAG, ble_epb.bytesToHexString(data));
				do_blebackdata_from_device(data);
			} else {
				Log.d(TAG, "recive null message!");
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.d(TAG, "onCharacteristicWrite");
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			Log.d(TAG, "onDescriptorRead");
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			Log.d(TAG, "onDescriptorWrite");
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Log.d(TAG, "onReadRemoteRssi");
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			Log.d(TAG, "onReliableWriteCompleted");
		}
	};

	// implement service search call back
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			// Mode 0 keeps the saved list loaded (getuserKeyList returns at once when it is not
			// empty) and replaces allowdeviceList with bleepd's result for this advertisement.
			if (bleScan_Mode == 0) {
				getuserKeyList();
				allowdeviceList = bleepd.getresultdeviceList(
						device.getAddress(), rssi, scanRecord, userdeivceList);
			} else if (bleScan_Mode == 1) {
				bondselecDevice = new deviceUtil();
				// The result selects the path: 0 is a usable new device, 1 is a device already
				// bonded, and 2 is skipped.
				int checkRslt = bleepd.getBonddevice(device.getAddress(), rssi,
						scanRecord, userdeivceList, bondselecDevice);
				if (checkRslt == 0) {
					// More results can arrive before the scan stops, so only the first match while
					// runchild_process is 0 starts a connection.
					if (runchild_process == 0) {
						Log.d(TAG, "select bond new device success!");
						bleScan_Mode = 0;
						runchild_process = 1;
						// stop search device around
						stopLeScan();
						// connect device to bond and injection userid
						blerunHandler.sendMessageDelayed(
								blerunHandler.obtainMessage(1), 0);
					}
				} else if (checkRslt == 2) {
					Log.e(TAG, "not standard device success!");
				} else if (checkRslt == 1) {
					Log.e(TAG, "repeat device!");
					// No connection exists yet, so message 3 only reports BOND_REAPT and restarts
					// background scanning.
					stopLeScan();
					bleScan_Mode = 0;
					runchild_process = 0;
					blebackMsgHandler.sendMessageDelayed(
							blebackMsgHandler.obtainMessage(3), 0);
				}
			}
		}
	};

	// implement 5.0 service search call back

	@SuppressLint("InlinedApi")
	private ScanCallback mLe20ApiScanCallback = new ScanCallback() {

		// Same logic as mLeScanCallback, used from SDK 20 on; the raw advertisement comes from
		// getScanRecord().getBytes().
		public void onScanResult(int callbackType, final ScanResult result) {
			if (bleScan_Mode == 0) {
				getuserKeyList();
				allowdeviceList = bleepd.getresultdeviceList(result.getDevice()
						.getAddress(), result.getRssi(), result.getScanRecord()
						.getBytes(), userdeivceList);
			} else if (bleScan_Mode == 1) {
				bondselecDevice = new deviceUtil();
				int checkRslt = bleepd.getBonddevice(result.getDevice()
						.getAddress(), result.getRssi(), result
						.getScanRecord().getBytes(), userdeivceList,
						bondselecDevice);
				if (checkRslt == 0) {
					if (runchild_process == 0) {
						Log.d(TAG, "select bond new device success!");
						bleScan_Mode = 0;
						runchild_process = 1;
						// stop search device around
						stopLeScan();
						// connect device to bond and injection userid
						blerunHandler.sendMessageDelayed(
								blerunHandler.obtainMessage(1), 0);
					}
				} else if (checkRslt == 2) {
					Log.e(TAG, "not standard device success!");
				} else if (checkRslt == 1) {
					Log.e(TAG, "repeat device!");
					stopLeScan();
					bleScan_Mode = 0;
					runchild_process = 0;
					blebackMsgHandler.sendMessageDelayed(
							blebackMsgHandler.obtainMessage(3), 0);
				}
			}
		}
	};

	// define service action broadcast receiver
	public class LockServiceBcRecive extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"android.intent.action.velroza.bleservice.command")) {
				// -1 when the extra is missing, which matches no case.
				int cmd = intent.getIntExtra("type", -1);
				String value = intent.getStringExtra("value");
				// Before any command is handled, the current GATT object is closed if the adapter
				// reports a GATT profile connection.
				check_ble_connected();
				switch (cmd) {
				// Management commands post what 2 directly, without a connect, because the
				// connection stays open after entering management mode.
				case bleCommand.DELETUSERBYNUMBER:
					if (run_process == 0) {
						if (mg_status) {
							run_process = 8;
							pramString = value;
							blerunHandler.sendMessageDelayed(
									blerunHandler.obtainMessage(2), 0);
						} else {
							Log.d(TAG, "device into managment mode fail.");
							SendBroadcastReceiver(bleCommand.ENT_MGMODE_FAIL, null);
						}
					} else {
						Log.d(TAG, "device busy.");
						SendBroadcastReceiver(bleCommand.IS_RUNWAIT, null);
					}

					break;
				// The value is the MAC the user picked from the WAIT_SELECTDEVICE list, and it
				// must still be among the devices in range.
				case bleCommand.SELECTOPEN_LOCK:
					if (run_process == 0) {
						stop_ScanbackGround();
						stopLeScan();
						run_process = 1;
						Log.e(TAG, "select open lock mode:" + value);
						connectDeviceMac = getDeviceMacfromallowdeviceList(value);
						if (connectDeviceMac.equals("")) {
							start_ScanbackGround();
							Log.d(TAG, "device is not exist in around.");
							run_process = 0;
							SendBroadcastReceiver(bleCommand.DEVICEISNOT, null);
						} else {
							Creat_WaitTimeOutTask(4000);
							blerunHandler.sendMessageDelayed(
									blerunHandler.obtainMessage(1), 0);
							Log.d(TAG, "pushReq open lock by device mac.");
						}
					} else {
						Log.d(TAG, "device busy.");
						SendBroadcastReceiver(bleCommand.DEVICE_BUSY, null);
					}
					break;
				// A busy service ignores this command without any broadcast. The 8 s timeout
				// covers the scan, the connect and the reply.
				case bleCommand.BOND_DEVICE:
					if (run_process == 0) {
						Log.d(TAG, "pushReq auto bond device...");
						stop_ScanbackGround();
						stopLeScan();
						run_process = 2;
						bleScan_Mode = 1;
						startLeScan();
						// set task out time
						Creat_WaitTimeOutTask(8000);
					}
					break;
				case bleCommand.OPEN_LOCK:
					// Stored before the checks, so busy and failure broadcasts echo the requested
					// way.
					openway = value;
					if (allow_openlock) {
						if (run_process == 0) {
							// Exactly one device connects at once; none reports OPEN_NODEVICE;
							// several depend on openway, and values other than "01" and "02" send
							// no broadcast.
							if (allowdeviceList.size() == 1) {
								stop_ScanbackGround();
								stopLeScan();
								connectDeviceMac = allowdeviceList.get(0)
										.getdeviceMac();
								run_process = 1;
								blerunHandler.sendMessageDelayed(
										blerunHandler.obtainMessage(1), 0);
								// set task out time
								Creat_WaitTimeOutTask(4000);
							} else if (allowdeviceList.size() == 0) {
								Log.d(TAG, "no device to oprate.");
								SendBroadcastReceiver(bleCommand.OPEN_NODEVICE, openway);
							} else if (allowdeviceList.size() > 1) {
								if (openway.equals("01")) {
									Log.d(TAG, "pushReq open lock "
											+ Integer.toString(allowdeviceList
													.size()) + " device");
									try {
										JSONArray keyListJsonAy = new JSONArray();
										int i = 0;
										deviceUtil device;
										String Mac;
										String id;
										for (i = 0; i < allowdeviceList.size(); i++) {
											device = allowdeviceList.get(i);
											// Entries with an empty MAC are left out. Each kept
											// one becomes an object with mac, id and name, and the
											// UI answers with SELECTOPEN_LOCK.
											if (!device.getdeviceMac().equals(
													"")
													&& device.getdeviceMac() != null) {
												Mac = device.getdeviceMac();
												id = device.getdeviceId();
												JSONObject keyListJson = new JSONObject();

												keyListJson.put("mac", Mac);
												keyListJson.put("id", id);
												keyListJson.put("name",
														device.getdevicename());
												keyListJsonAy
														.put(keyListJson);
												Log.d(TAG,
														"select pushReq open lock "
																+ Mac);
											}
										}
										SendBroadcastReceiver(bleCommand.WAIT_SELECTDEVICE,
												keyListJsonAy.toString());
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else if (openway.equals("02")) {
									SendBroadcastReceiver(bleCommand.OPEN_FAIL, openway);
								}
							}
						} else {
							Log.d(TAG, "device busy.");
							SendBroadcastReceiver(bleCommand.DEVICE_BUSY, openway);
						}
					} else {
						Log.d(TAG, "device busy.");
						SendBroadcastReceiver(bleCommand.DEVICE_BUSY, openway);
					}
					break;
				case bleCommand.ENTER_CARDADDMODE:
					if (run_process == 0) {
						if (mg_status) {
							// mg_mode is reset so the next 0x04 reply is read as confirmation of
							// entering the mode, not as a card result.
							mg_mode = 0;
							run_process = 4;
							blerunHandler.sendMessageDelayed(
									blerunHandler.obtainMessage(2), 0);
							Log.d(TAG, "device into add card mode ...");
						} else {
							Log.d(TAG, "device into add card mode fail.");
							SendBroadcastReceiver(bleCommand.ENT_MGMODE_FAIL, null);
						}
					} else {
						Log.d(TAG, "device busy.");
						SendBroadcastReceiver(bleCommand.IS_RUNWAIT, null);
					}
					break;
				case bleCommand.ENTER_CARDDELETMODE:

					if (run_process == 0) {
						if (mg_status) {
							// mg_mode is reset for the same reason, for 0x05 replies.
							mg_mode = 0;
							run_process = 5;
							blerunHandler.sendMessageDelayed(
									blerunHandler.obtainMessage(2), 0);
							Log.d(TAG, "device into delet card mode ...");
						} else {
							Log.d(TAG, "device into delet card mode fail.");
							SendBroadcastReceiver(bleCommand.ENT_MGMODE_FAIL, null);
						}
					} else {
						Log.d(TAG, "device busy.");
						SendBroadcastReceiver(bleCommand.IS_RUNWAIT, null);
					}
					break;
				case bleCommand.USERPASSWORD_DELET:
					if (run_process == 0) {
						if (mg_status) {
							run_process = 7;
							pramString = value;
							blerunHandler.sendMessageDelayed(
									blerunHandler.obtainMessage(2), 0);
						} else {
							Log.d(TAG, "device into managment mode fail.");
							SendBroadcastReceiver(bleCommand.ENT_MGMODE_FAIL, null);
						}
					} else {
						Log.d(TAG, "device busy.");
						SendBroadcastReceiver(bleCommand.IS_RUNWAIT, null);
					}
					break;
				case bleCommand.USERPASSWORD_ADD:
					if (run_process == 0) {
						if (mg_status) {
							run_process = 6;
							pramString = value;
							blerunHandler.sendMessageDelayed(
									blerunHandler.obtainMessage(2), 0);
						} else {
							Log.d(TAG, "device into managment mode fail.");
							SendBroadcastReceiver(bleCommand.ENT_MGMODE_FAIL, null);
						}
					} else {
						Log.d(TAG, "device busy.");
						SendBroadcastReceiver(bleCommand.IS_RUNWAIT, null);
					}
					break;
				case bleCommand.ENT_MGMODE:
					if (run_process == 0) {
						Log.d(TAG, "pushReq device into managment mode.");
						stop_ScanbackGround();
						stopLeScan();
						// Cleared first; only the device's success reply (message 7) sets it true
						// again.
						mg_status = false;
						run_process = 3;
						connectDeviceMac = getDeviceMacfromallowdeviceList(value);
						if (connectDeviceMac.equals("")) {
							Log.d(TAG, "device is not exist in around.");
							run_process = 0;
							start_ScanbackGround();
							SendBroadcastReceiver(bleCommand.DEVICEISNOT, null);
						} else {
							blerunHandler.sendMessageDelayed(
									blerunHandler.obtainMessage(1), 0);
							Creat_WaitTimeOutTask(4000);
							Log.d(TAG, "pushReq into management mode.");
						}
					} else {
						Log.d(TAG, "device busy.");
						SendBroadcastReceiver(bleCommand.IS_RUNWAIT, "");
					}
					break;
				case bleCommand.EXIT_MODE:
					if (run_process == 0) {
						// Sent only while in add or delete card mode; otherwise the command does
						// nothing and broadcasts nothing.
						if (mg_status && (mg_mode > 0)) {
							mg_mode = 0;
							run_process = 9;
							blerunHandler.sendMessageDelayed(
									blerunHandler.obtainMessage(2), 0);
						}
					}
					break;
				case bleCommand.EXIT_MGMODE:
					// run_process is not checked here. Clearing mg_status before sending makes
					// later commands that need management mode fail with ENT_MGMODE_FAIL.
					if (mg_status) {
						mg_status = false;
						run_process = 10;
						blerunHandler.sendMessageDelayed(
								blerunHandler.obtainMessage(2), 0);
					}
					break;
				case bleCommand.SEVICE_EXIT:
					// stopSelf leads to onDestroy, which stops the scans and timers and
					// unregisters the receivers.
					stopSelf();
					break;
				}
			}
		}
	}

	// define bond and openlock timeout counttask
	class OutTimeTask extends CountDownTimer {
		public OutTimeTask(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onTick(long millisUntilFinished) {

		}

		public void onFinish() {
			proccess_outtime.cancel();
			proccess_outtime = null;
			switch (run_process) {
			case 1: // open lock
				disconnect();
				SendBroadcastReceiver(bleCommand.OPEN_FAIL, openway);
				run_process = 0;
				runchild_process = 0;
				start_ScanbackGround();
				break;
			case 2: // ble setting
				Log.e(TAG, "bond device Task out time");
				run_process = 0;
				bleScan_Mode = 0;
				stopLeScan();
				if (runchild_process == 0) {
					SendBroadcastReceiver(bleCommand.BOND_NODEVICE, null);
				}
				// A nonzero runchild_process means a device had already been chosen, so the
				// failure came after the connect and the connection is closed.
				if (runchild_process > 0) {
					SendBroadcastReceiver(bleCommand.BOND_FAIL, null);
					disconnect();
				}
				runchild_process = 0;
				start_ScanbackGround();
				break;
			case 3: // into management mode
				run_process = 0;
				disconnect();
				SendBroadcastReceiver(bleCommand.ENT_MGMODE_FAIL, null);
				run_process = 0;
				start_ScanbackGround();
				break;
			}

		}
	}

	/**
	 * Ends the post-open block: when it finishes, allow_openlock is true again.
	 */
	class NexOpenLock_DelayTimeTask extends CountDownTimer {
		public NexOpenLock_DelayTimeTask(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onTick(long millisUntilFinished) {

		}

		public void onFinish() {
			nextAllow_OpenTimeTask.cancel();
			nextAllow_OpenTimeTask = null;
			allow_openlock = true;
		}
	}

	/**
	 * Started on screen-on with 4000 ms and 500 ms; each tick checks whether exactly one allowed
	 * device is in range and opens it on the first such tick. If that never happens, it just
	 * expires.
	 */
	class OpenLockTimerTask extends CountDownTimer {
		public OpenLockTimerTask(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onTick(long millisUntilFinished) {
			if (allowdeviceList.size() == 1) {
				SendBroadcastReceiver(bleCommand.IS_POWERON, "");
				openlockTimerTask.cancel();
				openlockTimerTask = null;
				open_lock();
				Log.d(TAG, "start open lock.");
			}
		}

		public void onFinish() {
			if (openlockTimerTask != null) {
				openlockTimerTask.cancel();
				openlockTimerTask = null;
			}
		}

	}

	/**
	 * Returns no binder, so the service is only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Init runs only once. If the SDK check or adapter setup fails, isRun stays false and
		// every later start tries again.
		if (!isRun) {
			Android_SDK_Ver = SdkTools.getSDKVersionNumber();
			if (Android_SDK_Ver > 17) // jelly bean
			{
				Log.d(TAG, "This phone is surrport bluetooth ble");
				if (BlebluetoothManagerInit()) {
					isRun = true;
					ServiceInit();
					Log.d(TAG, "ble bluetooth is init finished!!!");
				} else {
					Log.e(TAG, "this phone is not surrport bluetooth adapter!!!");
				}
			} else {
				Log.e(TAG, "this phone is not surrport bluetooth ble");
			}
		} else {
			Log.d(TAG, "start search around device.");
			// On later starts, the background scan timer is rebuilt, which restarts it from a
			// fresh counter.
			stop_ScanbackGround();
			start_ScanbackGround();
		}
		return super.onStartCommand(intent, 3, startId);
	}

	/**
	 * Explicit intent with this service's action and package, for starting the service.
	 */
	public static Intent getIntent() {
		return new Intent(ZUCONBTService.SERVICE_NAME).setPackage("com.dalverix.ble.velroza");
	}

	// service init function
	private void ServiceInit() {
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		devicesharedPrefs = this.getSharedPreferences(
				"ble_velroza_device_prefernce", Context.MODE_PRIVATE);
		sharedPrefs = this.getSharedPreferences("ble_velroza_access_prefernce",
				Context.MODE_PRIVATE);
		userId = sharedPrefs.getString("USERID", "");

		// The stored id is sent as hex text of its bytes in the platform default charset.
		byte[] convertByte = userId.getBytes();
		String hexpas = DeviceDo.bytesToHexString(convertByte);
		userId = hexpas;

		Log.d(TAG, "get userId=" + userId);
		bleepd = new ble_epb();
		allowdeviceList = new ArrayList<deviceUtil>();
		userdeivceList = new ArrayList<deviceUtil>();
		getuserKeyList();
		RegisterLockReciver();
		// With the screen off, scanning waits for ACTION_SCREEN_ON.
		if (powerManager.isScreenOn()) {
			is_screen_status = true;
			start_ScanbackGround();
		} else {
			is_screen_status = false;
		}

	}

	// check bluetooth is open and init ble adapter
	@SuppressLint("InlinedApi")
	private boolean BlebluetoothManagerInit() {
		Log.d(TAG, "BluetoothManager device initialize...");
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			} else {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (mBluetoothAdapter == null) {
					Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
					return false;
				}
			}
		}
		registerBluetoothAdapterStateBroadcastReciver();
		return true;
	}

	// register service lock recived changel
	private void RegisterLockReciver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.velroza.bleservice.command");
		lockserviceReciver = new LockServiceBcRecive();
		// From API 33 the receiver is not exported; below that, senders must hold the named
		// permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(lockserviceReciver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			// only senders holding this app's signature permission get through
			this.registerReceiver(lockserviceReciver, filter,
					"com.dalverix.ble.velroza.permission.BLE_COMMAND", null);
		}
	}

	// unregister service lock recived changel
	private void unRegisterLockReciver() {
		if (lockserviceReciver != null) {
			this.unregisterReceiver(lockserviceReciver);
		}
	}

	// get key list from sharedpreference
	private void getuserKeyList() {
		if (userdeivceList.size() == 0) {
			Map<String, ?> alldeviceKey = devicesharedPrefs.getAll();
			for (String key : alldeviceKey.keySet()) {
				Log.i(TAG, key);
				Set<String> siteno = devicesharedPrefs.getStringSet(key, null);
				String[] data = siteno.toArray(new String[siteno.size()]);

				deviceUtil userdevice = new deviceUtil();

				for (int m = 0; m < data.length; m++) {
					Log.i(TAG, data[m]);
					String[] sqtdata = data[m].split(",");
					if (sqtdata.length == 2) {
						if (sqtdata[0].equals("$@!D$@!")) {
							userdevice.setdeviceId(sqtdata[1]);
						} else if (sqtdata[0].equals("$@!N$@!")) {
							userdevice.setdevicename(sqtdata[1]);
						} else if (sqtdata[0].equals("$@!NT$@!")) {
							userdevice.setdevicenettype(sqtdata[1]);
						} else if (sqtdata[0].equals("$@!ET$@!")) {
							userdevice.setendtime(sqtdata[1]);
						} else if (sqtdata[0].equals("$@!P$@!")) {
							userdevice.setpushstate(sqtdata[1]);
						} else if (sqtdata[0].equals("$@!ST$@!")) {
							userdevice.setstarttime(sqtdata[1]);
						} else if (sqtdata[0].equals("$@!U$@!")) {
							userdevice.setstatus(sqtdata[1]);
						} else if (sqtdata[0].equals("$@!T$@!")) {
							userdevice.setdeviceType(sqtdata[1]);
						} else if (sqtdata[0].equals("$@!IP$@!")) {
							userdevice.setdeviceIp(sqtdata[1]);
						}
					}
				}

				// The MAC comes from the key, not from the stored set.
				userdevice.setdeviceMac(key);
				userdeivceList.add(userdevice);
			}
		}
	}

	// set device user info to sharedprefence
	public static void setDeviceInfotosharedPrefs(deviceUtil device) {
		Set<String> deviceset = new HashSet<String>();
		SharedPreferences.Editor editor = devicesharedPrefs.edit();
		deviceset.add("$@!D$@!," + device.getdeviceId());
		deviceset.add("$@!N$@!," + device.getdevicename());
		deviceset.add("$@!NT$@!," + device.getdevicenettype());
		deviceset.add("$@!ET$@!," + device.getendtime());
		deviceset.add("$@!P$@!," + device.getpushstate());
		deviceset.add("$@!ST$@!," + device.getstarttime());
		deviceset.add("$@!U$@!," + device.getstatus());
		deviceset.add("$@!T$@!," + device.getdeviceType());
		deviceset.add("$@!IP$@!," + device.getdeviceIp());
		Log.e(TAG, "sharedPrefs device mac:" + device.getdeviceMac());
		editor.putStringSet(device.getdeviceMac(), deviceset);
		editor.commit();

	}

	// sharpreference rename existing device by device mac
	public static void device_rename(String deviceMac, String newname) {
		// Renames the first saved device with this MAC, renames every match in allowdeviceList,
		// and rewrites that device's full preference entry. An unknown MAC changes nothing.
		Set<String> deviceset = new HashSet<String>();
		for (deviceUtil userdevice : userdeivceList) {
			if (userdevice.getdeviceMac().equals(deviceMac)) {
				userdevice.setdevicename(newname);
				for (deviceUtil userdevice_inallow : allowdeviceList) {
					if (userdevice_inallow.getdeviceMac().equals(deviceMac)) {
						userdevice_inallow.setdevicename(newname);
					}
				}
				SharedPreferences.Editor editor = devicesharedPrefs.edit();
				deviceset.add("$@!D$@!," + userdevice.getdeviceId());
				deviceset.add("$@!N$@!," + userdevice.getdevicename());
				deviceset.add("$@!NT$@!," + userdevice.getdevicenettype());
				deviceset.add("$@!ET$@!," + userdevice.getendtime());
				deviceset.add("$@!P$@!," + userdevice.getpushstate());
				deviceset.add("$@!ST$@!," + userdevice.getstarttime());
				deviceset.add("$@!U$@!," + userdevice.getstatus());
				deviceset.add("$@!T$@!," + userdevice.getdeviceType());
				deviceset.add("$@!IP$@!," + userdevice.getdeviceIp());
				Log.e(TAG, "sharedPrefs device mac:" + userdevice.getdeviceMac());
				editor.putStringSet(userdevice.getdeviceMac(), deviceset);
				editor.commit();
				Log.d(TAG, "already rename device mac"
						+ "：" + deviceMac + "---> device name" + newname);
				break;
			}
		}
	}

	// rewrite sharedprefence by device list
	public static void setUserList(List<deviceUtil> userList) {
		// Preferences are emptied first so devices missing from userList disappear. The list is
		// replaced by a copy, and each device is then written again.
		userdeivceList.clear();
		SharedPreferences.Editor editor = devicesharedPrefs.edit();
		editor.clear();
		editor.commit();
		userdeivceList = new ArrayList<deviceUtil>(userList);
		for (deviceUtil device : userdeivceList) {
			setDeviceInfotosharedPrefs(device);
		}
	}

	// add device to all device list and sharedprefence by device object
	public static void addDeviceBydevice(deviceUtil device) {
		// There is no duplicate check: adding the same MAC twice gives two list entries but only
		// one preference entry.
		setDeviceInfotosharedPrefs(device);
		userdeivceList.add(device);
	}

	// delete device from all device list and sharedprefence by device object
	public static void removeDeviceBydeviceMac(
			String deviceMac) {
		Log.d(TAG, "remove device mac" + "："
				+ deviceMac);
		for (deviceUtil userdevice : userdeivceList) {
			if (userdevice.getdeviceMac().equals(deviceMac)) {
				// Breaking right after the remove ends the for-each loop, so the list is not
				// iterated again after the change.
				userdeivceList.remove(userdevice);
				SharedPreferences.Editor editor = devicesharedPrefs.edit();
				editor.remove(deviceMac);
				editor.commit();
				Log.d(TAG, "already remove device mac"
						+ "：" + deviceMac + "---> device id"
						+ userdevice.getdeviceId());
				break;
			}
		}
		removeDeviceBydevicemac_inallowlist(deviceMac);
	}

	// delete device from allow device list by device object
	private static void removeDeviceBydevicemac_inallowlist(
			String deviceMac) {
		// Removes only the first match, and breaks at once for the same reason.
		for (deviceUtil userdevice : allowdeviceList) {
			if (userdevice.getdeviceMac().equals(deviceMac)) {
				allowdeviceList.remove(userdevice);
				Log.e(TAG, "already remove device mac"
						+ "：" + deviceMac + "---> device id"
						+ userdevice.getdeviceId());
				break;
			}
		}
	}

	// search bond device notify service
	public void findService(List<BluetoothGattService> gattServices) {
		for (BluetoothGattService gattService : gattServices) {
			// 从当前循环所指向的服务中读取特征值列表
			if (gattService.getUuid().toString()
					.equalsIgnoreCase(UUID_SERVICE.toString())) {
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService
						.getCharacteristics();
				Log.i(TAG, "Count is:" + gattCharacteristics.size());

				// Loops through available Characteristics.
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

					if (gattCharacteristic.getUuid().toString()
							.equalsIgnoreCase(UUID_NOTIFY.toString())) {
						boolean isEnableNotification;
						Log.e(TAG, "-->service uuid:" + gattService.getUuid());
						Log.i(TAG, gattCharacteristic.getUuid().toString());
						mNotifyCharacteristic = gattCharacteristic;
						isEnableNotification = mBluetoothGatt
								.setCharacteristicNotification(
										gattCharacteristic, true);
						if (isEnableNotification) {
							List<BluetoothGattDescriptor> descriptorList = gattCharacteristic
									.getDescriptors();
							if (descriptorList != null
									&& descriptorList.size() > 0) {
								for (BluetoothGattDescriptor descriptor : descriptorList) {
									descriptor
											.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
									mBluetoothGatt.writeDescriptor(descriptor);
								}
							}
						}
						blerunHandler.sendMessageDelayed(
								blerunHandler.obtainMessage(2), 160);
						return;
					}
				}
				Log.e(TAG, "Notify Characteristic is null.");
			}
		}
	}

	// read error code from bond device
	@SuppressLint("DefaultLocale")
	private int get_backmsg_errocode(byte[] Recivedata, int offeset) {
		if (ble_epb.byteToHexString(Recivedata[offeset]).toUpperCase()
				.toUpperCase().equals("10")
				&& ble_epb.byteToHexString(Recivedata[offeset + 1])
						.toUpperCase().equals("00")) {
			return 0;
		} else if (ble_epb.byteToHexString(Recivedata[offeset]).toUpperCase()
				.toUpperCase().equals("11")
				&& ble_epb.byteToHexString(Recivedata[offeset + 1])
						.toUpperCase().equals("00")) {
			return 2;
		} else {
			return 1;

		}

	}

	// read message form bond device
	@SuppressLint("DefaultLocale")
	private void do_blebackdata_from_device(byte[] Recivedata) {
		// Every notification stops the timeout and marks the service idle before the header is
		// checked, even one that is then ignored.
		Stop_WaitTimeOutTask();
		run_process = 0;
		// Only frames starting with bytes FE and 10 are handled; byte 4 selects the command being
		// answered, and the result pair is at bytes 5 and 6.
		if (ble_epb.byteToHexString(Recivedata[0]).toUpperCase().toUpperCase()
				.equals("FE")
				&& ble_epb.byteToHexString(Recivedata[1]).toUpperCase()
						.toUpperCase().equals("10")) {
			switch (Recivedata[4]) {
			case 0x01: // open lock
				// Only results 0 and 1 are handled here; a result of 2 posts nothing.
				switch (get_backmsg_errocode(Recivedata, 5)) {
				case 0:
					blebackMsgHandler.sendMessageDelayed(
							blebackMsgHandler.obtainMessage(0), 0);
					Log.d(TAG, "open lock success!");
					break;
				case 1:
					blebackMsgHandler.sendMessageDelayed(
							blebackMsgHandler.obtainMessage(1), 0);
					Log.d(TAG, "open lock fail!");
					break;
				}

				break;

			case 0x02: // bond device
				switch (get_backmsg_errocode(Recivedata, 5)) {
				case 0:
					blebackMsgHandler.sendMessageDelayed(
							blebackMsgHandler.obtainMessage(2), 0);
					Log.d(TAG, "bond device success!");
					break;
				case 1:
					blebackMsgHandler.sendMessageDelayed(
							blebackMsgHandler.obtainMessage(5), 0);
					Log.d(TAG, "bond device fail!");
					break;
				case 2:
					blebackMsgHandler.sendMessageDelayed(
							blebackMsgHandler.obtainMessage(5), 0);
					Log.d(TAG, "bond device fail!");
					break;
				}
				break;
			case 0x03: // into management mode
				switch (get_backmsg_errocode(Recivedata, 5)) {
				case 0:
					blebackMsgHandler.sendMessageDelayed(
							blebackMsgHandler.obtainMessage(7), 0);
					Log.d(TAG, "into managment success!");
					break;
				case 1:
					blebackMsgHandler.sendMessageDelayed(
							blebackMsgHandler.obtainMessage(8), 0);
					Log.d(TAG, "into managment fail!");
					break;
				}
				break;
			case 0x04: // management mode add card
				// mg_mode 0 means this reply confirms entering add-card mode; mg_mode 1 means it
				// reports a card that was presented.
				if (mg_mode == 0) {
					switch (get_backmsg_errocode(Recivedata, 5)) {
					case 0:
						mg_mode = 1;
						blebackMsgHandler.sendMessageDelayed(
								blebackMsgHandler.obtainMessage(9), 0);
						Log.d(TAG, "device into add card mode success!");
						break;
					case 1:
						mg_mode = 0;
						blebackMsgHandler.sendMessageDelayed(
								blebackMsgHandler.obtainMessage(10), 0);
						Log.d(TAG, "device into add card mode fail!");
						break;
					}
				} else if (mg_mode == 1) {
					Log.e(TAG, ble_epb.bytesToHexString(Recivedata));
					if (ble_epb.byteToHexString(Recivedata[5]).toUpperCase()
							.equals("10")
							&& ble_epb.byteToHexString(Recivedata[6])
									.toUpperCase().equals("00")) {
						// success
						if (Recivedata.length >= 10) {
							// Big-endian number from bytes 8 and 9: 0x01 and 0x2C give 1*256 + 44
							// = 300. A success frame shorter than 10 bytes posts nothing.
							int number = (Recivedata[8] & 0xFF) * 256
									+ (Recivedata[9] & 0xFF);
							Log.d(TAG, "success add new card:" + blereturnResult);
							// Byte 7 must be 01 for the number to be used; otherwise "illegal" is
							// reported, which blebackMsgHandler sends with eMsg "repeat".
							if (ble_epb.byteToHexString(Recivedata[7])
									.toUpperCase().equals("01")) {
								blereturnResult = String.valueOf(number);
							} else {
								blereturnResult = "illegal";
							}
							blebackMsgHandler.sendMessageDelayed(
									blebackMsgHandler.obtainMessage(13), 0);
							Log.d(TAG, "success add new card:" + blereturnResult);
						}
					} else if (ble_epb.byteToHexString(Recivedata[5])
							.toUpperCase().equals("11")
							&& ble_epb.byteToHexString(Recivedata[6])
									.toUpperCase().equals("00")) {
						// Result 11 00 ends add-card mode with WAIT_ADDOUTTIME; any other result
						// ends it with EXITADDCARMODE.
						mg_mode = 0;
						blebackMsgHandler.sendMessageDelayed(
								blebackMsgHandler.obtainMessage(15), 0);
					} else {
						mg_mode = 0;
						blebackMsgHandler.sendMessageDelayed(
								blebackMsgHandler.obtainMessage(14), 0);
						Log.d(TAG, "add new card fail");

					}

				}

				break;
			case 0x05: // management mode delet card
				if (mg_mode == 0) {
					switch (get_backmsg_errocode(Recivedata, 5)) {
					case 0:
						mg_mode = 2;
						blebackMsgHandler.sendMessageDelayed(
								blebackMsgHandler.obtainMessage(11), 0);
						Log.d(TAG, "device into delet card mode success!");
						break;
					case 1:
						blebackMsgHandler.sendMessageDelayed(
								blebackMsgHandler.obtainMessage(12), 0);
						Log.d(TAG, "device into delet card mode fail!");
						break;
					}
				} else if (mg_mode == 2) { // delet card
					if (ble_epb.byteToHexString(Recivedata[5]).toUpperCase()
							.equals("10")
							&& ble_epb.byteToHexString(Recivedata[6])
									.toUpperCase().equals("00")) {
						// success
						int number = (Recivedata[8] & 0xFF) * 256
								+ (Recivedata[9] & 0xFF);
						if (ble_epb.byteToHexString(Recivedata[7]).toUpperCase()
								.equals("01")) {
							blereturnResult = String.valueOf(number);
						} else {
							blereturnResult = "illegal";
						}
						blebackMsgHandler.sendMessageDelayed(
								blebackMsgHandler.obtainMessage(16), 0);
						Log.d(TAG, "success delet new card:" + blereturnResult);
					} else if (ble_epb.byteToHexString(Recivedata[5])
							.toUpperCase().equals("11")
							&& ble_epb.byteToHexString(Recivedata[6])
									.toUpperCase().equals("00")) {
						mg_mode = 0;
						blebackMsgHandler.sendMessageDelayed(
								blebackMsgHandler.obtainMessage(18), 0);
					} else {
						blebackMsgHandler.sendMessageDelayed(
								blebackMsgHandler.obtainMessage(17), 0);
						Log.d(TAG, "add delet card fail");
					}

				}

				break;
			case 0x06:
				// Replies to the password, delete-by-number and exit-mode frames only reset
				// mg_mode and produce no broadcast.
				mg_mode = 0;
				break;
			case 0x07:
				mg_mode = 0;
				break;
			case 0x08:
				mg_mode = 0;
				break;
			case 0x09:
				mg_mode = 0;
				break;
			case 0x10: // exit management mode
				switch (get_backmsg_errocode(Recivedata, 5)) {
				case 1:
					Log.d(TAG, "exit managment mode");
					break;
				}
				// Whatever the result, exiting management mode ends in message 19.
				blebackMsgHandler.sendMessageDelayed(
						blebackMsgHandler.obtainMessage(19), 0);
				break;
			}
		}
	}

	// handler send message to run control service
	@SuppressLint({ "HandlerLeak", "InlinedApi" })
	public final Handler blerunHandler = new Handler(Looper.getMainLooper()) {
		// Runs on the main looper, like blebackMsgHandler and the receivers; the background scan
		// task runs on its own Timer thread.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// connect to the target device
				if (run_process == 2) {
					// A bond connects to the device chosen during the scan; all other operations
					// connect to connectDeviceMac.
					if (bondselecDevice != null)
						connect(bondselecDevice.getdeviceMac());
				} else {
					connect(connectDeviceMac);
				}
				break;
			case 2:
				switch (run_process) {
				// open lock run process
				case 1:
					runchild_process = 1;
					BluetoothSendStringToRemoteDevice(ble_epb
							.PackunLockbuf(userId, "06"));
					Log.d(TAG, "send lock data to ble device...");
					break;
				// bond setting run process
				case 2:
					runchild_process = 1;
					// BOND_CONNECT tells the UI the device is connected before the binding frame
					// is written.
					SendBroadcastReceiver(bleCommand.BOND_CONNECT, null);
					BluetoothSendStringToRemoteDevice(ble_epb
							.Packbindingbuf(userId));
					break;
				// into managment mode run process
				case 3:
					BluetoothSendStringToRemoteDevice(ble_epb
							.Packintomgmodebuf(userId));
					Log.d(TAG, "send into managent data to ble device...");
					break;
				// add new user card
				case 4:
					// These frames go over the connection kept open by management mode, so they
					// are sent only while mg_status is still true.
					if (mg_status) {
						BluetoothSendStringToRemoteDevice(ble_epb
								.PackintoaddcardModedebuf());
						Log.d(TAG,
								"send into add card mode data to ble device...");
					} else {
						runchild_process = 0;
						Log.d(TAG, "device disconnect cannot operate.");
					}
					break;
				case 5:
					if (mg_status) {
						BluetoothSendStringToRemoteDevice(ble_epb
								.PackintodeletcardModedebuf());
						Log.d(TAG,
								"send into delet card mode data to ble device...");
					} else {
						runchild_process = 0;
						Log.d(TAG, "device disconnect cannot operate.");
					}
					break;
				case 6:
					if (mg_status) {
						BluetoothSendStringToRemoteDevice(ble_epb
								.PackintoadduserPasswordbuf(pramString));
						Log.d(TAG,
								"send into delet card mode data to ble device...");
					} else {
						runchild_process = 0;
						Log.d(TAG, "device disconnect cannot operate.");
					}
					break;
				case 7:
					if (mg_status) {
						BluetoothSendStringToRemoteDevice(ble_epb
								.PackintodeletuserPasswordbuf(pramString));
						Log.d(TAG,
								"send into delet card mode data to ble device...");
					} else {
						runchild_process = 0;
						Log.d(TAG, "device disconnect cannot operate.");
					}
					break;
				case 8:
					if (mg_status) {
						BluetoothSendStringToRemoteDevice(ble_epb
								.PackintodeletuserBynumberbuf(pramString));
						Log.d(TAG,
								"send into delet user by usermuber data to ble device...");
					} else {
						runchild_process = 0;
						Log.d(TAG, "device disconnect cannot operate.");
					}
					break;
				case 9: // exit any mode
					if (mg_status) {
						BluetoothSendStringToRemoteDevice(ble_epb
								.PackintoexitAnyModedebuf());
						Log.d(TAG, "exit any mode data to ble device...");
					} else {
						runchild_process = 0;
						Log.d(TAG, "device disconnect cannot operate.");
					}
					break;
				case 10: // exit management mode run process
					// No mg_status check here, because EXIT_MGMODE cleared it just before posting.
					BluetoothSendStringToRemoteDevice(ble_epb
							.PackintoexitMgModedebuf());
					runchild_process = 0;
					Log.d(TAG, "device exit management mode");
					break;
				}
				break;
			}
		}
	};

	// handler send message to run result service
	@SuppressLint("HandlerLeak")
	public final Handler blebackMsgHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Handles the result codes posted by the GATT callback, the scan callbacks and
			// do_blebackdata_from_device.
			JSONObject bonddevice = null;
			JSONObject reslut = null;
			switch (msg.what) {
			case 0:
				Stop_WaitTimeOutTask();
				disconnect();
				SendBroadcastReceiver(bleCommand.OPEN_SUCCESS, openway);
				run_process = 0;
				runchild_process = 0;
				start_ScanbackGround();
				// Only a successful open blocks the next open, for 4 s.
				creat_nextopenlockTimeTask(4000);
				break;
			case 1:
				Stop_WaitTimeOutTask();
				disconnect();
				SendBroadcastReceiver(bleCommand.OPEN_FAIL, openway);
				run_process = 0;
				runchild_process = 0;
				start_ScanbackGround();
				break;
			case 2:
				Stop_WaitTimeOutTask();
				disconnect();
				bonddevice = new JSONObject();
				try {
					// The success value is JSON with deviceId, devicemac and devicetype, taken
					// from bondselecDevice.
					bonddevice.put("deviceId", bondselecDevice.getdeviceId());
					bonddevice.put("devicemac", bondselecDevice.getdeviceMac());
					bonddevice.put("devicetype",
							bondselecDevice.getdeviceType());
					SendBroadcastReceiver(bleCommand.BOND_SUCCESS, bonddevice.toString());
				} catch (JSONException e) {
					SendBroadcastReceiver(bleCommand.BOND_FAIL, null);
					e.printStackTrace();
				}
				start_ScanbackGround();
				run_process = 0;
				runchild_process = 0;
				break;
			case 3:
				// Raised during the scan, before any connection exists, so nothing is
				// disconnected.
				Stop_WaitTimeOutTask();
				run_process = 0;
				start_ScanbackGround();
				SendBroadcastReceiver(bleCommand.BOND_REAPT, null);
				break;
			case 5:
				Stop_WaitTimeOutTask();
				run_process = 0;
				runchild_process = 0;
				disconnect();
				start_ScanbackGround();
				SendBroadcastReceiver(bleCommand.BOND_NOPERMISSION, null);
				break;
			case 7:
				Stop_WaitTimeOutTask();
				// The connection stays open and background scanning stays off, so the card and
				// password commands can use it.
				mg_status = true;
				SendBroadcastReceiver(bleCommand.ENT_MGMODE_SUCCESS, null);
				run_process = 0;
				break;
			case 8:
				Stop_WaitTimeOutTask();
				disconnect();
				SendBroadcastReceiver(bleCommand.ENT_MGMODE_FAIL, null);
				run_process = 0;
				start_ScanbackGround();
				break;
			case 9:
				// Cases 9 to 12 keep the connection and only report whether card mode was entered.
				SendBroadcastReceiver(bleCommand.ENT_ADDCARMODE_SUCCESS, null);
				run_process = 0;
				break;
			case 10:
				SendBroadcastReceiver(bleCommand.ENT_ADDCARMODE_FAIL, null);
				run_process = 0;
				break;
			case 11:
				SendBroadcastReceiver(bleCommand.ENT_DELETCARMODE_SUCCESS, null);
				run_process = 0;
				break;
			case 12:
				SendBroadcastReceiver(bleCommand.ENT_DELETCARMODE_FAIL, null);
				run_process = 0;
				break;
			case 13:
				// The value is JSON with eMsg "ok" or "repeat" and the number; run_process was
				// already zeroed when the reply was parsed.
				if (!blereturnResult.equals("illegal")) {
					try {
						reslut = new JSONObject();
						reslut.put("eMsg", "ok");
						reslut.put("number", blereturnResult);
						Log.i(TAG, "json:" + reslut.toString());
						SendBroadcastReceiver(bleCommand.ADDNEW_CARD, reslut.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						reslut = new JSONObject();
						reslut.put("eMsg", "repeat");
						reslut.put("number", blereturnResult);
						SendBroadcastReceiver(bleCommand.ADDNEW_CARD, reslut.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				break;
			case 14:
				SendBroadcastReceiver(bleCommand.EXITADDCARMODE, null);
				mg_mode = 0;
				run_process = 0;
				break;
			case 15:
				SendBroadcastReceiver(bleCommand.WAIT_ADDOUTTIME, null);
				mg_mode = 0;
				break;
			case 16:
				if (!blereturnResult.equals("illegal")) {
					try {
						reslut = new JSONObject();
						reslut.put("eMsg", "ok");
						reslut.put("number", blereturnResult);
						Log.i(TAG, "json:" + reslut.toString());
						SendBroadcastReceiver(bleCommand.DELET_CARD_SUCCESS, reslut.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						reslut = new JSONObject();
						reslut.put("eMsg", "repeat");
						reslut.put("number", blereturnResult);
						SendBroadcastReceiver(bleCommand.DELET_CARD_SUCCESS, reslut.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				break;
			case 17:
				SendBroadcastReceiver(bleCommand.EXITDELETCARMODE, null);
				mg_mode = 0;
				run_process = 0;
				break;
			case 18:
				SendBroadcastReceiver(bleCommand.WAIT_DELETOUTTIME, null);
				mg_mode = 0;
				run_process = 0;
				break;
			case 19:
				// Resets all management state, closes the connection and resumes background
				// scanning after an exit or an unexpected drop.
				mg_status = false;
				mg_mode = 0;
				run_process = 0;
				disconnect();
				SendBroadcastReceiver(bleCommand.ACCIDENT_DISCNT, null);
				start_ScanbackGround();
				break;
			}
		}
	};

	// ble start search device
	private void startLeScan() {
		// mScanning is set before the enabled check, so with Bluetooth off the flag still reads
		// true and later start calls are skipped until stopLeScan clears it.
		if (!mScanning) {
			mScanning = true;
			if (mBluetoothAdapter.isEnabled()) {
				if (Android_SDK_Ver >= 20) {
					mScanner = mBluetoothAdapter.getBluetoothLeScanner();
					mScanner.startScan(mLe20ApiScanCallback);
				} else {
					mBluetoothAdapter.startLeScan(mLeScanCallback);
				}
			}
		}
	}

	// ble stop search device
	private void stopLeScan() {
		if (mScanning) {
			mScanning = false;
			if (mBluetoothAdapter.isEnabled()) {
				if (Android_SDK_Ver >= 20) {
					// The scanner is fetched again from the adapter rather than taken from the one
					// stored at start.
					mScanner = mBluetoothAdapter.getBluetoothLeScanner();
					mScanner.stopScan(mLe20ApiScanCallback);
				} else {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
			}
		}
	}

	// background scan on a 100 ms timer: toggles scanning every Search_time
	// ticks, which starts at 20 and grows by Search_increment while below 60
	private void start_ScanbackGround() {
		// Only one timer exists at a time, so a second call while it runs does nothing.
		if (ScanTimer == null) {
			ScanTimer = new Timer();
			ScanTaskTimer = new TimerTask() {
				@Override
				public void run() {
					// With Search_time 20, ticks one to 21 raise the counter to 21, and the 22nd
					// tick, about 2.2 s in, toggles. While busy or bond searching, the counter
					// stays above the limit, so the toggle happens on the first idle tick.
					if (Search_TimerCnt > Search_time) {
						if (run_process == 0 && bleScan_Mode == 0) {
							if (!is_screen_status) {
								// Crossings one to five with the screen off raise the count to 5,
								// and the sixth stops scanning and clears the allowed devices.
								// Scanning then stays off until screen-on or a new start command.
								if (screenoff_scancnt >= 5) {
									screenoff_scancnt = 0;
									stopLeScan();
									stop_ScanbackGround();
									Search_time = 20;
									Search_TimerCnt = 0;
									allowdeviceList.clear();
									Log.e(TAG, "stop scan around ble device.");
									is_scan = false;
									return;
								} else {
									screenoff_scancnt++;
								}
							} else {
								screenoff_scancnt = 0;
							}
							Search_TimerCnt = 0;
							is_scan = true;
							if (!mScanning) {
								// Each new scan starts with bleepd's search and result lists
								// cleared.
								bleepd.clearsearchdeviceList();
								bleepd.clearresultdeviceList();
								startLeScan();
								if (Search_time < 60) {
									Search_time += Search_increment;
								}
							} else {
								stopLeScan();
							}
						}
					} else {
						Search_TimerCnt++;
					}
				}
			};
			ScanTimer.schedule(ScanTaskTimer, 100, 100);
		}
	}

	// stop search device backgroud thread
	private void stop_ScanbackGround() {
		// Only the timer is stopped; an active LE scan continues unless stopLeScan is also called,
		// which is why the callers call both.
		try {
			if (ScanTimer != null) {
				ScanTimer.cancel();
				ScanTimer = null;
			}
			if (ScanTaskTimer != null) {
				ScanTaskTimer.cancel();
				ScanTaskTimer = null;
			}
		} catch (Exception e) {

		}
	}

	// ble connect to remote device
	@SuppressLint("InlinedApi")
	public boolean connect(final String address) {
		// When the adapter is missing it is fetched again, but this attempt still returns false.
		if (mBluetoothAdapter == null || address == null) {
			if (mBluetoothAdapter == null) {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
			Log.w(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect parameter to false.
		// autoConnect设为false，直接连接设备

		if (mBluetoothGatt != null) {
			// Any earlier connection is closed first, so only one GATT client exists at a time.
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		// True only means an attempt started; its outcome arrives in onConnectionStateChange.
		return true;
	}

	// ble disconnect from remtoe device
	@SuppressLint("InlinedApi")
	private void disconnect() {
		// Disconnects and closes, ignoring errors, and clears the field so a later connect starts
		// fresh.
		if (mBluetoothAdapter != null) {
			if (mBluetoothGatt != null) {
				Log.d(TAG, "disconnected remote ble device.");
				try {
					mBluetoothGatt.disconnect();
					mBluetoothGatt.close();
				} catch (Exception e) {

				}
				mBluetoothGatt = null;
			} else {
				Log.d(TAG, "remote ble device already disconnect.");
			}
		} else {
			Log.d(TAG, "bluetooth adapter is invalable.");
		}
	}

	// send command to remote device
	private void BluetoothSendStringToRemoteDevice(String strValue) {
		// Input is space-separated hex bytes: "A1 0B" becomes 0xA1 and 0x0B, with the cast keeping
		// the low eight bits of 161. A token that is not hex throws NumberFormatException.
		String[] strdata = strValue.trim().split(" ");
		byte[] srtbyte = new byte[strdata.length];
		for (int i = 0; i < strdata.length; i++) {
			srtbyte[i] = (byte) Integer.parseInt(strdata[i], 16);
		}
		if (srtbyte.length > 0) {
			if (mBluetoothGatt != null) {
				// write to characteristic
				mNotifyCharacteristic.setValue(srtbyte);
				mBluetoothGatt.writeCharacteristic(mNotifyCharacteristic);

			} else {
				Log.e(TAG, "Bluetooth Gatt is null.");
			}
		}
	}

	/**
	 * Screen-on open path. It forces openway to "02"; with several devices in range it does
	 * nothing and broadcasts nothing, and with none it reports OPEN_NODEVICE and restarts
	 * scanning.
	 */
	private void open_lock() {
		if (allow_openlock) {
			if (run_process == 0) {
				if (allowdeviceList.size() == 1) {
					openway = "02";
					stop_ScanbackGround();
					stopLeScan();
					connectDeviceMac = allowdeviceList.get(0).getdeviceMac();
					run_process = 1;
					blerunHandler.sendMessageDelayed(
							blerunHandler.obtainMessage(1), 0);
					// set task out time
					Creat_WaitTimeOutTask(4000);
				} else if (allowdeviceList.size() == 0) {
					Log.d(TAG, "no device to oprate.");
					SendBroadcastReceiver(bleCommand.OPEN_NODEVICE, openway);
					start_ScanbackGround();
				}
			} else {
				Log.d(TAG, "device busy.");
				SendBroadcastReceiver(bleCommand.DEVICE_BUSY, openway);
			}
		} else {
			Log.d(TAG, "device busy.");
			SendBroadcastReceiver(bleCommand.DEVICE_BUSY, openway);
		}
	}

	// returns the mac if the device is in the allow list, otherwise ""
	public String getDeviceMacfromallowdeviceList(String deviceMac) {
		// The comparison is an exact, case-sensitive string match against the MACs in range.
		for (deviceUtil device : allowdeviceList) {
			if (device.getdeviceMac().equals(deviceMac)) {
				return deviceMac;
			}
		}
		return "";
	}

	// filter for bluetooth adapter state and screen on/off broadcasts
	private IntentFilter makeFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		return filter;
	}

	private void registerBluetoothAdapterStateBroadcastReciver() {
		this.registerReceiver(BluetoothAdpterStateReceiver, makeFilter());
	}

	private void unregisterBluetoothAdapterStateBroadcastReciver() {
		this.unregisterReceiver(BluetoothAdpterStateReceiver);
	}

	// check bond device is connect ?
	private void check_ble_connected() {
		// Closes the current GATT object when the adapter reports any GATT profile connection.
		if (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
			}
		}
	}

	// define bluetooth adapter state receiver
	private BroadcastReceiver BluetoothAdpterStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive---------");
			String action = intent.getAction();
			// Adapter state changes are only logged. Screen changes drive auto-open and the
			// background scan.
			switch (action) {
			case BluetoothAdapter.ACTION_STATE_CHANGED:
				int blueState = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, 0);
				switch (blueState) {
				case BluetoothAdapter.STATE_TURNING_ON:
					Log.d(TAG, "onReceive---------STATE_TURNING_ON");
					break;
				case BluetoothAdapter.STATE_ON:
					Log.d(TAG, "onReceive---------STATE_ON");

					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					Log.d(TAG, "onReceive---------STATE_TURNING_OFF");

					break;
				case BluetoothAdapter.STATE_OFF:
					Log.d(TAG, "onReceive---------STATE_OFF");

					break;
				case BluetoothAdapter.STATE_CONNECTED:
					Log.d(TAG, "BluetoothAdapter---------STATE_CONNECTED");
					return;
				case BluetoothAdapter.STATE_CONNECTING:
					Log.d(TAG, "BluetoothAdapter---------STATE_CONNECTING");
					return;
				}
				break;
			case Intent.ACTION_SCREEN_ON:
				// Ignored in management mode so the open connection is left alone.
				if (!mg_status) {
					Log.d(TAG, "screen on");
					is_screen_status = true;
					// If background scanning had stopped, the "onScreen" setting starts a 4 s
					// polling open before scanning resumes. If it is still scanning, a single
					// device in range is opened at once.
					if (!is_scan) {
						if (sharedPrefs.getBoolean("onScreen", false)) {

							if (openlockTimerTask == null) {
								openlockTimerTask = new OpenLockTimerTask(4000,
										500);
								openlockTimerTask.start();
							}
						}
						start_ScanbackGround();
					} else {
						if (sharedPrefs.getBoolean("onScreen", false)) {
							if (allowdeviceList.size() == 1) {
								SendBroadcastReceiver(bleCommand.IS_POWERON, "");
								open_lock();
							}
						}
					}
				}
				break;
			case Intent.ACTION_SCREEN_OFF:
				Log.d(TAG, "screen off");
				// Scanning continues; the timer stops itself after five more toggles.
				is_screen_status = false;
				break;
			}
		}
	};

	// get check after next execuse open lock
	private void creat_nextopenlockTimeTask(long outTime) {
		// Opens are blocked even when a delay timer already exists, and only the first call
		// creates one.
		allow_openlock = false;
		if (nextAllow_OpenTimeTask == null) {
			nextAllow_OpenTimeTask = new NexOpenLock_DelayTimeTask(outTime, 1000);
			nextAllow_OpenTimeTask.start();
		}
	}

	private void Creat_WaitTimeOutTask(long outTime) {
		// A call while a timeout is running keeps the old deadline.
		if (proccess_outtime == null) {
			proccess_outtime = new OutTimeTask(outTime, 1000);
			proccess_outtime.start();
		}
	}

	private void Stop_WaitTimeOutTask() {
		if (proccess_outtime != null) {
			proccess_outtime.cancel();
			proccess_outtime = null;
		}
	}

	// app recive thread send broadcast signal to ui define boradcast
	public void SendBroadcastReceiver(int Instruction_type, String value) {
		// Result broadcast with the same "type" and "value" extras as commands, limited to this
		// app's package.
		Intent intent = new Intent();
		intent.setAction("android.intent.action.velroza.blereturn");
		intent.putExtra("type", Instruction_type);
		intent.putExtra("value", value);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void unRegitserServiceConfig() {
		unregisterBluetoothAdapterStateBroadcastReciver();
		unRegisterLockReciver();
		// Clearing the saved list makes the next start reload it from preferences.
		userdeivceList.clear();
		isRun = false;
		bluetoothManager = null;
	}

	// destory service to clear anything
	@Override
	public void onDestroy() {
		Log.d(TAG, "ble service stop...");
		// Timers and scanning are stopped before the connection is closed, and receivers are
		// unregistered only when init registered them.
		stop_ScanbackGround();
		Stop_WaitTimeOutTask();
		stopLeScan();
		disconnect();
		if (isRun) {
			unRegitserServiceConfig();
		}
		super.onDestroy();
	}

}
