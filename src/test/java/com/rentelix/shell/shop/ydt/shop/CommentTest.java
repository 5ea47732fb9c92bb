/*
 * Tests the comment screens of product 105 with a member logged in and a fresh server for each
 * test. openComments reaches the comments screen the way a user does, through the product detail,
 * and keeps its ActivityController so a test can later recreate the screen. Each tab's list lives
 * in a fragment the pager created, so tab and rows look the list up again on every call rather
 * than caching it. Comments are seeded by posting straight to the server before the screen opens.
 */
package com.rentelix.shell.shop.ydt.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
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

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.comment.JLCommentActivity;
import com.rentelix.shell.shop.ydt.activity.comment.JLCommentEditActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductDetailActivity;

import server.ShopServer;

/** J28-J29: the comments screen the detail opens for its product, and writing a comment. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	private ShopServer server;
	private JLCommentActivity comments;
	/**
	 * Kept so writtenCommentJoinsItsTab can recreate the screen and deliver the editor's result to
	 * the new instance.
	 */
	private org.robolectric.android.controller.ActivityController<JLCommentActivity> controller;

	@Before
	public void setUp() throws Exception {
		HostSetup.prepare();
		server = HostSetup.startServer(RuntimeEnvironment.getApplication());
		// Logged in during setUp, before any screen is built.
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens product 105's detail and from it the comments screen, as a user does. */
	private void openComments() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JLProductDetailActivity.class);
		intent.putExtra("productId", "105");
		JLProductDetailActivity detail = Robolectric.buildActivity(JLProductDetailActivity.class, intent).setup().get();
		// Waits until the bottom bar is visible, which here signals that the detail has loaded,
		// before tapping the comment entry.
		assertTrue(HostSetup.runUntil(() -> detail.findViewById(R.id.bottom).getVisibility() == View.VISIBLE, 10000));
		detail.findViewById(R.id.commentLayout).performClick();
		// The intent the detail started is used unchanged, so the comments screen gets whatever
		// product extras the detail put in it.
		controller = Robolectric.buildActivity(JLCommentActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
		comments = controller.get();
	}

	/** The list of a tab's page: 0 good, 1 medium, 2 bad. */
	private ListView tab(int index) {
		// "android:switcher:<pager id>:<index>" is the tag FragmentPagerAdapter gives each page it
		// creates. A page the pager has not created yet makes findFragmentByTag return null, and
		// this line throws.
		View page = comments.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index).getView();
		return ((PullToRefreshListView) page.findViewById(R.id.commentListView)).getRefreshableView();
	}

	private int rows(int index) {
		// -1 stands for a list with no adapter yet, so a wait for a real count cannot match early.
		return tab(index).getAdapter() == null ? -1 : tab(index).getAdapter().getCount();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void ratingTabsShowTheirCountsAndPages() throws Exception {
		// Eleven good reviews (type 1, five stars) are one more than the 10 rows of a first page,
		// so the last one appears only after paging.
		for (int i = 1; i <= 11; i++) {
			HostSetup.post(server, "comment/mcreate.action", "productId", "105", "userId", "12", "reportType", "1", "star", "5", "content", "好酒" + i);
		}
		HostSetup.post(server, "comment/mcreate.action", "productId", "105", "userId", "12", "reportType", "2", "star", "3", "content", "一般");
		openComments();
		// The counts appear in the tab titles as soon as the screen is built, before any list has
		// loaded.
		assertEquals("好评（11）", text(comments, R.id.tabTextView1));
		assertEquals("中评（1）", text(comments, R.id.tabTextView2));
		assertEquals("差评（0）", text(comments, R.id.tabTextView3));
		assertTrue(HostSetup.runUntil(() -> rows(0) == 10, 10000));
		// Row 0 holds 好酒11, the last comment posted, together with the reviewer's name.
		assertTrue(HostSetup.rowTexts(tab(0), 0).containsAll(java.util.Arrays.asList("品酒师", "评价：托斯卡纳基安蒂\n好酒11")));
		// Scrolling to the end loads the last page.
		tab(0).setSelection(9);
		// 11 = the first 10 plus the one left over on the next page.
		assertTrue(HostSetup.runUntil(() -> rows(0) == 11, 10000));

		// Clicking the second tab's layout switches the pager to page 1, whose list then loads its
		// single medium review.
		comments.findViewById(R.id.tabLayout2).performClick();
		assertTrue(HostSetup.runUntil(() -> rows(1) == 1, 10000));
		assertTrue(HostSetup.rowTexts(tab(1), 0).contains("评价：托斯卡纳基安蒂\n一般"));
	}

	@Test
	public void writtenCommentJoinsItsTab() throws Exception {
		openComments();
		comments.findViewById(R.id.tabLayout3).performClick();
		comments.findViewById(R.id.nav_rightButton_layout).performClick();
		// The editor is started for a result, and the request intent is kept so the result can
		// later be paired with it.
		Intent request = shadowOf(comments).getNextStartedActivityForResult().intent;
		assertEquals("105", request.getStringExtra("productId"));
		JLCommentEditActivity edit = Robolectric.buildActivity(JLCommentEditActivity.class, request).setup().get();

		// An empty submit still asks for confirmation first; the empty content is rejected with a
		// toast only after 确定.
		edit.findViewById(R.id.submitButton).performClick();
		assertTrue(HostSetup.dialogTexts().contains("确认提交？"));
		HostSetup.clickDialogButton("确定");
		assertEquals("请填写评论内容", HostSetup.toastText());

		// One star is a bad review (type 3).
		edit.findViewById(R.id.startButton1).performClick();
		assertEquals("差评", text(edit, R.id.appraiseTextView));
		((EditText) edit.findViewById(R.id.contentEditText)).setText("太酸了");
		edit.findViewById(R.id.submitButton).performClick();
		HostSetup.clickDialogButton("确定");
		// The editor finishes itself once the server accepts the comment.
		assertTrue(HostSetup.runUntil(edit::isFinishing, 10000));
		assertEquals("提交成功", HostSetup.toastText());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// The screen behind was recreated (a rotation) before the result comes back.
		comments = controller.recreate().get();
		// The result goes to the recreated instance, which must still update the bad-review count
		// and list.
		shadowOf(comments).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals("差评（1）", text(comments, R.id.tabTextView3));
		comments.findViewById(R.id.tabLayout3).performClick();
		// Index 2 is the bad-review tab, now holding the new comment.
		assertTrue(HostSetup.runUntil(() -> rows(2) == 1, 10000));
		assertTrue(HostSetup.rowTexts(tab(2), 0).contains("评价：托斯卡纳基安蒂\n太酸了"));
		// The tab beside it (the pager keeps one page either side) has no bad review.
		assertEquals(0, rows(1));
	}
}
