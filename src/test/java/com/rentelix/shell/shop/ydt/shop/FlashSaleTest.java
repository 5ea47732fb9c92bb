/*
 * Covers the flash-sale screen, whose pager has two tabs: running at 0 and upcoming at 1. Their
 * lists are found through the pager's fragment tags. The first test follows a running sale into
 * its product detail, sells the stock out with a direct order post and pulls the list down to see
 * it marked sold out. The second test sets and cancels a reminder through the row's dialogs and a
 * time picker, reads the alarm from Robolectric's shadow alarm manager, fires it, and follows the
 * posted notification into the tab container. setUp builds the screen with the title the find
 * entry passes.
 */
package com.rentelix.shell.shop.ydt.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.List;

import apps.common.AppsSessionCenter;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.JLHomeTabContainerActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductDetailActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductFlashSaleActivity;

import server.ShopServer;

/** J20, J21 and J05: the flash-sale screen the find tab opens, its reminder alarm and notification. */
@RunWith(RobolectricTestRunner.class)
public class FlashSaleTest {
	private ShopServer server;
	private Context context;
	/**
	 * Built fresh in setUp for each test, after the server is up.
	 */
	private JLProductFlashSaleActivity sale;

	@Before
	public void setUp() throws Exception {
		HostSetup.prepare();
		context = RuntimeEnvironment.getApplication();
		server = HostSetup.startServer(context);
		Intent intent = new Intent(context, JLProductFlashSaleActivity.class);
		// The title extra is the text the screen shows in its bar, as the first test checks.
		intent.putExtra("title", "即时抢购");
		sale = Robolectric.buildActivity(JLProductFlashSaleActivity.class, intent).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The list of the tab's page: 0 running, 1 upcoming. */
	private ListView tab(int index) {
		View page = sale.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index).getView();
		return ((PullToRefreshListView) page.findViewById(R.id.saleListView)).getRefreshableView();
	}

	private String label(ListView list) {
		// The row's last text is its status: the stock left, 已抢完, 提醒我 or 已提醒 in these tests.
		return HostSetup.rowTexts(list, 0).get(HostSetup.rowTexts(list, 0).size() - 1);
	}

	@Test
	public void runningSaleOpensLimitBuyDetailUntilSoldOut() throws Exception {
		assertEquals("即时抢购", ((TextView) sale.findViewById(R.id.nav_titleTextView)).getText().toString());
		// The first request of a run is slow: the server's classes load in the test's sandbox.
		assertTrue(HostSetup.runUntil(() -> tab(0).getAdapter() != null && tab(0).getAdapter().getCount() == 1, 15000));
		List<String> row = HostSetup.rowTexts(tab(0), 0);
		assertEquals("金丘黑皮诺", row.get(0));
		assertTrue(row.toString(), row.get(1).startsWith("抢购进行中，结束时间："));
		// 8 is the stock left, which is exactly the amount the order below buys.
		assertEquals("8", label(tab(0)));

		tab(0).performItemClick(null, 0, 0);
		Intent buy = shadowOf(sale).getNextStartedActivity();
		// Product 103 is the sale's product; its intent is then used to build the detail.
		assertEquals("103", buy.getStringExtra("productId"));
		JLProductDetailActivity detail = Robolectric.buildActivity(JLProductDetailActivity.class, buy).setup().get();
		assertTrue(HostSetup.runUntil(() -> detail.findViewById(R.id.bottom).getVisibility() == View.VISIBLE, 10000));
		// A detail reached from a sale shows the sale price and the 立即抢购 button, and hides
		// add-to-cart.
		assertEquals("现价：￥199.00", ((TextView) detail.findViewById(R.id.price1TextView)).getText().toString());
		assertEquals("立即抢购", ((TextView) detail.findViewById(R.id.buyButton)).getText().toString());
		assertEquals(View.GONE, detail.findViewById(R.id.addCartButton).getVisibility());
		detail.findViewById(R.id.buyButton).performClick();
		// The buy tap marks its intent isFromLimitBuy; the default of false makes an intent
		// without the extra fail.
		assertTrue(shadowOf(detail).getNextStartedActivity().getBooleanExtra("isFromLimitBuy", false));

		// Someone buys the whole stock (cash on delivery takes it at once); a pull-down shows it sold out.
		HostSetup.post(server, "order/mcreate.action", "userId", "12", "productId", "103", "amount", "8", "isCheckNum", "1",
				"payType", "1", "payStatus", "1");
		// The list does not change on its own after the order; the pull-down triggers the reload.
		pullDown(tab(0));
		assertTrue(HostSetup.runUntil(() -> "已抢完".equals(label(tab(0))), 10000));
		tab(0).performItemClick(null, 0, 0);
		// A sold-out row starts nothing and shows a dialog instead.
		assertNull(shadowOf(sale).getNextStartedActivity());
		assertTrue(HostSetup.dialogTexts().contains("对不起，商品已经抢购完"));
	}

	private static void pullDown(ListView list) {
		// Touches go to the list's parent, the pull-to-refresh wrapper.
		View root = (View) list.getParent();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Down at y = 10 and up at y = 400, 100 ms later with no move events between: a 390 px
		// downward jump.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	@Test
	public void reminderSetsAndCancelsTheAlarmWhoseNotificationOpensTheProduct() throws Exception {
		sale.findViewById(R.id.tabLayout2).performClick();
		// The upcoming list loads only after its tab is selected.
		assertTrue(HostSetup.runUntil(() -> tab(1).getAdapter() != null && tab(1).getAdapter().getCount() == 1, 15000));
		assertTrue(HostSetup.rowTexts(tab(1), 0).toString(), HostSetup.rowTexts(tab(1), 0).get(1).startsWith("即将开始，抢购时间："));
		assertEquals("提醒我", label(tab(1)));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

		ShadowAlarmManager.ScheduledAlarm alarm = setReminder(alarms);
		// The alarm's action ends in the product id, 106, so each product gets its own alarm.
		assertEquals("alarm.ydt.106", shadowOf(alarm.operation).getSavedIntent().getAction());
		String start = HostSetup.rowTexts(tab(1), 0).get(1).substring("即将开始，抢购时间：".length());
		// The alarm time equals the start shown in the row, parsed to the minute in the default
		// time zone, so the alarm falls on a whole minute.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(start).getTime(), alarm.triggerAtTime);
		// getRemid reports the stored reminder flag for product 106.
		assertTrue(AppsSessionCenter.getRemid(context, "106"));
		assertEquals("已提醒", label(tab(1)));

		tapReminder();
		assertTrue(HostSetup.dialogTexts().contains("是否取消提醒？"));
		assertTrue(HostSetup.clickDialogButton("确定"));
		// Cancelling removes the alarm rather than leaving it scheduled.
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertFalse(AppsSessionCenter.getRemid(context, "106"));
		assertEquals("提醒我", label(tab(1)));

		// J05: the alarm fires the receiver, which clears the reminder and posts a notification that
		// opens the container, which opens the product.
		alarm = setReminder(alarms);
		// send fires the alarm's PendingIntent by hand, in place of the alarm manager reaching the
		// trigger time.
		alarm.operation.send();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked for only after the wait, with a 2 s limit.
		assertTrue(HostSetup.runUntil(() -> shadowOf(nm).getAllNotifications().size() == 1, 2000));
		assertFalse(AppsSessionCenter.getRemid(context, "106"));
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals("准备抢购提醒", shadowOf(posted.get(0)).getContentText().toString());
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(JLHomeTabContainerActivity.class.getName(), open.getComponent().getClassName());
		// Logged out, the container drops it; logged in, the running container (singleTask) gets the
		// next tap as a new intent and opens the product. Each tap delivers a copy of the intent.
		ActivityController<JLHomeTabContainerActivity> running = Robolectric.buildActivity(JLHomeTabContainerActivity.class, new Intent(open)).setup();
		JLHomeTabContainerActivity home = running.get();
		// The condition never holds, so this only gives the container 500 ms to handle the intent.
		// While logged out it must start nothing.
		HostSetup.runUntil(() -> false, 500);
		assertNull(shadowOf(home).getNextStartedActivity());
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
		// Pause, newIntent, resume is the order in which Android hands a running singleTask
		// activity a new intent.
		running.pause().newIntent(new Intent(open)).resume();
		HostSetup.runUntil(() -> false, 500);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(JLProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("106", detail.getStringExtra("productId"));
	}

	/** Taps 提醒我, confirms, and takes the time the picker offers (the sale's start); returns the alarm set. */
	private ShadowAlarmManager.ScheduledAlarm setReminder(ShadowAlarmManager alarms) throws Exception {
		tapReminder();
		assertTrue(HostSetup.dialogTexts().contains("是否设置提醒？"));
		assertTrue(HostSetup.clickDialogButton("确定"));
		// The second dialog is the time picker; its positive button accepts the time it offers.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Exactly one alarm is expected, the one just set, since every earlier one was cancelled
		// or fired.
		assertTrue(HostSetup.runUntil(() -> alarms.getScheduledAlarms().size() == 1, 2000));
		return alarms.getNextScheduledAlarm();
	}

	private void tapReminder() {
		ListView list = tab(1);
		// Builds a fresh row view from the adapter, not the one on screen, and clicks its
		// operaLayout, so the click goes to whatever listener getView attaches.
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.operaLayout).performClick();
	}
}
