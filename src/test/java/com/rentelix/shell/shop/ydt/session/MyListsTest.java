/*
 * Checks three list screens of the logged-in member (collections, browse history and comments) by
 * seeding the server with direct posts for userId 12 and then opening the matching screen. open
 * logs in, builds the activity, and waits until the pull-to-refresh list holds the expected row
 * count, so later row checks read loaded data. openedProduct taps a row and reads the product id
 * from the detail intent the screen started.
 */
package com.rentelix.shell.shop.ydt.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.product.JLProductDetailActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionBrowseActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionCollectActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionCommentActivity;

import java.util.Arrays;

import server.ShopServer;

/** Jobs 17-19: collections (open, remove), browse history and my comments. */
@RunWith(RobolectricTestRunner.class)
public class MyListsTest {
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

	/** Logs in, opens the screen and waits until its list shows rows rows; returns the list. */
	private ListView open(Class<? extends Activity> screen, int listId, final int rows) throws Exception {
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
		Activity a = Robolectric.buildActivity(screen).setup().get();
		// The layout id refers to a PullToRefreshListView; its rows live in the inner refreshable
		// ListView.
		final ListView list = ((PullToRefreshListView) a.findViewById(listId)).getRefreshableView();
		// Waits for an exact count, so a missing or extra row keeps polling until the 10-second
		// limit fails the test.
		assertTrue(HostSetup.runUntil(() -> list.getAdapter().getCount() == rows, 10000));
		return list;
	}

	/** Taps the row and returns the product id of the detail screen it opened. */
	private static String openedProduct(ListView list, int position) {
		// Builds the row view through the adapter and passes position as both the position and the
		// id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// The list's context is the activity, so the started intent is found in that activity's
		// shadow.
		Intent next = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		assertEquals(JLProductDetailActivity.class.getName(), next.getComponent().getClassName());
		return next.getStringExtra("productId");
	}

	@Test
	public void collectionsOpenAndRemove() throws Exception {
		HostSetup.post(server, "collection/mcreate.action", "userId", "12", "productId", "101");
		HostSetup.post(server, "collection/mcreate.action", "userId", "12", "productId", "105");
		final ListView list = open(JLSessionCollectActivity.class, R.id.collectListView, 2);
		// The row for 105 comes first even though 101 was collected first, so the newest
		// collection is shown at the top.
		assertEquals(Arrays.asList("托斯卡纳基安蒂", "意大利经典桑娇维塞"), HostSetup.rowTexts(list, 0));
		assertEquals("105", openedProduct(list, 0));

		// Calls the long-click listener directly with a null view, so the handler must work from
		// the position alone; position 1 is product 101.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		assertTrue(HostSetup.dialogTexts().contains("是否取消收藏？"));
		HostSetup.clickDialogButton("确定");
		// Both the toast and the shrunken adapter follow the server's answer, so they are polled
		// together.
		assertTrue(HostSetup.runUntil(() -> "取消成功".equals(HostSetup.toastText()) && list.getAdapter().getCount() == 1, 10000));
		assertEquals("托斯卡纳基安蒂", HostSetup.rowTexts(list, 0).get(0));
		// Confirms on the server that exactly one collection remains.
		assertEquals(1, HostSetup.post(server, "collection/mlist.action", "userId", "12").getJSONObject("list").getJSONArray("pageList").length());
	}

	@Test
	public void browseHistoryListsViewedProductsNewestFirst() throws Exception {
		// Fetching a product's details with a userId records a browse entry on the server.
		HostSetup.post(server, "product/mget.action", "id", "103", "userId", "12");
		HostSetup.post(server, "product/mget.action", "id", "107", "userId", "12");
		ListView list = open(JLSessionBrowseActivity.class, R.id.browseListView, 2);
		// Product 107, viewed last, is row 0 and 103 is row 1; each row's texts are the name
		// followed by the description.
		assertEquals(Arrays.asList("阿斯蒂莫斯卡托", "微甜起泡，节日之选"), HostSetup.rowTexts(list, 0));
		assertEquals("金丘黑皮诺", HostSetup.rowTexts(list, 1).get(0));
		assertEquals("103", openedProduct(list, 1));
	}

	@Test
	public void myCommentsShowProductTextAndStars() throws Exception {
		HostSetup.post(server, "comment/mcreate.action", "userId", "12", "productId", "101", "star", "4", "reportType", "1",
				"content", "果香浓郁，回味悠长");
		ListView list = open(JLSessionCommentActivity.class, R.id.commentListView, 1);
		View row = list.getAdapter().getView(0, null, list);
		// The comment row joins the product name and the comment text with a newline under one
		// label.
		assertTrue(HostSetup.rowTexts(list, 0).contains("评价：圣艾美干红 2016\n果香浓郁，回味悠长"));
		int stars = 0;
		// Counts the visible star images, which must equal the posted rating of 4.
		for (int id : new int[] { R.id.startImageView1, R.id.startImageView2, R.id.startImageView3, R.id.startImageView4, R.id.startImageView5 }) {
			stars += row.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(4, stars);
		assertEquals("101", openedProduct(list, 0));
	}
}
