/*
 * Checks two screens built on the member tree held by the local server: the income list of members
 * under the logged-in member, and one member's sales list with its date filters. setUp builds the
 * fixture through server actions only. It creates a member bound below the seeded one and gives it
 * one order that is created paid, shipped and then set to status 3. The income test adds a further
 * member one level down and switches the list's level filter. The sales test reads the order's
 * createDate back from the server and derives from it a day with no sales and an end date that
 * includes the order.
 */
package com.rentelix.shell.shop.ydt.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowDialog;

import apps.common.AppsApplication;
import apps.common.AppsSessionCenter;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionIncomeActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionSalesActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import server.ShopServer;

/** Jobs 12-13: members under me with their sales, and a member's sales list with its date choices. */
@RunWith(RobolectricTestRunner.class)
public class IncomeSalesTest {
	private ShopServer server;
	private Context app;
	/**
	 * Id of the member created in setUp. One test expects its income row to open this id, and the
	 * other passes it as the sales screen's userId extra.
	 */
	private String levelTwo;

	@Before
	public void setUp() throws Exception {
		HostSetup.prepare();
		app = RuntimeEnvironment.getApplication();
		server = HostSetup.startServer(app);
		// A member bound with the seeded member's level-2 code, with one completed order of 2 bottles.
		levelTwo = HostSetup.registerMember(server, "13900000003", HostSetup.MEMBER_PASSWORD);
		HostSetup.post(server, "muser/mbindUser.action", "userId", levelTwo, "bindCode", "VIP2AA");
		// The new order's id comes back under obj.id; amount 2 at 336 gives the 2-item, 336.00
		// figures the rows expect.
		String order = HostSetup.post(server, "order/mcreate.action", "userId", levelTwo, "productId", "101", "amount", "2", "payType", "1",
				"payStatus", "1", "price", "336", "payMoney", "336", "payBaseMoney", "336").getJSONObject("obj").getString("id");
		HostSetup.post(server, "order/mship.action", "orderId", order);
		// The order is shipped before status 3 is set; the rows then expect it to count as one
		// sale for this member.
		HostSetup.post(server, "order/mupdateOrderStatus.action", "userId", levelTwo, "orderId", order, "status", "3");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The id names a PullToRefreshListView; the rows and adapter belong to its inner refreshable
	 * ListView.
	 */
	private static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.nav_titleTextView)).getText().toString();
	}

	@Test
	public void incomeListsTheMembersUnderMeWithTheirSales() throws Exception {
		// One level lower: a member bound with the level-2 member's own code.
		String code = HostSetup.post(server, "muser/mget.action", "id", levelTwo).getJSONObject("obj").getString("qrcode3");
		String levelThree = HostSetup.registerMember(server, "13900000004", HostSetup.MEMBER_PASSWORD);
		HostSetup.post(server, "muser/mbindUser.action", "userId", levelThree, "bindCode", code);
		// Logging in happens only after the tree exists, and the income screen opens once the
		// current member's profile is cached.
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
		assertTrue(HostSetup.runUntil(() -> AppsApplication.getInstance(app).getUserInfo(AppsSessionCenter.getCurrentMemberId(app)) != null, 10000));

		final JLSessionIncomeActivity a = Robolectric.buildActivity(JLSessionIncomeActivity.class).setup().get();
		final ListView list = list(a, R.id.incomeListView);
		assertEquals("全部会员", title(a));
		// Three rows: a summary row first, then one per member below, the level-2 member with the
		// order and the level-3 member with none.
		assertTrue(HostSetup.runUntil(() -> list.getAdapter().getCount() == 3, 10000));
		// The summary row's totals equal the single order, 1 order and 336.00.
		assertTrue(HostSetup.rowTexts(list, 0).containsAll(Arrays.asList("1单", "336.00元")));
		assertEquals(Arrays.asList("会员：13900000003", "销售量：1单          销售额：336.00元"), HostSetup.rowTexts(list, 1));
		assertEquals(Arrays.asList("会员：13900000004", "销售量：0单          销售额：0.00元"), HostSetup.rowTexts(list, 2));

		// Tapping the level-2 row at position 1 should start the sales screen with that member's
		// id as userId.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent sales = shadowOf(a).getNextStartedActivity();
		assertEquals(JLSessionSalesActivity.class.getName(), sales.getComponent().getClassName());
		assertEquals(levelTwo, sales.getStringExtra("userId"));

		a.findViewById(R.id.nav_titleLayout).performClick();
		// peekNextStartedActivity reads the chooser's filter code, 25 here, without taking the
		// intent off the queue before HostSetup.pick selects entry 2.
		assertEquals(25, shadowOf(a).peekNextStartedActivity().getIntExtra("filter", -1));
		HostSetup.pick(a, 2);
		assertEquals("三级会员", title(a));
		// After filtering, only the summary row and the level-3 member remain.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("会员：13900000004", HostSetup.rowTexts(list, 1).get(0));
	}

	/** Picks a date mode from the title and, for a day or an end date, sets the date in the picker. */
	private void choose(JLSessionSalesActivity a, int mode, Calendar day) throws Exception {
		a.findViewById(R.id.nav_titleLayout).performClick();
		// The sales screen's date chooser uses filter 26, unlike the income screen's 25.
		assertEquals(26, shadowOf(a).peekNextStartedActivity().getIntExtra("filter", -1));
		HostSetup.pick(a, mode);
		// Both modes used here open a DatePickerDialog; the newest dialog is set to the given day
		// and confirmed with its positive button.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void salesListWithItsDateChoices() throws Exception {
		final JLSessionSalesActivity a = Robolectric.buildActivity(JLSessionSalesActivity.class,
				new Intent(app, JLSessionSalesActivity.class).putExtra("userId", levelTwo)).setup().get();
		final ListView list = list(a, R.id.salesListView);
		// Two rows: the summary and the single order.
		assertTrue(HostSetup.runUntil(() -> list.getAdapter().getCount() == 2, 10000));
		assertTrue(HostSetup.rowTexts(list, 0).containsAll(Arrays.asList("1单", "336.00元")));
		// createDate is read from the server's order list so the expected text and the derived
		// dates match the time the server stamped.
		String created = HostSetup.post(server, "order/mlist.action", "userId", levelTwo).getJSONObject("list")
				.getJSONArray("pageMapList").getJSONObject(0).getJSONObject("article").getString("createDate");
		assertEquals(Arrays.asList("订单总额：￥336元", "商品数量：2件", "下单时间：" + created), HostSetup.rowTexts(list, 1));

		Calendar day = Calendar.getInstance();
		// parse reads only the leading yyyy-MM-dd part and ignores anything after it; the day
		// before is then formatted back in the same pattern.
		day.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(created));
		day.add(Calendar.DAY_OF_MONTH, -1);
		String before = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		choose(a, 1, day); // that one day: no sales
		// Waits both for a request with cDate set to that day and for the list to shrink to the
		// summary row, so the check cannot pass on the old list.
		assertTrue(HostSetup.runUntil(() -> server.getLog().toString().contains("cDate=" + before) && list.getAdapter().getCount() == 1, 10000));
		assertEquals(before, title(a));
		assertTrue(HostSetup.rowTexts(list, 0).containsAll(Arrays.asList("0单", "0.00元")));

		// Adding one day returns to the order's own date, so an end date of that day still
		// includes the order.
		day.add(Calendar.DAY_OF_MONTH, 1);
		choose(a, 2, day); // up to the day of the order
		// The first 10 characters of createDate are its yyyy-MM-dd part, which is what the screen
		// sends as endDate.
		assertTrue(HostSetup.runUntil(() -> server.getLog().toString().contains("endDate=" + created.substring(0, 10))
				&& list.getAdapter().getCount() == 2, 10000));
		assertEquals("至" + created.substring(0, 10), title(a));
	}
}
