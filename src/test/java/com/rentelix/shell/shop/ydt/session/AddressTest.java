/*
 * Exercises the member's address list and editor against the local shop server, and checks what
 * AppsSessionCenter keeps as the current receiving address. openList opens the list and waits
 * until the list request was made and the expected number of rows is shown. submitEditor takes the
 * editor intent the list just started, fills and submits the form, confirms the success alert and
 * feeds the editor's result back to the list, which then shows the change. Rows are reached
 * through the adapter's views, and the delete test seeds three addresses through the server's
 * create action to check which one becomes current as rows disappear.
 */
package com.rentelix.shell.shop.ydt.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apps.common.AppsSessionCenter;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.rentelix.shell.shop.ydt.HostSetup;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionAddressActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionAddressEditActivity;

import server.ShopServer;

/** Jobs 14-16: the address list, the current address, add, edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {
	private ShopServer server;
	private Context app;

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

	private static ListView list(Activity a) {
		// The pull-to-refresh wrapper holds the real ListView, whose adapter supplies the rows.
		return ((PullToRefreshListView) a.findViewById(R.id.address_list_view)).getRefreshableView();
	}

	private JLSessionAddressActivity openList(final int rows) throws Exception {
		final JLSessionAddressActivity a = Robolectric.buildActivity(JLSessionAddressActivity.class).setup().get();
		// Both conditions are needed: a count of 0 already holds before any request, so the server
		// log must show the list call too.
		assertTrue(HostSetup.runUntil(() -> server.getLog().toString().contains("address/mlist") && list(a).getAdapter().getCount() == rows, 10000));
		return a;
	}

	/** Fills and submits the editor the list started last, confirms its alert and hands its result back. */
	private void submitEditor(JLSessionAddressActivity from, String name, String phone, String address, String alert) throws Exception {
		// getNextStartedActivity removes the intent, so each editor start is taken once. That is
		// why the checks before each call use peek.
		Intent request = shadowOf(from).getNextStartedActivity();
		final JLSessionAddressEditActivity edit = Robolectric.buildActivity(JLSessionAddressEditActivity.class, request).setup().get();
		((EditText) edit.findViewById(R.id.nameEditText)).setText(name);
		((EditText) edit.findViewById(R.id.phoneEditText)).setText(phone);
		((EditText) edit.findViewById(R.id.addressEditText)).setText(address);
		edit.findViewById(R.id.submitButton).performClick();
		// Add and edit show different alerts, so the caller names the one to wait for.
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains(alert), 10000));
		HostSetup.clickDialogButton("确定");
		assertTrue(HostSetup.runUntil(edit::isFinishing, 2000));
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// Handing the editor's result back is what makes the list change. Without it, the row
		// count would stay the same.
		shadowOf(from).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	private static void tap(ListView list, int position, int id) {
		// Passing no convertView builds a fresh row for the position. Clicking its child runs the
		// listener the adapter set on it.
		list.getAdapter().getView(position, null, list).findViewById(id).performClick();
	}

	@Test
	public void addChooseAndEditAddresses() throws Exception {
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
		final JLSessionAddressActivity a = openList(0);
		a.findViewById(R.id.nav_rightButton_layout).performClick();
		assertEquals("添加地址", shadowOf(a).peekNextStartedActivity().getStringExtra("title"));
		submitEditor(a, "张三", "13911112222", "北京市朝阳区1号", "添加成功");
		assertTrue(HostSetup.runUntil(() -> list(a).getAdapter().getCount() == 1, 10000));
		a.findViewById(R.id.nav_rightButton_layout).performClick();
		submitEditor(a, "李四", "13933334444", "上海市浦东新区2号", "添加成功");
		assertTrue(HostSetup.runUntil(() -> list(a).getAdapter().getCount() == 2, 10000));
		// Row 1 holds the second address added, so new addresses follow the existing ones. Only
		// the first three row texts are compared.
		assertEquals(java.util.Arrays.asList("李四", "13933334444", "上海市浦东新区2号"), HostSetup.rowTexts(list(a), 1).subList(0, 3));

		tap(list(a), 1, R.id.selectLayout);
		// The id is read from the adapter item, so the session check doesn't depend on which ids
		// the server hands out.
		String id = ((apps.vo.AppsArticle) list(a).getAdapter().getItem(1)).getId();
		assertEquals(id, AppsSessionCenter.getCurrentReceiveAddressId(a));
		assertEquals("李四", AppsSessionCenter.getCurrentReceiverName(a));
		assertEquals("上海市浦东新区2号", AppsSessionCenter.getCurrentReceiveAddress(a));

		tap(list(a), 1, R.id.editLayout);
		Intent edit = shadowOf(a).peekNextStartedActivity();
		assertEquals("修改地址", edit.getStringExtra("title"));
		// The name stays the same while the phone and address change, so the checks below show
		// that the current address follows the edit.
		submitEditor(a, "李四", "13955556666", "上海市浦东新区8号", "修改成功");
		assertTrue(HostSetup.runUntil(() -> "上海市浦东新区8号".equals(((apps.vo.AppsArticle) list(a).getAdapter().getItem(1)).getAddress()), 10000));
		assertEquals(2, list(a).getAdapter().getCount());
		// Editing keeps the same id, so the address stays current.
		assertEquals(id, AppsSessionCenter.getCurrentReceiveAddressId(a));
		assertEquals("13955556666", AppsSessionCenter.getCurrentReceivePhone(a));
		assertEquals("上海市浦东新区8号", AppsSessionCenter.getCurrentReceiveAddress(a));
	}

	/**
	 * Each delete needs two confirmations: the question before the request and the success alert
	 * after it.
	 */
	private void delete(JLSessionAddressActivity a, int position, int rowsAfter) throws Exception {
		tap(list(a), position, R.id.deleteLayout);
		assertTrue(HostSetup.dialogTexts().contains("是否删除该收货地址？"));
		HostSetup.clickDialogButton("确定");
		assertTrue(HostSetup.runUntil(() -> HostSetup.dialogTexts().contains("删除成功"), 10000));
		HostSetup.clickDialogButton("确定");
		// The count is checked right after the alert is dismissed, so the row must already be gone
		// by then.
		assertEquals(rowsAfter, list(a).getAdapter().getCount());
	}

	@Test
	public void deletingTheCurrentAddressMovesItToTheFirst() throws Exception {
		for (String name : new String[] { "甲", "乙", "丙" }) {
			// Seeding through the server's create action puts three addresses in place before the
			// list opens.
			HostSetup.post(server, "address/mcreate.action", "userId", "12", "userName", name, "phone", "13900000000", "address", name + "地");
		}
		HostSetup.logIn(HostSetup.MEMBER_PHONE, HostSetup.MEMBER_PASSWORD);
		JLSessionAddressActivity a = openList(3);
		// The middle address becomes current, so deleting row 0 first removes a different one.
		tap(list(a), 1, R.id.selectLayout);
		assertEquals("乙", AppsSessionCenter.getCurrentReceiverName(a));

		delete(a, 0, 2); // not the current one: it stays
		assertEquals("乙", AppsSessionCenter.getCurrentReceiverName(a));
		// After two deletes, the last seeded address is the only row, at position 0, and it takes
		// over as current.
		delete(a, 0, 1); // the current one: the first left becomes current
		String third = ((apps.vo.AppsArticle) list(a).getAdapter().getItem(0)).getId();
		assertEquals(third, AppsSessionCenter.getCurrentReceiveAddressId(a));
		assertEquals("丙", AppsSessionCenter.getCurrentReceiverName(a));
		assertEquals("丙地", AppsSessionCenter.getCurrentReceiveAddress(a));
		delete(a, 0, 0); // the last one: the session has no current address left
		// With no address left, the session values are empty strings, not null.
		assertEquals("", AppsSessionCenter.getCurrentReceiveAddressId(a));
		assertEquals("", AppsSessionCenter.getCurrentReceiveAddress(a));
		// The server's own list confirms that every delete reached it.
		assertEquals(0, HostSetup.post(server, "address/mlist.action", "userId", "12").getJSONObject("list").getJSONArray("pageList").length());
	}

	@Test
	public void editorAsksForEachEmptyField() throws Exception {
		JLSessionAddressEditActivity edit = Robolectric.buildActivity(JLSessionAddressEditActivity.class,
				new Intent(app, JLSessionAddressEditActivity.class).putExtra("title", "添加地址")).setup().get();
		// Each step leaves one field empty and expects the prompt for the first empty field, in
		// the order name, phone, address. In the second step an address is filled in while the
		// phone is empty, which shows the phone is checked first.
		String[][] steps = { { "", "", "", "请填写收货人" }, { "王五", "", "x", "请填写联系电话" }, { "王五", "139", "", "请填写收货地址" } };
		for (String[] step : steps) {
			((EditText) edit.findViewById(R.id.nameEditText)).setText(step[0]);
			((EditText) edit.findViewById(R.id.phoneEditText)).setText(step[1]);
			((EditText) edit.findViewById(R.id.addressEditText)).setText(step[2]);
			edit.findViewById(R.id.submitButton).performClick();
			assertEquals(step[3], HostSetup.toastText());
		}
		// No step may reach the server, because the empty-field checks stop the create request.
		assertFalse(server.getLog().toString().contains("address/mcreate"));
	}
}
