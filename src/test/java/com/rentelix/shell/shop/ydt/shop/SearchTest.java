/*
 * Tests the product search screen against a ShopServer that is started for each test and stopped
 * after it. Each test types a keyword into the screen, submits it with the button or the
 * keyboard's search action, then polls with HostSetup.runUntil until the list or the no-data
 * message reaches the expected state. Rows are read from the ListView inside the pull-to-refresh
 * view. The server's request log shows which searches were actually sent.
 */
package com.rentelix.shell.shop.ydt.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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

import java.util.Arrays;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.product.JLProductDetailActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductSearchActivity;

import server.ShopServer;

/** J19: the search screen the home and category tabs open with no extras. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * The server is started in setUp and stopped in tearDown; the tests read its log to see which
	 * requests arrived.
	 */
	private ShopServer server;
	private JLProductSearchActivity search;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		HostSetup.prepare();
		server = HostSetup.startServer(RuntimeEnvironment.getApplication());
		// setup() takes the activity through create, start and resume, so its views can be clicked
		// at once; the intent carries no extras.
		search = Robolectric.buildActivity(JLProductSearchActivity.class).setup().get();
		// Adapter counts and row texts are read from the ListView inside the pull-to-refresh view.
		list = ((PullToRefreshListView) search.findViewById(R.id.project_list_view)).getRefreshableView();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Only sets the text; nothing is sent until a click or an editor action submits it.
	 */
	private void type(String keyword) {
		((EditText) search.findViewById(R.id.searchEditText)).setText(keyword);
	}

	private TextView message() {
		return (TextView) search.findViewById(R.id.no_data_text_view);
	}

	@Test
	public void keywordFindsProductsThatOpenWithoutLogin() throws Exception {
		type("托斯卡纳");
		search.findViewById(R.id.nav_submitButton_layout).performClick();
		// The first request of a run is slow: the server's classes load in the test's sandbox.
		assertTrue(HostSetup.runUntil(() -> list.getAdapter().getCount() == 2, 15000));
		// Row 0 reads, in order: name, subtitle, two prices, comment count and sold count.
		assertEquals(Arrays.asList("托斯卡纳基安蒂", "意大利经典桑娇维塞", "￥118.00", "￥149.00", "评论0", "已售75"),
				HostSetup.rowTexts(list, 0));
		// This passes whether the message is GONE or INVISIBLE.
		assertNotEquals(View.VISIBLE, message().getVisibility());

		list.performItemClick(null, 1, 0);
		// Robolectric records the started intent without launching the detail screen, so its class
		// and extras can be checked here.
		Intent detail = shadowOf(search).getNextStartedActivity();
		assertEquals(JLProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The product id travels as a String extra.
		assertEquals("106", detail.getStringExtra("productId"));
	}

	@Test
	public void emptyKeywordAndNoMatchGiveTheirMessages() throws Exception {
		// A keyword of spaces counts as empty: a toast is shown and no request is made.
		type("  ");
		search.findViewById(R.id.nav_submitButton_layout).performClick();
		assertEquals("请输入关键字", HostSetup.toastText());
		// The condition is never true, so this only waits 1000 ms, giving a stray request time to
		// reach the server; the result is ignored.
		HostSetup.runUntil(() -> false, 1000);
		assertTrue(server.getLog().isEmpty());

		// The keyboard's search key submits too.
		type("香槟");
		((EditText) search.findViewById(R.id.searchEditText)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(HostSetup.runUntil(() -> message().getVisibility() == View.VISIBLE, 15000));
		assertEquals("没有找到你要的信息", message().getText().toString());
		assertEquals(0, list.getAdapter().getCount());
		// The log was empty before this search, so entry 0 is this search's request; the entry
		// itself is the failure message.
		assertTrue(server.getLog().get(0), server.getLog().get(0).contains("searchKey=香槟"));
	}

	/** A keyword submitted while the previous keyword's next page is loading shows its own results. */
	@Test
	public void newKeywordWhileMoreIsLoadingShowsItsOwnResults() throws Exception {
		type("托斯卡纳");
		search.findViewById(R.id.nav_submitButton_layout).performClick();
		assertTrue(HostSetup.runUntil(() -> list.getAdapter().getCount() == 2, 15000));
		search.initList(false);
		// Thread.sleep lets 50 ms of wall-clock time pass; it does not itself run tasks posted to
		// the main looper.
		Thread.sleep(50);
		type("阿斯蒂");
		((EditText) search.findViewById(R.id.searchEditText)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Moves the main looper's clock 300 ms forward and runs the tasks that fall due, delayed
		// ones included.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		// A count of 2 alone would also match the first keyword's results, so the first row's name
		// must begin with the new keyword.
		assertTrue(HostSetup.runUntil(() -> list.getAdapter().getCount() == 2
				&& HostSetup.rowTexts(list, 0).get(0).startsWith("阿斯蒂"), 5000));
	}
}
