/*
 * Checks the four entries of the find tab, listed in ENTRIES in screen order. tap clicks an entry,
 * takes the intent it started from the application's queue, checks the target class and builds
 * that screen from the intent. Logged out, every entry must open the login screen. After logIn,
 * each entry opens its own screen, identified by its title bar and, for ranking and coupons, by
 * the rows the server sends.
 */
package com.rentelix.shell.shop.ydt.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apps.vo.AppsArticle;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.JLFindActivity;
import com.rentelix.shell.shop.ydt.activity.coupon.JLCouponListViewActivity;
import com.rentelix.shell.shop.ydt.activity.order.JLOrderActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductFlashSaleActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductListViewActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionLoginActivity;

import server.ShopServer;

/** J13, J14: the find tab's four entries (ranking, coupons, flash sale, logistics), each for members only. */
@RunWith(RobolectricTestRunner.class)
public class FindTest {
	/**
	 * In the same order as ranking, coupons, flash sale and logistics; the logged-out test walks
	 * all four.
	 */
	private static final int[] ENTRIES = { R.id.menuLayout1, R.id.menuLayout2, R.id.menuLayout3, R.id.menuLayout4 };
	private ShopServer server;
	private Application app;
	/**
	 * Built inside each test, after any login, rather than in setUp.
	 */
	private JLFindActivity find;

	@Before
	public void setUp() throws Exception {
		HostSetup.prepare();
		app = RuntimeEnvironment.getApplication();
		server = HostSetup.startServer(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Taps the entry and runs the screen it opens with the intent it was given. */
	private <T extends Activity> T tap(int entry, Class<T> screen) throws Exception {
		find.findViewById(entry).performClick();
		// Read from the application's queue. If the click started nothing this is null, and the
		// next line throws.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String title(Activity screen) {
		// All four screens here share the nav_titleTextView title bar.
		return ((TextView) screen.findViewById(R.id.nav_titleTextView)).getText().toString();
	}

	@Test
	public void entriesAskForLoginWhenLoggedOut() throws Exception {
		find = Robolectric.buildActivity(JLFindActivity.class).setup().get();
		for (int entry : ENTRIES) {
			JLSessionLoginActivity login = tap(entry, JLSessionLoginActivity.class);
			// The login is opened with FLAG_TO_USER_CENTER set to false; the default of true makes
			// an intent without the extra fail too.
			assertFalse(login.getIntent().getBooleanExtra("FLAG_TO_USER_CENTER", true));
		}
	}

	@Test
	public void entriesOpenTheirScreensForAMember() throws Exception {
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
		find = Robolectric.buildActivity(JLFindActivity.class).setup().get();

		// The ranking: all products, best sellers first.
		JLProductListViewActivity ranking = tap(R.id.menuLayout1, JLProductListViewActivity.class);
		assertEquals("排行榜", title(ranking));
		ListView rows = ((PullToRefreshListView) ranking.findViewById(R.id.product_list_view)).getRefreshableView();
		// Ten rows, one full page of the ranking.
		assertTrue(HostSetup.runUntil(() -> rows.getAdapter().getCount() == 10, 10000));
		assertEquals("阿斯蒂莫斯卡托", ((AppsArticle) rows.getAdapter().getItem(0)).getTitle());
		assertEquals("圣艾美副牌干红", ((AppsArticle) rows.getAdapter().getItem(1)).getTitle());
		// The last request the server logged belongs to the ranking, and its query carries
		// isOrder=1.
		assertTrue(server.getLog().get(server.getLog().size() - 1).contains("isOrder=1"));

		JLCouponListViewActivity coupons = tap(R.id.menuLayout2, JLCouponListViewActivity.class);
		assertEquals("优惠券", title(coupons));
		ListView couponRows = ((PullToRefreshListView) coupons.findViewById(R.id.coupon_list_view)).getRefreshableView();
		// The member has two coupons on the server.
		assertTrue(HostSetup.runUntil(() -> couponRows.getAdapter().getCount() == 2, 10000));

		// Flash sale and logistics are checked only by the title their screen shows.
		assertEquals("即时抢购", title(tap(R.id.menuLayout3, JLProductFlashSaleActivity.class)));
		assertEquals("物流查询", title(tap(R.id.menuLayout4, JLOrderActivity.class)));
	}
}
