/*
 * Tests the home tab inside JLHomeTabContainerActivity on a screen 3000 dp tall, so all 13 rows of
 * the first page are laid out at once and list.getChildAt(n) is row n. open builds the container,
 * finds the home activity under tab "one" in its LocalActivityManager, and keeps the pull wrapper
 * and the list in fields for the tests. drag synthesizes touches, next pops the started intent,
 * and requests counts logged server calls. The last two tests build image views and an adapter by
 * hand, without the tab.
 */
package com.rentelix.shell.shop.ydt.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import apps.views.AppsCacheImageView;
import apps.views.AppsImageView;
import apps.views.AppsImageView3;
import apps.vo.AppsArticle;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.JLHomeTabContainerActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductDetailActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductListViewActivity;
import com.rentelix.shell.shop.ydt.adapter.JLHomeListViewAdapter;
import com.rentelix.shell.shop.ydt.adapter.JLHomeListViewAdapter2;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionLoginActivity;

import server.ShopServer;

/** J06-J09: the home tab (banner, six tiles, product feed) in the tab container and what its rows open. A tall screen shows every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class HomeTest {
	private ShopServer server;
	private Application app;
	/**
	 * Set by open; both fields stay null until it runs.
	 */
	private PullToRefreshListView pull;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		HostSetup.prepare();
		app = RuntimeEnvironment.getApplication();
		server = HostSetup.startServer(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Opens the tabs as the splash does and waits for the home tab's banner, tiles, title bar and
	 * first page of products, laid out.
	 */
	private void open() throws Exception {
		JLHomeTabContainerActivity tabs = Robolectric.buildActivity(JLHomeTabContainerActivity.class,
				new Intent(app, JLHomeTabContainerActivity.class)).setup().get();
		// The home tab runs as a child activity registered under "one".
		Activity home = tabs.getLocalActivityManager().getActivity("one");
		pull = (PullToRefreshListView) home.findViewById(R.id.main_list_view);
		list = pull.getRefreshableView();
		// 13 = banner, tile row, the 推荐商品 title and the 10 products of page one. Requiring 13
		// children as well means every row has been laid out, which only the tall screen allows.
		assertTrue(HostSetup.runUntil(() -> list.getAdapter().getCount() == 13 && list.getChildCount() == 13, 15000));
	}

	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** A finger put down at (x, y), moved by dx, dy and lifted; with no move (0, 0) a still tap. */
	private static void drag(View view, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The move is skipped for a still tap, so the view sees no movement at all.
		if (dx != 0 || dy != 0) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		}
		// The finger lifts at the end point, 100 ms after it went down.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	private static AppsArticle parent(Intent intent) {
		// The tapped advert or tile travels in the parentArticle extra.
		return (AppsArticle) intent.getSerializableExtra("parentArticle");
	}

	@Test
	public void homeShowsBannerTilesProductsAndOpensThem() throws Exception {
		open();
		View banner = list.getChildAt(0).findViewById(R.id.main_adv_scroll_view);
		// Two adverts give two banner pages and two dots in the page control.
		assertEquals(2, ((ViewGroup) list.getChildAt(0).findViewById(R.id.main_adv_layout)).getChildCount());
		assertEquals(2, ((ViewGroup) list.getChildAt(0).findViewById(R.id.main_advPageControl)).getChildCount());
		// The two banner pages and the six tiles show their pictures from the server.
		final List<android.widget.ImageView> pictures = new ArrayList<android.widget.ImageView>();
		for (int i = 0; i < 2; i++) {
			pictures.add(((AppsImageView) ((ViewGroup) list.getChildAt(0).findViewById(R.id.main_adv_layout)).getChildAt(i)).imageView);
		}
		for (int id : new int[] { R.id.image1, R.id.image2, R.id.image3, R.id.image4, R.id.image5, R.id.image6 }) {
			pictures.add(((AppsCacheImageView) list.getChildAt(1).findViewById(id)).imageView);
		}
		// Waits until all eight pictures (two banner pages and six tiles) have a drawable.
		assertTrue(HostSetup.runUntil(() -> pictures.stream().allMatch(p -> p.getDrawable() != null), 10000));
		assertEquals(Arrays.asList("推荐商品"), HostSetup.rowTexts(list, 2));
		// Row 3 is the first product, directly under the title row.
		assertEquals(Arrays.asList("圣艾美干红 2016", "波尔多右岸，果香浓郁", "￥168.00", "￥228.00", "评论0", "已售56"),
				HostSetup.rowTexts(list, 3));

		// A still tap on the banner opens its advert's products (filter 2), a tile its own (filter 3).
		drag(banner, 100, 50, 0, 0);
		Intent advert = next();
		assertEquals(JLProductListViewActivity.class.getName(), advert.getComponent().getClassName());
		assertEquals(2, advert.getIntExtra("filter", 0));
		// A tap on the first banner page opens advert 51.
		assertEquals("51", parent(advert).getId());
		list.getChildAt(1).findViewById(R.id.image3).performClick();
		Intent tile = next();
		assertEquals(3, tile.getIntExtra("filter", 0));
		assertEquals("国产佳酿", parent(tile).getTitle());
		JLProductListViewActivity tileList = Robolectric.buildActivity(JLProductListViewActivity.class, tile).setup().get();
		ListView tileRows = ((PullToRefreshListView) tileList.findViewById(R.id.product_list_view)).getRefreshableView();
		// The third tile's own product list holds four products.
		assertTrue(HostSetup.runUntil(() -> tileRows.getAdapter().getCount() == 4, 10000));
		assertEquals("贺兰山赤霞珠", ((AppsArticle) tileRows.getAdapter().getItem(0)).getTitle());

		// A product needs a member: logged out the login screen opens, logged in its detail.
		list.performItemClick(list.getChildAt(4), 4, 4);
		// next() takes the login intent off the queue, so only the logged-in tap's intent remains
		// for the check below.
		assertEquals(JLSessionLoginActivity.class.getName(), next().getComponent().getClassName());
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
		list.performItemClick(list.getChildAt(4), 4, 4);
		Intent detail = next();
		assertEquals(JLProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("102", detail.getStringExtra("productId"));

		// With fewer than six tiles supplied, a tap on an unfilled one opens nothing.
		Map<String, Object> result = new HashMap<String, Object>();
		// A one-tile list made from the tile opened above; image6 is then a tile with no article
		// behind it.
		result.put("activityList", Arrays.asList(parent(tile)));
		((JLHomeListViewAdapter) list.getAdapter()).setResult(result);
		// The condition never holds, so this only gives the list 100 ms to redraw with the new
		// result.
		HostSetup.runUntil(() -> false, 100);
		list.getChildAt(1).findViewById(R.id.image6).performClick();
		assertNull(next());
	}

	private long requests(String action) {
		// Counts every log line that starts with the action, so a page asked for twice counts
		// twice.
		return server.getLog().stream().filter(line -> line.startsWith(action)).count();
	}

	/** Pulling up loads the next page until the last one (12 products, 10 a page); pulling down reloads page 1 only. */
	@Test
	public void feedPagesOnPullUpUntilLastPageAndPullDownReloads() throws Exception {
		open();
		// The finger moves from y = 1500 to 900, an upward drag of 600 px.
		drag(pull, 100, 1500, 0, -600);
		// 15 = 13 from page one plus the last 2 of the 12 products.
		assertTrue(HostSetup.runUntil(() -> list.getAdapter().getCount() == 15, 10000));
		assertEquals("天山半瓶干红", ((AppsArticle) list.getAdapter().getItem(14)).getTitle());
		// Page 2 is requested with userId=0, since no one has logged in.
		assertTrue(server.getLog().contains("product/homepage.action {userId=0, pageNum=2}"));

		// At the end of the last page neither scrolling nor pulling up asks for more.
		list.setSelection(14);
		// Shows the last row, so the end of the last page is reached before pulling up again.
		assertTrue(HostSetup.runUntil(() -> list.getLastVisiblePosition() == 14, 3000));
		drag(pull, 100, 1500, 0, -600);
		HostSetup.runUntil(() -> false, 1000);
		// Only two home requests ever went out: neither reaching the end nor the second pull-up
		// asked for a third page.
		assertEquals(2, requests("product/homepage.action"));

		list.setSelection(0);
		assertTrue(HostSetup.runUntil(() -> list.getFirstVisiblePosition() == 0, 3000));
		drag(pull, 100, 300, 0, 600);
		// The reload replaces the rows and does not add to them: back to 13, not 13 + 15, with
		// three home requests in all.
		assertTrue(HostSetup.runUntil(() -> requests("product/homepage.action") == 3 && list.getAdapter().getCount() == 13, 10000));
		assertEquals("product/homepage.action {userId=0, pageNum=1}", server.getLog().get(server.getLog().size() - 1));

		// With the server out of reach a pull-down ends its "refreshing" line and keeps the rows.
		apps.utility.AppsLocalConfig.saveConfig(app, "ip", "http://127.0.0.1:1/winebar", 5);
		drag(pull, 100, 300, 0, 600);
		// The wrapper's first child is the header that shows the refreshing line.
		final View refreshing = pull.getChildAt(0);
		assertEquals(View.VISIBLE, refreshing.getVisibility());
		assertTrue(HostSetup.runUntil(() -> refreshing.getVisibility() == View.GONE, 10000));
		// The failed reload keeps the 13 rows it had.
		assertEquals(13, list.getAdapter().getCount());
	}

	/**
	 * The banner turns a page on a swipe and on its own every 5 s (wrapping round); a tap opens the
	 * advert shown. Robolectric draws no frames, so the test plays the scroll animation as a frame would.
	 */
	@Test
	public void bannerTurnsOnSwipeAndEveryFiveSeconds() throws Exception {
		open();
		final View banner = list.getChildAt(0).findViewById(R.id.main_adv_scroll_view);
		// One banner page is as wide as the banner, so scrollX equals this width on page two.
		final int page = banner.getWidth();
		// A 150 px swipe to the left, from x = 300 to 150, moves the banner to page two.
		drag(banner, 300, 50, -150, 0);
		assertTrue(HostSetup.runUntil(() -> {
			// Each poll steps the banner's scroll by calling computeScroll directly.
			banner.computeScroll();
			return banner.getScrollX() == page;
		}, 3000));
		drag(banner, 100, 50, 0, 0);
		// Advert 52 is on page two.
		assertEquals("52", parent(next()).getId());
		// So does a tap that jitters a pixel or two, as the banner sees it while a picture holds the touch.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// The moves stray at most 4 px from x = 100, and the banner must still take them as a tap.
		float[] xs = { 100, 102, 104, 103, 103 };
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			((ViewGroup) banner).onInterceptTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], xs[i], 50, 0));
		}
		assertEquals("52", parent(next()).getId());

		long start = System.currentTimeMillis();
		assertTrue(HostSetup.runUntil(() -> {
			banner.computeScroll();
			return banner.getScrollX() == 0;
		}, 8000));
		// Turning from page two back to page one took more than 4 s, in line with the 5 s period;
		// the 8 s limit leaves room for one period.
		assertTrue(System.currentTimeMillis() - start > 4000);
		drag(banner, 100, 50, 0, 0);
		// Back on the first page after wrapping round, a tap opens advert 51 again.
		assertEquals("51", parent(next()).getId());
	}

	/** fitSize covers a box at the picture's ratio; a load with a default image rounds and samples the picture as asked. */
	@Test
	public void imageViewsFitABoxAndRoundAndSampleTheirPictures() throws Exception {
		Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		AppsImageView view = new AppsImageView(app);
		// Worked case: a 400 × 200 picture (ratio 2:1) in a 300 × 200 box. At the box height of
		// 200 the width becomes 400, which covers the 300 px width.
		view.fitSize(wide, new int[] { 300, 200 });
		assertEquals(400, view.imageView.getLayoutParams().width);
		AppsImageView3 view3 = new AppsImageView3(app);
		view3.fitSize(wide, new int[] { 300, 200 });
		// AppsImageView3 sizes the same picture the same way, to a width of 400.
		assertEquals(400, view3.imageView.getLayoutParams().width);

		// The server's pictures are 64 px squares: a round one has clear corners, one sampled to 16 px is 16 px wide.
		final AppsCacheImageView round = new AppsCacheImageView(app), small = new AppsCacheImageView(app);
		round.startLoadImage(server.getBaseUrl() + "/img/a1.png", 0, R.drawable.my_icon_tou, true, true);
		// The only difference from the call above is the extra 16, the width the sampled bitmap is
		// expected to have.
		small.startLoadImage(server.getBaseUrl() + "/img/a2.png", 0, R.drawable.my_icon_tou, true, 16, true);
		assertTrue(HostSetup.runUntil(() -> round.imageView.getDrawable() instanceof BitmapDrawable
				&& small.imageView.getDrawable() instanceof BitmapDrawable, 10000));
		// Pixel (0, 0) is a corner, and an alpha of 0 shows that rounding cleared it.
		assertEquals(0, Color.alpha(((BitmapDrawable) round.imageView.getDrawable()).getBitmap().getPixel(0, 0)));
		Bitmap sampled = ((BitmapDrawable) small.imageView.getDrawable()).getBitmap();
		// The 64 px picture comes down to 16 px, a quarter of its width.
		assertEquals(16, sampled.getWidth());
		assertEquals(0, Color.alpha(sampled.getPixel(0, 0)));
	}

	/** The one-cell home adapter: it shows the products handed to it, fewer than six tiles, and its banner in a new cell. */
	@Test
	public void singleCellHomeAdapterShowsItsProductsAndBannerInANewCell() throws Exception {
		// Built with an empty list and zeros for the other arguments.
		JLHomeListViewAdapter2 adapter = new JLHomeListViewAdapter2(app, 0, 0, new ArrayList<Object>());
		AppsArticle product = AppsArticle.toAppsArticle("{\"id\":\"101\",\"title\":\"圣艾美干红 2016\"}");
		// Two adverts, so the banner should hold two pages.
		adapter.setAdvDataSource(Arrays.asList(product, product));
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("activityList", Arrays.asList(product, product));
		adapter.setResult(result);
		List<AppsArticle> products = new ArrayList<AppsArticle>(Arrays.asList(product));
		adapter.setProductList(products, true);
		// setProductList leaves the list it was given unchanged, still holding one product.
		assertEquals(1, products.size());
		// The first getView call with no view to reuse builds a cell whose inner list shows the
		// one product.
		View cell = adapter.getView(0, null, null);
		assertEquals(1, ((ListView) cell.findViewById(R.id.productListView)).getAdapter().getCount());
		cell = adapter.getView(0, null, null);
		// A second getView with no view to reuse builds a new cell, and that cell's banner holds
		// both pages.
		assertEquals(2, ((ViewGroup) cell.findViewById(R.id.main_adv_layout)).getChildCount());
	}
}
