// Stands in for an ESP Wi-Fi door device being provisioned by EspTouch: listens on a UDP port of
// 127.0.0.1 and, when sent the SSID and password of the network it was told it may join, answers
// with its BSSID and its address.
package com.standin.device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WifiDeviceStandIn {
	private final String bssid;
	private final String ssid;
	private final String password;
	private DatagramSocket socket;
	private volatile boolean joined;

	public WifiDeviceStandIn(String bssid, String ssid, String password) {
		this.bssid = bssid;
		this.ssid = ssid;
		this.password = password;
	}

	public WifiDeviceStandIn start() throws IOException {
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, "wifi-device-stand-in");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public int port() {
		return socket.getLocalPort();
	}

	/** Whether it has been sent the right network and answered. */
	public boolean joined() {
		return joined;
	}

	public void stop() {
		socket.close();
	}

	private void serve() {
		byte[] buffer = new byte[512];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
				String gotSsid = in.readUTF();
				in.readUTF(); // the access point's BSSID
				String gotPassword = in.readUTF();
				if (!ssid.equals(gotSsid) || !password.equals(gotPassword))
					continue;
				joined = true;
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeUTF(bssid);
				out.writeUTF(socket.getLocalAddress().getHostAddress());
				byte[] answer = bytes.toByteArray();
				socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
			} catch (IOException e) {
				// closed by stop(), or a malformed packet
			}
		}
	}
}
