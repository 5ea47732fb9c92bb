package com.rentelix.shell.shop.ydt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import apps.utility.AppsLocalConfig;
import server.ShopServer;

/**
 * The host's part of running the app in Robolectric (see PLAN.md), shared by the tests and the
 * start runner: it is never part of the app itself.
 */
public final class HostSetup {

	private HostSetup() {
	}

	/**
	 * Makes the host behave as a device: external storage is mounted, and activity groups work.
	 * JLHomeTabContainerActivity starts its tabs through LocalActivityManager. On SDK 35 that asks
	 * the sdk-sandbox for the package unless its aconfig flags are off, and Robolectric's package
	 * manager can't answer, so the host turns them off before an activity starts.
	 */
	public static void prepare() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
		Class<?> fake = Class.forName("com.android.sdksandbox.flags.FakeFeatureFlagsImpl");
		Object impl = fake.getConstructor().newInstance();
		for (Field f : flags.getFields()) {
			if (f.getName().startsWith("FLAG_")) {
				fake.getMethod("setFlag", String.class, boolean.class).invoke(impl, f.get(null), false);
			}
		}
		Field field = flags.getDeclaredField("FEATURE_FLAGS");
		field.setAccessible(true);
		field.set(null, impl);
	}

	/** Starts the shop server replacement on a free loopback port and points the app's "ip" setting at it. */
	public static ShopServer startServer(Context context) throws Exception {
		ShopServer server = ShopServer.start(0);
		AppsLocalConfig.saveConfig(context, "ip", server.getBaseUrl(), 5);
		return server;
	}

	/**
	 * Idles the main looper until the condition holds or the time is up: replies of the HTTP
	 * client arrive from its own thread. Returns whether the condition held.
	 */
	public static boolean idleUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** Idles for the given time, letting background threads and delayed messages run. */
	public static void idleFor(long millis) throws Exception {
		idleUntil(() -> false, millis);
	}

	/** The texts a person sees on the activity's screen, in layout order. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
