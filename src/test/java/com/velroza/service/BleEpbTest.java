/*
 * Checks ble_epb's command framing, scan-record filtering and bond selection under Robolectric.
 * record builds a 31-byte advertisement. In it, byte 16 is the ASCII digit of the lock type, bytes
 * 17 and 18 are "ZY" and bytes 19 to 24 hold the MAC. keys makes deviceUtil entries that share one
 * MAC but carry the given ids. Each test feeds these to a fresh ble_epb and checks the lists or
 * codes it returns.
 */
package com.velroza.service;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleEpbTest {
	private static final String MAC = "C8:FD:19:00:00:01", ID = "JY01;JY220989371711489;C8FD19000001";

	// the advertisement a lock sends: flags, service fee7, maker data with type, "ZY" and its MAC
	private static byte[] record(String macHex, int type) {
		byte[] r = new byte[31];
		// Fields are length-prefixed: 2,1,6 is the flags field; 3,3,E7,FE lists the 16-bit service
		// fee7 low byte first. 18,FF opens a manufacturer field whose 17 data bytes run from index
		// 9 to 25, with 9 to 15 left zero.
		System.arraycopy(new byte[] { 2, 1, 6, 3, 3, (byte) 0xE7, (byte) 0xFE, 18, (byte) 0xFF }, 0, r, 0, 9);
		// 0x30 plus the type gives its ASCII digit, so type 1 writes '1'.
		r[16] = (byte) (0x30 + type);
		r[17] = 0x5a;
		r[18] = 0x59;
		for (int i = 0; i < 6; i++)
			r[19 + i] = (byte) Integer.parseInt(macHex.substring(2 * i, 2 * i + 2), 16);
		return r;
	}

	private static List<deviceUtil> keys(String... ids) {
		List<deviceUtil> l = new ArrayList<deviceUtil>();
		for (String id : ids) {
			deviceUtil d = new deviceUtil();
			d.setdeviceId(id);
			d.setdeviceMac(MAC);
			l.add(d);
		}
		return l;
	}

	@Test // frame packing: FE 10, total length, command, payload
	public void frames() {
		// In the last case the length field is the passed length plus 5: 295 gives 300, written 01
		// 2c.
		String[][] f = { { "FE 10 00 11 01 31 33 06", ble_epb.PackunLockbuf("31 33", "06") },
				{ "FE 10 00 10 02 31", ble_epb.Packbindingbuf("31") }, { "FE 10 00 10 03 31", ble_epb.Packintomgmodebuf("31") },
				{ "FE 10 00 05 04", ble_epb.PackintoaddcardModedebuf() }, { "FE 10 00 05 05", ble_epb.PackintodeletcardModedebuf() },
				{ "FE 10 00 0b 06 31 32", ble_epb.PackintoadduserPasswordbuf("31 32") },
				{ "FE 10 00 0b 07 31 32", ble_epb.PackintodeletuserPasswordbuf("31 32") },
				{ "FE 10 00 07 08 01 2c", ble_epb.PackintodeletuserBynumberbuf("01 2c") },
				{ "FE 10 00 05 09", ble_epb.PackintoexitAnyModedebuf() }, { "FE 10 00 05 10", ble_epb.PackintoexitMgModedebuf() },
				{ "FE 10 01 2c 0a x", ble_epb.Packsenddata("0a", "x", 295) } };
		// Each built frame is trimmed so trailing whitespace doesn't affect the comparison.
		for (String[] p : f)
			assertEquals(p[0], p[1].trim());
	}

	@Test // scan records: a key's lock passes with its own MAC in the record and a signal above -90; kept two sweeps unseen, then dropped
	public void inRange() {
		ble_epb p = new ble_epb();
		byte[] r = record("C8FD19000001", 1);
		byte[] foreign = r.clone();
		foreign[17] = 0x5b;
		List<deviceUtil> mine = keys(ID);
		// A scan from another address is rejected even though the record carries the key's MAC.
		assertEquals(0, p.getresultdeviceList("C8:FD:19:00:00:02", -50, r, mine).size());
		// The threshold is strict: -90 fails here while -89 passes below.
		assertEquals(0, p.getresultdeviceList(MAC, -90, r, mine).size());
		// Cut to 24 bytes, the record loses its last MAC byte at index 24.
		assertEquals(0, p.getresultdeviceList(MAC, -50, Arrays.copyOf(r, 24), mine).size());
		// Byte 17 changed from 'Z' to '[' so the marker no longer matches.
		assertEquals(0, p.getresultdeviceList(MAC, -50, foreign, mine).size());
		// A key whose id ends in another MAC hex does not match.
		assertEquals(0, p.getresultdeviceList(MAC, -50, r, keys("JY01;JY1;C8FD19000002")).size());
		// The returned entry is the caller's own deviceUtil object.
		assertSame(mine.get(0), p.getresultdeviceList(MAC, -89, r, mine).get(0));
		assertEquals(1, p.getresultdeviceList(MAC, -50, r, mine).size());
		// An empty record adds nothing, so each pass shows whether the earlier sighting is still
		// kept after a clear: three passes still report it, the fourth does not.
		for (int sweep = 0; sweep < 3; sweep++) {
			assertEquals(1, p.getresultdeviceList(MAC, -50, new byte[0], mine).size());
			p.clearsearchdeviceList();
			p.clearresultdeviceList();
		}
		assertEquals(0, p.getresultdeviceList(MAC, -50, new byte[0], mine).size());
	}

	@Test // bond scan: a new lock close by (above -60) is chosen with its id and type; a known one or none is told apart
	public void bondPick() {
		ble_epb p = new ble_epb();
		deviceUtil d = new deviceUtil();
		// 0 means a new lock was written into d; -59 is above the -60 threshold.
		assertEquals(0, p.getBonddevice(MAC, -59, record("C8FD19000001", 2), keys(), d));
		// The id is built as JY0<type>;JY<MAC read as a decimal number>;<MAC hex>, and for a
		// signal of -59 the stored RSSI reads 141.
		assertEquals("JY02;JY220989371711489;C8FD19000001 " + MAC + " 2 141",
				d.getdeviceId() + " " + d.getdeviceMac() + " " + d.getdeviceType() + " " + d.getdeviceRssi());
		// 1 means the lock's id is already among the keys.
		assertEquals(1, p.getBonddevice(MAC, -50, record("C8FD19000001", 1), keys(ID), new deviceUtil()));
		// -60 itself is not above -60, so this gives 2, the same code as no lock found.
		assertEquals(2, p.getBonddevice(MAC, -60, record("C8FD19000001", 1), keys(), new deviceUtil()));
		// The record's MAC differs from the scanned address, so no lock is picked.
		assertEquals(2, p.getBonddevice(MAC, -50, record("C8FD19000009", 1), keys(), new deviceUtil()));
		assertEquals(2, p.getBonddevice(MAC, -50, null, keys(), new deviceUtil()));
	}
}
