// Stand-in for the EspTouch SDK's EsptouchTask: sends the network's SSID, BSSID and password over
// loopback UDP to the device stand-in at 127.0.0.1:<esptouch.port> and waits a bounded time for
// devices to answer with their BSSID and IP address.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
	private static final int WAIT_MS = 2000;

	private final String ssid;
	private final String bssid;
	private final String password;
	private IEsptouchListener listener;
	private DatagramSocket socket;
	private boolean cancelled;

	/**
	 * isSsidHidden and context are ignored here, while the SDK's task uses both when provisioning.
	 */
	public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
		ssid = apSsid;
		bssid = apBssid;
		password = apPassword;
	}

	@Override
	public void setEsptouchListener(IEsptouchListener esptouchListener) {
		listener = esptouchListener;
	}

	@Override
	public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
		List<IEsptouchResult> results = new ArrayList<IEsptouchResult>();
		Integer port = Integer.getInteger("esptouch.port");
		try {
			synchronized (this) {
				if (cancelled)
					return cancelledResult();
				socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			}
			if (port != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				// The SDK's task broadcasts on the local network and carries the data in packet
				// lengths; this stub sends a single readable UDP packet instead.
				out.writeUTF(ssid == null ? "" : ssid);
				out.writeUTF(bssid == null ? "" : bssid);
				out.writeUTF(password == null ? "" : password);
				byte[] data = bytes.toByteArray();
				socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
			}
			long deadline = System.currentTimeMillis() + WAIT_MS;
			while (expectTaskResultCount <= 0 || results.size() < expectTaskResultCount) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0)
					break;
				socket.setSoTimeout((int) left);
				DatagramPacket packet = new DatagramPacket(new byte[512], 512);
				socket.receive(packet);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
				Result result = new Result(true, false, in.readUTF(), InetAddress.getByName(in.readUTF()));
				results.add(result);
				if (listener != null)
					listener.onEsptouchResultAdded(result);
			}
		} catch (IOException e) {
			// the wait ran out (SocketTimeoutException), or interrupt() closed the socket
		} finally {
			synchronized (this) {
				if (socket != null)
					socket.close();
			}
		}
		synchronized (this) {
			if (cancelled)
				return cancelledResult();
		}
		if (results.isEmpty())
			results.add(new Result(false, false, null, null));
		return results;
	}

	@Override
	public synchronized void interrupt() {
		cancelled = true;
		if (socket != null)
			socket.close();
	}

	private static List<IEsptouchResult> cancelledResult() {
		List<IEsptouchResult> results = new ArrayList<IEsptouchResult>();
		results.add(new Result(false, true, null, null));
		return results;
	}

	private static class Result implements IEsptouchResult {
		private final boolean suc;
		private final boolean cancelled;
		private final String bssid;
		private final InetAddress address;

		Result(boolean suc, boolean cancelled, String bssid, InetAddress address) {
			this.suc = suc;
			this.cancelled = cancelled;
			this.bssid = bssid;
			this.address = address;
		}

		public boolean isSuc() {
			return suc;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public String getBssid() {
			return bssid;
		}

		public InetAddress getInetAddress() {
			return address;
		}
	}
}
