/*
 * Drives the phone-binding screen against a local ShopServer that each test starts and stops.
 * setUp creates an e-mail-only member directly on the server and logs in, so every test begins
 * logged in with no phone bound. One test follows the full path: from the Me tab, through
 * requesting and entering a code, to binding. It then hands the result back to the Me screen and
 * shows the new phone logs in with the same password. The others check that bad input, a wrong
 * code, a taken phone and failures after the code check all leave the screen open.
 */
package com.rentelix.shell.shop.ydt.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionBoundPhoneActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionMeActivity;

import server.ShopServer;

/** Job 5: a member who registered by e-mail binds a phone from the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {
	private ShopServer server;

	@Before
	public void setUp() throws Exception {
		HostSetup.prepare();
		server = HostSetup.startServer(RuntimeEnvironment.getApplication());
		// The member is created through the server's create action rather than the UI, with
		// regType 5 and an e-mail but no phone, which the first test confirms as its unbound
		// starting state.
		HostSetup.post(server, "muser/create.action", "type", "2", "regType", "5", "email", "b@example.com", "password", "abcdef");
		HostSetup.logIn("b@example.com", "abcdef");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Shared step that types the number, taps the code button and waits for the send-success
	 * dialog text. Callers rely on the code having been requested before they read it from the
	 * server or tap bind.
	 */
	private void sendCodeTo(Activity bind, String phone) throws Exception {
		RegisterTest.type(bind, R.id.phoneEditText, phone);
		bind.findViewById(R.id.codeButton).performClick();
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("发送成功，请留意手机收到的短信验证码"), 10000));
	}

	@Test
	public void bindAPhoneFromTheMeTab() throws Exception {
		final JLSessionMeActivity me = MeTest.openMeTab();
		final View screen = me.getWindow().getDecorView();
		// The profile loads asynchronously after the tab opens, so the unbound status is awaited
		// before tapping the row.
		assertTrue(HostSetup.runUntil(() -> "未绑定".equals(MeTest.text(screen, R.id.phoneStatusTextView)), 10000));
		screen.findViewById(R.id.menuLayout15).performClick();
		// The started intent is kept so the same request can be answered when the result goes back
		// to the Me screen.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		final JLSessionBoundPhoneActivity bind = Robolectric.buildActivity(JLSessionBoundPhoneActivity.class, intent).setup().get();
		sendCodeTo(bind, "13900000009");
		// RegisterTest.code reads the code the server issued for this number, so binding needs no
		// real SMS.
		RegisterTest.type(bind, R.id.codeEditText, RegisterTest.code(server, "13900000009"));
		bind.findViewById(R.id.boundButton).performClick();
		assertTrue(HostSetup.runUntil(() -> "绑定手机成功".equals(HostSetup.toastText()), 10000));
		assertTrue(HostSetup.runUntil(bind::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
		// The finished screen's result code and intent are passed to the Me screen by hand with
		// receiveResult, as onActivityResult would get them; only after that is the bound status
		// awaited.
		shadowOf(me).receiveResult(intent, Activity.RESULT_OK, shadowOf(bind).getResultIntent());
		assertTrue(HostSetup.runUntil(() -> "已绑定".equals(MeTest.text(screen, R.id.phoneStatusTextView)), 10000));
		// Status 1 for a login by the new phone with the e-mail account's password shows the phone
		// was stored on that same member.
		assertEquals(1, HostSetup.post(server, "muser/login.action", "phone", "13900000009", "password", "abcdef").getInt("status"));
	}

	@Test
	public void checksWrongCodeAndAPhoneOfAnotherMember() throws Exception {
		// Built directly without the Me tab; the member is still logged in from setUp.
		JLSessionBoundPhoneActivity bind = Robolectric.buildActivity(JLSessionBoundPhoneActivity.class).setup().get();
		// Seven digits fail the format check before any request, so the toast is read at once
		// without waiting.
		RegisterTest.type(bind, R.id.phoneEditText, "1390000");
		bind.findViewById(R.id.boundButton).performClick();
		assertEquals("手机号码格式不正确", HostSetup.toastText());
		sendCodeTo(bind, "13900000009");
		// A code was requested but the code field is still empty, which is also checked locally.
		bind.findViewById(R.id.boundButton).performClick();
		assertEquals("请填写短信验证码", HostSetup.toastText());
		// A made-up code has to reach the server to be rejected, so this toast is awaited.
		RegisterTest.type(bind, R.id.codeEditText, "000000");
		bind.findViewById(R.id.boundButton).performClick();
		assertTrue(HostSetup.runUntil(() -> "验证码不正确".equals(HostSetup.toastText()), 10000));
		// Switching to the seeded member's phone, while the wrong code is still typed, gives the
		// already-bound message.
		RegisterTest.type(bind, R.id.phoneEditText, HostSetup.MEMBER_PHONE);
		bind.findViewById(R.id.boundButton).performClick();
		assertTrue(HostSetup.runUntil(() -> "该手机已被绑定".equals(HostSetup.toastText()), 10000));
		assertFalse(bind.isFinishing());
		// No mupdate request in the server log shows that none of the refused attempts reached the
		// update step.
		assertFalse(server.getLog().toString().contains("muser/mupdate"));
	}

	@Test
	public void aFailedPhoneUpdateEndsTheWaitAndSaysSo() throws Exception {
		JLSessionBoundPhoneActivity bind = Robolectric.buildActivity(JLSessionBoundPhoneActivity.class).setup().get();
		// Each number gets a fresh code and bind tap on the same screen; the number's last digit
		// selects which failure is staged below.
		for (String phone : new String[] { "13900000009", "13900000008" }) {
			sendCodeTo(bind, phone);
			RegisterTest.type(bind, R.id.codeEditText, RegisterTest.code(server, phone));
			bind.findViewById(R.id.boundButton).performClick();
			// Once the server has checked the code, before the app hears of it, another member takes
			// the first phone (the update is refused); for the second the network is gone.
			for (int i = 0; i < 500 && !server.getLog().toString().contains("sendUserName=" + phone); i++) {
				Thread.sleep(20);
			}
			if (phone.endsWith("9")) {
				// Binds the first number to member 12 directly on the server, so the app's own
				// update for it is refused.
				HostSetup.post(server, "muser/mupdate.action", "id", "12", "phone", phone);
			} else {
				// Port 1 on the loopback address leaves the app's "ip" setting pointing where
				// nothing listens, so its next request fails as a network error.
				apps.utility.AppsLocalConfig.saveConfig(bind, "ip", "http://127.0.0.1:1/winebar", 5);
			}
			String told = phone.endsWith("9") ? "绑定失败,请重试" : "操作失败，请检查网络";
			assertTrue(HostSetup.runUntil(() -> told.equals(HostSetup.toastText()), 10000));
			// After either failure the progress dialog must be gone, so the wait ends with the
			// error message rather than staying open.
			assertFalse(HostSetup.dialogTexts().contains("注册中..."));
		}
		// After both failures the screen is still open for another try.
		assertFalse(bind.isFinishing());
	}
}
