/*
 * Tests the Me tab inside the home tab container. openMeTab builds the container and taps its
 * fifth tab, and text reads a TextView only when it is visible, returning null for hidden views
 * such as empty badges. The profile test creates orders on the server before opening the tab, then
 * waits for the name and first badge because both load asynchronously. The routing tests tap rows
 * and check which activity the application was asked to start. Other tests in this package reuse
 * both static helpers and the home controller to reach the screens that open from the tab.
 */
package com.rentelix.shell.shop.ydt.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import apps.filter.AppsBottomFilterActivity;

import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.JLHomeTabContainerActivity;
import com.rentelix.shell.shop.ydt.activity.order.JLOrderActivity;
import com.rentelix.shell.shop.ydt.activity.order.JLOrderListViewActivity;
import com.rentelix.shell.shop.ydt.activity.session.*;

import server.ShopServer;

/** Jobs 6 and 7: the Me tab's profile summary and order badges, and where each row leads. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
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

	/** The home tabs last started by openMeTab, to pause and resume them as screens open on top. */
	static ActivityController<JLHomeTabContainerActivity> home;

	/** Starts the home tabs and taps the fifth, "Me", as a user does. */
	static JLSessionMeActivity openMeTab() {
		home = Robolectric.buildActivity(JLHomeTabContainerActivity.class).setup();
		home.get().findViewById(R.id.five).performClick();
		// Each tab's content is a child activity run by the container's LocalActivityManager; the
		// current one after the tap is the Me screen.
		return (JLSessionMeActivity) home.get().getLocalActivityManager().getCurrentActivity();
	}

	static String text(View screen, int id) {
		TextView view = (TextView) screen.findViewById(id);
		// Returns null for a view that is not VISIBLE, so callers can check that a badge is hidden
		// with assertNull.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void profileSummaryAndOrderBadges() throws Exception {
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
		// Two unpaid orders (payStatus 0) and one paid order (payStatus 1) for member 12. Badges 0
		// and 1 are expected to read 2 and 1, and badge 2 to stay hidden.
		HostSetup.post(server, "order/mcreate.action", "userId", "12", "productId", "101", "amount", "1", "payStatus", "0");
		HostSetup.post(server, "order/mcreate.action", "userId", "12", "productId", "102", "amount", "2", "payStatus", "0");
		HostSetup.post(server, "order/mcreate.action", "userId", "12", "productId", "103", "amount", "1", "payStatus", "1");
		final JLSessionMeActivity me = openMeTab();
		final View screen = me.getWindow().getDecorView();
		assertTrue(HostSetup.runUntil(() -> "品酒师".equals(text(screen, R.id.memberNameTextView))
				&& "2".equals(text(screen, R.id.badgeTextview0)), 10000));
		// The summary line shows the seeded member's balance of 50.00 and 100 coins.
		assertEquals("余额：50.00      金币：100", text(screen, R.id.descTextView));
		assertEquals("已绑定", text(screen, R.id.phoneStatusTextView));
		assertEquals("1", text(screen, R.id.badgeTextview1));
		assertNull(text(screen, R.id.badgeTextview2));
		// The row that leads to the income screen is shown for this member.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.menuLayout8).getVisibility());
	}

	@Test
	public void rowsAskForLoginWhenLoggedOut() throws Exception {
		JLSessionMeActivity me = openMeTab();
		View screen = me.getWindow().getDecorView();
		assertEquals("点击登录", text(screen, R.id.memberNameTextView));
		// While logged out, the profile, orders, address and settings rows each lead to the login
		// screen instead.
		for (int id : new int[] { R.id.menuLayout1, R.id.menuLayout2, R.id.menuLayout9, R.id.menuLayout17 }) {
			screen.findViewById(id).performClick();
			// getNextStartedActivity takes the intent off the application's queue, so each pass
			// sees only the intent from its own click.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(JLSessionLoginActivity.class.getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void eachRowOpensItsScreen() throws Exception {
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
		final JLSessionMeActivity me = openMeTab();
		final View screen = me.getWindow().getDecorView();
		assertTrue(HostSetup.runUntil(() -> "品酒师".equals(text(screen, R.id.memberNameTextView)), 10000));
		// Each row holds the layout id, the expected activity class (null when nothing should
		// start), an extra name and its expected value; the order-list rows differ only by
		// payStatus, with 3,4 passed as one string.
		Object[][] rows = { { R.id.menuLayout1, JLSessionMemberEditActivity.class, null, null },
				{ R.id.menuLayout2, JLOrderActivity.class, "title", "我的订单" },
				{ R.id.menuLayout3, JLOrderListViewActivity.class, "payStatus", "0" },
				{ R.id.menuLayout4, JLOrderListViewActivity.class, "payStatus", "1" },
				{ R.id.menuLayout5, JLOrderListViewActivity.class, "payStatus", "2" },
				{ R.id.menuLayout6, JLOrderListViewActivity.class, "payStatus", "3,4" },
				{ R.id.menuLayout7, JLSessionMemberActivity.class, null, null },
				{ R.id.menuLayout8, JLSessionIncomeActivity.class, null, null },
				{ R.id.menuLayout9, JLSessionAddressActivity.class, null, null },
				{ R.id.menuLayout10, JLSessionExchangeActivity.class, null, null },
				{ R.id.menuLayout11, JLSessionCollectActivity.class, null, null },
				{ R.id.menuLayout12, null, null, null },
				{ R.id.menuLayout13, JLSessionCommentActivity.class, null, null },
				{ R.id.menuLayout14, JLSessionBrowseActivity.class, null, null },
				{ R.id.menuLayout15, null, null, null }, // the phone is bound already
				{ R.id.menuLayout16, JLSessionRechargeActivity.class, null, null },
				{ R.id.menuLayout17, JLSessionSettingActivity.class, null, null },
				{ R.id.menuLayout18, AppsBottomFilterActivity.class, "filter", 24 } };
		for (Object[] row : rows) {
			screen.findViewById((Integer) row[0]).performClick();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// The row's resource entry name labels every assertion, so a failure names the row.
			String name = me.getResources().getResourceEntryName((Integer) row[0]);
			if (row[1] == null) {
				// A null intent means the tap started nothing, which is expected for rows 12 and
				// 15.
				assertNull(name, next);
				continue;
			}
			assertEquals(name, ((Class<?>) row[1]).getName(), next.getComponent().getClassName());
			if (row[2] != null) {
				// Extras are compared with get, so the types must match: 24 is an Integer and the
				// payStatus values are Strings.
				assertEquals(name, row[3], next.getExtras().get((String) row[2]));
			}
		}
	}
}
