/*
 * Tests the launcher's first-run guide, the guide shown again after a version change, skip, and
 * back during the intro. Each test gets a reset host and its own server. launch pumps the splash
 * until the guide shows or the splash finishes. clock then moves the looper by fixed amounts, so
 * the last page's timer can be tested on both sides. openedTabs checks that the splash finished
 * and started the home tab container.
 */
package com.rentelix.shell.shop.ydt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import apps.utility.AppsLocalConfig;

import com.rentelix.shell.shop.ydt.activity.JLHomeTabContainerActivity;

import server.ShopServer;

/** J01, J02: the launcher splash, its first-run guide and the way on to the home tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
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

	/** Starts the launcher and runs its intro until it shows the guide or goes on. */
	private static Activity launch() throws Exception {
		final Activity splash = Robolectric.buildActivity(AppsSplashActivity.class).setup().get();
		final View gallery = splash.findViewById(R.id.gallery);
		assertTrue(HostSetup.runUntil(() -> {
			HostSetup.resumeAnimations(splash.getWindow().getDecorView());
			return splash.isFinishing() || gallery.getVisibility() == View.VISIBLE;
		}, 15000));
		return splash;
	}

	private static boolean openedTabs(Activity splash) {
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Both conditions must hold: finishing alone would also pass after back, and the started
		// intent must name the tab container.
		return splash.isFinishing() && next != null
				&& JLHomeTabContainerActivity.class.getName().equals(next.getComponent().getClassName());
	}

	private static void clock(long millis) {
		// Unlike runUntil, this only moves the looper clock without waiting in real time, so
		// replies from other threads are not awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void firstLaunchShowsGuideUntilFiveSecondsOnLastPageThenStraightToTabs() throws Exception {
		Activity splash = launch();
		// A new test has no stored version, so the splash stays on the guide rather than
		// finishing.
		assertFalse(splash.isFinishing());
		Gallery gallery = (Gallery) splash.findViewById(R.id.gallery);
		assertEquals(3, gallery.getCount());
		assertTrue(HostSetup.visibleTexts(splash).contains("欢迎使用一点通"));
		gallery.setSelection(2);
		// 4.5 s and then 1 s more bracket the 5 s last-page timer: the splash is still open at 4.5
		// s and has opened the tabs by 5.5 s.
		clock(4500);
		assertFalse(splash.isFinishing());
		clock(1000);
		assertTrue(openedTabs(splash));

		// The second launch in the same test opens the tabs with no guide, because the first
		// stored the version.
		assertTrue(openedTabs(launch()));
	}

	/** An update (another stored version) shows the guide again; only a tap on the last page goes on at once. */
	@Test
	public void newVersionShowsGuideAndTapOnLastPageOpensTabs() throws Exception {
		// A stored 0.9 differs from the app's version, so the splash shows the guide again.
		AppsLocalConfig.saveConfig(RuntimeEnvironment.getApplication(), "ydt.data", "version", "0.9", 5, true);
		Activity splash = launch();
		assertFalse(splash.isFinishing());
		Gallery gallery = (Gallery) splash.findViewById(R.id.gallery);
		// A tap on the first page must not leave the guide, and 100 ms lets any posted reaction
		// run.
		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		clock(100);
		assertFalse(splash.isFinishing());
		gallery.setSelection(2);
		clock(100);
		gallery.performItemClick(gallery.getSelectedView(), 2, 2);
		clock(100);
		assertTrue(openedTabs(splash));
		// Leaving the guide stores the current version, which the next launch compares against.
		assertEquals("1.0", AppsLocalConfig.readConfig(splash, "ydt.data", "version", "", 5));
	}

	/** Skip on the last guide page opens the tabs once, not again when that page's 5 s are up. */
	@Test
	public void skipOnTheLastGuidePageOpensTheTabsOnce() throws Exception {
		Activity splash = launch();
		((Gallery) splash.findViewById(R.id.gallery)).setSelection(2);
		clock(100);
		((AppsSplashActivity) splash).splashAdapterDidSkip(null);
		clock(100);
		assertTrue(openedTabs(splash));
		// 5.5 s passes the last page's 5 s timer. No further started intent shows that the timer
		// did not open the tabs a second time.
		clock(5500);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	/** Back during the intro leaves the app: nothing opens afterwards. */
	@Test
	public void backDuringTheIntroOpensNothing() throws Exception {
		// With the current version 1.0 already stored, the splash skips the guide and would go to
		// the tabs after its intro.
		AppsLocalConfig.saveConfig(RuntimeEnvironment.getApplication(), "ydt.data", "version", "1.0", 5, true);
		final Activity splash = Robolectric.buildActivity(AppsSplashActivity.class).setup().get();
		splash.onBackPressed();
		// The condition never holds, so this runs the full 4 s with animations resumed, giving the
		// intro's timers every chance to fire.
		HostSetup.runUntil(() -> {
			HostSetup.resumeAnimations(splash.getWindow().getDecorView());
			return false;
		}, 4000);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
