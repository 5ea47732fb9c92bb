/*
 * Tests registration by phone and by e-mail, entered either from the login screen or directly with
 * a filter extra of 1. code and type are static helpers that PasswordTest also uses: code scans
 * the server log for the last verification code sent to an account, and type sets an EditText.
 * open follows the login screen's sheet so the register screen receives the real intent. fill sets
 * both passwords and the code, then presses register.
 */
package com.rentelix.shell.shop.ydt.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import apps.common.AppsSessionCenter;

import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionLoginActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionRegisterActivity;

import server.ShopServer;

/** Job 2: register by phone with the code the server sent, or by e-mail, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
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

	/** The verification code the server last sent to account, from its log. */
	static String code(ShopServer server, String account) {
		// The value is overwritten on every match, so the last matching log line wins. The result
		// is null if the server never logged a code for the account.
		String code = null;
		for (String line : server.getLog()) {
			Matcher m = Pattern.compile("to " + Pattern.quote(account) + ": verification code (\\d+)").matcher(line);
			if (m.find()) {
				code = m.group(1);
			}
		}
		return code;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** From the login screen: the nav-right button, then the register type at index on the sheet. */
	private JLSessionRegisterActivity open(JLSessionLoginActivity login, int index) {
		login.findViewById(R.id.nav_rightButton_layout).performClick();
		// In these tests, index 0 on the sheet opens phone registration and index 1 opens e-mail
		// registration.
		HostSetup.pick(login, index);
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(JLSessionRegisterActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(JLSessionRegisterActivity.class, intent).setup().get();
	}

	private void fill(Activity register, String password, String confirm, String code) {
		type(register, R.id.passwordEditText, password);
		type(register, R.id.sedPasswordEditText, confirm);
		type(register, R.id.codeEditText, code);
		register.findViewById(R.id.rigisterButton).performClick();
	}

	@Test
	public void registerByPhoneWithTheSmsCode() throws Exception {
		JLSessionLoginActivity login = Robolectric.buildActivity(JLSessionLoginActivity.class).setup().get();
		final JLSessionRegisterActivity register = open(login, 0);
		// Phone registration shows the code row.
		assertEquals(View.VISIBLE, register.findViewById(R.id.codeLayout).getVisibility());
		type(register, R.id.phoneEditText, "13900000001");
		Button codeButton = (Button) register.findViewById(R.id.codeButton);
		codeButton.performClick();
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("发送成功，请留意手机收到的短信验证码"), 10000));
		assertEquals("60s", codeButton.getText().toString());
		// The button shows a 60s countdown and stays disabled while the countdown runs.
		assertFalse(codeButton.isEnabled());
		// The code is read only after the send dialog has appeared, by which time the server has
		// logged it.
		fill(register, "abcdef", "abcdef", code(server, "13900000001"));
		assertTrue(HostSetup.runUntil(register::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertTrue(AppsSessionCenter.isLogin(register));
		assertEquals("13900000001", AppsSessionCenter.getCurrentUser(register));
		// The server gives this new member the id 1000.
		assertEquals("1000", AppsSessionCenter.getCurrentMemberId(register));
		// Back on the login screen, which closes as well.
		shadowOf(login).receiveResult(register.getIntent(), Activity.RESULT_OK, shadowOf(register).getResultIntent());
		assertTrue(login.isFinishing());
		assertEquals(1, HostSetup.post(server, "muser/login.action", "phone", "13900000001", "password", "abcdef").getInt("status"));
	}

	@Test
	public void theCodeCountdownStopsWithItsScreen() throws Exception {
		// With filter 1 the screen takes a phone number and offers the code button, as in the
		// phone path.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JLSessionRegisterActivity.class).putExtra("filter", 1);
		ActivityController<JLSessionRegisterActivity> screen = Robolectric.buildActivity(JLSessionRegisterActivity.class, intent).setup();
		type(screen.get(), R.id.phoneEditText, "13900000003");
		final Button codeButton = (Button) screen.get().findViewById(R.id.codeButton);
		codeButton.performClick();
		// Waits for the first tick after 60s, which shows the countdown is running.
		assertTrue(HostSetup.runUntil(() -> "59s".equals(codeButton.getText().toString()), 10000));
		// Destroying the screen must stop the countdown. After a short settle the text is sampled,
		// and it must not change over the next 2.5 seconds, which is longer than one tick.
		screen.pause().stop().destroy();
		// runUntil with a condition that is always false only lets the given number of
		// milliseconds pass.
		HostSetup.runUntil(() -> false, 50);
		String shown = codeButton.getText().toString();
		HostSetup.runUntil(() -> false, 2500);
		assertEquals(shown, codeButton.getText().toString());
	}

	@Test
	public void registerByEmailNeedsNoCode() throws Exception {
		JLSessionLoginActivity login = Robolectric.buildActivity(JLSessionLoginActivity.class).setup().get();
		final JLSessionRegisterActivity register = open(login, 1);
		// E-mail registration hides the code row and is submitted with an empty code.
		assertEquals(View.GONE, register.findViewById(R.id.codeLayout).getVisibility());
		type(register, R.id.emailEditText, "new@example.com");
		fill(register, "abcdef", "abcdef", "");
		assertTrue(HostSetup.runUntil(register::isFinishing, 10000));
		assertEquals("new@example.com", AppsSessionCenter.getCurrentUser(register));
		assertEquals(1, HostSetup.post(server, "muser/login.action", "email", "new@example.com", "password", "abcdef").getInt("status"));
	}

	@Test
	public void checksAndRefusals() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JLSessionRegisterActivity.class).putExtra("filter", 1);
		JLSessionRegisterActivity register = Robolectric.buildActivity(JLSessionRegisterActivity.class, intent).setup().get();
		type(register, R.id.phoneEditText, "139000");
		register.findViewById(R.id.codeButton).performClick();
		// A number that is too short is refused before any request is made.
		assertEquals("手机号码格式不正确", HostSetup.toastText());
		type(register, R.id.phoneEditText, "13900000002");
		fill(register, "abcdef", "abcdeg", "1");
		// Mismatched passwords are caught before the empty-code check is reached.
		assertEquals("两次密码输入不一致", HostSetup.toastText());
		fill(register, "abcdef", "abcdef", "");
		assertEquals("请填写验证码", HostSetup.toastText());
		// Every check up to this point is local.
		assertTrue(server.getLog().isEmpty());
		fill(register, "abcdef", "abcdef", "000000");
		// A wrong code for a new number is refused by the server.
		assertTrue(HostSetup.runUntil(() -> "验证码不正确".equals(HostSetup.toastText()), 10000));
		type(register, R.id.phoneEditText, HostSetup.MEMBER_PHONE);
		fill(register, "abcdef", "abcdef", "000000");
		// For an existing number the server reports that the user exists, even though the code is
		// also wrong.
		assertTrue(HostSetup.runUntil(() -> "用户已存在".equals(HostSetup.toastText()), 10000));
		assertFalse(register.isFinishing());
		assertFalse(AppsSessionCenter.isLogin(register));
	}
}
