/*
 * Robolectric helpers that make the host act like a device, drive the app as a user would and
 * query the shop server replacement. prepare must run first in each test, before any activity
 * starts. startServer then stores the server address. runUntil is the clock the other helpers and
 * tests rely on: it idles the main looper in step with real time, so replies from other threads
 * and delayed posts are processed. The view helpers walk a window depth first and skip invisible
 * subtrees.
 */
package com.rentelix.shell.shop.ydt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import apps.common.AppsSessionCenter;
import apps.utility.AppsLocalConfig;

import com.rentelix.shell.shop.ydt.activity.session.JLSessionLoginActivity;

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
		// Every public FLAG_ constant holds a flag name, and each one is set to false on the fake.
		for (Field f : flags.getFields()) {
			if (f.getName().startsWith("FLAG_")) {
				fake.getMethod("setFlag", String.class, boolean.class).invoke(impl, f.get(null), false);
			}
		}
		// FEATURE_FLAGS is the static instance that Flags reads, so putting the fake there turns
		// every flag off.
		Field field = flags.getDeclaredField("FEATURE_FLAGS");
		field.setAccessible(true);
		field.set(null, impl);
		// The reset runs last, so nothing cached by an earlier test reaches this test's first
		// activity.
		freshProcess();
	}

	/**
	 * Each test is a new app process, but all tests share one JVM: the app's process-wide
	 * singletons would keep the previous test's Context (its settings, so the old server port) and
	 * caches. Clears them; a Context field gets the new application.
	 */
	private static void freshProcess() throws Exception {
		String[] classes = { "apps.common.AppsApplication", "apps.common.AppsSenderQueue", "apps.common.AppsCacheManager",
				"apps.common.AppsActivityManager", "apps.xmpp.client.util.AppsXmppConnectionUtil",
				"apps.xmpp.client.util.AppsXmppManager", "apps.apliaykit.AppsAlipayClient", "apps.utility.AppsImageFactory",
				"apps.utility.AppsClock", "apps.utility.AppsDeviceUtil", "apps.utility.AppsPushBand",
				"apps.share.AppsWeChatEngine", "apps.share.AppsQQEngine", "apps.share.AppsTencentWeiboEngine" };
		for (String name : classes) {
			for (Field f : Class.forName(name).getDeclaredFields()) {
				int mod = f.getModifiers();
				// Only static non-final fields are reset. Final ones can't be set this way, and
				// instance state belongs to objects the earlier test created.
				if (!java.lang.reflect.Modifier.isStatic(mod) || java.lang.reflect.Modifier.isFinal(mod)) {
					continue;
				}
				f.setAccessible(true);
				// Booleans go to false, Context fields to the new Application, and other object
				// fields to null. Numeric primitives keep their value.
				if (f.getType() == boolean.class) {
					f.set(null, false);
				} else if (Context.class.isAssignableFrom(f.getType())) {
					// For example, AppsApplication.applicationContext, which
					// AppsXmppConnectionUtil checks before reading its settings, is set here
					// rather than nulled.
					f.set(null, org.robolectric.RuntimeEnvironment.getApplication());
				} else if (!f.getType().isPrimitive()) {
					// Object fields are nulled, so lazy singletons such as
					// AppsXmppConnectionUtil's connection are rebuilt on their next use.
					f.set(null, null);
				}
			}
		}
	}

	/** Starts the shop server replacement on a free loopback port and points the app's "ip" setting at it. */
	public static ShopServer startServer(Context context) throws Exception {
		ShopServer server = ShopServer.start(0);
		AppsLocalConfig.saveConfig(context, "ip", server.getBaseUrl(), 5);
		return server;
	}

	/** The seeded member of the shop server replacement (stubs/server/seed.txt). */
	public static final String MEMBER_PHONE = "13800000000";
	public static final String MEMBER_PASSWORD = "123456";

	/** Logs in as a user does: types the account and password on the login screen and taps log in. */
	public static void logIn(String account, String password) throws Exception {
		// A new login screen is built on each call, and the typed text and the click go through
		// its real listeners.
		final JLSessionLoginActivity login = Robolectric.buildActivity(JLSessionLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.accountEditText)).setText(account);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
		// The looper is pumped so the login reply gets handled. On timeout, the error message
		// lists what the screen shows.
		if (!runUntil(() -> AppsSessionCenter.isLogin(login), 10000)) {
			throw new AssertionError("login failed: " + visibleTexts(login));
		}
	}

	/** The texts a person sees on the activity's screen, in layout order. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// An invisible view returns at once, so nothing inside a hidden layout is collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Whitespace-only texts are dropped and the rest are trimmed, so "  OK " is added as
			// "OK".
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

	/**
	 * Idles the main looper until the condition holds or the time is up (replies of the HTTP client
	 * arrive from its own thread); the looper's clock moves on with the time waited, so delayed
	 * messages (postDelayed, such as a screen closing 500 ms after a reply) run too. Returns
	 * whether the condition held.
	 */
	public static boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
		// last marks the wall-clock time already given to the looper. Each round moves the looper
		// clock on by the real time since then.
		long last = System.currentTimeMillis(), end = last + millis;
		while (true) {
			long now = System.currentTimeMillis();
			// The 20 ms floor keeps the clock moving even when rounds run back to back, so a 500
			// ms delay is reached within 25 rounds.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(20, now - last)));
			last = now;
			if (condition.call()) {
				return true;
			}
			// The deadline is checked after the condition, so a condition that comes true in the
			// last round still returns true.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// The sleep gives background threads, such as the HTTP client's, time to post their
			// replies before the next idle.
			Thread.sleep(20);
		}
	}

	/** The text of the latest toast; the app's toasts (AppsToast) carry it in their own view. */
	public static String toastText() {
		android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
		// Toasts with a custom view are read from their toast_text_view. Any other toast falls
		// back to Robolectric's recorded text.
		if (toast != null && toast.getView() != null) {
			View text = toast.getView().findViewById(R.id.toast_text_view);
			if (text instanceof TextView) {
				return ((TextView) text).getText().toString();
			}
		}
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	/** The texts of the latest dialog if it is showing (the app's alerts), else an empty list. */
	public static List<String> dialogTexts() {
		List<String> texts = new ArrayList<String>();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// A dismissed latest dialog counts as none, so the texts of a closed alert are never
		// returned.
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	/** Taps the button with this text on the latest dialog (the app's alerts and confirmations); false if none. */
	public static boolean clickDialogButton(String text) {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		List<View> views = new ArrayList<View>();
		if (dialog != null && dialog.isShowing()) {
			// findViewsWithText matches any view whose text contains the given text, ignoring
			// case. The loop below keeps only a Button whose text is exactly equal.
			dialog.getWindow().getDecorView().findViewsWithText((java.util.ArrayList<View>) views, text, View.FIND_VIEWS_WITH_TEXT);
		}
		for (View view : views) {
			if (view instanceof android.widget.Button && text.contentEquals(((TextView) view).getText())) {
				// Returns at the first exact match with performClick's result, which is true when
				// the button had a click listener.
				return view.performClick();
			}
		}
		return false;
	}

	/**
	 * Answers the bottom option sheet (AppsBottomFilterActivity) that the activity from started last:
	 * runs the sheet with the intent it was given, taps its row at index and hands the sheet's
	 * result back to from, as the system does. Returns the sheet's result intent.
	 */
	public static android.content.Intent pick(Activity from, int index) {
		// getNextStartedActivity consumes the recorded intent, so later reads in the test won't
		// see the sheet's request.
		android.content.Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity sheet = Robolectric.buildActivity(apps.filter.AppsBottomFilterActivity.class, request).setup().get();
		ViewGroup rows = (ViewGroup) sheet.findViewById(R.id.contentLayout);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Rows are matched by their Integer tag, not by their place among the children. If no
			// tag equals index, nothing is clicked and the sheet's result stays at its default.
			if (Integer.valueOf(index).equals(rows.getChildAt(i).getTag())) {
				rows.getChildAt(i).performClick();
			}
		}
		// receiveResult calls from's onActivityResult with the sheet's code and data, as finishing
		// the sheet would.
		shadowOf(from).receiveResult(request, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
		return shadowOf(sheet).getResultIntent();
	}

	/** Posts a form to the shop server as the app does and returns the reply, to set up or read its state. */
	public static org.json.JSONObject post(ShopServer server, String action, String... keysAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		// Arguments are read as pairs, and an odd trailing key is dropped. Keys and values are
		// URL-encoded, so ("phone", "1 2") becomes phone=1+2.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(java.net.URLEncoder.encode(keysAndValues[i], "UTF-8")).append('=')
					.append(java.net.URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl() + "/" + action).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// setDoOutput makes the connection send a POST, and writing the body sends the form.
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		// The \A delimiter makes next() return the whole body as one token. An empty body gives
		// "", which the JSONObject constructor rejects.
		java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		String reply = in.hasNext() ? in.next() : "";
		in.close();
		return new org.json.JSONObject(reply);
	}

	/** Registers a new member by phone with the code the server issued (as the register screen does); returns its id. */
	public static String registerMember(ShopServer server, String phone, String password) throws Exception {
		post(server, "muser/sendVailCode.action", "phone", phone);
		// The latest log line is taken as the message just sent, and the text after its last space
		// as the code. A line ending "code 4821" gives "4821".
		List<String> log = server.getLog();
		String sms = log.get(log.size() - 1);
		String code = sms.substring(sms.lastIndexOf(' ') + 1);
		org.json.JSONObject reply = post(server, "muser/create.action", "type", "2", "regType", "1", "phone", phone,
				"vaildCode", code, "password", password);
		// The id is read from the reply's obj object. A reply without it throws JSONException.
		return reply.getJSONObject("obj").getString("id");
	}

	/** The visible texts of the row the list's adapter draws at position. */
	public static List<String> rowTexts(android.widget.ListView list, int position) {
		List<String> texts = new ArrayList<String>();
		// The adapter builds the row fresh, with no recycled view, so rows that are off screen can
		// be read too.
		collect(list.getAdapter().getView(position, null, list), texts);
		return texts;
	}

	/**
	 * Robolectric runs view animations itself as the clock moves, but drops one whose start time is
	 * set after startAnimation (Animation.startNow, as AppsAnimationUtil does), so its end never
	 * comes. Hands each such animation under view to it again; call it while the clock moves.
	 */
	public static void resumeAnimations(View view) throws Exception {
		android.view.animation.Animation animation = view.getAnimation();
		Field runner = org.robolectric.shadows.ShadowView.class.getDeclaredField("animationRunner");
		runner.setAccessible(true);
		// The animation is re-set only when the view has one that hasn't ended and has no runner.
		// A running animation is left alone so it isn't restarted.
		if (animation != null && !animation.hasEnded() && runner.get(org.robolectric.shadow.api.Shadow.extract(view)) == null) {
			view.setAnimation(animation);
		}
		// The method recurses through every child, so one call on the decor view covers the whole
		// window.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			resumeAnimations(((ViewGroup) view).getChildAt(i));
		}
	}
}
