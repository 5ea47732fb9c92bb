/*
 * Tests the product detail screen opened by its productId extra, with the member logged in during
 * setUp. The open helper builds the screen into the shared detail field and treats the bottom bar
 * becoming visible as the sign that loading finished. The other helpers all read that field. The
 * tests check the rendered fields, a tap on the photos, the buy intent, favourites and the cart
 * against the server's own lists, and sharing through log lines written under the share targets'
 * tags.
 */
package com.rentelix.shell.shop.ydt.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import apps.activity.base.AppsBrowsePhotoActivity;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.JLHomeTabContainerActivity;
import com.rentelix.shell.shop.ydt.activity.cart.JLCartActivity;
import com.rentelix.shell.shop.ydt.activity.order.JLOrderAffirmActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductDetailActivity;

import server.ShopServer;

/** J22-J27: the detail screen, opened with the productId the lists put, for the logged-in member. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {
	private ShopServer server;
	/**
	 * Set by open (or directly in the last test) and read by text, collectIcon and the assertions,
	 * so it must be assigned before any of them run.
	 */
	private JLProductDetailActivity detail;

	@Before
	public void setUp() throws Exception {
		HostSetup.prepare();
		server = HostSetup.startServer(RuntimeEnvironment.getApplication());
		// Runs after the server starts, so the login request reaches this test's server.
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void open(String productId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JLProductDetailActivity.class);
		intent.putExtra("productId", productId);
		detail = Robolectric.buildActivity(JLProductDetailActivity.class, intent).setup().get();
		// The bottom bar is made visible only once the product has loaded. The wait allows up to
		// 10 s for it.
		assertTrue(HostSetup.runUntil(() -> detail.findViewById(R.id.bottom).getVisibility() == View.VISIBLE, 10000));
	}

	private String text(int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheProductItsPhotosAndBuysItNow() throws Exception {
		open("101");
		assertEquals("圣艾美干红 2016", text(R.id.titleTextView));
		assertEquals("现价：￥168.00", text(R.id.price1TextView));
		assertEquals("￥228.00", text(R.id.price2TextView));
		assertEquals("返金币：16", text(R.id.goldTextView));
		assertEquals("返现：8.00元", text(R.id.cashTextView));
		assertEquals("已售：56", text(R.id.saleCountTextView));
		assertEquals("商品评论（0条）", text(R.id.commentTextView));
		// The description is rendered as HTML data, so its text is searched inside the loaded
		// markup.
		String html = shadowOf((android.webkit.WebView) detail.findViewById(R.id.detail_content_web_view)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("波尔多右岸，果香浓郁"));

		// A still tap (down and up at one point) on the photo strip opens the photos full screen.
		View photos = detail.findViewById(R.id.main_adv_scroll_view);
		long t = SystemClock.uptimeMillis();
		// ACTION_DOWN is 0 and ACTION_UP is 1, so the event times are t and t+20. That gives a 20
		// ms tap at the same point (20,20), which the strip treats as a tap and not a drag.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			photos.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * action, action, 20, 20, 0));
		}
		Intent browse = shadowOf(detail).getNextStartedActivity();
		assertEquals(AppsBrowsePhotoActivity.class.getName(), browse.getComponent().getClassName());
		// The photo URLs arrive as one comma-joined string. Product 101 has two, and the tapped
		// first one is opened as the current image.
		String[] urls = browse.getStringExtra("urls").split(",");
		assertEquals(2, urls.length);
		assertEquals(urls[0], browse.getStringExtra("currentImageUrl"));

		detail.findViewById(R.id.buyButton).performClick();
		// The photo intent was already taken off the queue above, so the next started intent is
		// the one from the buy button.
		Intent buy = shadowOf(detail).getNextStartedActivity();
		assertEquals(JLOrderAffirmActivity.class.getName(), buy.getComponent().getClassName());
		List<?> products = (List<?>) buy.getSerializableExtra("products");
		assertEquals(1, products.size());
		AppsArticle product = (AppsArticle) products.get(0);
		assertEquals("101", product.getProductId());
		assertEquals("1", product.getAmount());
		assertEquals("168.00", product.getMarketPrice());
		// The order screen also gets the product itself, and the isFromLimitBuy default of true
		// means the screen must put an explicit false.
		assertEquals("101", ((AppsArticle) buy.getSerializableExtra("dataInfo")).getId());
		assertFalse(buy.getBooleanExtra("isFromLimitBuy", true));
	}

	@Test
	public void favouriteTurnsOnAndOff() throws Exception {
		open("102");
		detail.findViewById(R.id.collectButton).performClick();
		assertTrue(HostSetup.runUntil(() -> "收藏成功".equals(HostSetup.toastText()), 10000));
		// Asks the server directly for the favourites list, so the count reflects what was saved
		// rather than what the screen shows.
		assertEquals(1, collections().length());
		// The reload shows the favourite, and the next tap removes it.
		assertTrue(HostSetup.runUntil(() -> collectIcon() == R.drawable.apps_base_collect_button_selected_selector, 10000));
		detail.findViewById(R.id.collectButton).performClick();
		assertTrue(HostSetup.runUntil(() -> "取消成功".equals(HostSetup.toastText()), 10000));
		assertEquals(0, collections().length());
		assertTrue(HostSetup.runUntil(() -> collectIcon() == R.drawable.apps_base_collect_button_selector, 10000));
	}

	private int collectIcon() {
		// The drawable's source resource id tells the selected and unselected selectors apart,
		// because both backgrounds are drawables.
		return shadowOf(detail.findViewById(R.id.collectButton).getBackground()).getCreatedFromResId();
	}

	private JSONArray collections() throws Exception {
		// Posts to the server with userId 12 and page 1 and returns the list.pageList array.
		return HostSetup.post(server, "collection/mlist.action", "userId", "12", "pageNum", "1").getJSONObject("list").getJSONArray("pageList");
	}

	@Test
	public void addToCartThenGoToTheCartTab() throws Exception {
		// The home container is built before the detail screen, so that the "去购物车" button has a
		// tab container to switch to the cart.
		JLHomeTabContainerActivity home = Robolectric.buildActivity(JLHomeTabContainerActivity.class).setup().get();
		open("103");
		detail.findViewById(R.id.addCartButton).performClick();
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("成功添加进购物车"), 10000));
		// Reads the cart from the server, so the assertions check what was stored: one line for
		// product 103 with amount 1.
		JSONArray cart = HostSetup.post(server, "shopcart/mlist.action", "userId", "12", "pageNum", "1").getJSONObject("list").getJSONArray("pageList");
		assertEquals(1, cart.length());
		assertEquals("103", cart.getJSONObject(0).getString("productId"));
		assertEquals("1", cart.getJSONObject(0).getString("amount"));

		assertTrue(HostSetup.clickDialogButton("去购物车"));
		// The switch is checked through the ActivityGroup's current local activity, allowing up to
		// 2 s for it.
		assertTrue(HostSetup.runUntil(() -> ((ActivityGroup) home).getLocalActivityManager().getCurrentActivity() instanceof JLCartActivity, 2000));
		// Going to the cart also closes the detail screen.
		assertTrue(detail.isFinishing());
	}

	@Test
	public void sharesToWeChatAndQQ() throws Exception {
		open("104");
		String link = server.getBaseUrl() + "/share.html?id=104";
		// The share sheet: 0 QQ, 1 Qzone, 2 WeChat friend, 3 WeChat moments.
		detail.findViewById(R.id.nav_rightButton_layout).performClick();
		HostSetup.pick(detail, 2);
		// The share is checked through the WeChat log lines: exactly one, containing the title,
		// the description and the share link.
		List<ShadowLog.LogItem> shares = ShadowLog.getLogsForTag("WXAPI");
		assertEquals(1, shares.size());
		// The link is built from the server's base URL and the product id, so it changes with the
		// port the server was given.
		assertTrue(shares.get(0).msg, shares.get(0).msg.contains("scene 0 \"金丘霞多丽\" 清爽干白，适配海鲜 " + link));

		// The sheet closes after a pick, so it is opened again before QQ is chosen.
		detail.findViewById(R.id.nav_rightButton_layout).performClick();
		HostSetup.pick(detail, 0);
		shares = ShadowLog.getLogsForTag("AppsQQEngine");
		assertEquals(1, shares.size());
		// The QQ log line holds the target, title, description, image URL and link, separated by "
		// | ".
		assertEquals("QQ | 金丘霞多丽 | 清爽干白，适配海鲜 | " + server.getBaseUrl() + "/img/p104.png | " + link, shares.get(0).msg);
	}

	/** A target picked while no product is shown (its load failed) shares nothing and keeps the screen. */
	@Test
	public void shareBeforeTheProductLoadsSharesNothing() throws Exception {
		// Nothing listens on port 1 of loopback, so the product request fails and no product is
		// ever shown. The host is saved before the screen is built, so its first request uses it.
		apps.utility.AppsLocalConfig.saveConfig(RuntimeEnvironment.getApplication(), "ip", "http://127.0.0.1:1/winebar", 5);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JLProductDetailActivity.class).putExtra("productId", "104");
		detail = Robolectric.buildActivity(JLProductDetailActivity.class, intent).setup().get();
		// The condition is never true, so this waits the full second for the failed load to settle
		// before the share is tried.
		HostSetup.runUntil(() -> false, 1000);
		detail.findViewById(R.id.nav_rightButton_layout).performClick();
		HostSetup.pick(detail, 2);
		assertTrue(ShadowLog.getLogsForTag("WXAPI").isEmpty());
		assertFalse(detail.isFinishing());
	}
}
