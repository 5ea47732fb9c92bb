/*
 * Shows the same paged coupon list as a fragment. The host sets channelArticle and the used and
 * endDate filters. When the list is empty, initList first shows the JSON cached for the exact
 * request URL without saving it again. It then posts the network request, whose reply replaces or
 * extends couponList and is cached. reload lets the host ask for a fresh page 1 either at once or
 * on the next onCreateView, through shouldReload.
 */
package com.rentelix.shell.shop.ydt.activity.coupon;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import apps.activity.base.AppsRootFragment;
import apps.common.AppsCacheManager;
import apps.common.AppsSessionCenter;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsHttpRequest.AppsHttpRequestListener;
import apps.utility.AppsSynCallback;
import apps.utility.AppsSynCallback.BackgroundCallback;
import apps.utility.AppsSynCallback.ForegroundCallback;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JLCouponMeListViewFragment extends AppsRootFragment {
	/**
	 * Created in onCreate, so initList cannot run before onCreate; its isLoading state is what
	 * initList checks to drop overlapping calls.
	 */
	private AppsHttpRequest httpRequest = null;
	/**
	 * Set by the host; onCreateView reads its column name as the adapter status, and initList
	 * loads nothing while it is null.
	 */
	public AppsArticle channelArticle;
	private PullToRefreshListView couponListView;
	private JLCouponListViewAdapter adapter;
	private List<AppsArticle> couponList = new ArrayList<AppsArticle>();
	/**
	 * Set by reload(false) and cleared by the next onCreateView that finds couponList non-empty.
	 */
	boolean shouldReload = false; 
	
	private String used;
	private String endDate ;	
	/**
	 * Sent with every request, so a change takes effect only on the next initList.
	 */
	public void setUsed(String used) {
		this.used = used;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		httpRequest = new AppsHttpRequest(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View retval = inflater.inflate(R.layout.fragment_coupon_list,
				container, false);
		// The adapter and couponList outlive the view, so when onCreateView runs again the items
		// already loaded are bound to the new list view.
		if (adapter == null) {
			adapter = new JLCouponListViewAdapter(getActivity(), 0, 0,
					couponList);
		}
		couponListView = (PullToRefreshListView) retval
				.findViewById(R.id.couponListView);
		couponListView.setPullLoadEnabled(true);
		couponListView.setScrollLoadEnabled(false);
		couponListView.getRefreshableView().setCacheColorHint(
				Color.parseColor("#F2F2F2"));
		couponListView.getRefreshableView().setDivider(null);
		couponListView.getRefreshableView().setDividerHeight(0);
		couponListView.getRefreshableView().setAdapter(adapter);
		couponListView.getRefreshableView().setFadingEdgeLength(0);
		couponListView.setIsLastPage(isLastPage());
		initListener();
		adapter.setStatus(channelArticle.getColumnName());
		// An empty list loads at once; otherwise a pending reload runs after the longer delay
		// (1500 rather than 500) and its flag is cleared.
		if (couponList.size() == 0) {
			couponListView.doPullRefreshing(true, 500);

		} else if (shouldReload) {
			couponListView.doPullRefreshing(true, 1500);
			shouldReload = false;
		}

		return retval;
	}

	/**
	 * With refreshNow the pull starts at once and the flag is cleared; without it the flag waits
	 * for the next onCreateView. refreshNow uses couponListView, so it must come after
	 * onCreateView.
	 */
	public void reload(boolean refreshNow) {
		shouldReload = true;
		if (refreshNow) {
			couponListView.doPullRefreshing(true, 500);
			shouldReload = false;
		}
	}

	public void updateUI() {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Starts the first load again if the list is still empty when the fragment resumes.
		if (couponList.size() == 0) {
			couponListView.doPullRefreshing(true, 250);
		}
	}

	public void initListener() {
		couponListView.getRefreshableView().setOnItemClickListener(
				new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
					}
				});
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
	}

	public void initList(final boolean clear) {
		if (httpRequest.isLoading()) {
			return;
		}
		// No request is sent without a channel, but the refresh state is still reset so that a
		// pull started by onCreateView or onResume ends here.
		if (channelArticle == null) {
			couponListView.stopRefreshing();
			couponListView.setIsLastPage(isLastPage());
			adapter.notifyDataSetChanged();
			return;
		}
		int pageNum = currentPage + 1;
		if (clear) {
			pageNum = 1;
		}
		final Map<String, String> params = new HashMap<String, String>();
		params.put("userId", AppsSessionCenter.getCurrentMemberId(getActivity()));
		params.put("pageNum", "" + pageNum);
		params.put("used", used);
		params.put("endDate",endDate);
		final int pageNum2 = pageNum;
		// The full request URL, params included, is the cache key, so each page and filter
		// combination has its own cache entry.
		final String url = httpRequest.toUrl("excoupons/mlist.action", params);

		// Show cached data first when the list is empty, then request fresh data
		AppsSynCallback.call(new BackgroundCallback() {
			@Override
			public Object callback() {
				// The cache is read only for an empty list; otherwise the returned "" fails the
				// stringIsEmpty check below and only the network request runs.
				if (couponList.size() == 0) {
					return AppsCacheManager.defaultManager()
							.getJsonFromCache(getActivity(), url, "");
				}
				return "";
			}
		}, new ForegroundCallback() {
			@Override
			public void callback(Object callbackObject) {
				if (callbackObject != null) {
					String json = (String) callbackObject;
					if (!AppsCommonUtil.stringIsEmpty(json)) {
						// Cached data is applied with clear = true and save = false, so it fills
						// the empty list without being written back. For example, opening with
						// nothing loaded shows the cached page 1, and the network reply for page 1
						// then replaces it.
						parseListJson(true, url, json, pageNum2, false);
					}
				}
				// Posted from the foreground callback after the cache step, whether or not the
				// cache had data.
				httpRequest.post(new AppsHttpRequestListener() {
					@Override
					public void httpRequestDidFinish(
							AppsHttpRequest httpRequest, String target,
							String json, String type) {
						// Uses the caller's clear, so a pull up appends and a pull down replaces,
						// and the reply is cached with save = true.
						parseListJson(clear, httpRequest.absoluteUrl, json,
								pageNum2, true);
					}

					@Override
					public void httpRequestDidFail(
							AppsHttpRequest httpRequest, String target,
							String type) {
						// On failure couponList keeps its items, including any shown from the
						// cache.
						couponListView.stopRefreshing();
						couponListView.setIsLastPage(isLastPage());
						adapter.notifyDataSetChanged();
					}
				}, "excoupons/mlist.action",
						params, "excoupons/mlist.action");
			}
		});

	}

	/**
	 * Works as in JLCouponMeListViewActivity: it parses json in a background callback and merges
	 * the result in a foreground callback, where clear empties couponList first and save caches
	 * json under url with pageNum.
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
				if (callbackObject != null) {
					try {
						if (save) {
							AppsSynCallback.call(new BackgroundCallback() {
								@Override
								public Object callback() {
									AppsCacheManager.defaultManager().save(
											getActivity(), url, "", json,
											pageNum);
									return null;
								}
							}, null);
						}
						Map<String, Object> pageListMap = (Map<String, Object>) callbackObject;
						// If the list entry is missing, this line throws before couponList
						// changes, and the catch below keeps the current items.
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

				// Runs whether or not parsing succeeded, so the pull always ends here.
				couponListView.stopRefreshing();
				couponListView.setIsLastPage(isLastPage());
			}
		});
	}

}
