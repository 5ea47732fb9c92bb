/*
 * Tests resetting a forgotten password from the login screen and changing the password from
 * settings, each against its own server. Verification codes are never typed by hand:
 * RegisterTest.code reads the last code the server logged for the account, and RegisterTest.type
 * fills in the fields. Each outcome is checked twice, once on screen through a dialog or toast and
 * once on the server by logging in directly through login, which returns the status field.
 */
package com.rentelix.shell.shop.ydt.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionChangePasswordActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionForgetStepActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionLoginActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionSettingActivity;

import server.ShopServer;

/** Jobs 3 and 4: reset a forgotten password with a code; change the password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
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

	private int login(String password) throws Exception {
		// Posts straight to the login action and bypasses the app; the tests treat status 1 as
		// accepted and 0 as refused.
		return HostSetup.post(server, "muser/login.action", "phone", HostSetup.MEMBER_PHONE, "password", password).getInt("status");
	}

	@Test
	public void resetAForgottenPasswordWithTheCode() throws Exception {
		JLSessionLoginActivity login = Robolectric.buildActivity(JLSessionLoginActivity.class).setup().get();
		login.findViewById(R.id.forgetButton).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		// Uses the intent the login screen actually started, so any extras it carries reach the
		// forget screen.
		final JLSessionForgetStepActivity forget = Robolectric.buildActivity(JLSessionForgetStepActivity.class, intent).setup().get();
		RegisterTest.type(forget, R.id.accountEditText, HostSetup.MEMBER_PHONE);
		forget.findViewById(R.id.codeButton).performClick();
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("发送成功，请留意手机收到的短信验证码"), 10000));
		// Once the code has been sent, the button shows a countdown starting at 60s.
		assertEquals("60s", ((Button) forget.findViewById(R.id.codeButton)).getText().toString());
		RegisterTest.type(forget, R.id.passwordEditText, "newpass1");
		// This must come after the send, because the code can only be read once the server has
		// logged it.
		RegisterTest.type(forget, R.id.codeEditText, RegisterTest.code(server, HostSetup.MEMBER_PHONE));
		forget.findViewById(R.id.submitButton).performClick();
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("修改成功，请牢记您的新密码！"), 10000));
		// clickDialogButton reports whether it found the button, and confirming closes the screen.
		assertTrue(HostSetup.clickDialogButton("确定"));
		assertTrue(forget.isFinishing());
		assertEquals(1, login("newpass1"));
		// The old password no longer works.
		assertEquals(0, login(HostSetup.MEMBER_PASSWORD));
	}

	@Test
	public void resetChecksAndAWrongCode() throws Exception {
		// Built without an intent, unlike the first test.
		JLSessionForgetStepActivity forget = Robolectric.buildActivity(JLSessionForgetStepActivity.class).setup().get();
		forget.findViewById(R.id.codeButton).performClick();
		// Each of these checks shows its toast at once without sending a request, so the server
		// log stays empty until the valid e-mail send below.
		assertEquals("请填写手机号码或邮箱", HostSetup.toastText());
		RegisterTest.type(forget, R.id.accountEditText, "taster");
		forget.findViewById(R.id.codeButton).performClick();
		// The expected text begins with a tab character and must match the toast exactly.
		assertEquals("\t请输入正确的手机号或邮箱", HostSetup.toastText());
		RegisterTest.type(forget, R.id.accountEditText, "taster@example.com");
		RegisterTest.type(forget, R.id.passwordEditText, "new");
		forget.findViewById(R.id.submitButton).performClick();
		// A 3-character password fails the 6-to-16 length check before any request is made.
		assertEquals("密码应为6~16位", HostSetup.toastText());
		assertTrue(server.getLog().isEmpty());
		// An e-mail account gets its code by e-mail; a wrong code changes nothing.
		forget.findViewById(R.id.codeButton).performClick();
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("发送成功，请留意邮箱收到的验证码"), 10000));
		// The server also logs codes sent to e-mail accounts, so code finds one.
		assertNotNull(RegisterTest.code(server, "taster@example.com"));
		RegisterTest.type(forget, R.id.passwordEditText, "newpass1");
		RegisterTest.type(forget, R.id.codeEditText, "000000");
		forget.findViewById(R.id.submitButton).performClick();
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("验证码不正确"), 10000));
		assertFalse(forget.isFinishing());
		// After a wrong code, the original password still works.
		assertEquals(1, login(HostSetup.MEMBER_PASSWORD));
	}

	@Test
	public void changePasswordFromSettings() throws Exception {
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
		JLSessionSettingActivity settings = Robolectric.buildActivity(JLSessionSettingActivity.class).setup().get();
		// menuLayout1 in settings opens the change-password screen with the real intent.
		settings.findViewById(R.id.menuLayout1).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		final JLSessionChangePasswordActivity change = Robolectric.buildActivity(JLSessionChangePasswordActivity.class, intent).setup().get();
		RegisterTest.type(change, R.id.oldPasswordEditText, HostSetup.MEMBER_PASSWORD);
		RegisterTest.type(change, R.id.newPasswordEditText, "abcdef");
		RegisterTest.type(change, R.id.confirmPasswordEditText, "abcdef");
		// The nav-right area submits the change.
		change.findViewById(R.id.nav_rightButton_layout).performClick();
		assertTrue(HostSetup.runUntil(() -> "修改成功".equals(HostSetup.toastText()), 10000));
		// The screen closes by itself some time after success, so it is polled.
		assertTrue(HostSetup.runUntil(change::isFinishing, 10000));
		assertEquals(1, login("abcdef"));
	}

	@Test
	public void changeChecksAndAWrongOldPassword() throws Exception {
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
		JLSessionChangePasswordActivity change = Robolectric.buildActivity(JLSessionChangePasswordActivity.class).setup().get();
		// Each row holds the old password, the new one, the confirmation and the expected toast.
		// All three fields are refilled for every row, so input never carries over. Every row but
		// the last is refused locally; the last row, whose toast is null, has a wrong old password
		// and does reach the server.
		String[][] cases = { { "", "abcdef", "abcdef", "请输入旧密码" }, { "123456", "", "", "请输入密码" },
				{ "123456", "abc", "abc", "新密码应为6~16位" }, { "123456", "abcdef", "", "请确认新密码" },
				{ "123456", "abcdef", "abcdeg", "两次密码输入不一致" }, { "654321", "abcdef", "abcdef", null } };
		for (String[] c : cases) {
			RegisterTest.type(change, R.id.oldPasswordEditText, c[0]);
			RegisterTest.type(change, R.id.newPasswordEditText, c[1]);
			RegisterTest.type(change, R.id.confirmPasswordEditText, c[2]);
			change.findViewById(R.id.nav_rightButton_layout).performClick();
			if (c[3] != null) {
				assertEquals(c[3], HostSetup.toastText());
				// No mupdatepwd request may appear for the locally refused rows, which is why this
				// check sits inside the null test.
				assertFalse(server.getLog().toString().contains("mupdatepwd"));
			}
		}
		// Only the last row's request produces the server's wrong-old-password toast.
		assertTrue(HostSetup.runUntil(() -> "旧密码错误".equals(HostSetup.toastText()), 10000));
		assertFalse(change.isFinishing());
		assertEquals(1, login(HostSetup.MEMBER_PASSWORD));
	}
}
