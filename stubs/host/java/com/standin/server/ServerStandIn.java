// Stands in for the app's jyapi server (apiauth.do, user.do, push.do of com.config.Constants), in memory on 127.0.0.1.
package com.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers are JSON objects with error_code "ok" or a decimal code: 10001 bad parameters,
 * 10002 wrong user or password, 10003 unknown app or API token, 10004 number already registered /
 * token not the user's current login / handover receiver not registered, 10005 wrong SMS code,
 * 10006 no valid SMS code. Start it, point the system property jy.server at address(), stop it.
 */
public class ServerStandIn {

	private static final long CODE_LIFE = 5 * 60 * 1000;
	private final Map<String, String> apps = new HashMap<String, String>();
	private final Set<String> tokens = new HashSet<String>();
	private final Map<String, String> apiUsers = new HashMap<String, String>();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, Long> codeTimes = new HashMap<String, Long>();
	private final Map<String, JSONArray> contacts = new HashMap<String, JSONArray>();
	private final Map<String, JSONArray> devices = new HashMap<String, JSONArray>();
	private final Map<String, JSONArray> shares = new HashMap<String, JSONArray>();
	private final Map<String, JSONArray> queues = new HashMap<String, JSONArray>();
	private final Random random = new Random();
	private HttpServer http;

	public ServerStandIn() {
		apps.put("YOUR_APP_ID", "YOUR_APP_SECRET");
	}

	public ServerStandIn start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/jyapi/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = ex.getRequestBody();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					body.write(buf, 0, n);
				}
				Map<String, String> p = form(body.toString("UTF-8"));
				Map<String, String> q = form(ex.getRequestURI().getRawQuery());
				JSONObject answer;
				try {
					answer = answer(ex.getRequestURI().getPath() + "?" + q.get("action"), p);
				} catch (JSONException e) {
					answer = null;
				}
				byte[] out = answer == null ? new byte[0] : answer.toString().getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				ex.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		});
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The value for the system property jy.server. */
	public String address() {
		return "http://127.0.0.1:" + getPort();
	}

	/** The SMS outbox: the last code sent to phone, or null. */
	public synchronized String smsCode(String phone) {
		return codes.get(phone);
	}

	private synchronized JSONObject answer(String call, Map<String, String> p) throws JSONException {
		String user = p.get("userId");
		boolean authed = user != null && p.get("accessToken") != null
				&& p.get("accessToken").equals(sessions.get(user));
		if (call.equals("/jyapi/apiauth.do?apiRegister")) {
			if (empty(p, "appId", "appSecrit", "productId")) {
				return code("10001").put("accessToken", "");
			}
			if (!p.get("appSecrit").equals(apps.get(p.get("appId")))) {
				return code("10003").put("accessToken", "");
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.add(token);
			return code("ok").put("accessToken", token);
		} else if (call.equals("/jyapi/apiauth.do?userRegisterapi")) {
			if (empty(p, "username", "email", "password")) {
				return code("10001");
			}
			if (apiUsers.containsKey(p.get("username"))) {
				return code("10004");
			}
			apiUsers.put(p.get("username"), p.get("password"));
			return code("ok");
		} else if (call.equals("/jyapi/user.do?apiGetsmscode")) {
			if (user == null || !user.matches("\\d{11}")) {
				return code("10001").put("sub_msg", "手机号码不正确");
			}
			// No text message goes out here, even though the answer says the code was sent. A
			// random six-digit code is stored for the number, replacing any earlier one. smsCode
			// reads it, userRegister checks it within CODE_LIFE, and it is printed to standard
			// output.
			String sms = String.format("%06d", random.nextInt(1000000));
			codes.put(user, sms);
			codeTimes.put(user, System.currentTimeMillis());
			System.out.println("SMS to " + user + ": code " + sms);
			return code("ok").put("sub_msg", "验证码已发送");
		} else if (call.equals("/jyapi/user.do?userRegister")) {
			if (empty(p, "userId", "password", "smscode")) {
				return code("10001");
			}
			if (passwords.containsKey(user)) {
				return code("10004");
			}
			if (!codes.containsKey(user) || System.currentTimeMillis() - codeTimes.get(user) > CODE_LIFE) {
				return code("10006");
			}
			if (!codes.get(user).equals(p.get("smscode"))) {
				return code("10005");
			}
			codes.remove(user);
			passwords.put(user, p.get("password"));
			return code("ok");
		} else if (call.equals("/jyapi/user.do?userloginapi")) {
			if (empty(p, "userId", "password", "accessToken")) {
				return code("10001");
			}
			if (!tokens.contains(p.get("accessToken"))) {
				return code("10003");
			}
			if (!p.get("password").equals(passwords.get(user))) {
				return code("10002");
			}
			sessions.put(user, p.get("accessToken"));
			return code("ok");
		} else if (call.equals("/jyapi/user.do?matchContacts")) {
			JSONArray matched = new JSONArray();
			if (!authed) {
				return code("10004").put("contacts", matched);
			}
			JSONArray uploaded = array(p.get("contacts"));
			if (uploaded == null) {
				return code("10001").put("contacts", matched);
			}
			for (int i = 0; i < uploaded.length(); i++) {
				JSONObject c = uploaded.getJSONObject(i);
				String number = c.optString("usernumber");
				if (passwords.containsKey(number) && !number.equals(user)) {
					matched.put(new JSONObject().put("username", c.optString("username")).put("usernumber", number));
				}
			}
			return code("ok").put("contacts", matched);
		} else if (call.equals("/jyapi/user.do?apiSavecontacts")) {
			if (!authed) {
				return code("10004").put("sub_msg", "登录验证失败");
			}
			JSONArray uploaded = array(p.get("contacts"));
			if (uploaded == null) {
				return code("10001").put("sub_msg", "联系人数据不正确");
			}
			contacts.put(user, uploaded);
			return code("ok").put("sub_msg", "上传成功");
		} else if (call.equals("/jyapi/user.do?getUserdevice")) {
			if (!authed) {
				return code("10004");
			}
			return code("ok").put("deviceList", list(devices, user)).put("shareList", list(shares, user));
		} else if (call.equals("/jyapi/user.do?updateUserdevice")) {
			if (!authed) {
				return code("10004");
			}
			JSONArray deviceList = array(p.get("deviceList"));
			JSONArray shareList = array(p.get("shareList"));
			if (deviceList == null || shareList == null) {
				return code("10001");
			}
			devices.put(user, deviceList);
			shares.put(user, shareList);
			return code("ok");
		} else if (call.equals("/jyapi/push.do?pushMessage")) {
			if (!authed) {
				return code("10004");
			}
			String action = p.get("pushaction");
			String type = "PUSHKEY".equals(action) ? "KEY" : "PUSHBLACKLIST".equals(action) ? "BLACKKEY"
					: "PUSHWHITELIST".equals(action) ? "WHITEKEY" : null;
			JSONObject payload;
			try {
				payload = new JSONObject(p.get("message"));
			} catch (Exception e) {
				payload = null;
			}
			JSONArray flist = payload == null ? null : array(payload.optString("flist"));
			if (type == null || flist == null) {
				return code("10001");
			}
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			for (int i = 0; i < flist.length(); i++) {
				JSONObject msg = new JSONObject().put("msgtype", type).put("msgrmk", user)
						.put("msg", p.get("message")).put("msgtime", time);
				list(queues, flist.getJSONObject(i).getString("unb")).put(msg);
			}
			return code("ok");
		} else if (call.equals("/jyapi/push.do?getMessage")) {
			if (!authed) {
				return code("10004").put("msglist", new JSONArray());
			}
			return code("ok").put("msglist", queues.containsKey(user) ? queues.remove(user) : new JSONArray());
		} else if (call.equals("/jyapi/user.do?apihandovermg")) {
			String to = p.get("touserId");
			if (empty(p, "userId", "touserId") || !passwords.containsKey(user) || to.equals(user)) {
				return code("10001");
			}
			if (!passwords.containsKey(to)) {
				return code("10004");
			}
			// The sender's admin keys (type "1") and their shares move to the receiver's backup.
			JSONArray keys = take(list(devices, user), "type", Collections.singleton("1"));
			Set<String> ids = new HashSet<String>();
			for (int i = 0; i < keys.length(); i++) {
				ids.add(keys.getJSONObject(i).optString("id"));
			}
			take(list(devices, to), "id", ids);
			append(list(devices, to), keys);
			append(list(shares, to), take(list(shares, user), "deviceId", ids));
			return code("ok");
		}
		return null;
	}

	/** Removes from a the entries whose field is one of values, and returns them. */
	private static JSONArray take(JSONArray a, String field, Set<String> values) throws JSONException {
		JSONArray taken = new JSONArray();
		for (int i = a.length() - 1; i >= 0; i--) {
			if (values.contains(a.getJSONObject(i).optString(field))) {
				taken.put(a.remove(i));
			}
		}
		return taken;
	}

	private static void append(JSONArray a, JSONArray more) throws JSONException {
		for (int i = more.length() - 1; i >= 0; i--) {
			a.put(more.get(i));
		}
	}

	private static JSONArray list(Map<String, JSONArray> map, String user) {
		if (!map.containsKey(user)) {
			map.put(user, new JSONArray());
		}
		return map.get(user);
	}

	private static JSONArray array(String text) {
		try {
			return new JSONArray(text);
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean empty(Map<String, String> p, String... names) {
		for (String name : names) {
			if (p.get(name) == null || p.get(name).trim().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject code(String errorCode) throws JSONException {
		return new JSONObject().put("error_code", errorCode);
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}
}
