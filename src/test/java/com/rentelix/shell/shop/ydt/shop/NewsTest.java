/*
 * Drives the news screen the way a push notification reaches it. The home container is built with
 * push extras, the news screen it starts is captured as an intent, and that intent is then built
 * into a running activity. Each test gets its own local shop server from HostSetup and stops it
 * afterwards. The last test calls AppsHttpRequest directly, with a silent socket stored as the
 * configured host, to show which host and timeout each request uses.
 */
package com.rentelix.shell.shop.ydt.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import apps.utility.AppsHttpRequest;
import apps.utility.AppsLocalConfig;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.JLHomeTabContainerActivity;
import com.rentelix.shell.shop.ydt.activity.article.JLNewsActivity;

import server.ShopServer;

/** J04: a pushed news item opened by id. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	/**
	 * Started anew in setUp for every test and stopped in tearDown, so no server state carries
	 * over from one test to the next.
	 */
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

	/** The news screen the container opens for a news push's notification (the extras AppsUpdateService puts). */
	private JLNewsActivity openPushed(String id) throws Exception {
		// The container is what receives the push, so the news screen is reached only through the
		// intent it starts.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), JLHomeTabContainerActivity.class);
		push.putExtra("itype", "1");
		push.putExtra("itypeId", id);
		push.putExtra("fromNewActive", true);
		JLHomeTabContainerActivity home = Robolectric.buildActivity(JLHomeTabContainerActivity.class, push).setup().get();
		// The condition is never true, so this just pumps the loopers for 500 ms, which gives the
		// container time to start the news screen before the next started intent is read.
		HostSetup.runUntil(() -> false, 500);
		// Robolectric records the started intent without launching it, so the news activity is
		// built from it on the next lines.
		Intent news = shadowOf(home).getNextStartedActivity();
		// The container passes the pushed id on as an AppsArticle under "params", and that is what
		// the news screen loads.
		assertEquals(id, ((AppsArticle) news.getSerializableExtra("params")).getId());
		return Robolectric.buildActivity(JLNewsActivity.class, news).setup().get();
	}

	@Test
	public void pushedNewsShowsItsTitleAndContent() throws Exception {
		JLNewsActivity news = openPushed("82");
		WebView page = (WebView) news.findViewById(R.id.detail_content_web_view);
		// The first request of a run is slow: the server's classes load in the test's sandbox.
		assertTrue(HostSetup.runUntil(() -> page.getVisibility() == View.VISIBLE, 15000));
		assertEquals("周末品鉴会", ((TextView) news.findViewById(R.id.nav_titleTextView)).getText().toString());
		// The body comes from the server's reply and is loaded as data, so the test reads the last
		// loadDataWithBaseURL payload rather than a URL.
		assertEquals("<p>本周六下午举办波尔多品鉴会，欢迎预约。</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void unreachableServerGivesTheNetworkMessage() throws Exception {
		// Stopped before the screen opens, so its first request already fails.
		server.stop();
		JLNewsActivity news = openPushed("81");
		assertTrue(HostSetup.runUntil(() -> "操作失败，请检查网络".equals(HostSetup.toastText()), 10000));
		// The page is made visible only after a successful load, so a failed load must leave it
		// hidden.
		assertNotEquals(View.VISIBLE, news.findViewById(R.id.detail_content_web_view).getVisibility());
	}

	/** With the stored server silent, a request keeps the host and timeout it was made with, and a cancelled one stops loading. */
	@Test
	public void aRequestKeepsItsOwnHostAndTimeoutAndStopsLoadingWhenCancelled() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Port 0 picks a free port on loopback. The socket accepts connections but never reads or
		// replies, so a request sent here hangs until its timeout or until it is cancelled.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) { // takes connections, never answers
			// Requests built without an explicit base URL read this stored "ip", so they all go to
			// the silent socket.
			AppsLocalConfig.saveConfig(app, "ip", "http://127.0.0.1:" + silent.getLocalPort() + "/winebar", 5);
			Map<String, String> params = Collections.singletonMap("id", "82");
			// Built with the real server's base URL, this request must use that URL, not the
			// stored host, as the absoluteUrl check below shows.
			AppsHttpRequest given = new AppsHttpRequest(server.getBaseUrl(), app);
			given.post(null, "message/mget.action", params, "given");
			assertTrue(given.absoluteUrl.startsWith(server.getBaseUrl() + "/message/mget.action?"));
			// Uses the stored silent host with a 1000 ms timeout, so it can only stop loading by
			// timing out.
			AppsHttpRequest quick = new AppsHttpRequest(app, 1000);
			quick.post(null, "message/mget.action", params, "quick");
			AppsHttpRequest cancelled = new AppsHttpRequest(app);
			cancelled.post(null, "message/mget.action", params, "cancelled");
			// Cancelling must clear the loading flag at once, with no wait on the silent socket.
			cancelled.cancelRequest();
			assertFalse(cancelled.isLoading());
			// Only the request with an explicit host reaches the real server, and the server's log
			// confirms that it carried id=82.
			assertTrue(HostSetup.runUntil(() -> !given.isLoading(), 8000));
			assertTrue(server.getLog().toString().contains("message/mget.action {id=82}"));
			// The 1000 ms timeout ends the quick request well inside this 3000 ms wait. Without
			// it, the silent socket would keep it loading.
			assertTrue(HostSetup.runUntil(() -> !quick.isLoading(), 3000));
		}
	}
}
