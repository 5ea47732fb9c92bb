/*
 * Covers claiming coupons and viewing the member's own coupons against a local shop server. Claims
 * are counted from the server's request log, and the member's coupons are seeded or read by
 * posting excoupons requests directly. The my-coupons screen pages its three state tabs through a
 * ViewPager, so each tab's list is found through the fragment the pager created for it. That
 * fragment exists only once its tab has been shown.
 */
package com.rentelix.shell.shop.ydt.order;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import com.rentelix.shell.shop.ydt.activity.coupon.JLCouponListViewActivity;
import com.rentelix.shell.shop.ydt.activity.coupon.JLCouponMeActivity;

import server.ShopServer;

/** Coupons to claim (JLCouponListViewActivity) and my coupons by state (JLCouponMeActivity), against the shop server replacement. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {
	private ShopServer server;

	@Before
	public void setUp() throws Exception {
		HostSetup.prepare();
		server = HostSetup.startServer(RuntimeEnvironment.getApplication());
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Counts the claim requests the server has received by their log prefix, so a repeated tap
	 * that sends nothing leaves the count unchanged.
	 */
	private int claims() {
		int n = 0;
		for (String line : server.getLog()) {
			n += line.startsWith("excoupons/mcreate") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void listsTheCouponsAndClaimsOne() throws Exception {
		Activity a = Robolectric.buildActivity(JLCouponListViewActivity.class).setup().get();
		final ListView list = ((PullToRefreshListView) a.findViewById(R.id.coupon_list_view)).getRefreshableView();
		// Two coupons are on offer. Waiting on the child count makes sure the row views exist
		// before getChildAt reads them.
		assertTrue(HostSetup.runUntil(() -> list.getChildCount() == 2, 5000));
		View first = list.getChildAt(0);
		assertEquals("满100减10", text(first, R.id.titleTextView));
		assertEquals("全场通用", text(first, R.id.contentTextView));
		// Only the date shape of the expiry text is checked, so the assertion does not depend on
		// the seeded date.
		assertTrue(text(first, R.id.createDateTextView).matches("有效期：\\d{4}-\\d{2}-\\d{2}前使用有效"));
		assertEquals("立即领取", text(first, R.id.statusTextView));

		// Claiming the first coupon shows a success alert. Once the alert is dismissed, that row
		// turns to 已领取 while the second row stays claimable.
		list.performItemClick(first, 0, 0);
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("领取成功"), 5000));
		HostSetup.clickDialogButton("确定");
		assertTrue(HostSetup.runUntil(() -> "已领取".equals(text(list.getChildAt(0), R.id.statusTextView)), 3000));
		assertEquals("立即领取", text(list.getChildAt(1), R.id.statusTextView));
		// The member's unused list (used 0, endDate 0) now starts with coupon 71.
		assertEquals("71", HostSetup.post(server, "excoupons/mlist.action", "userId", "12", "pageNum", "1", "used", "0", "endDate", "0")
				.getJSONObject("list").getJSONArray("pageList").getJSONObject(0).getString("couponsId"));
		// A second tap on the claimed row must send no request: after a 300 ms wait the log still
		// holds exactly one claim.
		list.performItemClick(list.getChildAt(0), 0, 0);
		HostSetup.runUntil(() -> false, 300);
		assertEquals(1, claims());

		a.findViewById(R.id.nav_rightButton_layout).performClick();
		assertEquals(JLCouponMeActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myCouponsAreListedByState() throws Exception {
		// Claims 71 and 72, then takes the member coupon id (the id field, not couponsId) of the
		// second entry in the unused list. Spending it on an order leaves one coupon unused and
		// one used.
		HostSetup.post(server, "excoupons/mcreate.action", "couponsId", "71", "userId", "12");
		HostSetup.post(server, "excoupons/mcreate.action", "couponsId", "72", "userId", "12");
		String mine = HostSetup.post(server, "excoupons/mlist.action", "userId", "12", "pageNum", "1", "used", "0", "endDate", "0")
				.getJSONObject("list").getJSONArray("pageList").getJSONObject(1).getString("id");
		HostSetup.post(server, "order/mcreate.action", "productId", "106", "amount", "1", "userId", "12", "payType", "1", "payStatus", "1",
				"payBaseMoney", "328", "payMoney", "278", "couponsId", mine);

		final FragmentActivity a = Robolectric.buildActivity(JLCouponMeActivity.class).setup().get();
		// Tab 0 (unused) shows the remaining 满100减10. Tab 1 (used) is created only after its tab
		// view is clicked, and it shows the spent 满300减50.
		assertTrue(HostSetup.runUntil(() -> tab(a, 0) != null && tab(a, 0).getChildCount() == 1, 5000));
		assertEquals("满100减10", text(tab(a, 0).getChildAt(0), R.id.titleTextView));
		assertEquals("未使用", text(tab(a, 0).getChildAt(0), R.id.statusTextView));
		a.findViewById(R.id.tabLayout2).performClick();
		assertTrue(HostSetup.runUntil(() -> tab(a, 1) != null && tab(a, 1).getChildCount() == 1, 5000));
		assertEquals("满300减50", text(tab(a, 1).getChildAt(0), R.id.titleTextView));
		assertEquals("已使用", text(tab(a, 1).getChildAt(0), R.id.statusTextView));
		a.findViewById(R.id.tabLayout3).performClick();
		// The third tab is recognised by its endDate=1 request in the server log. After a 300 ms
		// settle its list is empty.
		assertTrue(HostSetup.runUntil(() -> tab(a, 2) != null && server.getLog().toString().contains("endDate=1"), 5000));
		HostSetup.runUntil(() -> false, 300);
		assertEquals(0, tab(a, 2).getAdapter().getCount());
	}

	private static ListView tab(FragmentActivity a, int position) {
		// FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>. Until the
		// pager creates a page, its fragment or view is missing, which is why this returns null
		// and why the wait conditions check for null first.
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
		return f == null || f.getView() == null ? null : ((PullToRefreshListView) f.getView().findViewById(R.id.couponListView)).getRefreshableView();
	}
}
