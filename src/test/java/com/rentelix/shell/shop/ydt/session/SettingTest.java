/*
 * Tests the settings-related screens while logged in as the preset member. Settings and about read
 * the member profile that the home tabs load into AppsSenderQueue, so tests that need it call home
 * first and wait for user 12's info. customerServiceCallOpensTheDialer checks behavior both before
 * and after that load. Server-side effects are read back by posting to the server or by scanning
 * its log.
 */
package com.rentelix.shell.shop.ydt.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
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

import apps.common.AppsCacheManager;
import apps.common.AppsSenderQueue;
import apps.common.AppsSessionCenter;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsLocalConfig;

import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.JLHomeTabContainerActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionAboutActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionFreeBackActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionSettingActivity;

import java.util.Collections;
import java.util.HashMap;

import server.ShopServer;

/** Jobs 22-27: feedback, about, clear cache, call customer service, push notices, log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	private ShopServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		HostSetup.prepare();
		app = RuntimeEnvironment.getApplication();
		server = HostSetup.startServer(app);
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The home tabs, which load the profile that settings and about read (AppsSenderQueue). */
	private JLHomeTabContainerActivity home() throws Exception {
		JLHomeTabContainerActivity home = Robolectric.buildActivity(JLHomeTabContainerActivity.class).setup().get();
		// Waits until the queue holds user 12's profile; screens opened before this behave as if
		// no profile exists.
		assertTrue(HostSetup.runUntil(() -> AppsSenderQueue.getInstance().getUserInfo("12") != null, 10000));
		return home;
	}

	private JLSessionSettingActivity settings() {
		return Robolectric.buildActivity(JLSessionSettingActivity.class).setup().get();
	}

	@Test
	public void feedbackIsSent() throws Exception {
		final JLSessionFreeBackActivity a = Robolectric.buildActivity(JLSessionFreeBackActivity.class).setup().get();
		((EditText) a.findViewById(R.id.contentEditText)).setText("包装很好，发货再快些");
		// The counter counts characters, and the full-width comma is one of the 10.
		assertEquals("已输入10字", ((TextView) a.findViewById(R.id.countTextView)).getText().toString());
		a.findViewById(R.id.nav_rightButton).performClick();
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("提交成功，感谢你的反馈"), 10000));
		// The server logs the feedback with the member id and the exact text.
		assertTrue(server.getLog().contains("feedback from member 12: 包装很好，发货再快些"));
		HostSetup.clickDialogButton("确定");
		// The screen closes once the dialog is confirmed.
		assertTrue(HostSetup.runUntil(a::isFinishing, 3000));
	}

	@Test
	public void feedbackNeedsTextAndStopsAt200Characters() throws Exception {
		JLSessionFreeBackActivity a = Robolectric.buildActivity(JLSessionFreeBackActivity.class).setup().get();
		a.findViewById(R.id.nav_rightButton).performClick();
		// Empty content is refused with a dialog rather than a toast.
		assertTrue(HostSetup.dialogTexts().contains("请填写您的反馈内容"));
		HostSetup.clickDialogButton("确定");
		EditText content = (EditText) a.findViewById(R.id.contentEditText);
		content.setText(String.join("", Collections.nCopies(200, "好")));
		// Moves the cursor to the end, so the append acts like typing a 201st character.
		content.setSelection(200);
		content.getText().append("多"); // the 201st character typed is taken back
		// The extra character is taken back, leaving 200, and the counter shows that cap.
		assertEquals(200, content.getText().length());
		assertEquals("已输入200字", ((TextView) a.findViewById(R.id.countTextView)).getText().toString());
		// Only the length was limited; nothing was submitted.
		assertFalse(server.getLog().toString().contains("feedback/mcreate"));
	}

	@Test
	public void aboutShowsTheShopText() throws Exception {
		home();
		JLSessionAboutActivity about = Robolectric.buildActivity(JLSessionAboutActivity.class).setup().get();
		assertEquals("一点通酒窖：精选进口与国产葡萄酒，满99元免运费。", ((TextView) about.findViewById(R.id.descTextView)).getText().toString());
	}

	@Test
	public void clearCacheEmptiesTheCaches() throws Exception {
		// Builds the same URL the app uses for the profile request, which is the key the cache
		// stores it under.
		String url = new AppsHttpRequest(app).toUrl("muser/mget.action", new HashMap<String, String>(Collections.singletonMap("id", "12")));
		// Waits until a non-empty profile response is cached under that URL.
		assertTrue(HostSetup.runUntil(() -> AppsCacheManager.defaultManager().getJsonFromCache(app, url, "").length() > 0, 10000));
		// Sets the first-install flag to false so the clear can be seen resetting it.
		AppsLocalConfig.saveConfig(app, "isFirstInstalledUser", false, 2);
		JLSessionSettingActivity s = settings();
		s.findViewById(R.id.menuLayout3).performClick();
		assertTrue(HostSetup.dialogTexts().contains("清空缓存?"));
		HostSetup.clickDialogButton("确定");
		assertTrue(HostSetup.runUntil(() -> "清除完毕".equals(HostSetup.toastText()), 3000));
		assertEquals("", AppsCacheManager.defaultManager().getJsonFromCache(app, url, ""));
		// After the clear the flag is no longer stored as false, so the read falls back to the
		// default true.
		assertEquals(true, AppsLocalConfig.readConfig(app, "isFirstInstalledUser", true, 2));
		assertEquals(server.getBaseUrl(), AppsLocalConfig.readConfig(app, "ip", "", 5)); // the server setting stays
		// The clear leaves the login session in place.
		assertTrue(AppsSessionCenter.isLogin(app));
		boolean told = false;
		// Clearing also broadcasts RECEIVE_UPDATE_MENU_BADGE; one matching broadcast is enough.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			told |= "RECEIVE_UPDATE_MENU_BADGE".equals(sent.getAction());
		}
		assertTrue(told);
	}

	@Test
	public void customerServiceCallOpensTheDialer() throws Exception {
		settings().findViewById(R.id.menuLayout6).performClick(); // the profile is not loaded yet
		assertTrue(HostSetup.dialogTexts().contains("暂无客服热线"));
		HostSetup.clickDialogButton("确定");
		home();
		JLSessionSettingActivity s = settings();
		s.findViewById(R.id.menuLayout6).performClick();
		// With the profile loaded, the hotline number comes from it.
		assertTrue(HostSetup.dialogTexts().contains("是否拨打电话：400-800-1234？"));
		HostSetup.clickDialogButton("确定");
		// Confirming starts the dialer with a tel: URI rather than placing the call.
		Intent dial = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-800-1234", dial.getDataString());
	}

	private String isPush() throws Exception {
		return HostSetup.post(server, "muser/mget.action", "id", "12").getJSONObject("obj").getString("isPush");
	}

	private static int icon(View button) {
		// Returns the drawable resource the background was created from, which is how the on/off
		// state is shown.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	@Test
	public void pushNoticesTurnOffAndOn() throws Exception {
		home();
		JLSessionSettingActivity s = settings();
		View button = s.findViewById(R.id.informButton);
		assertEquals(R.drawable.hua_on, icon(button));
		button.performClick();
		// The icon changes only after the server answers, so it is polled.
		assertTrue(HostSetup.runUntil(() -> icon(button) == R.drawable.hua_off, 10000));
		assertEquals("0", isPush());
		// The cached profile in the queue follows the change, so a newly opened settings screen
		// also shows the off icon.
		assertTrue(HostSetup.runUntil(() -> "0".equals(AppsSenderQueue.getInstance().getUserInfo("12").getObjArticle().getIsPush()), 10000));
		assertEquals(R.drawable.hua_off, icon(settings().findViewById(R.id.informButton)));
		// Pressing the same button again turns notices back on.
		button.performClick();
		assertTrue(HostSetup.runUntil(() -> icon(button) == R.drawable.hua_on, 10000));
		assertEquals("1", isPush());
	}

	@Test
	public void logOutClearsTheSessionAndShowsTheHomeTab() throws Exception {
		JLHomeTabContainerActivity home = home();
		// Switches to the fifth tab; its activity is looked up by the tag "five" in the local
		// activity manager.
		home.findViewById(R.id.five).performClick();
		Activity me = ((ActivityGroup) home).getLocalActivityManager().getActivity("five");
		me.findViewById(R.id.menuLayout17).performClick();
		// The intent is read from the application's shadow rather than the tab activity's.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(JLSessionSettingActivity.class.getName(), open.getComponent().getClassName());
		JLSessionSettingActivity s = Robolectric.buildActivity(JLSessionSettingActivity.class, open).setup().get();
		s.findViewById(R.id.menuLayout7).performClick();
		assertTrue(HostSetup.dialogTexts().contains("确认退出登录？"));
		HostSetup.clickDialogButton("确定");
		// Confirming log-out finishes settings at once and sets the login flag off, with the
		// member id and push member id both empty.
		assertTrue(s.isFinishing());
		assertFalse(AppsSessionCenter.isLogin(app));
		assertEquals("", AppsSessionCenter.getCurrentMemberId(app));
		assertEquals("", AppsSessionCenter.getCurrentPushMemberId(app));
		// The me tab's window is hidden asynchronously, and the first tab is shown.
		assertTrue(HostSetup.runUntil(() -> me.getWindow().getDecorView().getVisibility() == View.GONE, 5000));
		Activity tab = ((ActivityGroup) home).getLocalActivityManager().getActivity("one");
		assertEquals(View.VISIBLE, tab.getWindow().getDecorView().getVisibility());
	}
}
