/*
 * Shows the signed-in member's comments as a paged pull-to-refresh list from
 * "comment/mlist.action"; tapping an entry opens its product for logged-in members. Pull-down
 * reloads page 1 and pull-up fetches the next page through initList. When the list is empty,
 * initList shows cached JSON first and then posts the request. parseListJson parses off the main
 * thread, caches network responses per URL and page, and merges the results into commentList, the
 * list the adapter was built with.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import apps.activity.base.AppsRootActivity;
import apps.common.AppsCacheManager;
import apps.common.AppsSessionCenter;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.product.JLProductDetailActivity;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的评论
 */
public class JLSessionCommentActivity extends AppsRootActivity {

	private PullToRefreshListView commentListView;

	private JLSessionCommentListViewAdapter adapter;

	/**
	 * Created once and never reassigned, so the adapter from initView keeps referring to this
	 * object while pages are cleared or appended.
	 */
	private List<AppsArticle> commentList = new ArrayList<AppsArticle>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_list);
		setNavigationBarTitle("我的评论");
		this.initBackListener(false);
		// Must run before initListener, which attaches listeners to the view found here.
		this.initView();
		this.initListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes automatically only when nothing is loaded yet, so returning to this screen
		// keeps the pages already shown.
		if (this.commentList.size() == 0) {
			commentListView.doPullRefreshing(true, 500);
		}
	}

	private void initView() {
		if (adapter == null) {
			adapter = new JLSessionCommentListViewAdapter(this, 0, 0,
					this.commentList);
		}
		commentListView = (PullToRefreshListView) AppsUIFactory
				.defaultFactory().findViewById(this, R.id.commentListView);
		// Pull-up is the only way to load more; loading on scroll is disabled.
		commentListView.setPullLoadEnabled(true);
		commentListView.setScrollLoadEnabled(false);
		commentListView.getRefreshableView().setCacheColorHint(
				Color.parseColor("#F2F2F2"));
		commentListView.getRefreshableView().setDivider(null);
		commentListView.getRefreshableView().setDividerHeight(0);
		commentListView.getRefreshableView().setAdapter(adapter);
		commentListView.getRefreshableView().setFadingEdgeLength(0);
		commentListView.setIsLastPage(isLastPage());
	}

	private void initListener() {
		commentListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						commentListView.setIsRefreshing();
						initList(true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						commentListView.setIsRefreshingPullMore();
						initList(false);
					}
				});
		commentListView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (AppsSessionCenter.checkLogin(
								JLSessionCommentActivity.this, false, false)) {
							// position is used directly as an index into commentList.
							AppsArticle article = commentList.get(position);
							Intent intent = new Intent(
									JLSessionCommentActivity.this,
									JLProductDetailActivity.class);
							intent.putExtra("productId",
									article.getProductId());
							startActivity(intent);
						}
					}
				});
	}

	/**
	 * Example: with currentPage at 4, a pull-up gives pageNum 5 and a pull-down gives 1. When the
	 * inherited httpRequest is already loading, the call does nothing.
	 */
	public void initList(final boolean clear) {
		if (!httpRequest.isLoading()) {
			int page = this.currentPage + 1;
			if (clear) {
				page = 1;
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("pageNum", String.valueOf(page));
			params.put("userId",
					AppsSessionCenter.getCurrentMemberId(JLSessionCommentActivity.this));
			final int pageNum = page;
			// The URL with its page and user parameters serves as the cache key.
			final String url = httpRequest.toUrl("comment/mlist.action",
					params);
			AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
				@Override
				public Object callback() {
					// Returns cached JSON only for an empty list. Otherwise it returns an empty
					// string, which makes the foreground step skip parsing.
					return (commentList.size() == 0) ? AppsCacheManager
							.defaultManager().getJsonFromCache(
									JLSessionCommentActivity.this, url, "") : "";
				}
			}, new AppsSynCallback.ForegroundCallback() {
				@Override
				public void callback(Object obj) {
					if (obj != null) {
						String json = (String) obj;
						if (!AppsCommonUtil.stringIsEmpty(json)) {
							// Cached data is parsed with clear true and save false, so it replaces
							// the list without being cached again.
							parseListJson(true, url, json, pageNum, false);
						}
					}
					// Sent whether or not the cache held data, so fresh results follow any cached
					// ones.
					httpRequest
							.post(new AppsHttpRequest.AppsHttpRequestListener() {
								@Override
								public void httpRequestDidFinish(
										AppsHttpRequest request,
										String action, final String json,
										String extra) {
									parseListJson(clear, request.absoluteUrl,
											json, pageNum, true);
								}

								@Override
								public void httpRequestDidFail(
										AppsHttpRequest request, String action,
										String extra) {
									// The list keeps whatever it had; only the indicator and the
									// last-page state are reset.
									commentListView.stopRefreshing();
									commentListView
											.setIsLastPage(isLastPage());
									adapter.notifyDataSetChanged();
								}
							}, "comment/mlist.action", params,
									"comment/mlist.action");
				}
			});
		}
	}

	public void parseListJson(final boolean clear, final String url,
			final String json, final int pageNum, final boolean save) {
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
			@Override
			public Object callback() {
				Map<String, Object> pageMap = AppsArticle.toPageList(json);
				return pageMap;
			}
		}, new AppsSynCallback.ForegroundCallback() {
			@Override
			public void callback(Object obj) {
				if (obj != null) {
					try {
						if (save) {
							// The save runs in the background with a null foreground callback, so
							// the list update does not wait for it.
							AppsSynCallback.call(
									new AppsSynCallback.BackgroundCallback() {
										@Override
										public Object callback() {
											AppsCacheManager
													.defaultManager()
													.save(JLSessionCommentActivity.this,
															url, "", json,
															pageNum);
											return null;
										}
									}, null);
						}
						Map<String, Object> pageMap = (Map<String, Object>) obj;
						Map<String, Object> mapList = (Map<String, Object>) pageMap
								.get("list");
						List<AppsArticle> pageList = (List<AppsArticle>) mapList
								.get("pageList");
						// Paging info goes to filterPageInfo before the list changes, and
						// isLastPage is read at the end of this callback.
						filterPageInfo(mapList);
						if (clear) {
							commentList.clear();
						}
						commentList.addAll(pageList);
						adapter.notifyDataSetChanged();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// Reached on every path, so the refresh indicator stops even when parsing fails or
				// returns null.
				commentListView.stopRefreshing();
				commentListView.setIsLastPage(isLastPage());
			}
		});
	}

}
