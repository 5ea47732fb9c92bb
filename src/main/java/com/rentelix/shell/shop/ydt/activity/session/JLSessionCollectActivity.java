/*
 * Shows the signed-in member's collected products as a paged pull-to-refresh list and lets the
 * member remove entries. Pulling down loads page 1 and pulling up loads the next page through
 * initList. When the list is empty, initList first shows any cached JSON, then posts
 * "collection/mlist.action". parseListJson parses each response off the main thread, caches
 * network results, and merges the page into collectList, the list handed to the adapter. A tap
 * opens product detail for logged-in members. A long press asks for confirmation before
 * collectSubmit posts "collection/mdelete.action" and reloads on success.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.content.DialogInterface;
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
import apps.views.CustomDialog;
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
 * 我的收藏
 */
public class JLSessionCollectActivity extends AppsRootActivity {

	private PullToRefreshListView collectListView;

	private JLSessionCollectListViewAdapter adapter;

	/**
	 * Backing data for the adapter. It is created once and only cleared or appended to, never
	 * reassigned, so the adapter built in initView keeps referring to this same object.
	 */
	private List<AppsArticle> collectList = new ArrayList<AppsArticle>();

	/**
	 * A separate request object for deletes, so a delete does not share loading state with the
	 * inherited httpRequest used for list pages.
	 */
	private AppsHttpRequest collectHttpRequest;

	boolean shouldReload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect_list);
		setNavigationBarTitle("我的存酒库");
		// Must exist before any long press can reach collectSubmit, which calls isLoading on it.
		collectHttpRequest = new AppsHttpRequest(this);
		this.initBackListener(false);
		// initView must run before initListener, because the listeners are attached to the
		// collectListView that initView looks up.
		this.initView();
		this.initListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only an empty list triggers an automatic refresh, so coming back from product detail
		// keeps the loaded pages instead of reloading them.
		if (this.collectList.size() == 0) {
			collectListView.doPullRefreshing(true, 500);
		}
	}

	// 重新加载列表界面
	public void reload(boolean refreshNow) {
		shouldReload = true;
		if (refreshNow) {
			collectListView.doPullRefreshing(true, 500);
			shouldReload = false;
		}
	}

	private void initView() {
		if (adapter == null) {
			adapter = new JLSessionCollectListViewAdapter(this, 0, 0,
					this.collectList);
		}
		collectListView = (PullToRefreshListView) AppsUIFactory
				.defaultFactory().findViewById(this, R.id.collectListView);
		// Further pages load only through the pull-up gesture; loading on scroll is turned off.
		collectListView.setPullLoadEnabled(true);
		collectListView.setScrollLoadEnabled(false);
		collectListView.getRefreshableView().setCacheColorHint(
				Color.parseColor("#F2F2F2"));
		collectListView.getRefreshableView().setDivider(null);
		collectListView.getRefreshableView().setDividerHeight(0);
		collectListView.getRefreshableView().setAdapter(adapter);
		collectListView.getRefreshableView().setFadingEdgeLength(0);
		// Sets the initial last-page state from the inherited paging state before any data has
		// arrived.
		collectListView.setIsLastPage(isLastPage());
	}

	private void initListener() {
		collectListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						collectListView.setIsRefreshing();
						initList(true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						collectListView.setIsRefreshingPullMore();
						initList(false);
					}
				});
		collectListView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// When checkLogin returns false nothing happens here. position is used
						// directly as an index into collectList.
						if (AppsSessionCenter.checkLogin(
								JLSessionCollectActivity.this, false, false)) {
							AppsArticle article = collectList.get(position);
							Intent intent = new Intent(
									JLSessionCollectActivity.this,
									JLProductDetailActivity.class);
							intent.putExtra("productId",
									article.getProductId());
							startActivity(intent);
						}
					}
				});
		collectListView.getRefreshableView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Captured as final so that the dialog's positive button deletes the entry
						// that was long-pressed.
						final AppsArticle article = collectList.get(position);
						CustomDialog.Builder builder = new CustomDialog.Builder(
								JLSessionCollectActivity.this);
						builder.setTitle(R.string.prompt);
						builder.setMessage("是否取消收藏？");
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										collectSubmit(article);
										dialog.dismiss();
									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();
						// Returning true consumes the long press, so a normal item click is not
						// also delivered.
						return true;
					}
				});
	}

	/**
	 * 取消收藏
	 */
	public void collectSubmit(final AppsArticle product) {
		// A delete is refused silently while a list page or another delete is loading; no dialog
		// or toast appears in that case.
		if (!httpRequest.isLoading() && !collectHttpRequest.isLoading()) {
			showLoading2(this, "请稍后...");
			Map<String, String> params = new HashMap<String, String>();
			params.put("productId", product.getProductId());
			params.put("userId", AppsSessionCenter.getCurrentMemberId(this));
			collectHttpRequest
					.post(new AppsHttpRequest.AppsHttpRequestListener() {
						@Override
						public void httpRequestDidFinish(
								AppsHttpRequest request, String action,
								final String json, String extra) {
							// The response is parsed into an AppsArticle in the background and
							// handled on the foreground callback. A status of 1 means success and
							// triggers reload(true); any other status shows a failure toast.
							AppsSynCallback.call(
									new AppsSynCallback.BackgroundCallback() {
										@Override
										public Object callback() {
											AppsArticle article = AppsArticle
													.toAppsArticle(json);
											return article;
										}
									},
									new AppsSynCallback.ForegroundCallback() {
										@Override
										public void callback(Object obj) {
											if (obj != null) {
												try {
													AppsArticle article = (AppsArticle) obj;
													int status = AppsCommonUtil
															.objToInt(article
																	.getStatus());
													if (status == 1) {
														AppsToast.toast(
																JLSessionCollectActivity.this,
																Toast.LENGTH_SHORT,
																"取消成功");
														reload(true);
													} else {
														AppsToast
																.toast(JLSessionCollectActivity.this,
																		0,
																		"操作失败");
													}
												} catch (Exception ex) {
													ex.printStackTrace();
												}
											}
											// Runs whether parsing returned an object, returned
											// null or threw, so the loading dialog opened above is
											// closed after every finished request.
											stopLoading2();
										}
									});
						}

						@Override
						public void httpRequestDidFail(
								AppsHttpRequest request, String action,
								String extra) {
							stopLoading2();
							AppsToast.toast(JLSessionCollectActivity.this, Toast.LENGTH_SHORT,
									"操作失败，请检查网络");
						}
					}, "collection/mdelete.action", params,
							"collection/mdelete.action");
		}
	}

	/**
	 * Example: with currentPage at 2, a pull-up requests pageNum 3, while a pull-down always
	 * requests 1. A call made while httpRequest is loading does nothing.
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
					AppsSessionCenter.getCurrentMemberId(JLSessionCollectActivity.this));
			final int pageNum = page;
			// The full URL, including page and user, is the cache key, so each page for each
			// member is cached separately.
			final String url = httpRequest.toUrl("collection/mlist.action",
					params);
			AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
				@Override
				public Object callback() {
					// The cache is read only while the list is empty. Otherwise an empty string is
					// returned and the foreground step skips parsing.
					return (collectList.size() == 0) ? AppsCacheManager
							.defaultManager().getJsonFromCache(
									JLSessionCollectActivity.this, url, "") : "";
				}
			}, new AppsSynCallback.ForegroundCallback() {
				@Override
				public void callback(Object obj) {
					if (obj != null) {
						String json = (String) obj;
						if (!AppsCommonUtil.stringIsEmpty(json)) {
							// Cached JSON is always parsed with clear true and save false, so it
							// replaces the list and is not written back to the cache.
							parseListJson(true, url, json, pageNum, false);
						}
					}
					// The network request is sent after the cache step whether or not cached data
					// was found.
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
									// On failure the list keeps its current contents; only the
									// refresh indicator and the last-page state are reset.
									collectListView.stopRefreshing();
									collectListView
											.setIsLastPage(isLastPage());
									adapter.notifyDataSetChanged();
								}
							}, "collection/mlist.action", params,
									"collection/mlist.action");
				}
			});
		}
	}

	/**
	 * Parses the JSON in the background. Then, on the main thread, it saves the raw JSON to the
	 * cache under url and pageNum when save is true and merges the parsed page into collectList.
	 */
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
							// The cache write runs in the background with no foreground callback,
							// so the list update below does not wait for it.
							AppsSynCallback.call(
									new AppsSynCallback.BackgroundCallback() {
										@Override
										public Object callback() {
											AppsCacheManager
													.defaultManager()
													.save(JLSessionCollectActivity.this,
															url, "", json,
															pageNum);
											return null;
										}
									}, null);
						}
						// Expects a map whose "list" entry holds "pageList". A missing "list"
						// entry throws inside the try before collectList is touched.
						Map<String, Object> pageMap = (Map<String, Object>) obj;
						Map<String, Object> mapList = (Map<String, Object>) pageMap
								.get("list");
						List<AppsArticle> pageList = (List<AppsArticle>) mapList
								.get("pageList");
						// Page info goes to filterPageInfo before the list changes, and isLastPage
						// is read after it at the end of this callback.
						filterPageInfo(mapList);
						if (clear) {
							collectList.clear();
						}
						collectList.addAll(pageList);
						adapter.notifyDataSetChanged();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// Reached on every path, including a null parse result or a caught exception, so
				// the refresh indicator is always stopped.
				collectListView.stopRefreshing();
				collectListView.setIsLastPage(isLastPage());
			}
		});
	}

}
