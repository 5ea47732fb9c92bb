/*
 * A Robolectric run that takes the app through two launches against a local shop server and prints
 * what each screen shows, with almost no assertions. start prepares the host, starts the server
 * and always stops it. launch builds the splash and pumps the looper until the splash shows the
 * guide or finishes. It walks the guide if one is shown. It then builds the home tab container
 * from the intent the splash started and waits for the list to fill.
 */
package com.rentelix.shell.shop.ydt;

import android.app.Activity;
import android.app.ActivityGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import com.angel.devil.view.AsyncImageView;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.rentelix.shell.shop.ydt.activity.JLHomeTabContainerActivity;

import server.ShopServer;

/**
 * The start: runs the launcher AppsSplashActivity in its host (Robolectric) against the shop
 * server replacement and prints what each screen shows. A first launch shows the splash and the
 * three-page guide, then the home tabs; a second launch goes straight to the tabs.
 * Run with: mvn -q test -Dtest=AppStart
 * The screen is a tall phone, so that the printed home tab holds its product rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		HostSetup.prepare();
		ShopServer server = HostSetup.startServer(RuntimeEnvironment.getApplication());
		try {
			System.out.println("shop server: " + server.getBaseUrl());
			// Both launches run in one test, so the second sees what the first stored and goes
			// straight to the tabs.
			launch("first launch");
			launch("second launch");
		} finally {
			// The server is stopped in finally, so its port is released even when a launch throws.
			server.stop();
		}
	}

	private static void launch(String name) throws Exception {
		final Activity splash = Robolectric.buildActivity(AppsSplashActivity.class).setup().get();
		show(name + ": splash", splash);
		// The logo animation, the intro fades and the 1.7 s counter run before the splash decides.
		final Gallery gallery = (Gallery) splash.findViewById(R.id.gallery);
		// Stalled animations are handed back to Robolectric on each round. The loop ends when the
		// splash leaves or the guide gallery appears, and the timeout result is not checked.
		HostSetup.runUntil(() -> {
			HostSetup.resumeAnimations(splash.getWindow().getDecorView());
			return splash.isFinishing() || gallery.getVisibility() == View.VISIBLE;
		}, 15000);
		if (!splash.isFinishing()) {
			show(name + ": guide", splash);
			// The user swipes to the last page and waits there: after 5 s the guide opens the tabs.
			gallery.setSelection(2);
			HostSetup.runUntil(splash::isFinishing, 8000);
			show(name + ": guide, last page", splash);
		}
		// Robolectric records started activities but does not launch them, so the container is
		// built here from the recorded intent.
		android.content.Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError(name + ": the splash opened nothing");
		}
		final JLHomeTabContainerActivity home = Robolectric.buildActivity(JLHomeTabContainerActivity.class, next)
				.setup().get();
		// The container is an ActivityGroup, and its current child is the home tab whose list is
		// checked below.
		final Activity tab = ((ActivityGroup) home).getLocalActivityManager().getCurrentActivity();
		final ListView list = ((PullToRefreshListView) tab.findViewById(R.id.main_list_view)).getRefreshableView();
		// Loaded: the banner, tile and title rows and the first page of products, laid out, with
		// their pictures.
		HostSetup.runUntil(() -> list.getAdapter().getCount() > 3 && list.getChildCount() > 3 && !waiting(list), 15000);
		show(name + ": home tabs", home);
	}

	/** Whether a picture on the screen is still loading. */
	private static boolean waiting(View view) {
		// Only AsyncImageView counts, so plain ImageViews without a drawable never stall the wait.
		// A view of that type is not searched further.
		if (view instanceof AsyncImageView) {
			return ((ImageView) view).getDrawable() == null;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (waiting(((ViewGroup) view).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	/** Prints the texts of the screen and, as [picture], the pictures loaded from the server. */
	private static void show(String title, Activity activity) {
		System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// An invisible view returns at once, so the children of a hidden layout are not printed
		// either.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Texts are trimmed and blank ones skipped. A picture is printed as [picture] only once
		// its drawable has arrived.
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
			System.out.println("  " + ((TextView) view).getText().toString().trim());
		} else if (view instanceof AsyncImageView && ((ImageView) view).getDrawable() != null) {
			System.out.println("  [picture]");
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
