/*
 * Drives the category screens under Robolectric against a local ShopServer that each test starts
 * fresh and stops afterwards. A test opens the category tab and waits for its four rows. It then
 * taps rows through tapRow, which checks the intent the tap started and builds the next screen
 * from that same intent, so the extras arrive as they would in the app. products adds one more tap
 * into a brand's product list and reads the titles there. touchLetter sends raw touch events to
 * the letter bar. The last test instead hands the tab an edited server reply through
 * parseListJson.
 */
package com.rentelix.shell.shop.ydt.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apps.vo.AppsArticle;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.category.JLCategoryActivity;
import com.rentelix.shell.shop.ydt.activity.category.JLCategoryHotListViewActivity;
import com.rentelix.shell.shop.ydt.activity.category.JLCategorySecondListViewActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductListViewActivity;

import server.ShopServer;

/** J10-J12: the category tab, its hot brands and a category's brands with the letter index; a brand opens its products. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
	/**
	 * Started in setUp and stopped in tearDown, so no test sees data another test left on the
	 * server.
	 */
	private ShopServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// prepare runs before the server starts and before any screen is built; the server is then
		// started with the application context.
		HostSetup.prepare();
		app = RuntimeEnvironment.getApplication();
		server = HostSetup.startServer(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static ListView list(Activity screen) {
		// The category tab and the brand screen both use the category_list_view id, so this one
		// helper serves both. The pull-to-refresh wrapper is unwrapped to its inner ListView,
		// whose adapter holds the rows.
		return ((PullToRefreshListView) screen.findViewById(R.id.category_list_view)).getRefreshableView();
	}

	/** Opens the category tab and waits for the hot entry and the three top-level categories. */
	private ListView openTab() throws Exception {
		ListView list = list(Robolectric.buildActivity(JLCategoryActivity.class).setup().get());
		// Four rows: the hot entry at position 0 and three categories at 1 to 3, as the checks at
		// 0, 1 and 3 below show. The first request of a run can be slow, so the limit is 15 s.
		assertTrue(HostSetup.runUntil(() -> list.getAdapter().getCount() == 4, 15000));
		return list;
	}

	/** Taps a row and runs the screen it opens, with the intent it was given. */
	private <T extends Activity> T tapRow(ListView list, int position, Class<T> screen) throws Exception {
		// The view argument is null, so only the position and an id equal to it reach the click
		// listener.
		list.performItemClick(null, position, position);
		// getNextStartedActivity takes the intent off the queue, so each call sees only what this
		// tap started. It returns null when the tap started nothing, and the next line then
		// throws.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Building the screen from the captured intent hands it exactly the extras the tapped row
		// put in.
		T next = Robolectric.buildActivity(screen, intent).setup().get();
		// The condition never holds, so this call only lets 300 ms of queued work run, such as the
		// new screen's first load; its result is ignored.
		HostSetup.runUntil(() -> false, 300);
		return next;
	}

	private List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every adapter item is cast to AppsArticle, so a list holding anything else throws
			// ClassCastException here.
			titles.add(((AppsArticle) list.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	/** Opens the brand's product list and returns the product titles it shows. */
	private List<String> products(ListView brands, int position) throws Exception {
		JLProductListViewActivity products = tapRow(brands, position, JLProductListViewActivity.class);
		// A brand opens its products with filter 1. The default of 0 makes an intent without the
		// extra fail as well.
		assertEquals(1, products.getIntent().getIntExtra("filter", 0));
		ListView rows = ((PullToRefreshListView) products.findViewById(R.id.product_list_view)).getRefreshableView();
		// Waits only until the list is not empty, then reads whatever rows are present at that
		// moment.
		assertTrue(HostSetup.runUntil(() -> rows.getAdapter().getCount() > 0, 10000));
		return titles(rows);
	}

	/** Touches the letter index bar on the letter and lifts; returns the letter shown meanwhile, or null. */
	private static String touchLetter(Activity screen, String letter) {
		ViewGroup bar = (ViewGroup) screen.findViewById(R.id.layout);
		TextView shown = (TextView) screen.findViewById(R.id.tv);
		for (int i = 0; i < bar.getChildCount(); i++) {
			View key = bar.getChildAt(i);
			// Each child of the bar is read as a TextView holding one letter, and the first child
			// that matches is touched.
			if (letter.equals(((TextView) key).getText().toString())) {
				long t = SystemClock.uptimeMillis();
				// The touch lands on the key's vertical middle; for example, a top of 40 and a
				// height of 20 give y = 50. x = 10 only needs to fall inside the bar.
				float y = key.getTop() + key.getHeight() / 2f;
				bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
				// The letter is read between down and up because it is visible only while the
				// finger is on the bar. A null result means no letter showed for that key.
				String seen = shown.getVisibility() == View.VISIBLE ? shown.getText().toString() : null;
				bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
				// Once the finger lifts, the shown letter must be hidden again.
				assertEquals(View.GONE, shown.getVisibility());
				return seen;
			}
		}
		// Reached only when no key on the bar carries the letter.
		throw new AssertionError("no key " + letter);
	}

	@Test
	public void categoryOpensItsBrandsWithLetterIndexAndABrandItsProducts() throws Exception {
		ListView tab = openTab();
		assertEquals(Arrays.asList("热门品牌", "热门品牌，总有你想要的"), HostSetup.rowTexts(tab, 0));
		assertEquals(Arrays.asList("法国", "波尔多、勃艮第产区"), HostSetup.rowTexts(tab, 1));
		assertEquals(Arrays.asList("国产", "宁夏、新疆产区"), HostSetup.rowTexts(tab, 3));

		// Row 1 is the first category; the hot entry sits at row 0.
		JLCategorySecondListViewActivity brands = tapRow(tab, 1, JLCategorySecondListViewActivity.class);
		assertEquals("法国", ((TextView) brands.findViewById(R.id.nav_titleTextView)).getText().toString());
		ListView rows = list(brands);
		assertEquals(Arrays.asList("圣艾美酒庄", "波尔多右岸"), HostSetup.rowTexts(rows, 0));
		assertEquals(Arrays.asList("金丘酒园", "勃艮第"), HostSetup.rowTexts(rows, 1));

		// 金丘 starts with J: touching J shows the letter and moves to its row; B has no brand.
		assertEquals("J", touchLetter(brands, "J"));
		// The condition never holds, so this only gives the list 200 ms to apply the selection the
		// touch requested.
		HostSetup.runUntil(() -> false, 200);
		// Position 1 is 金丘酒园's row, checked above.
		assertEquals(1, rows.getSelectedItemPosition());
		assertNull(touchLetter(brands, "B"));

		// Row 1 is the same brand, and its products are read through the filter-1 product list.
		assertEquals(Arrays.asList("金丘霞多丽", "金丘黑皮诺"), products(rows, 1));
	}

	/** Hot brands: each hot category as a heading over its hot brands; a heading opens nothing, a brand its products. */
	@Test
	public void hotBrandsListHotCategoriesWithTheirHotBrands() throws Exception {
		// Row 0 of the tab is the hot entry, which opens the hot-brands screen.
		JLCategoryHotListViewActivity hot = tapRow(openTab(), 0, JLCategoryHotListViewActivity.class);
		ListView rows = list(hot);
		// Headings and brands share one flat list, with each heading right above its brands: 0 and
		// 2 are headings, 1 and 3 are brands.
		assertEquals(Arrays.asList("法国", "圣艾美酒庄", "意大利", "托斯卡纳庄园"), titles(rows));
		// A heading row carries only its name; a brand row has a second line.
		assertEquals(Arrays.asList("意大利"), HostSetup.rowTexts(rows, 2));
		assertEquals(Arrays.asList("托斯卡纳庄园", "桑娇维塞"), HostSetup.rowTexts(rows, 3));

		rows.performItemClick(null, 2, 2);
		// Tapping heading row 2 started nothing, so the queue is empty and returns null.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(Arrays.asList("托斯卡纳基安蒂", "托斯卡纳珍藏"), products(rows, 3));
	}

	/** A hot category sent without its brand list still lists with the others, and opens with no brands. */
	@Test
	public void hotCategoryWithoutBrandListStillListsAndOpens() throws Exception {
		JLCategoryActivity screen = Robolectric.buildActivity(JLCategoryActivity.class).setup().get();
		ListView tab = list(screen);
		assertTrue(HostSetup.runUntil(() -> tab.getAdapter().getCount() == 4, 15000));
		// Fetches the same reply the tab gets (type 1) from the running server, so that it can be
		// edited.
		JSONObject reply = HostSetup.post(server, "category/mlist.action", "type", "1");
		// Removes the brand list from the first entry of the reply's pageMapList.
		reply.getJSONObject("list").getJSONArray("pageMapList").getJSONObject(0).remove("smallCategoryList");
		// Hands the edited reply straight to the screen's parser, without a network round trip.
		screen.parseListJson(true, "", reply.toString(), 1, false);
		HostSetup.runUntil(() -> false, 300);
		// Still four rows: the entry without a brand list is kept.
		assertEquals(4, tab.getAdapter().getCount());
		assertEquals(Arrays.asList("国产", "宁夏、新疆产区"), HostSetup.rowTexts(tab, 3));
		// Row 1 is the edited entry; its brands screen opens and shows zero rows.
		assertEquals(0, list(tapRow(tab, 1, JLCategorySecondListViewActivity.class)).getAdapter().getCount());
	}
}
