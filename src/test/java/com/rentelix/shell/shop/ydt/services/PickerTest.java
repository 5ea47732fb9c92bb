/*
 * Drives the app's option pickers under Robolectric and checks what each one hands back to the
 * screen that opened it. The bottom sheet is opened once per filter number: rows() collects its
 * tagged rows, their labels are compared with the expected ones, then the last row is clicked and
 * the result intent is read for its text, index and filter. The dialog sheet is checked the same
 * way, but it has an extra leading row. The city picker is driven through tap(), which clicks a
 * named row and reports whether the picker finished, and a second-level pick is fed back to the
 * first level to check that it passes the choice on.
 */
package com.rentelix.shell.shop.ydt.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import apps.filter.AppsBottomFilterActivity;
import apps.filter.AppsCityListActivity;
import apps.filter.AppsFilterActivity;

import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;

/**
 * Jobs A.4 #41-43: the option sheets return the text and index of the row chosen, and the city
 * picker returns a municipality at once or a province's city from its second level.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

	@Before
	public void setUp() throws Exception {
		// Every test class here calls this shared preparation first, before it builds any
		// activity.
		HostSetup.prepare();
	}

	@Test
	public void theBottomSheetReturnsTheRowChosenForEachListTheAppOpens() {
		// filter number -> rows, as the screens that open the sheet (all with radio false) read them
		Object[][] lists = { { 2, "男", "女" }, { 13, "拍照", "从相册中选择" }, { 14, "手机号码注册", "邮箱注册" },
				{ 15, "在线支付", "货到付款" }, { 16, "快递" }, { 17, "不需要发票", "个人", "单位" }, { 18, "酒水", "明细" },
				{ 19, "不使用", "使用" }, { 20, "查询物流", "继续付款", "取消订单" }, { 21, "查询物流", "取消订单" }, { 22, "查询物流" },
				{ 23, "二级会员验证码", "三级会员验证码", "四级会员验证码", "五级会员验证码" },
				{ 24, "分享给QQ好友", "分享到QQ空间", "分享给微信朋友", "分享到微信朋友圈" },
				{ 25, "全部会员", "二级会员", "三级会员", "四级会员", "五级会员" }, { 26, "查看全部", "查看当天销量", "查看时间段销量" },
				{ 27, "评论商品" }, { 31, "支付宝支付" } };
		for (Object[] list : lists) {
			Intent request = new Intent(RuntimeEnvironment.getApplication(), AppsBottomFilterActivity.class)
					.putExtra("filter", (Integer) list[0]).putExtra("radio", false);
			Activity sheet = Robolectric.buildActivity(AppsBottomFilterActivity.class, request).setup().get();
			List<TextView> rows = rows(sheet);
			// The message carries the filter number, so a failing count names the list it came
			// from.
			assertEquals("filter " + list[0], list.length - 1, rows.size());
			for (int i = 0; i < rows.size(); i++) {
				assertEquals(list[i + 1], rows.get(i).getText().toString());
			}
			// Clicking the last row checks the largest index. For example, filter 17 has three
			// rows, so last is 2, and the result must carry index 2 and the third label.
			int last = rows.size() - 1;
			rows.get(last).performClick();
			// The click both sets RESULT_OK and finishes the sheet, so the result intent can be
			// read from the shadow straight afterwards.
			assertTrue(sheet.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(sheet).getResultCode());
			Intent result = shadowOf(sheet).getResultIntent();
			assertEquals(list[last + 1], result.getStringExtra("key"));
			assertEquals(last, result.getIntExtra("index", -1));
			// The filter number is echoed back, so a caller that opens several sheets can tell
			// which one answered.
			assertEquals(list[0], result.getIntExtra("filter", -1));
		}
		// Cancelling returns nothing.
		Activity sheet = Robolectric.buildActivity(AppsBottomFilterActivity.class,
				new Intent().putExtra("filter", 13).putExtra("radio", false)).setup().get();
		// The cancel button finishes the sheet with RESULT_CANCELED and no row data.
		sheet.findViewById(R.id.cancelButton).performClick();
		assertTrue(sheet.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sheet).getResultCode());
	}

	@Test
	public void theDialogSheetLeadsWithAnAllRowByDefault() {
		// With a title extra, the dialog shows that title. The second build below leaves it out.
		Intent request = new Intent().putExtra("filter", 14).putExtra("title", "支付方式");
		Activity dialog = Robolectric.buildActivity(AppsFilterActivity.class, request).setup().get();
		assertTrue(HostSetup.visibleTexts(dialog).contains("支付方式"));
		List<TextView> rows = rows(dialog);
		// Filter 14 has two options, so three rows means one extra row sits ahead of them.
		assertEquals(3, rows.size());
		// The leading row's label is checked through its hint, so its text can be empty.
		assertEquals("全部", rows.get(0).getHint().toString());
		// The index counts the leading row, so the second real option comes back as index 2, not
		// 1.
		rows.get(2).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals("货到付款", shadowOf(dialog).getResultIntent().getStringExtra("key"));
		assertEquals(2, shadowOf(dialog).getResultIntent().getIntExtra("index", -1));

		dialog = Robolectric.buildActivity(AppsFilterActivity.class, new Intent().putExtra("filter", 14)).setup().get();
		// Choosing the leading row returns an empty key and index 0.
		rows(dialog).get(0).performClick();
		assertEquals("", shadowOf(dialog).getResultIntent().getStringExtra("key"));
		assertEquals(0, shadowOf(dialog).getResultIntent().getIntExtra("index", -1));
	}

	@Test
	public void theCityPickerReturnsAMunicipalityOrAProvincesCity() {
		// willShowAll adds a top entry to the province list. The same request is reused for three
		// fresh pickers because each pick that returns finishes its activity.
		Intent request = new Intent().putExtra("willShowAll", true);
		AppsCityListActivity provinces = Robolectric.buildActivity(AppsCityListActivity.class, request).setup().get();
		assertEquals("全部", tap(provinces, "全部").getStringExtra("valueStr"));

		provinces = Robolectric.buildActivity(AppsCityListActivity.class, request).setup().get();
		assertEquals("北京", tap(provinces, "北京").getStringExtra("valueStr"));

		provinces = Robolectric.buildActivity(AppsCityListActivity.class, request).setup().get();
		// A province with cities leaves the first level open and starts a second picker instead of
		// returning.
		assertNull(tap(provinces, "河北"));
		Intent second = shadowOf(provinces).getNextStartedActivity();
		// The default of 0 makes a missing level extra fail the check.
		assertEquals(2, second.getIntExtra("level", 0));
		AppsCityListActivity cities = Robolectric.buildActivity(AppsCityListActivity.class, second).setup().get();
		assertTrue(HostSetup.visibleTexts(cities).contains("选择城市"));
		Intent city = tap(cities, "唐山");
		assertEquals("唐山", city.getStringExtra("valueStr"));
		// Feeding the city result back makes the province picker finish with the same valueStr, so
		// the screen that opened the first level gets the city directly.
		shadowOf(provinces).receiveResult(second, Activity.RESULT_OK, city);
		assertTrue(provinces.isFinishing());
		assertEquals("唐山", shadowOf(provinces).getResultIntent().getStringExtra("valueStr"));
	}

	/** Taps the list row with the name; returns the picker's result, or null if it stays open. */
	private static Intent tap(AppsCityListActivity picker, String name) {
		// Rows are built through the adapter instead of read from laid-out children, so rows that
		// are off screen can be found too.
		ListView list = (ListView) picker.findViewById(R.id.listView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) {
				// i is passed as both the position and the row id.
				list.performItemClick(row, i, i);
				// A picker that finishes on the click yields its result intent. One that stays
				// open yields null, which is what a province with a second level gives.
				return picker.isFinishing() ? shadowOf(picker).getResultIntent() : null;
			}
		}
		// A name that isn't listed fails at once, instead of the test passing with nothing
		// clicked.
		throw new AssertionError(name + " not listed");
	}

	/** The sheet's option rows (the views tagged with their index), in order. */
	private static List<TextView> rows(Activity sheet) {
		List<TextView> rows = new ArrayList<TextView>();
		ViewGroup content = (ViewGroup) sheet.findViewById(R.id.contentLayout);
		for (int i = 0; i < content.getChildCount(); i++) {
			// Only children tagged with an Integer count as option rows, so any other view in
			// contentLayout is skipped.
			if (content.getChildAt(i).getTag() instanceof Integer) {
				rows.add((TextView) content.getChildAt(i));
			}
		}
		return rows;
	}
}
