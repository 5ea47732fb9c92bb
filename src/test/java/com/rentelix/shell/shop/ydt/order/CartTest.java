/*
 * Drives the cart tab through Robolectric against a local shop server. Each test seeds member 12's
 * cart with server posts, builds the home tab container and clicks its view with id four, then
 * reads and clicks rows of the cart list. The list holds a header row at position 0 with the
 * selected count and the select-all button, one row per cart item, and a last row with the total
 * and the settle button, so a cart of n items shows n + 2 rows. Results from other screens are
 * handed back to the cart by hand with receiveResult, and server state is checked by posting list
 * requests directly.
 */
package com.rentelix.shell.shop.ydt.order;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import apps.common.AppsSenderQueue;
import apps.filter.AppsReviseNumActivity;
import apps.vo.AppsArticle;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.JLHomeActivity;
import com.rentelix.shell.shop.ydt.activity.JLHomeTabContainerActivity;
import com.rentelix.shell.shop.ydt.activity.cart.JLCartActivity;
import com.rentelix.shell.shop.ydt.activity.order.JLOrderAffirmActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductDetailActivity;

import server.ShopServer;

/** The cart tab (JLCartActivity in JLHomeTabContainerActivity) against the shop server replacement. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {
	private ShopServer server;
	private JLHomeTabContainerActivity home;
	private Activity cart;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Each test starts its own server and logs in as the member before any screen is built;
		// tearDown stops the server this test started.
		HostSetup.prepare();
		server = HostSetup.startServer(RuntimeEnvironment.getApplication());
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Puts products in member 12's cart on the server (as the product screen does), then opens the cart tab. */
	private void openCart(String... productsAndAmounts) throws Exception {
		// Arguments must come in product id, amount pairs, because the loop reads i + 1 for every
		// i. The posts reach the server before the screen exists, so the first cart load already
		// sees them.
		for (int i = 0; i < productsAndAmounts.length; i += 2) {
			HostSetup.post(server, "shopcart/mcreate.action", "handleType", "0", "productId", productsAndAmounts[i],
					"amount", productsAndAmounts[i + 1], "userId", "12");
		}
		home = Robolectric.buildActivity(JLHomeTabContainerActivity.class).setup().get();
		// A condition that is never true makes this wait out the full 300 ms, letting the
		// container finish its startup work before the tab is clicked.
		HostSetup.runUntil(() -> false, 300);
		home.findViewById(R.id.four).performClick();
		// After the tab click the cart activity is the group's current child, not the container
		// itself, and every row lookup goes through its list.
		cart = ((ActivityGroup) home).getLocalActivityManager().getCurrentActivity();
		list = ((PullToRefreshListView) cart.findViewById(R.id.cart_list_view)).getRefreshableView();
		// Two products give 2 + 2 = 4 rows and an empty cart gives 2. Waiting on both the adapter
		// count and the child count means the rows are also laid out, so getChildAt can be used by
		// position.
		final int rows = productsAndAmounts.length / 2 + 2;
		assertTrue(HostSetup.runUntil(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows, 5000));
	}

	private View row(int position, int id) throws Exception {
		// A short settle before each lookup makes sure the views rebuilt after a preceding click
		// are the ones read. Positions are child indexes, which match adapter positions only while
		// the whole list fits on screen.
		HostSetup.runUntil(() -> false, 50);
		return list.getChildAt(position).findViewById(id);
	}

	private String text(int position, int id) throws Exception {
		return ((TextView) row(position, id)).getText().toString();
	}

	/**
	 * Reads page 1 of member 12's cart straight from the server, bypassing the screen, to check
	 * what a screen action actually changed.
	 */
	private JSONArray serverCart() throws Exception {
		return HostSetup.post(server, "shopcart/mlist.action", "pageNum", "1", "userId", "12").getJSONObject("list")
				.getJSONArray("pageList");
	}

	@Test
	public void listsTheCartAndTotalsTheSelectedItems() throws Exception {
		// Product 101 is added at amount 2 and 108 at amount 1. Nothing starts selected, so the
		// header counts 0.
		openCart("101", "2", "108", "1");
		assertEquals("圣艾美干红 2016", text(1, R.id.titleTextView));
		assertEquals("￥168.00", text(1, R.id.priceTextView));
		assertEquals("2", text(1, R.id.countTextView));
		assertEquals("共0件", text(0, R.id.amountTextView));
		// Selecting only row 1 counts 2 pieces at ￥168.00, which gives ￥336.00. Select-all then
		// adds 108's single piece for 3 pieces and ￥384.00, which puts 108 at ￥48.00. A second tap
		// clears every selection.
		row(1, R.id.itemSelectButton).performClick();
		assertEquals("共2件", text(0, R.id.amountTextView));
		assertEquals("￥336.00", text(3, R.id.totalTextView));
		row(0, R.id.allSelectButton).performClick();
		assertEquals("共3件", text(0, R.id.amountTextView));
		assertEquals("￥384.00", text(3, R.id.totalTextView));
		row(0, R.id.allSelectButton).performClick();
		assertEquals("共0件", text(0, R.id.amountTextView));
		assertEquals("￥0.00", text(3, R.id.totalTextView));
	}

	/** A pull-up's second page (here product 105, added since) goes before the total row, so select-all counts it. */
	@Test
	public void aSecondPageJoinsTheItemsBeforeTheTotalRow() throws Exception {
		// Product 105 is added only on the server, so the loaded list still has two items. The
		// page-1 reply is then reshaped into a page 2 that holds just the third server row, and it
		// is fed to parseListJson directly.
		openCart("101", "1", "108", "1");
		HostSetup.post(server, "shopcart/mcreate.action", "handleType", "0", "productId", "105", "amount", "1", "userId", "12");
		JSONObject reply = HostSetup.post(server, "shopcart/mlist.action", "pageNum", "1", "userId", "12");
		JSONObject page = reply.getJSONObject("list").put("pageNum", 2);
		page.put("pageList", new JSONArray().put(page.getJSONArray("pageList").get(2)));
		((JLCartActivity) cart).parseListJson(false, "", reply.toString(), 2, false);
		// The header, three items and the total row make 5. The new item sits at 3, just above the
		// total row at 4.
		assertTrue(HostSetup.runUntil(() -> list.getAdapter().getCount() == 5, 3000));
		assertEquals("托斯卡纳基安蒂", ((AppsArticle) list.getAdapter().getItem(3)).getProductName());
		// One piece each of three products gives 共3件.
		row(0, R.id.allSelectButton).performClick();
		assertEquals("共3件", text(0, R.id.amountTextView));
	}

	@Test
	public void changesAQuantityThroughTheNumberScreen() throws Exception {
		openCart("101", "2");
		// Tapping the count starts the number screen. Its start request is taken from the
		// application and the screen is built by hand from it.
		row(1, R.id.countLayout).performClick();
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AppsReviseNumActivity.class.getName(), request.getComponent().getClassName());
		final Activity number = Robolectric.buildActivity(AppsReviseNumActivity.class, request).setup().get();
		TextView count = (TextView) number.findViewById(R.id.countEditView);
		assertEquals("2", count.getText().toString());
		// The screen refuses 0 and 10000 with alerts. Entering 4 and then one tap on jiaLayout
		// gives 5, which the screen posts before it finishes.
		count.setText("0");
		number.findViewById(R.id.affirmButton).performClick();
		assertTrue(HostSetup.dialogTexts().contains("数量不能为0"));
		count.setText("10000");
		number.findViewById(R.id.affirmButton).performClick();
		assertTrue(HostSetup.dialogTexts().contains("数量最大为9999"));
		count.setText("4");
		number.findViewById(R.id.jiaLayout).performClick();
		number.findViewById(R.id.affirmButton).performClick();
		assertTrue(HostSetup.runUntil(number::isFinishing, 5000));
		// The server already holds 5 before the cart hears anything. The cart's own row only
		// updates after the result is delivered to it here.
		assertEquals("5", serverCart().getJSONObject(0).getString("amount"));
		shadowOf(cart).receiveResult(request, shadowOf(number).getResultCode(), shadowOf(number).getResultIntent());
		assertTrue(HostSetup.runUntil(() -> "5".equals(text(1, R.id.countTextView)), 5000));
	}

	@Test
	public void deletesAnItem() throws Exception {
		openCart("101", "2", "108", "1");
		// Selecting row 2 (product 108) is what makes its delete button visible.
		row(2, R.id.itemSelectButton).performClick();
		assertTrue(row(2, R.id.deleteButton).isShown());
		row(2, R.id.deleteButton).performClick();
		assertTrue(HostSetup.dialogTexts().contains("确定删除该商品？"));
		HostSetup.clickDialogButton("确定");
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("删除成功"), 5000));
		// The header, the one remaining item and the total row make 3. The deleted 108 is gone
		// from both the list and the server, and selection starts empty again, so select-all
		// counts only 101's two pieces.
		assertTrue(HostSetup.runUntil(() -> list.getAdapter().getCount() == 3, 5000));
		assertEquals("圣艾美干红 2016", text(1, R.id.titleTextView));
		assertEquals(1, serverCart().length());
		assertEquals("101", serverCart().getJSONObject(0).getString("productId"));
		assertEquals("共0件", text(0, R.id.amountTextView));
		row(0, R.id.allSelectButton).performClick();
		assertEquals("共2件", text(0, R.id.amountTextView));
	}

	@Test
	public void opensAProduct() throws Exception {
		openCart("108", "1");
		row(1, R.id.itemLayout).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(JLProductDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("108", next.getStringExtra("productId"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void settlesTheSelectedItemsIntoTheConfirmScreen() throws Exception {
		openCart("101", "2", "108", "1");
		// With nothing selected, settle only shows an alert.
		row(3, R.id.settleButton).performClick();
		assertTrue(HostSetup.dialogTexts().contains("请至少选中一件商品"));
		HostSetup.clickDialogButton("确定");
		row(2, R.id.itemSelectButton).performClick();
		// Settling waits until member 12's info is held in AppsSenderQueue. The confirm screen
		// receives it as dataInfo, whose notFullPrice is 99.
		assertTrue(HostSetup.runUntil(() -> AppsSenderQueue.getInstance().getUserInfo("12") != null, 3000));
		row(3, R.id.settleButton).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(JLOrderAffirmActivity.class.getName(), next.getComponent().getClassName());
		// Only the selected 108 row goes to the confirm screen; 101 stays behind.
		List<AppsArticle> products = (List<AppsArticle>) next.getSerializableExtra("products");
		assertEquals(1, products.size());
		assertEquals("108", products.get(0).getProductId());
		assertEquals("99", ((AppsArticle) next.getSerializableExtra("dataInfo")).getNotFullPrice());
	}

	@Test
	public void goShoppingOnAnEmptyCartSwitchesToTheHomeTab() throws Exception {
		// With no pairs, openCart waits for 2 rows: the header and the total only.
		openCart();
		assertEquals(View.VISIBLE, cart.findViewById(R.id.noProductLayout).getVisibility());
		// Go-shopping switches the container to its child "one". The cart's window is hidden and
		// the home activity's window is shown.
		cart.findViewById(R.id.buyButton).performClick();
		final Activity first = ((ActivityGroup) home).getLocalActivityManager().getActivity("one");
		assertTrue(first instanceof JLHomeActivity);
		assertTrue(HostSetup.runUntil(() -> cart.getWindow().getDecorView().getVisibility() == View.GONE, 3000));
		assertEquals(View.VISIBLE, first.getWindow().getDecorView().getVisibility());
	}
}
