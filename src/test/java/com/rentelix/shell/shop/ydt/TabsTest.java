/*
 * Tests the bottom tab container: which child screen each tab button shows, the login gate on the
 * cart tab, the RECEIVE_SELECT_TAB_NOTIFICATION broadcast, the update prompt at start, and the
 * downloader's running flag. Each test gets a reset host and its own server. open builds the
 * container with a plain intent and runs the looper briefly. shown finds the single child whose
 * window is visible and fails if there are two. tap clicks a tab button and lets 200 ms pass.
 */
package com.rentelix.shell.shop.ydt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apps.utility.AppsFileDownloader;

import com.rentelix.shell.shop.ydt.activity.JLFindActivity;
import com.rentelix.shell.shop.ydt.activity.JLHomeActivity;
import com.rentelix.shell.shop.ydt.activity.JLHomeTabContainerActivity;
import com.rentelix.shell.shop.ydt.activity.cart.JLCartActivity;
import com.rentelix.shell.shop.ydt.activity.category.JLCategoryActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionLoginActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionMeActivity;

import server.ShopServer;

/** J03: the five bottom tabs of JLHomeTabContainerActivity, its login gate and the tab-select broadcast. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	/**
	 * These are the LocalActivityManager ids of the tabs in button order. The broadcast's tabIndex
	 * counts from 0 in this order, so 3 is four, the cart.
	 */
	private static final String[] IDS = { "one", "two", "three", "four", "five" };
	private ShopServer server;
	private Application app;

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

	/** The container as the splash opens it (no extras). */
	private JLHomeTabContainerActivity open() throws Exception {
		JLHomeTabContainerActivity tabs = Robolectric.buildActivity(JLHomeTabContainerActivity.class,
				new Intent(app, JLHomeTabContainerActivity.class)).setup().get();
		// 300 ms of looper time lets the first tab's screen start and its posted work run.
		HostSetup.runUntil(() -> false, 300);
		return tabs;
	}

	/** The tab screen the user sees: the one child whose screen is shown in the container. */
	private static Activity shown(JLHomeTabContainerActivity tabs) {
		Activity seen = null;
		for (String id : IDS) {
			Activity child = tabs.getLocalActivityManager().getActivity(id);
			// A tab that was never opened has no activity. One opened earlier still exists but has
			// a hidden window.
			if (child != null && child.getWindow().getDecorView().getVisibility() == View.VISIBLE) {
				assertNull("two tabs shown", seen);
				seen = child;
			}
		}
		return seen;
	}

	private static void tap(JLHomeTabContainerActivity tabs, int id) throws Exception {
		tabs.findViewById(id).performClick();
		HostSetup.runUntil(() -> false, 200);
	}

	@Test
	public void eachTabOpensItsScreen() throws Exception {
		// The test logs in first, because logged out the cart tab opens the login screen instead.
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
		JLHomeTabContainerActivity tabs = open();
		assertEquals(JLHomeActivity.class, shown(tabs).getClass());
		// The sequence ends on two after one, to check that a tab opened earlier is shown again.
		int[] taps = { R.id.two, R.id.three, R.id.four, R.id.five, R.id.one, R.id.two };
		Class<?>[] screens = { JLCategoryActivity.class, JLFindActivity.class, JLCartActivity.class,
				JLSessionMeActivity.class, JLHomeActivity.class, JLCategoryActivity.class };
		for (int i = 0; i < taps.length; i++) {
			tap(tabs, taps[i]);
			assertEquals(screens[i], shown(tabs).getClass());
		}
	}

	/** Logged out, the cart tab (tapped or asked for by the broadcast) opens the login screen and the home tab stays. */
	@Test
	public void cartTabAsksForLoginWhenLoggedOut() throws Exception {
		JLHomeTabContainerActivity tabs = open();
		tap(tabs, R.id.four);
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(JLSessionLoginActivity.class.getName(), login.getComponent().getClassName());
		// The extra defaults to true in this read, so false proves the container set it
		// explicitly.
		assertFalse(login.getBooleanExtra("FLAG_TO_USER_CENTER", true));
		assertEquals(JLHomeActivity.class, shown(tabs).getClass());
		// No activity under "four" means the cart screen was never created.
		assertNull(tabs.getLocalActivityManager().getActivity("four"));

		// tabIndex 3 is the cart, so the broadcast must meet the same gate as the tap.
		app.sendBroadcast(new Intent("RECEIVE_SELECT_TAB_NOTIFICATION").putExtra("tabIndex", 3));
		HostSetup.runUntil(() -> false, 200);
		assertEquals(JLSessionLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(JLHomeActivity.class, shown(tabs).getClass());
	}

	/** Each start reports a visit; only a release newer than the app's version (1.0) brings the prompt, whose button opens its page. */
	@Test
	public void newerReleaseOnTheServerBringsTheUpdatePrompt() throws Exception {
		HostSetup.post(server, "app/mrelease.action", "version", "1.0", "url", server.getBaseUrl() + "/ydt-1.0.apk");
		open();
		// Waiting for the visit proves the release check has run before the test asserts that no
		// dialog appeared.
		assertTrue(HostSetup.runUntil(() -> server.getVisits().size() == 1, 5000));
		// A further 500 ms gives a late prompt time to show before the empty check.
		HostSetup.runUntil(() -> false, 500);
		assertTrue(HostSetup.dialogTexts().isEmpty());

		// 1.1 is newer than 1.0, so the next start must bring the prompt.
		HostSetup.post(server, "app/mrelease.action", "version", "1.1", "url", server.getBaseUrl() + "/ydt-1.1.apk");
		open();
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("检测到新版本，是否更新?"), 5000));
		// The list is cleared so that the next started intent read is the one the button starts.
		shadowOf(app).clearNextStartedActivities();
		assertTrue(HostSetup.clickDialogButton("更新版本"));
		Intent update = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		// The intent's data must be the url posted with release 1.1.
		assertEquals(server.getBaseUrl() + "/ydt-1.1.apk", update.getDataString());
	}

	/** A download, such as a release's, no longer counts as running once it has finished or failed. */
	@Test
	public void aDownloadStopsRunningWhenItEnds() throws Exception {
		File saved = new File(app.getCacheDir(), "red.png");
		AppsFileDownloader done = new AppsFileDownloader(app, server.getBaseUrl() + "/img/red.png", saved.getPath(), null);
		done.startDownload();
		// The length is checked straight after the call, so the download must finish before
		// startDownload returns.
		assertTrue(saved.length() > 0);
		assertFalse(done.isDownloading());
		// The second url is expected to fail. Only the flag is checked afterwards, so reusing the
		// saved path does not matter.
		AppsFileDownloader failed = new AppsFileDownloader(app, server.getBaseUrl() + "/img/gone.jpg", saved.getPath(), null);
		failed.startDownload();
		assertFalse(failed.isDownloading());
	}

	/** The broadcast RECEIVE_SELECT_TAB_NOTIFICATION switches to tab tabIndex; the cart's "去逛逛" sends it for home. */
	@Test
	public void selectTabBroadcastSwitchesTabs() throws Exception {
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
		JLHomeTabContainerActivity tabs = open();
		// tabIndex 2 is the third button, the find screen.
		app.sendBroadcast(new Intent("RECEIVE_SELECT_TAB_NOTIFICATION").putExtra("tabIndex", 2));
		HostSetup.runUntil(() -> false, 200);
		assertEquals(JLFindActivity.class, shown(tabs).getClass());
		app.sendBroadcast(new Intent("RECEIVE_SELECT_TAB_NOTIFICATION").putExtra("tabIndex", 3));
		HostSetup.runUntil(() -> false, 200);
		Activity cart = shown(tabs);
		assertEquals(JLCartActivity.class, cart.getClass());
		// buyButton is expected to send the broadcast with home's index, so home must show after
		// 200 ms.
		cart.findViewById(R.id.buyButton).performClick();
		HostSetup.runUntil(() -> false, 200);
		assertEquals(JLHomeActivity.class, shown(tabs).getClass());
	}
}
