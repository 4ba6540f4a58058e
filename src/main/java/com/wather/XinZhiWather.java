package com.wather;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Reads a city's current weather from the XinZhi (Seniverse) v3 service. The system property
 * weather.server, when set, replaces the service's base address.
 */
public class XinZhiWather {

	private static final String BASE = "https://api.seniverse.com/v3";
	private static final String KEY = "YOUR_WEATHER_KEY";

	/**
	 * Blocking: call it off the UI thread. Sets Weather's fields and returns the answer, or null
	 * on failure, when the fields keep their values.
	 */
	public static String getWeather(String city) {
		try {
			String url = System.getProperty("weather.server", BASE) + "/weather/now.json?key=" + KEY
					+ "&location=" + URLEncoder.encode(city, "UTF-8") + "&language=zh-Hans&unit=c";
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				answer.write(buf, 0, n);
			}
			in.close();
			conn.disconnect();
			String body = answer.toString("UTF-8");
			JSONObject result = new JSONObject(body).getJSONArray("results").getJSONObject(0);
			JSONObject now = result.getJSONObject("now");
			int code = Integer.parseInt(now.getString("code"));
			String week = new SimpleDateFormat("EEEE", Locale.CHINA).format(
					new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(result.getString("last_update")));
			String wind = now.getString("wind_direction") + "风" + now.getString("wind_scale") + "级";
			Weather.current_temp = now.getString("temperature");
			Weather.current_wind = wind;
			Weather.current_wathercode = code >= 0 && code <= 38 ? code : 39;
			Weather.current_week = week;
			Weather.current_weather = now.getString("text");
			return body;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
