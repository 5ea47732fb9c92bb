/*
 * Exercises the confirm-order screen against a local shop server, opened three ways: with the
 * extras the cart's settle button puts, from the product screen's buy button, and as an order
 * detail. Helpers open the screen into the affirm field and drive its option sheets through
 * HostSetup.pick. They hand the address and coupon screens' results back with receiveResult and
 * submit through the confirmation dialog. The tests then read the created order, the member and
 * the flash-sale stock straight from the server. They check the totals the screen shows: goods,
 * minus coupon, minus balance, plus carriage when goods fall below the free line.
 */
package com.rentelix.shell.shop.ydt.order;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import apps.common.AppsSessionCenter;
import apps.vo.AppsArticle;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.coupon.JLCouponMeListViewActivity;
import com.rentelix.shell.shop.ydt.activity.order.JLOrderAffirmActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductDetailActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionAddressActivity;

import server.ShopServer;

/** The confirm-order screen (JLOrderAffirmActivity) from the cart, buy now and a flash sale, against the shop server replacement. */
@RunWith(RobolectricTestRunner.class)
public class OrderAffirmTest {
	private ShopServer server;
	/**
	 * Set by openFromCart or buyNow; every helper acts on the screen opened last.
	 */
	private Activity affirm;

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

	/**
	 * Opens the confirm screen with the extras the cart's settle button puts: the chosen cart rows and the
	 * member reply (null while the app has not loaded it).
	 */
	@SuppressWarnings("unchecked")
	private void openFromCart(boolean memberLoaded, String... productsAndAmounts) throws Exception {
		// Only the products named here are passed on. The whole cart is read back and filtered by
		// id, so rows left from an earlier call in the same test are dropped: a call with 108
		// after one with 102 passes 108 alone.
		List<String> ids = new java.util.ArrayList<String>();
		for (int i = 0; i < productsAndAmounts.length; i += 2) {
			ids.add(productsAndAmounts[i]);
			HostSetup.post(server, "shopcart/mcreate.action", "handleType", "0", "productId", productsAndAmounts[i],
					"amount", productsAndAmounts[i + 1], "userId", "12");
		}
		Map<String, Object> cart = AppsArticle.toPageList(HostSetup.post(server, "shopcart/mlist.action", "pageNum", "1", "userId", "12").toString());
		List<AppsArticle> rows = new java.util.ArrayList<AppsArticle>();
		for (AppsArticle row : (List<AppsArticle>) ((Map<String, Object>) cart.get("list")).get("pageList")) {
			if (ids.contains(row.getProductId())) {
				rows.add(row);
			}
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JLOrderAffirmActivity.class);
		intent.putExtra("products", (Serializable) rows);
		// Without dataInfo the screen uses its own free line and fee, as the second half of the
		// totals test shows.
		if (memberLoaded) {
			intent.putExtra("dataInfo", AppsArticle.toAppsArticle(HostSetup.post(server, "muser/mget.action", "id", "12").toString()));
		}
		affirm = Robolectric.buildActivity(JLOrderAffirmActivity.class, intent).setup().get();
	}

	/** Opens the product screen as the home or flash-sale list does and taps its buy button. */
	private void buyNow(String productId, boolean flashSale) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JLProductDetailActivity.class);
		intent.putExtra("productId", productId);
		intent.putExtra("isFromLimitBuy", flashSale);
		final Activity detail = Robolectric.buildActivity(JLProductDetailActivity.class, intent).setup().get();
		// Waits for the product request and a filled title so the buy button acts on a loaded
		// product. It then clears earlier started intents so that the next one read comes from the
		// buy button.
		assertTrue(HostSetup.runUntil(() -> server.getLog().toString().contains("product/mget") && text(detail, R.id.titleTextView).length() > 0, 5000));
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		detail.findViewById(R.id.buyButton).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(JLOrderAffirmActivity.class.getName(), next.getComponent().getClassName());
		affirm = Robolectric.buildActivity(JLOrderAffirmActivity.class, next).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Chooses the row at index of the option sheet that tapping the view with this id opens. */
	private void option(int id, int index) {
		// The sheet row is picked by index, not by text, so meanings follow the sheet's order. For
		// payWayLayout 1 is 货到付款, and for isCashLayout 1 uses the balance while 0 drops it.
		affirm.findViewById(id).performClick();
		HostSetup.pick(affirm, index);
	}

	/** Coupon: 使用 in the sheet, then the first of my unused coupons in the list it opens. */
	private void useFirstCoupon() throws Exception {
		// Row 1 of the coupon sheet opens the member's coupon list for a result.
		option(R.id.isCouponLayout, 1);
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(JLCouponMeListViewActivity.class.getName(), request.getComponent().getClassName());
		Activity coupons = Robolectric.buildActivity(JLCouponMeListViewActivity.class, request).setup().get();
		final ListView list = ((PullToRefreshListView) coupons.findViewById(R.id.coupon_list_view)).getRefreshableView();
		assertTrue(HostSetup.runUntil(() -> list.getAdapter().getCount() > 0, 5000));
		// Clicking position 0 without a view picks the first loaded coupon. The confirm screen
		// only sees that choice once receiveResult delivers the coupon list's result.
		list.performItemClick(null, 0, 0);
		shadowOf(affirm).receiveResult(request, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
	}

	private void useBalance() throws Exception {
		option(R.id.isCashLayout, 1);
		// Waits until the label reads 使用 before any total is checked.
		assertTrue(HostSetup.runUntil(() -> "使用".equals(text(affirm, R.id.isCashTextView)), 5000));
	}

	/** Taps submit and confirms; returns the server's order once the screen has taken the reply (pay sheet or alert). */
	private JSONObject submit() throws Exception {
		// Cleared first so that a started activity seen afterwards can only come from this
		// submission.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		affirm.findViewById(R.id.submitButton).performClick();
		assertTrue(HostSetup.dialogTexts().contains("确定要提交订单？"));
		HostSetup.clickDialogButton("确定");
		// Either a started activity or the success alert means the screen has handled the submit
		// reply.
		assertTrue(HostSetup.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
				|| HostSetup.dialogTexts().contains("订单提交成功，请耐心等待我们的发货"), 5000));
		return lastOrder();
	}

	/** The receiver the address screen stores when the user picks a default address. */
	private static void defaultAddress() {
		// Sets the session receiver so that submit passes its receiver check without visiting the
		// address screen.
		AppsSessionCenter.setCurrentReceiverName(RuntimeEnvironment.getApplication(), "李四");
		AppsSessionCenter.setCurrentReceiverPhone(RuntimeEnvironment.getApplication(), "13922223333");
		AppsSessionCenter.setCurrentReceiveAddress(RuntimeEnvironment.getApplication(), "上海市浦东新区2号");
	}

	private JSONObject lastOrder() throws Exception {
		// Returns the first row of page 1 of member 12's orders, with an empty payStatus filter,
		// or null when there are none.
		org.json.JSONArray rows = HostSetup.post(server, "order/mlist.action", "payStatus", "", "pageNum", "1", "userId", "12", "payOrderType", "0")
				.getJSONObject("list").getJSONArray("pageMapList");
		return rows.length() == 0 ? null : rows.getJSONObject(0).getJSONObject("article");
	}

	private JSONObject member() throws Exception {
		return HostSetup.post(server, "muser/mget.action", "id", "12").getJSONObject("obj");
	}

	private int flashCount(String productId) throws Exception {
		// Returns the stock left for the product in the running flash sale, or -1 when it is not
		// listed there.
		org.json.JSONArray rows = HostSetup.post(server, "product/mlist.action", "isTimeLimit", "1", "isTimelimitStart", "1", "pageNum", "1")
				.getJSONObject("list").getJSONArray("pageList");
		for (int i = 0; i < rows.length(); i++) {
			if (productId.equals(rows.getJSONObject(i).getString("id"))) {
				return rows.getJSONObject(i).getInt("timeLimitCount");
			}
		}
		return -1;
	}

	@Test
	public void choosesOptionsAndAnAddressAndOrdersCashOnDelivery() throws Exception {
		// The address exists only on the server and the screen has no receiver yet, so the first
		// submit is refused.
		HostSetup.post(server, "address/mcreate.action", "userId", "12", "userName", "张三", "phone", "13911112222", "address", "北京市朝阳区1号");
		openFromCart(true, "101", "1", "110", "2");
		affirm.findViewById(R.id.submitButton).performClick();
		assertTrue(HostSetup.dialogTexts().contains("请完善收货信息"));
		HostSetup.clickDialogButton("确定");

		affirm.findViewById(R.id.addressLayout).performClick();
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(JLSessionAddressActivity.class.getName(), request.getComponent().getClassName());
		// The address screen is opened in fromOrder mode, and tapping a row hands that address
		// back as its result.
		assertTrue(request.getBooleanExtra("fromOrder", false));
		Activity addresses = Robolectric.buildActivity(JLSessionAddressActivity.class, request).setup().get();
		final ListView list = ((PullToRefreshListView) addresses.findViewById(R.id.address_list_view)).getRefreshableView();
		assertTrue(HostSetup.runUntil(() -> list.getChildCount() > 0, 5000));
		list.getChildAt(0).findViewById(R.id.rootLayout).performClick();
		shadowOf(affirm).receiveResult(request, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
		assertEquals("张三", text(affirm, R.id.receiverTextView));
		assertEquals("北京市朝阳区1号", text(affirm, R.id.addressTextView));

		// Sheet indexes: pay way 1 is 货到付款, delivery is 0, invoice type 2 is 单位 and shows the
		// title field, and invoice content 1 is 明细.
		option(R.id.payWayLayout, 1);
		assertEquals("货到付款", text(affirm, R.id.payWayTextView));
		option(R.id.deliveryLayout, 0);
		option(R.id.invoiceTypeLayout, 2);
		assertEquals("单位", text(affirm, R.id.invoiceTypeTextView));
		assertEquals(View.VISIBLE, affirm.findViewById(R.id.invoiceRiseEditView).getVisibility());
		((EditText) affirm.findViewById(R.id.invoiceRiseEditView)).setText("某某公司");
		option(R.id.invoiceContentLayout, 1);
		assertEquals("明细", text(affirm, R.id.invoiceContentTextView));
		((EditText) affirm.findViewById(R.id.remarkEditText)).setText("请下午送");
		// 101 at ￥168 plus two of 110 at ￥88 each make ￥344. That is above the free line, so no
		// carriage is added.
		assertEquals("￥344.00元", text(affirm, R.id.payTextView));

		JSONObject order = submit();
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("订单提交成功，请耐心等待我们的发货"), 5000));
		HostSetup.clickDialogButton("确定");
		assertTrue(affirm.isFinishing());
		// The order stores the chosen rows as codes: payType and payStatus 1, deliveryMode 0,
		// invoiceTitleType 1 for 单位 and invoiceContentType 1 for 明细. The remark is stored in
		// content.
		assertEquals("1", order.getString("payType"));
		assertEquals("1", order.getString("payStatus"));
		assertEquals(344.0, order.getDouble("payMoney"), 0.001);
		assertEquals("张三", order.getString("recipient"));
		assertEquals("13911112222", order.getString("phone"));
		assertEquals("0", order.getString("deliveryMode"));
		assertEquals("1", order.getString("invoiceTitleType"));
		assertEquals("某某公司", order.getString("invoiceTitle"));
		assertEquals("1", order.getString("invoiceContentType"));
		assertEquals("请下午送", order.getString("content"));
		// Once the order is placed, the ordered items leave the cart on the server.
		assertTrue(HostSetup.runUntil(() -> HostSetup.post(server, "shopcart/mlist.action", "pageNum", "1", "userId", "12")
				.getInt("totalRecord") == 0, 3000));
	}

	@Test
	public void couponAndBalanceLowerTheOnlinePaymentWhichFailsAndLeavesTheOrderUnpaid() throws Exception {
		// Coupon 71 is claimed and the receiver is set up front, so the only choices made on
		// screen are the coupon and the balance.
		HostSetup.post(server, "excoupons/mcreate.action", "couponsId", "71", "userId", "12");
		defaultAddress();
		openFromCart(true, "101", "1");
		useFirstCoupon();
		assertEquals("满100减10", text(affirm, R.id.isCouponTextView));
		assertEquals("-￥10.00元", text(affirm, R.id.userCouponTextView));
		// ￥168 minus the ￥10 coupon is ￥158, and the ￥50 balance brings it to ￥108. No carriage is
		// added because the goods exceed the free line.
		assertEquals("￥158.00元", text(affirm, R.id.payTextView));
		useBalance();
		assertEquals("-￥50.00元", text(affirm, R.id.userBalanceTextView));
		assertEquals("￥0.00元", text(affirm, R.id.transportFeeTextView));
		assertEquals("￥108.00元", text(affirm, R.id.payTextView));

		JSONObject order = submit();
		// Online payment leaves payStatus 0. The member's balance is already taken at submission,
		// before any payment.
		assertEquals("0", order.getString("payStatus"));
		assertEquals(108.0, order.getDouble("payMoney"), 0.001);
		assertEquals("1", order.getString("isUseCoupons"));
		assertEquals("50.00", order.getString("useCashBack"));
		assertEquals("0.00", member().getString("cashBack"));
		// Pay option 0 fails. 重新支付 retries and must raise a new failure dialog, and 取消 leaves the
		// order at payStatus 0.
		HostSetup.pick(affirm, 0);
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("支付失败，请重试"), 3000));
		final Dialog failed = ShadowDialog.getLatestDialog();
		HostSetup.clickDialogButton("重新支付");
		assertTrue(HostSetup.runUntil(() -> ShadowDialog.getLatestDialog() != failed && HostSetup.dialogTexts().contains("支付失败，请重试"), 3000));
		HostSetup.clickDialogButton("取消");
		assertEquals("0", lastOrder().getString("payStatus"));
	}

	@Test
	public void totalsTakeCouponThenBalanceThenAddCarriageBelowTheFreeLine() throws Exception {
		HostSetup.post(server, "excoupons/mcreate.action", "couponsId", "71", "userId", "12");
		// Product 102 at ￥98 is under the ￥99 line, so ￥10 carriage gives ￥108.
		openFromCart(true, "102", "1");
		assertEquals("满99元免运费，未满99元需另付10元运费", text(affirm, R.id.carriageTextView));
		assertEquals("￥98.00元", text(affirm, R.id.totalPriceTextView));
		assertEquals("￥10.00元", text(affirm, R.id.transportFeeTextView));
		assertEquals("￥108.00元", text(affirm, R.id.payTextView));
		useFirstCoupon();
		assertEquals("满100减10", text(affirm, R.id.isCouponTextView));
		// The coupon needs ￥100 of goods, so against ￥98 it takes nothing off. The ￥50 balance
		// then gives 98 − 0 − 50 + 10 = ￥58, and dropping the balance restores ￥108.
		assertEquals("-￥0.00元", text(affirm, R.id.userCouponTextView));
		useBalance();
		assertEquals("-￥50.00元", text(affirm, R.id.userBalanceTextView));
		assertEquals("￥58.00元", text(affirm, R.id.payTextView));
		option(R.id.isCashLayout, 0);
		assertEquals("￥108.00元", text(affirm, R.id.payTextView));

		// Without the member reply the screen uses its own line and fee; the balance never goes past what is due.
		openFromCart(false, "108", "1");
		assertEquals("满10000元免运费，未满10000元需另付30元运费", text(affirm, R.id.carriageTextView));
		useBalance();
		// Product 108 at ￥48 caps the balance at ￥48, which leaves just the ￥30 fee to pay.
		assertEquals("-￥48.00元", text(affirm, R.id.userBalanceTextView));
		assertEquals("￥30.00元", text(affirm, R.id.payTextView));
	}

	/**
	 * Orders one of the product cash on delivery; the back office ships it and its detail opens as the
	 * order list does. Returns the detail's carriage.
	 */
	private String carriageOnDetail(String productId) throws Exception {
		// Cash on delivery keeps payment out of the way. order/mship then ships the order on the
		// server, and the detail is opened with isFromDetail and the order id.
		openFromCart(true, productId, "1");
		option(R.id.payWayLayout, 1);
		JSONObject order = submit();
		HostSetup.post(server, "order/mship.action", "orderId", order.getString("id"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JLOrderAffirmActivity.class);
		intent.putExtra("isFromDetail", true);
		intent.putExtra("orderId", order.getString("id"));
		final Activity detail = Robolectric.buildActivity(JLOrderAffirmActivity.class, intent).setup().get();
		// The detail's fee fills in only after the order has loaded, so the test waits for it.
		assertTrue(HostSetup.runUntil(() -> text(detail, R.id.transportFeeTextView).length() > 0, 5000));
		return text(detail, R.id.transportFeeTextView);
	}

	/** The order keeps the carriage the screen added: the shop's fee under the free line, none over it. */
	@Test
	public void orderDetailShowsTheCarriageThatWasAdded() throws Exception {
		defaultAddress();
		// 102's ￥98 falls under the line and keeps ￥10 carriage; 101's ￥168 does not.
		assertEquals("￥10.00元", carriageOnDetail("102"));
		assertEquals("￥0.00元", carriageOnDetail("101"));
	}

	@Test
	public void buyNowOrdersOneOfTheProductAndLeavesTheCart() throws Exception {
		// Two of 105 are in the cart beforehand.
		HostSetup.post(server, "shopcart/mcreate.action", "handleType", "0", "productId", "105", "amount", "2", "userId", "12");
		defaultAddress();
		buyNow("105", false);
		assertEquals("托斯卡纳基安蒂", ((TextView) affirm.findViewById(R.id.productListView).findViewById(R.id.titleTextView)).getText().toString());
		// Buy now orders a single piece: ￥118 with no carriage.
		assertEquals("￥118.00元", text(affirm, R.id.payTextView));
		option(R.id.payWayLayout, 1);
		JSONObject order = submit();
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("订单提交成功，请耐心等待我们的发货"), 5000));
		assertEquals(118.0, order.getDouble("payMoney"), 0.001);
		assertEquals("1", order.getString("payStatus"));
		// After a settle the cart still holds two of 105, so buy now leaves the cart alone.
		HostSetup.runUntil(() -> false, 300);
		assertEquals("2", HostSetup.post(server, "shopcart/mlist.action", "pageNum", "1", "userId", "12").getJSONObject("list")
				.getJSONArray("pageList").getJSONObject(0).getString("amount"));
	}

	@Test
	public void flashSaleOrderTakesStockAndIsRolledBackWhenNotPaid() throws Exception {
		defaultAddress();
		buyNow("103", true);
		// The flash-sale product costs ￥199, and tapping the pay way starts no screen.
		assertEquals("￥199.00元", text(affirm, R.id.payTextView));
		affirm.findViewById(R.id.payWayLayout).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		JSONObject order = submit();
		// The submitted order reads payStatus 4. After the failed payment it reads 0 with stock
		// down to 7, and cancelling sets it back to 4 with stock at 8.
		assertEquals("4", order.getString("payStatus"));
		HostSetup.pick(affirm, 0);
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("支付失败，请重试"), 5000));
		assertEquals("0", lastOrder().getString("payStatus"));
		assertEquals(7, flashCount("103"));
		HostSetup.clickDialogButton("取消");
		assertTrue(HostSetup.runUntil(() -> "4".equals(lastOrder().getString("payStatus")), 5000));
		assertEquals(8, flashCount("103"));
	}

	@Test
	public void aFlashSaleOrderPaidMeanwhileIsNotAskedToCancelOverAndOver() throws Exception {
		defaultAddress();
		buyNow("103", true);
		submit();
		HostSetup.pick(affirm, 0);
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("支付失败，请重试"), 5000));
		// The payment went through after all, so the server refuses the cancel: it is tried a few times only.
		HostSetup.post(server, "order/mpay.action", "orderNo", lastOrder().getString("orderNo"));
		HostSetup.clickDialogButton("取消");
		// The full 3 seconds pass so every retry can land. Exactly 5 status updates are sent, and
		// the order stays at payStatus 1.
		HostSetup.runUntil(() -> false, 3000);
		assertEquals(5, server.getLog().stream().filter(l -> l.startsWith("order/mupdateOrderStatus.action")).count());
		assertEquals("1", lastOrder().getString("payStatus"));
	}

	@Test
	public void flashSaleSoldOutEndsBeforePayment() throws Exception {
		// Eight direct orders with isCheckNum 1 use up the flash stock, which stood at 8 in the
		// rollback test.
		for (int i = 0; i < 8; i++) {
			HostSetup.post(server, "order/mcreate.action", "productId", "103", "amount", "1", "userId", "12", "payType", "1",
					"payStatus", "1", "isCheckNum", "1", "payBaseMoney", "199", "payMoney", "199");
		}
		assertEquals(0, flashCount("103"));
		defaultAddress();
		buyNow("103", true);
		submit();
		// The sold-out message comes at the payment step, after the order was submitted, and
		// confirming it closes the screen.
		HostSetup.pick(affirm, 0);
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("对不起，商品已经抢购完"), 5000));
		HostSetup.clickDialogButton("确定");
		assertTrue(affirm.isFinishing());
	}
}
