/*
 * Exercises MainUiActivity's home screen: the location and weather labels, the banner pages with
 * their loaded and failed images, and the bind menu's QR entry into the scanner screen. The
 * location city and the banner server address are steered through system properties, each put back
 * in a finally block so later tests see the usual values.
 */
package com.dalverix.ble.velroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.QRCode.MipcaActivityCapture;
import com.config.Constants;
import com.standin.server.BannerStandIn;
import com.wather.Weather;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppHarness {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int resId(Drawable d) {
		// A null drawable maps to 0, which never equals a real resource id; otherwise this is the
		// resource the drawable was created from.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	@Test // The location stand-in's city is stored and broadcast; the home screen shows it and its weather
	public void locationAndWeather() throws Exception {
		// Clears the static weather cache so the first assertion sees no weather left over from an
		// earlier test.
		Weather.current_weather = null;
		final MainUiActivity home = Robolectric.buildActivity(MainUiActivity.class).setup().get();
		assertEquals("未获取到定位信息", text(home, R.id.locationTextview));
		// The property only needs to hold while the location client starts, so it is cleared
		// straight afterwards.
		System.setProperty("location.city", "上海");
		try {
			((Location) home.getApplication()).mLocationClient.start();
		} finally {
			System.clearProperty("location.city");
		}
		// The city is saved under USER_LOCATION in the app's shared preferences.
		assertEquals("上海", app().getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, 0).getString("USER_LOCATION", ""));
		assertTrue(waitFor(() -> text(home, R.id.tempTextview).equals("12℃")));
		assertEquals("上海", text(home, R.id.locationTextview));
		assertEquals("多云 东风2级", text(home, R.id.watherTextview));
		// Expected weekday is computed at run time in the Chinese locale, so the test holds on any
		// day.
		assertEquals(new SimpleDateFormat("EEEE", Locale.CHINA).format(new Date()), text(home, R.id.weekTextview));
		assertEquals(R.drawable.wather_v4, resId(home.findViewById(R.id.imageView1).getBackground()));
	}

	@Test // The banner shows both images served for it, the failure placeholder when they can't load, and a tap opens the shop
	public void banner() throws Exception {
		MainUiActivity home = Robolectric.buildActivity(MainUiActivity.class).setup().get();
		final ViewGroup pages = (ViewGroup) home.findViewById(R.id.cycle_pages);
		assertEquals(2, pages.getChildCount());
		for (int i = 0; i < 2; i++) {
			// Pages 0 and 1 must show titleImg1 and titleImg2; sameAs compares their pixels, not
			// object identity.
			Bitmap served = BitmapFactory.decodeStream(BannerStandIn.class.getResourceAsStream("zfv7p8fnahgb67w_titleImg" + (i + 1) + ".jpg"));
			ImageView page = (ImageView) pages.getChildAt(i);
			assertTrue(waitFor(() -> page.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) page.getDrawable()).getBitmap().sameAs(served)));
		}
		// A closed port makes every image load fail; afterwards the address is reset to the
		// harness banner server.
		System.setProperty("banner.server", "http://127.0.0.1:" + SdkCallsTest.closedPort());
		try {
			ViewGroup failed = (ViewGroup) Robolectric.buildActivity(MainUiActivity.class).setup().get().findViewById(R.id.cycle_pages);
			// Both pages must fall back to icon_error.
			assertTrue(waitFor(() -> resId(((ImageView) failed.getChildAt(0)).getDrawable()) == R.drawable.icon_error
					&& resId(((ImageView) failed.getChildAt(1)).getDrawable()) == R.drawable.icon_error));
		} finally {
			System.setProperty("banner.server", banner.address());
		}
		// The click goes to the first activity, built before the address change, and opens the
		// shop link in a VIEW intent.
		pages.getChildAt(0).performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("https://shop.example", open.getDataString());
	}

	@Test // The bind menu's QR item opens the scanner screen, whose back arrow returns
	public void qrBindMenu() throws Exception {
		MainUiActivity home = Robolectric.buildActivity(MainUiActivity.class).setup().get();
		home.findViewById(R.id.imageView4).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		// The QR entry is the third item of the bind sheet.
		View item = ((ViewGroup) sheet.findViewById(R.id.widget_items)).getChildAt(2);
		assertEquals("二维码绑定(限读头)", ((TextView) item).getText().toString());
		item.performClick();
		assertFalse(sheet.isShowing());
		ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
		// The scanner is started for a result with request code 1.
		assertEquals(1, scan.requestCode);
		assertEquals(MipcaActivityCapture.class.getName(), scan.intent.getComponent().getClassName());
		Activity capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan.intent).setup().get();
		assertEquals("扫描二维码", text(capture, R.id.TitleView));
		capture.findViewById(R.id.Back_Image).performClick();
		assertTrue(capture.isFinishing());
	}
}
