package com.dalverix.ble.velroza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.config.Constants;
import com.jy.sdk.post;
import com.standin.server.BannerStandIn;
import com.standin.server.ServerStandIn;
import com.standin.server.WeatherStandIn;
import com.velroza.service.DeviceDo;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up of the Robolectric tests: the server stand-ins (jyapi, weather, banner images), a signed-up user, waiting on the main looper. */
public abstract class AppHarness {

	protected static ServerStandIn server;
	protected static WeatherStandIn weather;
	protected static BannerStandIn banner;

	@BeforeClass
	public static void startServers() throws Exception {
		server = new ServerStandIn().start();
		weather = new WeatherStandIn().start();
		banner = new BannerStandIn().start();
		System.setProperty("jy.server", server.address());
		System.setProperty("weather.server", weather.address());
		System.setProperty("banner.server", banner.address());
	}

	@AfterClass
	public static void stopServers() {
		server.stop();
		weather.stop();
		banner.stop();
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers the number on the server the way RegisterActivity does: SMS code, then registration. */
	protected static void signUp(String phone, String password) throws Exception {
		post.usersmscodeapi(phone, Constants.productId);
		post.userrgisterapi(phone, password, Constants.productId, Constants.appId, Constants.appSecrit,
				server.smsCode(phone));
	}

	/** Signs up and logs in as LoginActivity does, then lets DeviceDo store the access preferences. */
	protected static String logIn(String phone) throws Exception {
		signUp(phone, "pw123456");
		String token = new JSONObject(post.ApiRegisterPost(Constants.appId, Constants.appSecrit, Constants.productId))
				.getString("accessToken");
		post.userLoginPost(phone, "pw123456", token);
		SharedPreferences.Editor editor = app().getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, 0).edit();
		editor.putString(Constants.USERID, phone).putString(Constants.ACCESSTOKEN, token)
				.putBoolean(Constants.USERLOGINED, true).commit();
		new DeviceDo(app());
		return token;
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
