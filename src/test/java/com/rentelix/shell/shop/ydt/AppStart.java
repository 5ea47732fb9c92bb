package com.rentelix.shell.shop.ydt;

import android.app.Activity;
import android.app.ActivityGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.rentelix.shell.shop.ydt.activity.JLHomeTabContainerActivity;

import server.ShopServer;

/**
 * The start: runs the launcher AppsSplashActivity in its host (Robolectric) against the shop
 * server replacement and prints what each screen shows. A first launch shows the splash and the
 * three-page guide, then the home tabs; a second launch goes straight to the tabs.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		HostSetup.prepare();
		ShopServer server = HostSetup.startServer(RuntimeEnvironment.getApplication());
		try {
			System.out.println("shop server: " + server.getBaseUrl());
			launch("first launch");
			launch("second launch");
		} finally {
			server.stop();
		}
	}

	private static void launch(String name) throws Exception {
		final Activity splash = Robolectric.buildActivity(AppsSplashActivity.class).setup().get();
		show(name + ": splash", splash);
		HostSetup.idleUntil(() -> splash.isFinishing()
				|| splash.findViewById(R.id.gallery).getVisibility() == android.view.View.VISIBLE, 10000);
		if (!splash.isFinishing()) {
			show(name + ": guide", splash);
			HostSetup.idleUntil(splash::isFinishing, 8000);
		}
		android.content.Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		final JLHomeTabContainerActivity home = Robolectric.buildActivity(JLHomeTabContainerActivity.class, next)
				.setup().get();
		HostSetup.idleFor(3000);
		show(name + ": home tabs", home);
		Activity tab = ((ActivityGroup) home).getLocalActivityManager().getCurrentActivity();
		if (tab != null) {
			show(name + ": current tab " + tab.getClass().getSimpleName(), tab);
		}
	}

	private static void show(String title, Activity activity) {
		System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")");
		for (String text : HostSetup.visibleTexts(activity)) {
			System.out.println("  " + text);
		}
	}
}
