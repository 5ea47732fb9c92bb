/*
 * Shows a paged list of coupons the signed-in member can claim, and sends a claim request when an
 * unclaimed row is tapped. Pull-down and onResume load page 1 through initList, pull-up loads the
 * page after currentPage, and parseListJson merges each parsed page into couponList, which the
 * adapter renders. On a first load with an empty list, cached JSON for the page URL is shown
 * before the network reply arrives, and each network reply is written back to that cache. Claims
 * run on a second request object, and a successful claim sets the tapped row's isObtain to "1" so
 * the row stops reacting to taps.
 */
package com.rentelix.shell.shop.ydt.activity.coupon;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import apps.activity.base.AppsRootActivity;
import apps.common.AppsCacheManager;
import apps.common.AppsSessionCenter;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.views.AppsToast;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JLCouponListViewActivity extends AppsRootActivity {

	private AppsHttpRequest obtainHttpRequest = null; // 领取 http请求
	private PullToRefreshListView couponListView = null;
	private JLCouponListViewAdapter adapter = null;
	/**
	 * Rows shown by the adapter, in load order: parseListJson clears it when called with clear set
	 * and otherwise appends the parsed page to the end.
	 */
	private List<AppsArticle> couponList = new ArrayList<AppsArticle>();

	/**
	 * Holds the row whose claim request is in flight. The claim success callback marks this object
	 * as claimed, so it must be set before obtainCoupon is called.
	 */
	private AppsArticle selectCoupon = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_list);

		setNavigationBarTitle("优惠券");

		obtainHttpRequest = new AppsHttpRequest(this);

		initBackListener(false);
		initView();
		initListener();
	}

	private void initView() {
		if (adapter == null) {
			adapter = new JLCouponListViewAdapter(this, 0, 0, couponList);
		}

		couponListView = (PullToRefreshListView) AppsUIFactory.defaultFactory()
				.findViewById(this, R.id.coupon_list_view);
		// Automatic loading on reaching the end is turned off, so the pull-up gesture is the way
		// to request the next page.
		couponListView.setScrollLoadEnabled(false);
		couponListView.getRefreshableView().setCacheColorHint(
				Color.parseColor("#F2F2F2"));
		couponListView.getRefreshableView().setDivider(null);
		couponListView.getRefreshableView().setDividerHeight(0);
		couponListView.getRefreshableView().setAdapter(adapter);
		couponListView.getRefreshableView().setFadingEdgeLength(0);
		// Set from the inherited isLastPage() before any data arrives; it is set again after every
		// load attempt, whether it succeeds or fails.
		couponListView.setIsLastPage(isLastPage());
	}

	private void initListener() {
		AppsUIFactory.defaultFactory().findLinearLayoutById(this,
				R.id.nav_rightButton_layout, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								JLCouponListViewActivity.this,
								JLCouponMeActivity.class);
						startActivity(intent);
					}
				});

		couponListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down marks the header as refreshing, then reloads from page 1 and
						// replaces the rows.
						couponListView.setIsRefreshing();
						initList(true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-up asks for the page after currentPage and appends it to the rows
						// already shown.
						couponListView.setIsRefreshingPullMore();
						initList(false);
					}
				});

		couponListView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						// Taps do nothing unless the login check returns true; the row is read
						// from couponList at the click position.
						if (AppsSessionCenter.checkLogin(
								JLCouponListViewActivity.this, false, false)) {
							AppsArticle article = couponList.get(position);
							// Rows whose isObtain parses to 1 are already claimed and ignore taps.
							if (AppsCommonUtil.objToInt(article.getIsObtain()) != 1) {
								// 领取
								obtainCoupon(article);
							}
						}
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only an empty list starts an automatic pull-down refresh, so returning here with rows
		// loaded keeps them, including any claim marks set locally.
		if (couponList.size() == 0) {
			couponListView.doPullRefreshing(true, 500);
		}
	}

	/**
	 * 领取优惠券
	 */
	private void obtainCoupon(AppsArticle article) {
		// Claims use their own request object, separate from the list's httpRequest. A claim
		// therefore never blocks paging, but taps made while a claim is pending are dropped, and
		// only a claim that is sent becomes selectCoupon.
		if (!obtainHttpRequest.isLoading()) {
			selectCoupon = article;
			showLoading2(this, "领取中...");
			Map<String, String> params = new HashMap<String, String>();
			params.put("couponsId", article.getId());
			// The claim sends the coupon id together with the current member id from the session.
			params.put("userId", AppsSessionCenter.getCurrentMemberId(this));
			obtainHttpRequest.post(
					new AppsHttpRequest.AppsHttpRequestListener() {
						@Override
						public void httpRequestDidFinish(
								AppsHttpRequest request, String action,
								String responseData, String key) {
							final String json = responseData;
							// The reply is parsed into an AppsArticle by the background callback;
							// the foreground callback then reads its status, where 1 counts as
							// success.
							AppsSynCallback
									.call(new AppsSynCallback.BackgroundCallback() {
										@Override
										public Object callback() {
											return AppsArticle
													.toAppsArticle(json);
										}
									},
											new AppsSynCallback.ForegroundCallback() {
												@Override
												public void callback(Object obj) {
													if (obj != null) {
														try {
															AppsArticle article = (AppsArticle) obj;
															if (AppsCommonUtil
																	.objToInt(article
																			.getStatus()) == 1) {
																// 领取成功
																showAlert(
																		"领取成功",
																		"确定");
																// Only this local row object changes; nothing is
																// reloaded, and the adapter's label switches to the
																// claimed text once notified.
																selectCoupon
																		.setIsObtain("1");
																adapter.notifyDataSetChanged();
															} else {
																// 领取失败
																AppsToast
																		.toast(JLCouponListViewActivity.this,
																				Toast.LENGTH_SHORT,
																				"操作失败");
															}
														} catch (Exception ex) {
															ex.printStackTrace();
														}
													}
													// The loading dialog closes on every finish path,
													// including a null parse result or a caught
													// exception.
													stopLoading2();
												}
											});
						}

						@Override
						public void httpRequestDidFail(AppsHttpRequest request,
								String action, String key) {
							// On network failure, selectCoupon and the row keep their current
							// state.
							stopLoading2();
							AppsToast.toast(JLCouponListViewActivity.this, Toast.LENGTH_SHORT,
									"操作失败，请检查网络");
						}
					}, "excoupons/mcreate.action", params,
					"excoupons/mcreate.action");
		}
	}

	/**
	 * 初始化优惠券列表
	 */
	private void initList(final boolean clear) {
		// If a list request is already in flight, this call does nothing, so overlapping pulls are
		// dropped rather than queued.
		if (!httpRequest.isLoading()) {
			// The page number comes from the inherited currentPage: clear forces 1, otherwise
			// currentPage + 1. For example, currentPage 2 gives pageNum 3 on pull-up.
			int page = currentPage + 1;
			if (clear) {
				page = 1;
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("userId", AppsSessionCenter.getCurrentMemberId(this));
			params.put("pageNum", page + "");
			final int pageNum = page;
			final Map<String, String> requestParams = params;
			// This full URL is the cache key for both the read below and the save in
			// parseListJson, so it is built from the same params that are posted.
			final String url = httpRequest.toUrl("coupons/mlist.action",
					requestParams);

			AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
				@Override
				public Object callback() {
					String json = "";
					// The cache is read only when no rows are shown yet, to fill the first screen
					// quickly; an empty result means nothing is shown from cache.
					if (couponList.size() == 0) {
						json = AppsCacheManager.defaultManager()
								.getJsonFromCache(JLCouponListViewActivity.this,
										url, "");
					}
					return json;
				}
			}, new AppsSynCallback.ForegroundCallback() {
				@Override
				public void callback(Object obj) {
					if (obj != null) {
						String json = (String) obj;
						if (!AppsCommonUtil.stringIsEmpty(json)) {
							// Cached data always replaces the rows (clear true) and is not saved
							// again (save false).
							parseListJson(true, url, json, pageNum, false);
						}
					}
					// The network request is sent whether or not cached rows were shown; its
					// reply, parsed with the caller's clear flag, replaces them.
					httpRequest.post(
							new AppsHttpRequest.AppsHttpRequestListener() {
								@Override
								public void httpRequestDidFinish(
										AppsHttpRequest request, String action,
										String responseData, String key) {
									// request.absoluteUrl becomes the cache key under which this
									// reply is saved.
									parseListJson(clear, request.absoluteUrl,
											responseData, pageNum, true);
								}

								@Override
								public void httpRequestDidFail(
										AppsHttpRequest request, String action,
										String key) {
									// On failure the rows stay as they were; only the refresh
									// state and the last-page flag are updated.
									couponListView.stopRefreshing();
									couponListView
											.setIsLastPage(isLastPage());
									adapter.notifyDataSetChanged();
								}
							}, "coupons/mlist.action", requestParams,
							"coupons/mlist.action");
				}
			});
		}
	}

	/**
	 * Parses json in the background with AppsArticle.toPageList, then on the foreground callback
	 * merges it into couponList; refreshing stops at the end even when parsing returns null or
	 * throws.
	 */
	public void parseListJson(final boolean clear, final String url,
			final String json, final int pageNum, final boolean save) {
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
			@Override
			public Object callback() {
				return AppsArticle.toPageList(json);
			}
		}, new AppsSynCallback.ForegroundCallback() {
			@Override
			public void callback(Object obj) {
				if (obj != null) {
					try {
						// The cache save runs as its own background task with no foreground
						// callback, keyed by url and pageNum.
						if (save) {
							AppsSynCallback
									.call(new AppsSynCallback.BackgroundCallback() {
										@Override
										public Object callback() {
											AppsCacheManager.defaultManager()
													.save(JLCouponListViewActivity.this,
															url, "", json,
															pageNum);
											return null;
										}
									}, null);
						}
						// Expected shape: a result map whose "list" map holds "pageList" plus the
						// paging fields passed to filterPageInfo; a missing "list" entry throws
						// into the catch before couponList is touched.
						Map<String, Object> result = (Map<String, Object>) obj;
						Map<String, Object> mapList = (Map<String, Object>) result
								.get("list");
						@SuppressWarnings("unchecked")
						List<AppsArticle> pageList = (List<AppsArticle>) mapList
								.get("pageList");
						if (clear) {
							couponList.clear();
						}
						couponList.addAll(pageList);
						// filterPageInfo receives this page's paging fields, and isLastPage() is
						// read afterwards at the end of the callback.
						filterPageInfo(mapList);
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
