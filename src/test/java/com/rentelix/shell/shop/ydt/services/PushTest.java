/*
 * Runs the app's push path against a real XMPP server from XmppServer and the local shop server
 * from HostSetup, both started and stopped around each test. The first test opens the home screen,
 * takes the AppsUpdateService it launched and logs the member in. From a separate admin connection
 * it keeps sending a news push until a notification appears, because the service logs in to XMPP
 * only on its own timer, and each error bounced back to the admin marks an attempt that came too
 * early. It then follows the notification to the news page and checks that logging out makes
 * pushes bounce again. The other tests cover the callbacks of AppsXmppManager and the release of
 * AppsAudioPlayer's media players.
 */
package com.rentelix.shell.shop.ydt.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Process;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import apps.service.AppsUpdateService;
import apps.utility.AppsAudioPlayer;
import apps.xmpp.client.util.AppsXmppConnectionUtil;
import apps.xmpp.client.util.AppsXmppManager;

import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.JLHomeTabContainerActivity;
import com.rentelix.shell.shop.ydt.activity.article.JLNewsActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionSettingActivity;

import server.ShopServer;

/**
 * Job A.5 #47: the push service logs in to the XMPP server (prosody) as the member's push account;
 * a message from the shop's service account becomes a notification that opens the news item; logging
 * out logs the push account out.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private ShopServer server;
	private XmppServer xmpp;
	private XMPPConnection admin;
	/**
	 * Kept so tearDown can destroy the service this test created. It stays null in tests that
	 * never build it.
	 */
	private ServiceController<AppsUpdateService> service;
	/**
	 * Holds error messages returned to the admin connection. It is a copy-on-write list because
	 * smack delivers packets on its own thread while the test thread reads the size.
	 */
	private final List<Message> bounced = new CopyOnWriteArrayList<Message>();

	@Before
	public void setUp() throws Exception {
		HostSetup.prepare();
		Application app = RuntimeEnvironment.getApplication();
		server = HostSetup.startServer(app);
		xmpp = new XmppServer();
		// Accounts are made with prosodyctl against the config the constructor wrote, so they must
		// be registered before start.
		xmpp.register("u12", "ACK_u12_ACK"); // the seeded member's pushAccount
		xmpp.register("admin", "admin-secret");
		// start also writes xmppHost and xmppPort into the app's settings, so it has to run before
		// any activity or service reads them.
		xmpp.start(app);
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.destroy();
		}
		if (admin != null) {
			admin.disconnect();
		}
		// The app's shared connection in AppsXmppConnectionUtil is closed here, so one test's
		// login never reaches the next test's server. The servers are stopped only after every
		// client has been let go.
		AppsXmppConnectionUtil.closeConnection();
		xmpp.stop();
		server.stop();
	}

	@Test
	public void aPushBecomesANotificationThatOpensTheNewsAndLogoutEndsTheSession() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<JLHomeTabContainerActivity> home = Robolectric.buildActivity(JLHomeTabContainerActivity.class).setup();
		// Setting up the home screen starts the update service. The test takes that intent and
		// builds the service itself, so the service runs on Robolectric's loopers.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AppsUpdateService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(AppsUpdateService.class, started).create();
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);

		// The user leaves the app; the shop's service account pushes a news item.
		home.pause().stop();
		// The app's process is reported as cached, so any check for a foreground process finds
		// none, as when the user has left the app.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		admin = xmpp.logIn("admin", "admin-secret");
		admin.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				// Only error-type messages are kept. Each one is a push that found no logged-in
				// push account.
				if (((Message) packet).getType() == Message.Type.error) {
					bounced.add((Message) packet);
				}
			}
		}, new PacketTypeFilter(Message.class));
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Until the service has logged in (its timer runs every few seconds) the message bounces.
		long end = System.currentTimeMillis() + 30000;
		while (shadowOf(nm).getAllNotifications().isEmpty() && System.currentTimeMillis() < end) {
			// before is taken on each attempt, so the wait ends on this attempt's bounce and not
			// on an earlier one.
			int before = bounced.size();
			// The body is JSON with type, id and title. The checks below expect the title as the
			// notification text.
			admin.getChatManager().createChat("u12@" + XmppServer.HOST, null).sendMessage("{\"type\":\"1\",\"id\":\"81\",\"title\":\"新店开业\"}");
			// Each attempt waits up to 3 seconds for either a bounce or a notification, whichever
			// comes first.
			HostSetup.runUntil(() -> bounced.size() > before || !shadowOf(nm).getAllNotifications().isEmpty(), 3000);
			// A condition that is never true just runs the loopers for 200 ms, giving the service
			// time before the next send.
			HostSetup.runUntil(() -> false, 200);
		}
		// Exactly one notification is expected: the earlier attempts bounced, so only the
		// delivered push was shown.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("一点通", shadowOf(notification).getContentTitle().toString());
		assertEquals("新店开业", shadowOf(notification).getContentText().toString());

		// Tapping it brings the running home screen back, which opens the news item.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// Restarting the live home activity and giving it the saved intent mimics a tap while the
		// app is still running, so the home screen itself starts the news page.
		home.restart().newIntent(tap).resume();
		assertTrue(HostSetup.runUntil(() -> shadowOf(home.get()).peekNextStartedActivity() != null, 3000));
		Intent news = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(JLNewsActivity.class.getName(), news.getComponent().getClassName());
		final JLNewsActivity page = Robolectric.buildActivity(JLNewsActivity.class, news).setup().get();
		assertTrue(HostSetup.runUntil(() -> HostSetup.visibleTexts(page).contains("新店开业"), 5000));
		// Opening the news item must have cleared the notification.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// Logging out in the settings logs the push account out: a push now bounces.
		JLSessionSettingActivity settings = Robolectric.buildActivity(JLSessionSettingActivity.class).setup().get();
		settings.findViewById(R.id.menuLayout7).performClick();
		// Nothing happens until the confirm dialog is accepted.
		assertTrue(HostSetup.clickDialogButton("确定"));
		// Half a second of looper time lets the logout reach the XMPP server before the next push
		// is sent.
		HostSetup.runUntil(() -> false, 500);
		int before = bounced.size();
		// A push sent after logout must bounce, which shows the push account is offline. Its id is
		// empty because it is never handled.
		admin.getChatManager().createChat("u12@" + XmppServer.HOST, null).sendMessage("{\"type\":\"2\",\"id\":\"\",\"title\":\"x\"}");
		assertTrue(HostSetup.runUntil(() -> bounced.size() > before, 5000));
	}

	@Test
	public void aSendIsReportedToItsCallbackAndAMonitorStartedTwiceHearsAMessageOnce() throws Exception {
		// Callback events and received messages are recorded in arrival order. The final check
		// compares the whole list, so any duplicate or extra entry fails it.
		final List<String> heard = new CopyOnWriteArrayList<String>();
		AppsXmppManager manager = new AppsXmppManager(RuntimeEnvironment.getApplication());
		manager.login("u12", "ACK_u12_ACK", new AppsXmppManager.AppsXmppLoginCallBack() {
			public void XmppLoginSuccess(AppsXmppManager m) { heard.add("login"); }
			public void XmppLoginFail(AppsXmppManager m) { heard.add("login failed"); }
		});
		assertTrue(HostSetup.runUntil(() -> heard.contains("login"), 10000));
		admin = xmpp.logIn("admin", "admin-secret");
		AppsXmppManager.AppsXmppChatManagerCallBack delegate = new AppsXmppManager.AppsXmppChatManagerCallBack() {
			public void XmppProcessMessage(AppsXmppManager m, String msg) { heard.add(msg); }
		};
		manager.startMonitorMessage("admin@" + XmppServer.HOST, delegate);
		// A second start for the same peer and delegate must not add a second listener, so the
		// single ping below must be heard once.
		manager.startMonitorMessage("admin@" + XmppServer.HOST, delegate);
		manager.sendMessage("hello", "admin@" + XmppServer.HOST, new AppsXmppManager.AppsXmppSendMessageCallBack() {
			public void XmppSendMessageSuccess(AppsXmppManager m) { heard.add("sent"); }
			public void XmppSendMessageFail(AppsXmppManager m) { heard.add("not sent"); }
		});
		assertTrue(HostSetup.runUntil(() -> heard.contains("sent"), 3000));
		admin.getChatManager().createChat("u12@" + XmppServer.HOST, null).sendMessage("ping");
		// This wait's result isn't asserted. The extra 500 ms below gives a second copy of the
		// ping time to arrive, so the exact list check would catch it.
		HostSetup.runUntil(() -> heard.contains("ping"), 5000);
		HostSetup.runUntil(() -> false, 500);
		assertEquals("[login, sent, ping]", heard.toString());
	}

	/** The app's sound players are released once an effect completes, or a held one is replaced or stopped. */
	@Test
	public void soundPlayersAreReleasedWhenDoneReplacedOrStopped() throws Exception {
		List<MediaPlayer> made = new ArrayList<MediaPlayer>();
		// Every shadow player reports a 1000 ms duration, so prepare and play succeed for any
		// resource.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Records each MediaPlayer the audio helper creates, in order of creation.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(player));
		AppsAudioPlayer audio = AppsAudioPlayer.getInstance(RuntimeEnvironment.getApplication());
		audio.playSoundEffect(R.raw.msg);
		// Firing completion on the first player is what must release it.
		shadowOf(made.get(0)).invokeCompletionListener();
		audio.playBackgroundEffect(R.raw.du);
		// The second call replaces the player of the first, which must then be released.
		audio.playBackgroundEffect(R.raw.du);
		audio.playSoundLoop(R.raw.ben);
		audio.stopBackgroundEffect();
		audio.playDefaultSound(null);
		audio.stopDefaultSound();
		// One player is created per play call: the effect, two background ones, the loop and the
		// default sound. All five must have reached END.
		assertEquals(5, made.size());
		for (MediaPlayer player : made) {
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		}
	}
}
