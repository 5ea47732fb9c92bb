package com.rentelix.shell.shop.ydt.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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

import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.JLHomeTabContainerActivity;
import com.rentelix.shell.shop.ydt.activity.article.JLNewsActivity;

import server.ShopServer;

/** J04: a pushed news item opened by id. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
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
		Intent push = new Intent(RuntimeEnvironment.getApplication(), JLHomeTabContainerActivity.class);
		push.putExtra("itype", "1");
		push.putExtra("itypeId", id);
		push.putExtra("fromNewActive", true);
		JLHomeTabContainerActivity home = Robolectric.buildActivity(JLHomeTabContainerActivity.class, push).setup().get();
		HostSetup.runUntil(() -> false, 500);
		Intent news = shadowOf(home).getNextStartedActivity();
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
		assertEquals("<p>本周六下午举办波尔多品鉴会，欢迎预约。</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void unreachableServerGivesTheNetworkMessage() throws Exception {
		server.stop();
		JLNewsActivity news = openPushed("81");
		assertTrue(HostSetup.runUntil(() -> "操作失败，请检查网络".equals(HostSetup.toastText()), 10000));
		assertNotEquals(View.VISIBLE, news.findViewById(R.id.detail_content_web_view).getVisibility());
	}
}
