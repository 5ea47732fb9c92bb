/*
 * Drives the member's order screens against a local shop server, with the orders made through
 * server calls. Each test starts from a fresh server and the logged-in member 12. Helpers create
 * and ship orders and read an order's state back from the server. Each test then opens a list or
 * the tabbed order screen, waits until its rows are laid out, taps them, and checks both the
 * visible labels and the server's record.
 */
package com.rentelix.shell.shop.ydt.order;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.comment.JLCommentEditActivity;
import com.rentelix.shell.shop.ydt.activity.order.JLOrderActivity;
import com.rentelix.shell.shop.ydt.activity.order.JLOrderAffirmActivity;
import com.rentelix.shell.shop.ydt.activity.order.JLOrderListViewActivity;
import com.rentelix.shell.shop.ydt.activity.order.JLOrderLogisticsActivity;
import com.rentelix.shell.shop.ydt.activity.order.JLOrderProductListViewActivity;

import server.ShopServer;

/** My orders (JLOrderActivity tabs, JLOrderListViewActivity from the Me rows) and what they lead to, against the shop server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2600dp")
public class OrderListTest {
	/**
	 * Started fresh in setUp and stopped in tearDown, so no order carries over from one test to
	 * the next.
	 */
	private ShopServer server;

	@Before
	public void setUp() throws Exception {
		HostSetup.prepare();
		server = HostSetup.startServer(RuntimeEnvironment.getApplication());
		// Every order helper posts userId 12, so the login has to be that member for the lists to
		// show those orders.
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Creates an order of one 圣艾美干红 (168) on the server as the confirm screen does; payType 0 online, 1 cash on delivery. */
	private JSONObject order(String payType, String useCashBack) throws Exception {
		// payStatus follows payType: "0" (online) gives "0", anything else gives "1". isCashBack
		// is "0" only when useCashBack is "0". For example, order("1", "0") makes an unpaid
		// cash-on-delivery order with payStatus 1 and no cash back used.
		return HostSetup.post(server, "order/mcreate.action", "productId", "101", "amount", "1", "userId", "12", "payType", payType,
				"payStatus", "0".equals(payType) ? "0" : "1", "price", "168.00", "payMoney", "168.00", "payBaseMoney", "168.00",
				"cashBack", "8", "isCashBack", "0".equals(useCashBack) ? "0" : "1", "useCashBack", useCashBack, "recipient", "张三",
				"phone", "13911112222", "address", "北京市朝阳区1号", "desc", "请下午送", "invoiceTitleType", "0", "invoiceContentType", "0")
				.getJSONObject("obj");
	}

	/** The back office ships the order (1 to 2) with a waybill. */
	private JSONObject shipped() throws Exception {
		// Cash on delivery with no cash back, so shipping does not depend on a payment first.
		JSONObject o = order("1", "0");
		HostSetup.post(server, "order/mship.action", "orderId", o.getString("id"));
		// Returns the order as it was created, before shipping; callers only read its id and
		// orderNo.
		return o;
	}

	private JSONObject serverOrder(String id) throws Exception {
		// Reads only page 1 of the member's orders with an empty payStatus. The test is expected
		// to create few enough orders that page 1 holds all of them.
		org.json.JSONArray rows = HostSetup.post(server, "order/mlist.action", "payStatus", "", "pageNum", "1", "userId", "12", "payOrderType", "0")
				.getJSONObject("list").getJSONArray("pageMapList");
		for (int i = 0; i < rows.length(); i++) {
			if (id.equals(rows.getJSONObject(i).getJSONObject("article").getString("id"))) {
				return rows.getJSONObject(i);
			}
		}
		// Not on page 1: null, and callers that chain on it would then fail with an exception.
		return null;
	}

	private String payStatus(String id) throws Exception {
		return serverOrder(id).getJSONObject("article").getString("payStatus");
	}

	private JSONObject member() throws Exception {
		return HostSetup.post(server, "muser/mget.action", "id", "12").getJSONObject("obj");
	}

	/** Opens a list as the Me screen's rows do. */
	private Activity list(String payStatus, String title, int rows) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JLOrderListViewActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("payStatus", payStatus);
		// setup() runs the activity through create, start and resume, which starts its fetch.
		Activity a = Robolectric.buildActivity(JLOrderListViewActivity.class, intent).setup().get();
		// Waits for both the adapter count and the laid-out child count, because callers read rows
		// through getChildAt. The 2600dp screen height from the class's qualifiers leaves room for
		// every row to be a child.
		assertTrue(HostSetup.runUntil(() -> rows(a).getAdapter().getCount() == rows && rows(a).getChildCount() == rows, 5000));
		return a;
	}

	private static ListView rows(Activity a) {
		// The refresh view wraps the real ListView; getRefreshableView returns that inner list.
		return ((PullToRefreshListView) a.findViewById(R.id.orderListView)).getRefreshableView();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static List<String> statusLabels(ListView list) {
		List<String> labels = new ArrayList<String>();
		// Uses child views, not the adapter, so the labels come back in on-screen order.
		for (int i = 0; i < list.getChildCount(); i++) {
			labels.add(text(list.getChildAt(i), R.id.orderStatusTextView));
		}
		return labels;
	}

	@Test
	public void tabsListTheOrdersByStatusWithTheirLabels() throws Exception {
		// Builds one order in each state: cancelled (4), received (3), shipped, paid online,
		// unpaid cash on delivery, and unpaid online. They are created in a different order from
		// the one the list shows.
		JSONObject cancelled = order("0", "0");
		HostSetup.post(server, "order/mupdateOrderStatus.action", "orderId", cancelled.getString("id"), "userId", "12", "status", "4");
		JSONObject done = shipped();
		HostSetup.post(server, "order/mupdateOrderStatus.action", "orderId", done.getString("id"), "userId", "12", "status", "3");
		JSONObject onTheWay = shipped();
		// Pays a fresh online order on the server; the order number is sent with a "0_" prefix.
		HostSetup.post(server, "order/mpay.action", "orderNo", "0_" + order("0", "0").getString("orderNo"));
		order("1", "0");
		order("0", "0");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JLOrderActivity.class);
		intent.putExtra("title", "我的订单");
		final FragmentActivity orders = Robolectric.buildActivity(JLOrderActivity.class, intent).setup().get();
		// Tab 0 lists all six orders. The expected labels show they are ordered by state, not by
		// creation, so row 0 is the unpaid online order made last.
		assertTrue(HostSetup.runUntil(() -> tab(orders, 0) != null && tab(orders, 0).getChildCount() == 6, 5000));
		assertEquals(java.util.Arrays.asList("订单状态：待付款", "订单状态：待发货，未付款", "订单状态：待发货，已付款", "订单状态：待收货",
				"订单状态：已完成", "订单状态：已取消"), statusLabels(tab(orders, 0)));
		View first = tab(orders, 0).getChildAt(0);
		assertEquals("圣艾美干红 2016", text(first, R.id.titleTextView));
		assertEquals("订单总额：168.00元", text(first, R.id.priceTextView));
		assertEquals("商品数量：1件", text(first, R.id.countTextView));
		// Not yet shipped, so there is no waybill yet.
		assertEquals("货运编号：正在处理中...", text(first, R.id.orderNumTextView));
		View shippedRow = tab(orders, 0).getChildAt(3);
		// Row 3 is the shipped order, and its waybill is "SF" followed by its order number.
		assertEquals("货运编号：SF" + onTheWay.getString("orderNo"), text(shippedRow, R.id.orderNumTextView));
		assertEquals(View.VISIBLE, shippedRow.findViewById(R.id.affirmButton).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.affirmButton).getVisibility());
		// Row 5 is the cancelled order, which gets no tracking button.
		assertEquals(View.GONE, tab(orders, 0).getChildAt(5).findViewById(R.id.queryButton).getVisibility());

		first.findViewById(R.id.rootLayout).performClick();
		// Option 1 on an unpaid online order tries to pay, and in this setup the payment fails.
		HostSetup.pick(orders, 1);
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("支付失败，请重试"), 3000));
		HostSetup.clickDialogButton("取消");

		// tabLayout3 selects pager position 2, the two orders awaiting shipment, paid or not.
		orders.findViewById(R.id.tabLayout3).performClick();
		assertTrue(HostSetup.runUntil(() -> tab(orders, 2) != null && tab(orders, 2).getChildCount() == 2, 5000));
		assertEquals(java.util.Arrays.asList("订单状态：待发货，未付款", "订单状态：待发货，已付款"), statusLabels(tab(orders, 2)));
		// tabLayout5 selects position 4, which holds both finished and cancelled orders.
		orders.findViewById(R.id.tabLayout5).performClick();
		assertTrue(HostSetup.runUntil(() -> tab(orders, 4) != null && tab(orders, 4).getChildCount() == 2, 5000));
		assertEquals(java.util.Arrays.asList("订单状态：已完成", "订单状态：已取消"), statusLabels(tab(orders, 4)));
		// A product rated elsewhere reaches tabs where no order was tapped.
		orders.sendBroadcast(new Intent("RECEIVE_COMMENT_PRODUCT_SUCCESS_NOTIFICATION").putExtra("productId", "101"));
		// Runs the receiver for the rating broadcast before the count is checked; the tab must
		// keep both of its rows.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(2, tab(orders, 4).getChildCount());
	}

	private static ListView tab(FragmentActivity orders, int position) {
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>". Until
		// the fragment and its view exist this returns null, which lets callers keep polling.
		android.support.v4.app.Fragment f = orders.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
		return f == null || f.getView() == null ? null : ((PullToRefreshListView) f.getView().findViewById(R.id.orderListView)).getRefreshableView();
	}

	@Test
	public void unpaidOrderFailsToPayAgainAndIsCancelled() throws Exception {
		// Spends 20 of cash back. The balance falls to 30, so the member starts with 50.
		JSONObject o = order("0", "20");
		assertEquals("30.00", member().getString("cashBack"));
		Activity a = list("0", "待付款", 1);
		rows(a).getChildAt(0).findViewById(R.id.rootLayout).performClick();
		HostSetup.pick(a, 1);
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("支付失败，请重试"), 3000));
		HostSetup.clickDialogButton("取消");
		// The failed payment leaves the order unpaid (0).
		assertEquals("0", payStatus(o.getString("id")));

		rows(a).getChildAt(0).findViewById(R.id.rootLayout).performClick();
		// Option 2 cancels. The row leaves the list, the state becomes 4, and the 20 spent comes
		// back: 30 + 20 = 50.
		HostSetup.pick(a, 2);
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("取消订单成功"), 5000));
		HostSetup.clickDialogButton("确定");
		assertTrue(HostSetup.runUntil(() -> rows(a).getAdapter().getCount() == 0, 5000));
		assertEquals("4", payStatus(o.getString("id")));
		assertEquals("50.00", member().getString("cashBack"));
	}

	@Test
	public void cashOnDeliveryOrderIsCancelledAndAPaidOneOnlyTracked() throws Exception {
		JSONObject paid = order("0", "0");
		HostSetup.post(server, "order/mpay.action", "orderNo", "0_" + paid.getString("orderNo"));
		JSONObject cod = order("1", "0");
		// Both orders await shipment. Row 0 turns out to be the cash-on-delivery order and row 1
		// the paid one, as the cancel below shows.
		Activity a = list("1", "待发货", 2);
		rows(a).getChildAt(1).findViewById(R.id.rootLayout).performClick();
		// The paid order's sheet carries filter 22, and its option 0 only reports that there is no
		// tracking information yet.
		Intent sheet = HostSetup.pick(a, 0);
		assertEquals(22, sheet.getIntExtra("filter", 0));
		assertTrue(HostSetup.dialogTexts().contains("暂无物流信息，请耐心等待！"));
		HostSetup.clickDialogButton("确定");

		rows(a).getChildAt(0).findViewById(R.id.rootLayout).performClick();
		// The cash-on-delivery order's sheet carries filter 21, and its option 1 cancels it. The
		// paid order stays at state 1 in the list.
		sheet = HostSetup.pick(a, 1);
		assertEquals(21, sheet.getIntExtra("filter", 0));
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("取消订单成功"), 5000));
		HostSetup.clickDialogButton("确定");
		assertTrue(HostSetup.runUntil(() -> rows(a).getAdapter().getCount() == 1, 5000));
		assertEquals("4", payStatus(cod.getString("id")));
		assertEquals("1", payStatus(paid.getString("id")));
	}

	@Test
	public void receiptIsConfirmedAndTheProductsRated() throws Exception {
		JSONObject o = shipped();
		Activity a = list("2", "待收货", 1);
		// Confirming receipt asks first and then reports success from the server.
		rows(a).getChildAt(0).findViewById(R.id.affirmButton).performClick();
		assertTrue(HostSetup.dialogTexts().contains("确认收货？"));
		HostSetup.clickDialogButton("确定");
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("确认收货成功"), 5000));
		HostSetup.clickDialogButton("确定");
		assertEquals("3", payStatus(o.getString("id")));
		// The order's cash back of 8 is credited on receipt: 50 + 8 = 58. Gold also reaches 116.
		assertEquals("58.00", member().getString("cashBack"));
		assertEquals("116", member().getString("gold"));
		assertTrue(HostSetup.runUntil(() -> rows(a).getAdapter().getCount() == 0, 5000));

		// After receipt the screen opens the order's product list, keyed by the order number.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(JLOrderProductListViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(o.getString("orderNo"), intent.getStringExtra("orderNum"));
		org.robolectric.android.controller.ActivityController<JLOrderProductListViewActivity> c = Robolectric.buildActivity(JLOrderProductListViewActivity.class, intent).setup();
		ListView first = ((PullToRefreshListView) c.get().findViewById(R.id.productListView)).getRefreshableView();
		assertTrue(HostSetup.runUntil(() -> first.getChildCount() == 1, 3000));
		assertEquals("未评价，快去评价下吧", text(first.getChildAt(0), R.id.descTextView));
		// An unrated product opens the comment editor for its product id, 101.
		first.performItemClick(first.getChildAt(0), 0, 0);
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(JLCommentEditActivity.class.getName(), request.getComponent().getClassName());
		assertEquals("101", request.getStringExtra("productId"));
		Activity comment = Robolectric.buildActivity(JLCommentEditActivity.class, request).setup().get();
		((EditText) comment.findViewById(R.id.contentEditText)).setText("果香很好");
		comment.findViewById(R.id.submitButton).performClick();
		HostSetup.clickDialogButton("确定");
		assertTrue(HostSetup.runUntil(comment::isFinishing, 5000));
		// The product list was recreated (a rotation) while the editor was open.
		Activity products = c.recreate().get();
		final ListView list = ((PullToRefreshListView) products.findViewById(R.id.productListView)).getRefreshableView();
		shadowOf(products).receiveResult(request, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
		// The new instance marks the row as rated, and the server's product entry has isComment 1.
		assertTrue(HostSetup.runUntil(() -> "已评价".equals(text(list.getChildAt(0), R.id.descTextView)), 3000));
		assertEquals("1", serverOrder(o.getString("id")).getJSONArray("productList").getJSONObject(0).getString("isComment"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Tapping a rated product again only shows a dialog saying it has already been reviewed.
		assertTrue(HostSetup.dialogTexts().contains("您已评论过此商品"));
	}

	@Test
	public void shippedOrderOpensItsDetailWithLogisticsAndReceipt() throws Exception {
		JSONObject o = shipped();
		Activity a = list("2", "待收货", 1);
		rows(a).getChildAt(0).findViewById(R.id.rootLayout).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(JLOrderAffirmActivity.class.getName(), intent.getComponent().getClassName());
		// Opened from a list row, the confirm-order screen shows the order read-only: the extra is
		// set and the submit button stays hidden.
		assertTrue(intent.getBooleanExtra("isFromDetail", false));
		final Activity detail = Robolectric.buildActivity(JLOrderAffirmActivity.class, intent).setup().get();
		// The detail screen fills its fields from a server fetch, so the test waits for the
		// recipient text first.
		assertTrue(HostSetup.runUntil(() -> "张三".equals(((TextView) detail.findViewById(R.id.receiverTextView)).getText().toString()), 5000));
		assertEquals("货到付款", ((TextView) detail.findViewById(R.id.payWayTextView)).getText().toString());
		assertEquals("个人", ((TextView) detail.findViewById(R.id.invoiceTypeTextView)).getText().toString());
		assertEquals("请下午送", ((TextView) detail.findViewById(R.id.remarkEditText)).getText().toString());
		assertEquals("￥168.00元", ((TextView) detail.findViewById(R.id.payTextView)).getText().toString());
		assertEquals(View.GONE, detail.findViewById(R.id.submitButton).getVisibility());

		detail.findViewById(R.id.queryButton).performClick();
		Intent track = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(JLOrderLogisticsActivity.class.getName(), track.getComponent().getClassName());
		Activity logistics = Robolectric.buildActivity(JLOrderLogisticsActivity.class, track).setup().get();
		final ListView events = ((PullToRefreshListView) logistics.findViewById(R.id.orderLogisticsListView)).getRefreshableView();
		assertTrue(HostSetup.runUntil(() -> events.getChildCount() == 1, 5000));
		// The single tracking event names the same SF waybill number the list row showed.
		assertTrue(HostSetup.visibleTexts(logistics).contains("商家已发货，顺丰快递单号：SF" + o.getString("orderNo")));

		detail.findViewById(R.id.affirmButton).performClick();
		HostSetup.clickDialogButton("确定");
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("确认收货成功"), 5000));
		assertEquals("3", payStatus(o.getString("id")));
		// Confirming receipt on the detail screen also removes the row from the list that opened
		// it.
		assertTrue(HostSetup.runUntil(() -> rows(a).getAdapter().getCount() == 0, 5000));
	}
}
