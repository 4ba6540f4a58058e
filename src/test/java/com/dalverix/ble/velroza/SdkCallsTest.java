/*
 * Calls JYLOCK's asynchronous API methods and NetworkUtil directly, with no screen, against the
 * harness server or local sockets. Each JYLOCK call reports through a Heard listener, and waited()
 * polls until the code leaves -1. answerCodes points the SDK through the jy.server system property
 * first at a server that answers a non-JSON body and then at a closed port. Its finally block
 * restores server.address(), so later calls reach the harness server again. networkHelpers covers
 * host probing, connection state and host switching through SdkConfig.
 */
package com.dalverix.ble.velroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import cn.alrilia.sdk.SdkConfig;
import cn.alrilia.sdk.utils.NetworkUtil;

import com.config.Constants;
import com.jy.sdk.JYLOCK;
import com.jy.sdk.post;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest extends AppHarness {

	static class Heard implements JYLOCK.CallbackListener {
		/**
		 * -1 means no callback yet; every code the tests expect is 0 or higher.
		 */
		volatile int code = -1;
		volatile String msg;
		volatile Thread thread;

		@Override
		public void onStateChange(int code, String msg) {
			this.msg = msg;
			this.thread = Thread.currentThread();
			// code is written last, so once waited() sees it change, msg and thread are already
			// set.
			this.code = code;
		}

		Heard waited() throws Exception {
			assertTrue(waitFor(() -> code != -1));
			return this;
		}
	}

	static int closedPort() throws Exception {
		// Binding port 0 takes a free port and closing it leaves nothing listening there when the
		// number is returned.
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	@Test // userRegisterApi creates the API user on the server; getContactsApi saves contacts, a stale token gets 10006
	public void sdkCallsNoScreenMakes() throws Exception {
		String phone = "13800000023";
		String token = logIn(phone);
		JYLOCK jy = new JYLOCK();
		// No listener is passed, so success is shown below by a second registration of the same
		// name getting 10004.
		jy.userRegisterApi("api23", "api23@mail.example", "pw23");
		JSONArray contacts = new JSONArray().put(new JSONObject().put("username", "A").put("usernumber", "13800000091"))
				.put(new JSONObject().put("username", "B").put("usernumber", "13800000092"));
		Heard saved = new Heard();
		jy.getContactsApi(phone, token, contacts, saved);
		assertEquals(0, saved.waited().code);
		assertEquals("上传成功", saved.msg);
		assertEquals("10004", new JSONObject(post.userapiRegister("api23", "x@mail.example", "x")).get("error_code"));
		Heard stale = new Heard();
		// The same call with a token the server never issued reports 10006.
		jy.getContactsApi(phone, "stale", contacts, stale);
		assertEquals(10006, stale.waited().code);
		assertEquals("登录验证失败", stale.msg);
	}

	@Test // JYLOCK maps "ok" to 0, passes decimal codes on, SMS/contacts failures to 10006, unreadable or absent answers to 10007; login reports on the UI thread
	public void answerCodes() throws Exception {
		String phone = "13800000024";
		signUp(phone, "pw24");
		JYLOCK jy = new JYLOCK();
		Heard token = new Heard(), badApp = new Heard(), badPw = new Heard(), login = new Heard(), sms = new Heard();
		jy.registerApi(Constants.appId, Constants.appSecrit, Constants.productId, token);
		assertEquals(0, token.waited().code);
		// On success the listener's msg carries the 32-character access token, which is reused as
		// the token for later calls.
		assertEquals(32, token.msg.length());
		jy.registerApi(Constants.appId, "wrong", Constants.productId, badApp);
		assertEquals(10003, badApp.waited().code);
		jy.userLoginApi(phone, "wrong", token.msg, badPw);
		assertEquals(10002, badPw.waited().code);
		// A seven-digit number is rejected with 10006.
		jy.getSmsCodeApi("1380000", Constants.productId, sms);
		assertEquals(10006, sms.waited().code);
		assertEquals("手机号码不正确", sms.msg);
		jy.userLoginApi(phone, "pw24", token.msg, login);
		assertEquals(0, login.waited().code);
		// The login callback must arrive on the main looper's thread.
		assertEquals(Looper.getMainLooper().getThread(), login.thread);
		Heard devices = new Heard();
		jy.getuserDeviceApi(phone, token.msg, Constants.productId, devices);
		assertEquals(0, devices.waited().code);
		// For a successful device query the whole JSON answer is passed as msg; a new account has
		// two empty lists.
		assertEquals("{\"deviceList\":[],\"shareList\":[]}", devices.msg);
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		busy.createContext("/", ex -> {
			// The declared length 4 matches the body "busy", which is not JSON, so every call
			// against this server must report 10007.
			ex.sendResponseHeaders(200, 4);
			ex.getResponseBody().write("busy".getBytes());
			ex.close();
		});
		busy.start();
		try {
			System.setProperty("jy.server", "http://127.0.0.1:" + busy.getAddress().getPort());
			Heard unreadToken = new Heard(), unreadSms = new Heard(), unreadContacts = new Heard();
			jy.registerApi(Constants.appId, Constants.appSecrit, Constants.productId, unreadToken);
			assertEquals(10007, unreadToken.waited().code);
			jy.getSmsCodeApi(phone, Constants.productId, unreadSms);
			assertEquals("发送失败", unreadSms.waited().msg);
			jy.getContactsApi(phone, token.msg, new JSONArray(), unreadContacts);
			assertEquals("获取权限失败", unreadContacts.waited().msg);
			assertEquals(10007, unreadSms.code);
			assertEquals(10007, unreadContacts.code);
			System.setProperty("jy.server", "http://127.0.0.1:" + closedPort());
			JYLOCK fresh = new JYLOCK();
			fresh.userRegisterApi("api25", "api25@mail.example", "pw"); // no listener set yet: its failure is told to none
			Field task = JYLOCK.class.getDeclaredField("userapirigsterTask");
			task.setAccessible(true);
			// fresh has no listener yet, so the result is read from its private AsyncTask, waiting
			// up to 10 seconds; null shows the failed call finished without reporting.
			assertNull(((AsyncTask<?, ?, ?>) task.get(fresh)).get(10, TimeUnit.SECONDS));
			Heard absentToken = new Heard();
			jy.registerApi(Constants.appId, Constants.appSecrit, Constants.productId, absentToken);
			assertEquals(10007, absentToken.waited().code);
			Heard absent = new Heard();
			jy.userLoginApi(phone, "pw24", token.msg, absent);
			assertEquals(10007, absent.waited().code);
			// Resetting code lets waited() detect the next callback; userRegisterApi has no
			// listener argument, yet absent receives 10007 with a null msg.
			absent.code = -1;
			jy.userRegisterApi("api24", "api24@mail.example", "pw");
			assertEquals(10007, absent.waited().code);
			assertNull(absent.msg);
		} finally {
			busy.stop(0);
			System.setProperty("jy.server", server.address());
		}
	}

	/** Points SdkConfig at a listening or a closed port, then waits for isHostReachable to give what a later probe recorded. */
	private static boolean probed(boolean listening) throws Exception {
		ServerSocket host = new ServerSocket(0);
		// server_port is set before the socket may be closed, so the probe targets either a live
		// or a refused port.
		SdkConfig.putConfig("server_port", String.valueOf(host.getLocalPort()));
		if (!listening) {
			host.close();
		}
		// This first call only starts a probe; its return value is ignored and a later call is
		// polled for the recorded result.
		NetworkUtil.isHostReachable();
		try {
			if (listening) {
				host.setSoTimeout(5000);
				// Accepting one connection lets the probe complete against the listening socket
				// within 5 seconds.
				host.accept().close();
			}
			return waitFor(() -> NetworkUtil.isHostReachable() == listening);
		} finally {
			host.close();
		}
	}

	@Test // NetworkUtil probes the configured host (listening, closed, listening again), reads the connection state, switches hosts
	public void networkHelpers() throws Exception {
		SdkConfig.putConfig("server_host", "127.0.0.1");
		assertTrue(probed(true));
		assertTrue(probed(false));
		assertTrue(probed(true));
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		assertTrue(NetworkUtil.isNetworkConnected(app()));
		// With no active network info the helper must report not connected.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(NetworkUtil.isNetworkConnected(app()));
		String[] hosts = new String[3];
		// Three switches alternate between two hosts, so the first and third reads match.
		for (int i = 0; i < 3; i++) {
			NetworkUtil.switchServerHost();
			hosts[i] = SdkConfig.getServerHost();
		}
		assertEquals("auth.alrilia.net auth.alrilia.cn auth.alrilia.net", String.join(" ", hosts));
	}
}
