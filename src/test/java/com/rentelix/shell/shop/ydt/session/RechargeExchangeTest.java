/*
 * Runs the recharge and goods-exchange screens while logged in as the preset member; setUp logs in
 * after the server has started. Both screens share one input field and one submit button, which
 * submit drives. Results are checked in the newest order the server lists for userId 12, read by
 * lastOrder. For the exchange they are also checked in the order-confirm screen that the code
 * leads to.
 */
package com.rentelix.shell.shop.ydt.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apps.common.AppsSessionCenter;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.order.JLOrderAffirmActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionExchangeActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionRechargeActivity;

import java.util.List;

import server.ShopServer;

/**
 * Job 20, recharge (JLSessionExchangeActivity, titled 充值), and job 21, redeeming a goods exchange
 * code into an order (JLSessionRechargeActivity, titled 商品兑换): the code names the two the other
 * way round.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeExchangeTest {
	private ShopServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		HostSetup.prepare();
		app = RuntimeEnvironment.getApplication();
		server = HostSetup.startServer(app);
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void submit(Activity a, String input) {
		((EditText) a.findViewById(R.id.inputEditText)).setText(input);
		a.findViewById(R.id.submitButton).performClick();
	}

	private JSONObject lastOrder() throws Exception {
		org.json.JSONArray rows = HostSetup.post(server, "order/mlist.action", "userId", "12").getJSONObject("list").getJSONArray("pageMapList");
		// Treats row 0 as the newest order, which relies on the server listing orders newest
		// first.
		return rows.getJSONObject(0);
	}

	@Test
	public void rechargeCreatesAnOrderThatThePaymentLeavesUnpaid() throws Exception {
		JLSessionExchangeActivity a = Robolectric.buildActivity(JLSessionExchangeActivity.class).setup().get();
		submit(a, "100");
		// The payment step ends in the payment-failed dialog, yet the order already exists on the
		// server.
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("支付失败，请重试"), 10000));
		JSONObject order = lastOrder().getJSONObject("article");
		assertEquals("1", order.getString("payOrderType"));
		assertEquals("0", order.getString("payStatus"));
		// The stored order keeps the submitted amount, 100, as 100.00, with payStatus 0.
		assertEquals("100.00", order.getString("payMoney"));
		// The member's cashBack must read 50.00 after the attempt.
		assertEquals("50.00", HostSetup.post(server, "muser/mget.action", "id", "12").getJSONObject("obj").getString("cashBack"));
	}

	@Test
	public void rechargeChecksTheAmount() throws Exception {
		JLSessionExchangeActivity a = Robolectric.buildActivity(JLSessionExchangeActivity.class).setup().get();
		submit(a, "");
		// An empty amount is refused locally, and no order/mcreate request is sent.
		assertEquals("请输入充值金额", HostSetup.toastText());
		assertFalse(server.getLog().toString().contains("order/mcreate"));
		submit(a, "0");
		// An amount of 0 is sent to the server; the failure appears only as a toast, with no
		// dialog.
		assertTrue(HostSetup.runUntil(() -> "提交失败，请重试".equals(HostSetup.toastText()), 10000));
		assertTrue(HostSetup.dialogTexts().isEmpty());
	}

	@Test
	public void exchangeCodeBecomesAFreeOrderOnce() throws Exception {
		// The confirm screen reads the receiving address from the session, so one is set before
		// the exchange.
		AppsSessionCenter.setCurrentReceiveAddressId(app, "1");
		AppsSessionCenter.setCurrentReceiverName(app, "张三");
		AppsSessionCenter.setCurrentReceiverPhone(app, "13911112222");
		AppsSessionCenter.setCurrentReceiveAddress(app, "北京市朝阳区1号");
		JLSessionRechargeActivity a = Robolectric.buildActivity(JLSessionRechargeActivity.class).setup().get();
		submit(a, "GIFT6666");
		// The confirm screen starts only after the server answers, so the started-activity queue
		// is polled.
		assertTrue(HostSetup.runUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000));
		Intent affirm = shadowOf(a).getNextStartedActivity();
		assertEquals(JLOrderAffirmActivity.class.getName(), affirm.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		List<AppsArticle> products = (List<AppsArticle>) affirm.getSerializableExtra("exchange");
		assertEquals(2, products.size());
		assertEquals("110", products.get(0).getProductId());
		assertEquals("贺兰山雷司令", products.get(0).getProductName());
		assertEquals("1", products.get(1).getAmount());

		// Builds the confirm screen from that same intent, then submits it and confirms the
		// dialog.
		Activity order = Robolectric.buildActivity(JLOrderAffirmActivity.class, affirm).setup().get();
		order.findViewById(R.id.submitButton).performClick();
		HostSetup.clickDialogButton("确定");
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("订单提交成功，请耐心等待我们的发货"), 10000));
		JSONObject placed = lastOrder();
		assertEquals(2, placed.getJSONArray("productList").length());
		// The second product's marketPrice is 0.00 in the placed order.
		assertEquals("0.00", placed.getJSONArray("productList").getJSONObject(1).getString("marketPrice"));

		// The server refuses a second use of the same code and also an unknown code, and neither
		// starts a screen.
		submit(a, "GIFT6666");
		assertTrue(HostSetup.runUntil(() -> "该兑换码已被兑换".equals(HostSetup.toastText()), 10000));
		submit(a, "NOCODE");
		assertTrue(HostSetup.runUntil(() -> "该兑换码不存在".equals(HostSetup.toastText()), 10000));
		assertNull(shadowOf(a).peekNextStartedActivity());
	}
}
