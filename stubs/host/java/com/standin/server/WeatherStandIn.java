// Stands in for the XinZhi (Seniverse) weather service's /v3/weather/now.json, answering from weather.tsv beside this class.
package com.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start it, point the system property weather.server at address(), stop it. A city not in the
 * data file gets 404 with the service's "location can not be found" status.
 */
public class WeatherStandIn {

	private final Map<String, String[]> cities = new HashMap<String, String[]>();
	private HttpServer http;

	public WeatherStandIn start() throws IOException {
		BufferedReader data = new BufferedReader(
				new InputStreamReader(WeatherStandIn.class.getResourceAsStream("weather.tsv"), "UTF-8"));
		for (String line; (line = data.readLine()) != null;) {
			if (!line.startsWith("#") && !line.trim().isEmpty()) {
				String[] row = line.split("\t");
				cities.put(row[0], row);
			}
		}
		data.close();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/v3/weather/now.json", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String location = null;
				String query = ex.getRequestURI().getRawQuery();
				// Only the location parameter is read. The key, language and unit parameters are
				// ignored, so any key or none is accepted, unlike the real service, which checks
				// the key.
				for (String pair : query == null ? new String[0] : query.split("&")) {
					if (pair.startsWith("location=")) {
						location = URLDecoder.decode(pair.substring(9), "UTF-8");
					}
				}
				String[] row = cities.get(location);
				String answer;
				try {
					answer = row == null ? new JSONObject().put("status", "The location can not be found.")
							.put("status_code", "AP010010").toString() : now(row);
				} catch (JSONException e) {
					throw new IOException(e);
				}
				byte[] out = answer.getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				ex.sendResponseHeaders(row == null ? 404 : 200, out.length);
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		});
		http.start();
		return this;
	}

	private static String now(String[] row) throws JSONException {
		JSONObject now = new JSONObject().put("text", row[1]).put("code", row[2]).put("temperature", row[3])
				.put("wind_direction", row[4]).put("wind_scale", row[5]);
		JSONObject result = new JSONObject().put("location", new JSONObject().put("name", row[0])).put("now", now)
				.put("last_update", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date()));
		return new JSONObject().put("results", new JSONArray().put(result)).toString();
	}

	public void stop() {
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The value for the system property weather.server. */
	public String address() {
		return "http://127.0.0.1:" + getPort() + "/v3";
	}
}
