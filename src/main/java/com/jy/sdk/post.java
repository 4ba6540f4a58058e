/*
 * Each public method pairs its form field names with its arguments and hands them to send,
 * alternating name and value. send builds the urlencoded body, posts it and reads the whole reply
 * as UTF-8 text. No state is kept between calls: every request opens and closes its own
 * connection. The calls block until the server answers or a timeout hits, so on Android they must
 * run off the main thread.
 */
package com.jy.sdk;

import com.config.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The jyapi calls JYLOCK makes. Each posts its parameters form-encoded to its URL in Constants
 * and returns the server's answer. The system property jy.server, when set, replaces the
 * origin of those URLs.
 */
public class post {

	/**
	 * Used only as the text that jy.server replaces inside each URL; a URL that does not contain
	 * it is sent unchanged.
	 */
	private static final String ORIGIN = "https://203.0.113.10:8080";

	public static String ApiRegisterPost(String appId, String appSecrit, String productId)
			throws ParseException, IOException, JSONException {
		return send(Constants.apiRegisterToken_url, "appId", appId, "appSecrit", appSecrit, "productId", productId);
	}

	public static String userapiRegister(String name, String email, String password)
			throws ParseException, IOException, JSONException {
		return send(Constants.userapiRegister_url, "username", name, "email", email, "password", password);
	}

	public static String userLoginPost(String userId, String password, String token)
			throws ParseException, IOException, JSONException {
		return send(Constants.userLogin_url, "userId", userId, "password", password, "accessToken", token);
	}

	public static String userrgisterapi(String userId, String password, String productId, String appId,
			String appSecrit, String smscode) throws ParseException, IOException, JSONException {
		return send(Constants.userRigster_url, "userId", userId, "password", password, "productId", productId,
				"appId", appId, "appSecrit", appSecrit, "smscode", smscode);
	}

	public static String usersmscodeapi(String userId, String productId)
			throws ParseException, IOException, JSONException {
		return send(Constants.getsmscode_url, "userId", userId, "productId", productId);
	}

	public static String matchContacsapi(String userId, String token, JSONArray contacts)
			throws ParseException, IOException, JSONException {
		// String.valueOf gives the array's JSON text, or "null" when contacts is null.
		return send(Constants.matchContacts_url, "userId", userId, "accessToken", token, "contacts", String.valueOf(contacts));
	}

	public static String getContacsapi(String userId, String token, JSONArray contacts)
			throws ParseException, IOException, JSONException {
		return send(Constants.getcontacts_url, "userId", userId, "accessToken", token, "contacts", String.valueOf(contacts));
	}

	public static String getuserdeviceapi(String userId, String token, String productId)
			throws ParseException, IOException, JSONException {
		return send(Constants.getudevice_url, "userId", userId, "accessToken", token, "productId", productId);
	}

	public static String updateuserdeviceapi(String userId, String token, String productId, JSONArray deviceinfo,
			JSONArray shareinfo) throws ParseException, IOException, JSONException {
		// Both lists go as JSON text, or as "null" for a null array.
		return send(Constants.updateudevice_url, "userId", userId, "accessToken", token, "productId", productId,
				"deviceList", String.valueOf(deviceinfo), "shareList", String.valueOf(shareinfo));
	}

	public static String sendkeyapi(String userId, String action, String token, String message)
			throws ParseException, IOException, JSONException {
		return send(Constants.pushmsg_url, "userId", userId, "pushaction", action, "accessToken", token, "message", message);
	}

	public static String getMessageapi(String userId, String token, String productId)
			throws ParseException, IOException, JSONException {
		return send(Constants.getpushmsg_url, "userId", userId, "accessToken", token, "productId", productId);
	}

	public static String handoverMg(String fromUserId, String toUserId, String productId)
			throws ParseException, IOException, JSONException {
		// The sender goes in the field "userId" and the receiver in "touserId".
		return send(Constants.banovermg_url, "userId", fromUserId, "touserId", toUserId, "productId", productId);
	}

	/** Posts the name/value pairs to url and returns the answer body. */
	private static String send(String url, String... pairs) throws IOException {
		// Read on every call, so setting the property takes effect at the next request.
		String server = System.getProperty("jy.server");
		if (server != null) {
			url = url.replace(ORIGIN, server);
		}
		StringBuilder body = new StringBuilder();
		// pairs must alternate names and values; send(url, "userId", "a b", "password", null)
		// builds "userId=a+b&password=". An odd count reads past the array and throws.
		for (int i = 0; i < pairs.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
					.append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Each limit is 10 seconds; running out throws a SocketTimeoutException, which is an
			// IOException.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			// Needed before getOutputStream, so the request can carry a body.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// For an error status, getInputStream throws an IOException, so the caller gets an
			// exception instead of the error body.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				answer.write(buf, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the server declares.
			return answer.toString("UTF-8");
		} finally {
			// In finally, so the connection is released on a thrown exception as well as on
			// success.
			conn.disconnect();
		}
	}
}
