/*
 * Tests the product list opened with the extras put by the home, category and find screens. The
 * static open helper builds the list and polls the adapter's titles until the expected rows
 * arrive. The server's request log shows which sort, filter and paging parameters each reload
 * sent. The tests cover a brand's rows and the login needed before opening one, sort keys that
 * toggle, a round trip through the filter screen, a filter screen rebuilt mid-use, and ranking
 * pages that stop at the last one.
 */
package com.rentelix.shell.shop.ydt.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apps.vo.AppsArticle;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.product.JLProductDetailActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductFilterActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductListViewActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionLoginActivity;

import server.ShopServer;

/** J15-J18: the product list opened with the extras the home, category and find screens put. */
@RunWith(RobolectricTestRunner.class)
public class ProductListTest {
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

	/** Opens the list with the given extras and waits for its first rows. */
	private static JLProductListViewActivity open(Intent intent, int rows) throws Exception {
		JLProductListViewActivity list = Robolectric.buildActivity(JLProductListViewActivity.class, intent).setup().get();
		// The first request of a run is slow: the server's classes load in the test's sandbox.
		assertTrue(HostSetup.runUntil(() -> titles(list).size() >= rows, 15000));
		return list;
	}

	/** The extras the category screens put for a brand: filter 1 and the brand as parentArticle. */
	private static Intent brand(String id, String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JLProductListViewActivity.class);
		intent.putExtra("filter", 1);
		// The id and title go into the JSON text as they are, so they must not contain quotes or
		// backslashes.
		intent.putExtra("parentArticle", AppsArticle.toAppsArticle("{\"id\":\"" + id + "\",\"title\":\"" + title + "\"}"));
		return intent;
	}

	private static ListView listView(Activity list) {
		// The adapter sits on the inner ListView that the pull-to-refresh wrapper holds, not on
		// the wrapper.
		return ((PullToRefreshListView) list.findViewById(R.id.product_list_view)).getRefreshableView();
	}

	/** The product titles in the list's adapter, in order. */
	private static List<String> titles(Activity list) {
		List<String> titles = new ArrayList<String>();
		ListView view = listView(list);
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// The cast needs every adapter item to be an AppsArticle.
			titles.add(((AppsArticle) view.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	@Test
	public void brandListShowsItsProductsAndOpensOneAfterLogin() throws Exception {
		JLProductListViewActivity list = open(brand("11", "圣艾美酒庄"), 2);
		List<String> texts = HostSetup.visibleTexts(list);
		assertEquals("圣艾美酒庄", ((TextView) list.findViewById(R.id.nav_titleTextView)).getText().toString());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("圣艾美副牌干红", "￥98.00", "￥129.00", "已售120")));
		assertEquals(2, titles(list).size());

		// Logged out, a tap asks for login first.
		listView(list).performItemClick(null, 1, 0);
		assertEquals(JLSessionLoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// After logging in, the same tap opens the detail for product 101.
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
		listView(list).performItemClick(null, 1, 0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(JLProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("101", detail.getStringExtra("productId"));
	}

	@Test
	public void sortKeysToggleOnRepeatedTaps() throws Exception {
		JLProductListViewActivity list = open(brand("12", "金丘酒园"), 2);
		// The first load sorts by sales, descending ("0"); a first tap on a key sends "0", a second "1".
		assertEquals(Arrays.asList("金丘霞多丽", "金丘黑皮诺"), titles(list));
		// Each call taps a key, then checks the parameter the next request sent and the title that
		// comes first after the reload.
		tapSort(list, R.id.sortLayout2, "marketPriceSort=0", "金丘黑皮诺");
		tapSort(list, R.id.sortLayout2, "marketPriceSort=1", "金丘霞多丽");
		tapSort(list, R.id.sortLayout3, "createDateSort=0", "金丘霞多丽");
		tapSort(list, R.id.sortLayout3, "createDateSort=1", "金丘黑皮诺");
		tapSort(list, R.id.sortLayout1, "salesCountSort=0", "金丘霞多丽");
		tapSort(list, R.id.sortLayout1, "salesCountSort=1", "金丘黑皮诺");
	}

	private void tapSort(JLProductListViewActivity list, int key, String sent, String first) throws Exception {
		// The log size before the tap is also the index at which the tap's request will be logged.
		int requests = server.getLog().size();
		list.findViewById(key).performClick();
		// Waits for both a new request and the new first row, because either one alone could match
		// the old state.
		assertTrue(sent, HostSetup.runUntil(() -> server.getLog().size() > requests && titles(list).get(0).equals(first), 10000));
		assertTrue(server.getLog().get(requests), server.getLog().get(requests).contains(sent));
	}

	@Test
	public void filterScreenReturnsPriceAndTagsAndTheListReloads() throws Exception {
		JLProductListViewActivity list = open(brand("22", "阿斯蒂起泡"), 2);
		list.findViewById(R.id.nav_rightButton_layout).performClick();
		// The for-result record keeps the request intent, so the result can later be delivered
		// back to the list against it.
		Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
		JLProductFilterActivity filter = Robolectric.buildActivity(JLProductFilterActivity.class, request).setup().get();
		// Gives the filter screen 300 ms to build its tag tabs before they are used.
		HostSetup.runUntil(() -> false, 300);
		((EditText) filter.findViewById(R.id.minPriceEditText)).setText("40");
		((EditText) filter.findViewById(R.id.maxPriceEditText)).setText("100");
		// The tag group tabs come from the list's reply: 价格, 类型, 容量.
		ViewGroup tabs = (ViewGroup) filter.findViewById(R.id.tabContentLayout);
		assertEquals("容量", ((TextView) tabs.getChildAt(2).findViewById(R.id.tabTextView)).getText().toString());
		// Index 2 is the third tab, whose label was just checked.
		tabs.getChildAt(2).performClick();
		HostSetup.runUntil(() -> false, 300);
		ArrayList<View> found = new ArrayList<View>();
		// The search finds the label's TextView, and its parent row is the view that handles the
		// click.
		filter.getWindow().getDecorView().findViewsWithText(found, "375ml", View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
		// Confirming finishes the filter screen with RESULT_OK and an intent holding the prices
		// and the chosen tag ids.
		filter.findViewById(R.id.nav_rightButton_layout).performClick();
		assertTrue(filter.isFinishing());
		Intent result = shadowOf(filter).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
		assertEquals("40", result.getStringExtra("minPrice"));
		assertEquals("100", result.getStringExtra("maxPrice"));
		assertEquals("7", result.getStringExtra("productTagIds"));

		// Delivering the result to the list triggers a reload that uses the returned price range
		// and tag.
		shadowOf(list).receiveResult(request, Activity.RESULT_OK, result);
		assertTrue(HostSetup.runUntil(() -> titles(list).equals(Arrays.asList("阿斯蒂小瓶起泡")), 10000));
		// The last logged request is the reload, and it must carry all three filter values.
		String sent = server.getLog().get(server.getLog().size() - 1);
		assertTrue(sent, sent.contains("minPrice=40") && sent.contains("maxPrice=100") && sent.contains("productTagIds=7"));
	}

	/** After the filter screen is made anew (as on a rotation), it returns the price typed then. */
	@Test
	public void recreatedFilterScreenReturnsThePriceTypedAfterwards() throws Exception {
		// recreate destroys the screen and builds it again, so the text typed and the result read
		// afterwards belong to the new instance.
		JLProductFilterActivity filter = Robolectric.buildActivity(JLProductFilterActivity.class).setup().recreate().get();
		HostSetup.runUntil(() -> false, 300);
		((EditText) filter.findViewById(R.id.minPriceEditText)).setText("40");
		filter.findViewById(R.id.nav_rightButton_layout).performClick();
		assertEquals("40", shadowOf(filter).getResultIntent().getStringExtra("minPrice"));
	}

	@Test
	public void rankingPagesUntilTheLastPage() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JLProductListViewActivity.class);
		intent.putExtra("title", "排行榜");
		// Filter 4 with a title opens the ranking, which has no sort bar.
		intent.putExtra("filter", 4);
		JLProductListViewActivity list = open(intent, 10);
		assertEquals("排行榜", ((TextView) list.findViewById(R.id.nav_titleTextView)).getText().toString());
		assertEquals(View.GONE, list.findViewById(R.id.sortRootLayout).getVisibility());
		assertEquals("阿斯蒂莫斯卡托", titles(list).get(0));
		assertEquals(10, titles(list).size());
		// Scrolling to the end loads page 2 (the last: 12 products); scrolling again asks for nothing more.
		listView(list).setSelection(9);
		assertTrue(HostSetup.runUntil(() -> titles(list).size() == 12, 10000));
		// Requests are counted before the second scroll, so the check shows that the scroll sent
		// none.
		int requests = server.getLog().size();
		// Row 11 is the last of the 12. Since page 2 was the last page, reaching it must not ask
		// for another.
		listView(list).setSelection(11);
		HostSetup.runUntil(() -> false, 1000);
		assertEquals(requests, server.getLog().size());
		assertEquals(12, titles(list).size());
	}
}
