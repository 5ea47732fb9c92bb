/*
 * Tests the login screen against a local server. submit opens the screen, fills in the account and
 * password and taps log in. A successful login is checked through what it leaves behind: the
 * ydt.data preferences, AppsSessionCenter's login state and the profile cached by AppsApplication.
 * Input errors must be caught on the device with no request sent. A wrong password must keep the
 * screen open and the user logged out, and a stopped server must give the network-error toast.
 */
package com.rentelix.shell.shop.ydt.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apps.common.AppsApplication;
import apps.common.AppsSenderQueue;
import apps.common.AppsSessionCenter;

import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionLoginActivity;

import server.ShopServer;

/** Job 1: log in by phone or e-mail, and the messages for bad input and a wrong password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private ShopServer server;

	@Before
	public void setUp() throws Exception {
		HostSetup.prepare();
		server = HostSetup.startServer(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the login screen as AppsSessionCenter.checkLogin does, types and taps log in. */
	private JLSessionLoginActivity submit(String account, String password) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JLSessionLoginActivity.class);
		intent.putExtra("FLAG_TO_USER_CENTER", false);
		JLSessionLoginActivity login = Robolectric.buildActivity(JLSessionLoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.accountEditText)).setText(account);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		// The click only starts the login; callers either wait for the screen to finish or for a
		// toast, except for input errors, which are read at once.
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	@Test
	public void logInByPhoneStoresTheSessionAndLoadsTheProfile() throws Exception {
		final JLSessionLoginActivity login = submit(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
		// The login completes asynchronously; the screen finishing with RESULT_OK marks success.
		assertTrue(HostSetup.runUntil(login::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences data = app.getSharedPreferences("ydt.data", Context.MODE_PRIVATE);
		// The seeded member has id 12, and its push id is the same id prefixed with u.
		assertEquals("12", data.getString("currentMemberId", null));
		assertEquals("u12", data.getString("currentPushMemberId", null));
		assertEquals(HostSetup.MEMBER_PHONE, data.getString("currentUser", null));
		// The password is stored as RememberPassword, and a per-account flag keyed by phone plus
		// ":login" is set to true.
		assertEquals(HostSetup.MEMBER_PASSWORD, data.getString("RememberPassword", null));
		assertTrue(data.getBoolean(HostSetup.MEMBER_PHONE + ":login", false));
		assertTrue(AppsSessionCenter.isLogin(app));
		// The profile is fetched after the login completes, so it is awaited before its name is
		// read.
		assertTrue(HostSetup.runUntil(() -> AppsApplication.getInstance(app).getUserInfo("12") != null, 10000));
		assertEquals("品酒师", AppsApplication.getInstance(app).getUserInfo("12").getName());
		// Another member's profile is fetched and kept under that member.
		final String other = HostSetup.registerMember(server, "13900000001", "abcdef");
		// The sender queue is given a context before initUserData; the fetched profile is then
		// returned by getUserInfo under the other member's id.
		AppsSenderQueue.getInstance().setContext(app);
		AppsSenderQueue.getInstance().initUserData(other, true);
		assertTrue(HostSetup.runUntil(() -> AppsSenderQueue.getInstance().getUserInfo(other) != null, 10000));
		assertEquals(other, AppsSenderQueue.getInstance().getUserInfo(other).getObjArticle().getId());
	}

	@Test
	public void logInByEmailAndTheFormIsFilledNextTime() throws Exception {
		final JLSessionLoginActivity login = submit("taster@example.com", HostSetup.MEMBER_PASSWORD);
		assertTrue(HostSetup.runUntil(login::isFinishing, 10000));
		// The server log shows an e-mail account is sent as the email parameter together with
		// regType 5.
		assertTrue(server.getLog().toString().contains("email=taster@example.com"));
		assertTrue(server.getLog().toString().contains("regType=5"));
		assertEquals("12", AppsSessionCenter.getCurrentMemberId(login));
		// A second login screen, built without an intent, is expected to prefill the last account
		// and the remembered password.
		JLSessionLoginActivity again = Robolectric.buildActivity(JLSessionLoginActivity.class).setup().get();
		assertEquals("taster@example.com", ((EditText) again.findViewById(R.id.accountEditText)).getText().toString());
		assertEquals(HostSetup.MEMBER_PASSWORD, ((EditText) again.findViewById(R.id.passwordEditText)).getText().toString());
		// A password the user chose not to remember is not filled in.
		AppsSessionCenter.setRemember(login, HostSetup.MEMBER_PASSWORD, false);
		again = Robolectric.buildActivity(JLSessionLoginActivity.class).setup().get();
		assertEquals("", ((EditText) again.findViewById(R.id.passwordEditText)).getText().toString());
	}

	@Test
	public void inputChecksAndWrongPassword() throws Exception {
		// Each case is an account, a password and the expected toast: empty account, short phone,
		// malformed e-mail, empty password, then 5 and 17 characters, just outside the 6 to 16
		// allowed.
		String[][] cases = { { "", "123456", "请填写手机号码/邮箱" }, { "1380000", "123456", "手机号码/邮箱格式不正确" },
				{ "taster@", "123456", "手机号码/邮箱格式不正确" }, { HostSetup.MEMBER_PHONE, "", "请填写密码" },
				{ HostSetup.MEMBER_PHONE, "12345", "密码应为6~16位" }, { HostSetup.MEMBER_PHONE, "12345678901234567", "密码应为6~16位" } };
		for (String[] c : cases) {
			submit(c[0], c[1]);
			// The account/password pair labels each assertion so a failing case names itself; the
			// toast is read at once because these checks need no network.
			assertEquals(c[0] + "/" + c[1], c[2], HostSetup.toastText());
		}
		// An empty server log shows none of the six cases sent a request.
		assertTrue(server.getLog().isEmpty());
		final JLSessionLoginActivity login = submit(HostSetup.MEMBER_PHONE, "654321");
		// A wrong password is only known once the server answers, so this toast is awaited;
		// afterwards the screen must stay open and no session be set.
		assertTrue(HostSetup.runUntil(() -> "用户名或密码不正确".equals(HostSetup.toastText()), 10000));
		assertFalse(login.isFinishing());
		assertFalse(AppsSessionCenter.isLogin(login));
		// With the server stopped, even the correct credentials must end in the network-error
		// toast.
		server.stop();
		submit(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
		assertTrue(HostSetup.runUntil(() -> "操作失败，请检查网络".equals(HostSetup.toastText()), 10000));
	}
}
