/*
 * Drives the login and registration screens under Robolectric against the servers AppHarness
 * starts, checking each toast and the activity each screen starts next. type fills a field,
 * toasted waits for a toast text, and register fills the four registration fields, clicks register
 * and waits for the expected toast. Results are also checked directly on the server through the
 * post calls, so each screen flow is confirmed by a real login or message request.
 */
package com.dalverix.ble.velroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TabHost;

import com.config.ConValue;
import com.config.Constants;
import com.jy.sdk.post;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest extends AppHarness {

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Nothing clears the latest toast between checks, so a check proves a new toast only when its
	 * text differs from the previous one. The sequences below keep consecutive texts distinct.
	 */
	static boolean toasted(final String text) throws Exception {
		return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static boolean register(Activity a, String phone, String p1, String p2, String code, String toast)
			throws Exception {
		type(a, R.id.telnumberareatextview, phone);
		type(a, R.id.userpassedittext, p1);
		type(a, R.id.userpassconfirmedittext, p2);
		type(a, R.id.uservrcodeedittext, code);
		a.findViewById(R.id.bt_register).performClick();
		return toasted(toast);
	}

	@Test // RegisterActivity from LoginActivity: SMS code, each checked mistake's toast, account made, LoginActivity
	public void registerFromLogin() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_register_text).performClick();
		// RegisterActivity is built from the intent LoginActivity recorded as started, so the test
		// follows the app's own navigation.
		Activity reg = Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity())
				.setup().get();
		String phone = "13800000001";
		assertTrue(register(reg, phone, "", "", "1", "请输入手机号和密码"));
		assertTrue(register(reg, phone, "pw1", "pw1", "", "请输入短信验证码"));
		assertTrue(register(reg, phone, "pw1", "pw2", "1", "两次输入的密码不一致"));
		// Requesting a code makes the server issue one for this number; server.smsCode then reads
		// that code back.
		reg.findViewById(R.id.reapgetcode_button).performClick();
		assertTrue(toasted("验证码已发送"));
		String code = server.smsCode(phone);
		// Prefixing x gives a code that cannot match; for example, 1234 becomes x1234.
		assertTrue(register(reg, phone, "pw1", "pw1", "x" + code, "验证码不正确"));
		assertTrue(register(reg, phone, "pw1", "pw1", code, "账号注册成功"));
		assertEquals(LoginActivity.class.getName(),
				shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		// Confirms the account by logging in directly with a fresh access token from
		// ApiRegisterPost.
		assertEquals("ok", new JSONObject(post.userLoginPost(phone, "pw1", new JSONObject(post.ApiRegisterPost(
				Constants.appId, Constants.appSecrit, Constants.productId)).getString("accessToken"))).get("error_code"));
		assertTrue(register(reg, phone, "pw1", "pw1", code, "注册失败,用户重复注册"));
	}

	@Test // LoginActivity refuses an empty field and a wrong password, then stores id and token and opens the tabs
	public void logInOpensMainTabs() throws Exception {
		String phone = "13800000002";
		signUp(phone, "pw123456");
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Only the phone number is typed, so the password field is still empty.
		type(login, R.id.login_phone_edit, phone);
		login.findViewById(R.id.login_button).performClick();
		assertTrue(toasted("请输入手机号和密码"));
		type(login, R.id.login_pass_edit, "wrong");
		login.findViewById(R.id.login_button).performClick();
		assertTrue(toasted("登录失败,手机号或密码错误"));
		type(login, R.id.login_pass_edit, "pw123456");
		login.findViewById(R.id.login_button).performClick();
		assertTrue(waitFor(() -> login.isFinishing()));
		// The preferences are checked only after the activity finishes, which the test treats as
		// the end of the login.
		SharedPreferences prefs = app().getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, 0);
		assertEquals(phone, prefs.getString(Constants.USERID, null));
		assertTrue(prefs.getBoolean(Constants.USERLOGINED, false));
		String token = prefs.getString(Constants.ACCESSTOKEN, "");
		// A message request to the server proves the stored token is usable.
		assertEquals("ok", new JSONObject(post.getMessageapi(phone, token, Constants.productId)).get("error_code"));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		TabHost tabs = Robolectric.buildActivity(MainActivity.class, next).setup().get().getTabHost();
		// Each of the first three tags in ConValue must have a tab whose label is that tag and
		// whose content starts the matching class in mTabClassArray.
		for (int i = 0; i < 3; i++) {
			ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(tabs).getSpecByTag(ConValue.mTextviewArray[i]));
			assertEquals(ConValue.mTextviewArray[i], spec.getIndicatorLabel());
			assertEquals(ConValue.mTabClassArray[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
		}
		assertEquals(ConValue.mTextviewArray[0], tabs.getCurrentTabTag());
	}
}
