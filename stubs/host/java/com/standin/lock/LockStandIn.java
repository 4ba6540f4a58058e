// Stands in for the BLE door lock, behind Robolectric's Bluetooth shadows: it advertises the scan
// record ble_epb parses, accepts GATT connections, offers service fee7 / characteristic fec6 and
// answers each frame written to it from its own state (admin, cards, passwords).
package com.standin.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class LockStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	public static final UUID SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTERISTIC = UUID.fromString("0000fec6-0000-1000-8000-00805f9b34fb");
	private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int ADD_CARDS = 4, DELETE_CARDS = 5;

	private final String mac;
	private final int type;
	private final Handler main = new Handler(Looper.getMainLooper());
	private String admin;
	private final Map<String, Integer> cards = new LinkedHashMap<String, Integer>();
	private final Set<String> passwords = new LinkedHashSet<String>();
	private int opens;
	// the current connection and its session state
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic characteristic;
	private boolean managing;
	private int mode;

	/** mac like "C8:FD:19:00:00:01" (upper case); type 1 or 2 (scan record byte 0x31 / 0x32). */
	public LockStandIn(String mac, int type) {
		this.mac = mac;
		this.type = type;
	}

	/** A lock already bound: its admin is this user id (the phone number), as a bind frame from them would set. */
	public LockStandIn boundTo(String user) {
		admin = user;
		return this;
	}

	/** Comes into range: every scan started from now on (and any running one) sees it. */
	public LockStandIn advertise() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(this);
		byte[] record = new byte[31];
		byte[] head = { 2, 1, 6, 3, 3, (byte) 0xE7, (byte) 0xFE, 18, (byte) 0xFF };
		System.arraycopy(head, 0, record, 0, head.length);
		record[16] = (byte) (0x30 + type);
		record[17] = 0x5a;
		record[18] = 0x59;
		for (int i = 0; i < 6; i++)
			record[19 + i] = (byte) Integer.parseInt(mac.substring(3 * i, 3 * i + 2), 16);
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
		ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
		scanner.addScanResult(result);
		for (ScanCallback callback : scanner.getScanCallbacks())
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		return this;
	}

	/** Called by Robolectric when the app calls connectGatt on this lock's device. */
	@Override
	public void onNewGattConnection(final BluetoothGatt newGatt) {
		final ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
		final BluetoothGattCallback appCallback = shadow.getGattCallback();
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		c.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(c);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(c);
		// passes everything on to the app's callback; a written frame is also answered
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
					managing = false;
					mode = 0;
				}
				appCallback.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				appCallback.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				appCallback.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
				appCallback.onCharacteristicWrite(g, ch, status);
				byte[] answer = answer(shadow.getLatestWrittenBytes());
				if (answer != null)
					send(answer);
			}
		});
		gatt = newGatt;
		app = appCallback;
		characteristic = c;
		managing = false;
		mode = 0;
		main.post(new Runnable() {
			public void run() {
				shadow.notifyConnection(mac);
			}
		});
	}

	/** A card held to the lock: reported to the app while in add-card or delete-card mode. */
	public boolean swipeCard(String card) {
		if (mode == 0)
			return false;
		Integer number = cards.get(card);
		boolean legal = mode == ADD_CARDS ? number == null : number != null;
		if (mode == ADD_CARDS && legal) {
			number = 1;
			while (cards.containsValue(number))
				number++;
			cards.put(card, number);
		} else if (legal) {
			cards.remove(card);
		} else if (number == null) {
			number = 0;
		}
		return send(new byte[] { (byte) 0xFE, 0x10, 0, 10, (byte) mode, 0x10, 0, (byte) (legal ? 1 : 0),
				(byte) (number >> 8), (byte) (int) number });
	}

	public String admin() {
		return admin;
	}

	/** Card -> user number. */
	public Map<String, Integer> cards() {
		return new LinkedHashMap<String, Integer>(cards);
	}

	public Set<String> passwords() {
		return new LinkedHashSet<String>(passwords);
	}

	public int opens() {
		return opens;
	}

	// FE 10 len_h len_l cmd payload -> FE 10 00 07 cmd 10 00 (done) or another code pair (refused)
	private byte[] answer(byte[] frame) {
		if (frame == null || frame.length < 5 || frame[0] != (byte) 0xFE || frame[1] != 0x10)
			return null;
		int cmd = frame[4];
		String text = new String(frame, 5, frame.length - 5, StandardCharsets.UTF_8);
		boolean done;
		byte refused = 0x01;
		switch (cmd) {
		case 0x01: // unlock: user id then the delay byte
			opens++;
			done = true;
			break;
		case 0x02: // bind: the first user becomes the admin
			if (admin == null)
				admin = text;
			done = admin.equals(text);
			refused = 0x11;
			break;
		case 0x03:
			done = managing = text.equals(admin);
			break;
		case ADD_CARDS:
		case DELETE_CARDS:
			done = managing;
			if (done)
				mode = cmd;
			break;
		case 0x06:
			done = managing && passwords.add(text);
			break;
		case 0x07:
			done = managing && passwords.remove(text);
			break;
		case 0x08:
			done = managing && frame.length >= 7 && cards.values().remove((frame[5] & 0xFF) * 256 + (frame[6] & 0xFF));
			break;
		case 0x09:
			done = managing;
			mode = 0;
			break;
		case 0x10:
			done = managing;
			managing = false;
			mode = 0;
			break;
		default:
			return null;
		}
		return new byte[] { (byte) 0xFE, 0x10, 0, 7, (byte) cmd, done ? 0x10 : refused, 0 };
	}

	// notifies the app of a frame on the characteristic, on the main looper, while connected
	private boolean send(final byte[] frame) {
		final BluetoothGatt g = gatt;
		final BluetoothGattCallback callback = app;
		final BluetoothGattCharacteristic c = characteristic;
		if (g == null || !((ShadowBluetoothGatt) Shadow.extract(g)).isConnected())
			return false;
		main.post(new Runnable() {
			public void run() {
				if (((ShadowBluetoothGatt) Shadow.extract(g)).isConnected()) {
					c.setValue(frame);
					callback.onCharacteristicChanged(g, c);
				}
			}
		});
		return true;
	}
}
