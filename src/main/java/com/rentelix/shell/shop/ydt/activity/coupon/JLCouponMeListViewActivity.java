/*
 * Shows the current member's coupons in a pull-to-refresh list and returns the one the user taps
 * to the screen that started it. The used, endDate and status filters come in as intent extras in
 * onCreate. used and endDate go into every page request, while status only goes to the adapter. A
 * pull down calls initList(true) for page 1 and a pull up calls initList(false) for the next page.
 * parseListJson turns the reply into articles in a background callback and merges them into
 * couponList in a foreground callback.
 */
package com.rentelix.shell.shop.ydt.activity.coupon;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import apps.activity.base.AppsRootActivity;
import apps.common.AppsCacheManager;
import apps.common.AppsSessionCenter;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsHttpRequest.AppsHttpRequestListener;
import apps.utility.AppsSynCallback;
import apps.utility.AppsSynCallback.BackgroundCallback;
import apps.utility.AppsSynCallback.ForegroundCallback;
import apps.utility.AppsUIFactory;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JLCouponMeListViewActivity extends AppsRootActivity {

	private PullToRefreshListView couponListView;
	private JLCouponListViewAdapter adapter;
	/**
	 * Handed to the adapter once in initView and afterwards only changed in place (clear, addAll),
	 * each time followed by notifyDataSetChanged.
	 */
	private List<AppsArticle> couponList = new ArrayList<AppsArticle>();
	private String endDate ;
	private String status ;
	private String used;

	@Override
	protected void onCreate(Bundle savedInstanceStatem) {
		super.onCreate(savedInstanceStatem);
		setContentView(R.layout.activity_coupon_list);

		// Each extra is read only when present, so a missing one leaves its field null, and a null
		// used or endDate is put into the request params as it is.
		if ((this.getIntent().getExtras() != null)) {
			if (this.getIntent().getExtras().get(
					"used") != null) {
				used = (String) (this.getIntent().getExtras()
						.get("used"));
			}
			if (this.getIntent().getExtras().get(
					"endDate") != null) {
				endDate = (String) (this.getIntent().getExtras()
						.get("endDate"));
			}
			if ((this.getIntent().getExtras()
					.get("status") != null)) {
				status = (String) (this.getIntent().getExtras()
						.get("status"));
			}
		}
		
		setNavigationBarTitle("我的优惠券");
		initBackListener(false);
		initRightListener(true);
		initView();
		initListener();
	}

	private void initView() {
		// The adapter is created only once, so it stays bound to the same couponList for the life
		// of the activity.
		if (adapter == null) {
			adapter = new JLCouponListViewAdapter(this, 0, 0, couponList);
		}
		couponListView = (PullToRefreshListView) AppsUIFactory.defaultFactory()
				.findViewById(this, R.id.coupon_list_view);
		couponListView.setScrollLoadEnabled(false);
		couponListView.getRefreshableView().setCacheColorHint(
				Color.parseColor("#F2F2F2"));
		couponListView.getRefreshableView().setDivider(null);
		couponListView.getRefreshableView().setDividerHeight(0);
		couponListView.getRefreshableView().setAdapter(adapter);
		couponListView.getRefreshableView().setFadingEdgeLength(0);
		couponListView.setIsLastPage(isLastPage());
		// status only changes how the adapter shows items; it is never sent to the server.
		adapter.setStatus(status);
	}

	private void initListener() {
		couponListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						couponListView.setIsRefreshing();
						initList(true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						couponListView.setIsRefreshingPullMore();
						initList(false);
					}
				});
		couponListView.getRefreshableView().setOnItemClickListener(
				new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Return the chosen coupon to the caller
						AppsArticle article = couponList.get(position);
						// Reuses the incoming intent, so the caller gets back its original extras
						// (used, endDate, status) along with the chosen coupon.
						Intent intent = getIntent();
						intent.putExtra("coupon", article);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The automatic refresh runs only while nothing has loaded, so coming back to this screen
		// keeps the items already shown.
		if (couponList.size() == 0) {
			couponListView.doPullRefreshing(true, 500);
		}
	}

	public void initList(final boolean clear) {
		// Ignores the call while the inherited request is still loading, so overlapping pulls send
		// only one request.
		if (httpRequest.isLoading()) {
			return;
		}

		// A pull up asks for currentPage + 1 (page 3 once currentPage is 2), while a pull down
		// always starts again at page 1.
		int pageNum = currentPage + 1;
		if (clear) {
			pageNum = 1;
		}
		final Map<String, String> params = new HashMap<String, String>();
		params.put("userId", AppsSessionCenter.getCurrentMemberId(this));
		params.put("pageNum", "" + pageNum);
		params.put("used", used);
		params.put("endDate",endDate);
		final int pageNum2 = pageNum;
		httpRequest.post(new AppsHttpRequestListener() {
			@Override
			public void httpRequestDidFinish(AppsHttpRequest httpRequest,
					String target, String json, String type) {
				// save = true writes this network reply to the cache under the request's absolute
				// URL.
				parseListJson(clear, httpRequest.absoluteUrl, json, pageNum2,
						true);
			}

			@Override
			public void httpRequestDidFail(AppsHttpRequest httpRequest,
					String target, String type) {
				// On failure couponList keeps its items; only the refresh state and the last-page
				// flag are updated.
				couponListView.stopRefreshing();
				couponListView.setIsLastPage(isLastPage());
				adapter.notifyDataSetChanged();
			}
		}, "excoupons/mlist.action", params, "excoupons/mlist.action");
	}

	/**
	 * clear decides whether couponList is emptied before the new page is appended, and save
	 * decides whether json is cached under url with pageNum.
	 */
	public void parseListJson(final boolean clear, final String url,
			final String json, final int pageNum, final boolean save) {
		AppsSynCallback.call(new BackgroundCallback() {
			@Override
			public Object callback() {
				return AppsArticle.toPageList(json);
			}
		}, new ForegroundCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void callback(Object callbackObject) {
				// A null parse result skips the merge but still reaches stopRefreshing below,
				// which ends the pull either way.
				if (callbackObject != null) {
					try {
						if (save) {
							// The cache write is a separate background task with no foreground
							// step, so the list update below does not wait for it.
							AppsSynCallback.call(new BackgroundCallback() {
								@Override
								public Object callback() {
									AppsCacheManager.defaultManager().save(
											JLCouponMeListViewActivity.this,
											url, "", json, pageNum);
									return null;
								}
							}, null);
						}
						Map<String, Object> pageListMap = (Map<String, Object>) callbackObject;
						// The page's items sit in the nested map list -> pageList; if the list
						// entry is missing, this line throws before couponList is touched, and the
						// catch below leaves the shown items as they were.
						List<AppsArticle> articleList = (List<AppsArticle>) ((Map<String, Object>) pageListMap
								.get("list")).get("pageList");
						filterPageInfo(pageListMap);
						if (clear) {
							couponList.clear();
						}
						couponList.addAll(articleList);
						adapter.notifyDataSetChanged();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				couponListView.stopRefreshing();
				couponListView.setIsLastPage(isLastPage());
			}
		});
	}

}
