/*
 * Drives the member screen under Robolectric against a local ShopServer that each test starts and
 * stops, so every test gets its own server. Each test registers or logs in a member, opens
 * JLSessionMemberActivity, clicks its views, and then checks both the screen and the server's
 * stored record. setUp must call HostSetup.prepare before starting the server. The screen reads
 * the cached profile, so openAs waits for that profile before it builds the activity. Asynchronous
 * answers are awaited with HostSetup.runUntil under a 10-second limit rather than asserted at
 * once.
 */
package com.rentelix.shell.shop.ydt.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import apps.common.AppsApplication;
import apps.common.AppsSessionCenter;

import cn.hugo.android.scanner.CaptureActivity;

import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionMemberActivity;

import server.ShopServer;

/** Jobs 10-11: become a member with a bind code (typed or scanned), the member QR code and its share. */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {
	private ShopServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		HostSetup.prepare();
		app = RuntimeEnvironment.getApplication();
		server = HostSetup.startServer(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Logs in and opens the member screen once the profile (which it reads) has loaded. */
	private JLSessionMemberActivity openAs(String phone) throws Exception {
		HostSetup.logIn(phone, HostSetup.MEMBER_PASSWORD);
		// Polls until the application holds user info for the logged-in member id, because the
		// screen reads that profile when it is built. The test fails if 10 seconds pass first.
		assertTrue(HostSetup.runUntil(() -> AppsApplication.getInstance(app).getUserInfo(AppsSessionCenter.getCurrentMemberId(app)) != null, 10000));
		return Robolectric.buildActivity(JLSessionMemberActivity.class).setup().get();
	}

	private static String text(Activity a, int id) {
		// Throws ClassCastException if the view with this id is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		// True only for VISIBLE: INVISIBLE and GONE both count as hidden.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String userType(String id) throws Exception {
		// Asks the server directly rather than the app, so the check sees the stored userType
		// whatever the screen shows.
		return HostSetup.post(server, "muser/mget.action", "id", id).getJSONObject("obj").getString("userType");
	}

	@Test
	public void typedBindCodeMakesAMember() throws Exception {
		// Registers a fresh number so the member starts out as a non-member; the returned id is
		// kept so the server record can be queried later.
		final String id = HostSetup.registerMember(server, "13900000001", HostSetup.MEMBER_PASSWORD);
		JLSessionMemberActivity a = openAs("13900000001");
		assertEquals("您还不是会员，验证后即可成为会员", text(a, R.id.descTextView));
		a.findViewById(R.id.serviceButton).performClick();
		// The service button must start a dial intent, not place a call. getNextStartedActivity
		// also removes the intent, so later checks see only newer starts.
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + a.getString(R.string.service_pone), dial.getDataString());

		// Verify switches to the code-entry layout and shows the nav-right button, which the
		// second test uses to start the scanner.
		a.findViewById(R.id.verifyButton).performClick();
		assertTrue(shown(a, R.id.layout2) && shown(a, R.id.nav_rightButton));
		((EditText) a.findViewById(R.id.codeEditText)).setText("VIP2AA");
		a.findViewById(R.id.submitButton).performClick();
		// Success is reported in a dialog rather than a toast, so the dialog texts are polled.
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("验证成功，恭喜您成为会员！"), 10000));
		assertEquals("恭喜你，您已是会员！", text(a, R.id.descTextView));
		// After success the screen is back in its member state: layout1 is shown, and the code
		// layout and the nav-right area are hidden.
		assertTrue(shown(a, R.id.layout1) && !shown(a, R.id.layout2) && !shown(a, R.id.nav_rightButton_layout));
		// Code VIP2AA leads to userType 2, while the second test's VIP3BB leads to 3, so the
		// stored type follows the code that was used.
		assertEquals("2", userType(id));
		// The app's cached profile is refreshed asynchronously, so it is polled separately from
		// the server value.
		assertTrue(HostSetup.runUntil(() -> "2".equals(AppsApplication.getInstance(app).getUserInfo(id).getUserType()), 10000));
	}

	@Test
	public void bindCodeChecksAndTheScannersAnswer() throws Exception {
		String id = HostSetup.registerMember(server, "13900000002", HostSetup.MEMBER_PASSWORD);
		JLSessionMemberActivity a = openAs("13900000002");
		a.findViewById(R.id.verifyButton).performClick();
		EditText code = (EditText) a.findViewById(R.id.codeEditText);
		// An empty field is refused locally: the toast appears at once and no mbindUser request
		// reaches the server log.
		a.findViewById(R.id.submitButton).performClick();
		assertEquals("请输入会员验证码", HostSetup.toastText());
		assertFalse(server.getLog().toString().contains("mbindUser"));
		code.setText("NOSUCH");
		a.findViewById(R.id.submitButton).performClick();
		// An unknown code does reach the server and fails there, and userType stays 0.
		assertTrue(HostSetup.runUntil(() -> "验证失败，对应的用户不存在".equals(HostSetup.toastText()), 10000));
		assertEquals("0", userType(id));

		// The scanner stand-in closes without a code: the field keeps what it had.
		a.findViewById(R.id.nav_rightButton_layout).performClick();
		Intent scan = shadowOf(a).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// Builds the scanner activity from the real intent and passes back whatever result code
		// and intent it set, so the screen handles a result that carries no code.
		Activity scanner = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		shadowOf(a).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals("NOSUCH", code.getText().toString());
		// A code the scanner read (the host answers for the device) fills the field.
		a.findViewById(R.id.nav_rightButton_layout).performClick();
		// Delivers an OK result whose intent carries the code in the "code" extra, which is where
		// the screen reads a scanned code from.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("code", "VIP3BB"));
		assertEquals("VIP3BB", code.getText().toString());
		a.findViewById(R.id.submitButton).performClick();
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("验证成功，恭喜您成为会员！"), 10000));
		assertEquals("3", userType(id));
	}

	@Test
	public void memberShowsAndSharesTheQrCodeOfAGrade() throws Exception {
		// The preset member account is already a member, so the screen opens in its member state.
		JLSessionMemberActivity a = openAs(HostSetup.MEMBER_PHONE);
		assertEquals("恭喜你，您已是会员！", text(a, R.id.descTextView));
		// Members see the second nav-right button and do not see operLayout.
		assertTrue(shown(a, R.id.nav_rightButton2) && !shown(a, R.id.operLayout));
		a.findViewById(R.id.nav_rightButton_layout).performClick();
		// peekNextStartedActivity leaves the intent queued, unlike getNextStartedActivity. Only
		// the filter extra 23 is checked here, and then HostSetup.pick chooses the entry at index
		// 2.
		assertEquals(23, shadowOf(a).peekNextStartedActivity().getIntExtra("filter", -1));
		HostSetup.pick(a, 2);
		// Picking a grade replaces layout1 with layout3, which shows that grade's code.
		assertTrue(shown(a, R.id.layout3) && !shown(a, R.id.layout1));
		assertEquals("VIP4CC", text(a, R.id.codeTextView));

		a.findViewById(R.id.shareButton).performClick();
		// Sharing opens a second picker, this one with filter 24.
		assertEquals(24, shadowOf(a).peekNextStartedActivity().getIntExtra("filter", -1));
		HostSetup.pick(a, 2);
		// The link carries the QR picture's address in Base64, on one line and encoded for a query.
		String image = java.util.Base64.getEncoder().encodeToString((server.getBaseUrl() + "/img/qr_VIP4CC.png").getBytes("UTF-8"));
		String url = "qrcode.jsp?qrcode=VIP4CC&url=" + java.net.URLEncoder.encode(image, "UTF-8");
		boolean shared = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WXAPI")) {
			// A single WXAPI log line must hold every part at once. OR-ing across lines passes if
			// any one line matches, and a line that contains a newline never counts.
			shared |= item.msg.contains("share accepted") && item.msg.contains("邀请码VIP4CC") && item.msg.contains(url) && !item.msg.contains("\n");
		}
		assertTrue(shared);
	}
}
