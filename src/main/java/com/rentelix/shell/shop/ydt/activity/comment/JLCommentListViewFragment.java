/*
 * Shows a paged, pull-to-refresh list of comments. onCreateView binds the list view to an adapter
 * over commentList, and each pull calls initList. On a first load initList may show cached JSON
 * before it posts the network request. Every response goes through parseListJson, which parses off
 * the UI thread, caches network results and then replaces or appends rows. While channelArticle is
 * null, a load only stops the refresh animation, and the paging state comes from currentPage,
 * filterPageInfo and isLastPage in the base fragment.
 */
package com.rentelix.shell.shop.ydt.activity.comment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import apps.activity.base.AppsRootFragment;
import apps.common.AppsCacheManager;
import apps.common.AppsSessionCenter;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsSynCallback;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JLCommentListViewFragment extends AppsRootFragment {
	/**
	 * Its isLoading check is what stops initList from starting a second request while one is still
	 * pending.
	 */
	private AppsHttpRequest httpRequest = null;
	/*************************** 集合元素 ***************************/
	private PullToRefreshListView commentListView;
	private JLCommentListViewAdapter adapter;
	/**
	 * The list belongs to the fragment, not the view, so its rows outlive view recreation. The
	 * adapter shares this list, so each change needs notifyDataSetChanged.
	 */
	private List<AppsArticle> commentList = new ArrayList<AppsArticle>();
	public AppsArticle channelArticle;

	// 商品编号
	private String productId;
	// 评论类型
	private String reportType;

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		httpRequest = new AppsHttpRequest(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_comment_list, container,
				false);

		// The adapter is created once per fragment and reattached to each new list view.
		if (adapter == null) {
			adapter = new JLCommentListViewAdapter(getActivity(), 0, 0,
					commentList);
		}

		commentListView = (PullToRefreshListView) view
				.findViewById(R.id.commentListView);
		commentListView.setPullLoadEnabled(true);
		commentListView.setScrollLoadEnabled(false);
		commentListView.getRefreshableView().setCacheColorHint(
				Color.parseColor("#F2F2F2"));
		commentListView.getRefreshableView().setDivider(null);
		commentListView.getRefreshableView().setDividerHeight(0);
		commentListView.getRefreshableView().setAdapter(adapter);
		commentListView.getRefreshableView().setFadingEdgeLength(0);
		commentListView.setIsLastPage(isLastPage());

		initListener();

		// An empty list loads at once. Otherwise a pending reload() request runs after a longer
		// delay, and the flag is cleared so it runs only once.
		if (commentList.size() == 0) {
			commentListView.doPullRefreshing(true, 500);
		} else if (shouldReload) {
			commentListView.doPullRefreshing(true, 1500L);
			shouldReload = false;
		}

		return view;
	}

	boolean shouldReload = false;

	/**
	 * If refreshNow is false or no view exists yet, only the flag is set, and the next
	 * onCreateView does the refresh.
	 */
	public void reload(boolean refreshNow) {
		shouldReload = true;
		if (refreshNow && commentListView != null) {
			commentListView.doPullRefreshing(true, 500L);
			shouldReload = false;
		}
	}

	/**
	 * 展示更新UI
	 * 
	 */
	public void updateUI() {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 列表为空时重新加载数据
	 */
	@Override
	public void onResume() {
		super.onResume();
		// This retries whenever the fragment resumes with no rows, such as after a first request
		// that failed.
		if (commentList.size() == 0) {
			commentListView.doPullRefreshing(true, 250);
		}
	}

	/**
	 * ListView下拉刷新/上拉加载更多 侦听器
	 */
	public void initListener() {
		// 为ListView设置下拉监听器
		commentListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					/**
					 * 顶部刷新
					 */
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						commentListView.setIsRefreshing();
						initList(true);
					}

					/**
					 * 底部刷新
					 */
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						commentListView.setIsRefreshingPullMore();
						initList(false);
					}
				});
	}

	/**
	 * 刷新数据
	 * 
	 * @param clear 为true，清除list重新加载数据；为false，不清除list加载数据
	 */
	public void initList(final boolean clear) {
		if (!httpRequest.isLoading()) { // 上一次请求未完成时不发起新请求
			// Nothing is requested here, but the refresh animation must still be stopped or the
			// list would stay in its loading state.
			if (channelArticle == null) {
				// 停止刷新动画
				commentListView.stopRefreshing();
				commentListView.setIsLastPage(isLastPage());
				adapter.notifyDataSetChanged();
				return;
			}

			// 设置访问参数
			final int pageNum = clear ? 1 : currentPage + 1;
			Map<String, String> params = new HashMap<String, String>();
			params.put("reportType", reportType);
			params.put("productId", productId);
			params.put("pageNum", pageNum + "");
			params.put("userId",
					AppsSessionCenter.getCurrentMemberId(getActivity()));

			// 缓存读取
			final String relative = "comment/mlist.action";
			// This url, built from the path and these parameters, is the key for the cache read
			// below.
			final String url = httpRequest.toUrl(relative, params);

			// 后台线程：读取缓存数据
			AppsSynCallback.BackgroundCallback backCall = new AppsSynCallback.BackgroundCallback() {
				@Override
				public Object callback() {
					Object result = null;
					// The cache is read only while the list is empty. Otherwise it returns an
					// empty string, so the foreground step goes straight to the network.
					if (commentList.size() == 0) {
						result = AppsCacheManager.defaultManager()
								.getJsonFromCache(getActivity(), url, "");
					} else {
						result = "";
					}
					return result;
				}
			};

			// 前台线程：展示缓存数据并请求网络数据
			AppsSynCallback.ForegroundCallback foreCall = new AppsSynCallback.ForegroundCallback() {
				@Override
				public void callback(Object obj) {
					// Cached rows are parsed with clear on and save off, so they fill the empty
					// list and are not written back. The network result then replaces or extends
					// them according to the caller's clear flag.
					if (obj != null) {
						String json = (String) obj;
						if (!AppsCommonUtil.stringIsEmpty(json)) {
							// 缓存中存在数据，则加载缓存数据并展示
							parseListJson(true, url, json, pageNum, false);
						}
					}

					/*
					 * 获取网络数据
					 */
					httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
						@Override
						public void httpRequestDidFinish(
								AppsHttpRequest request, String action,
								String responseData, String key) {
							// Save is on here, so each successful response rewrites the cache for
							// this page.
							parseListJson(clear, request.absoluteUrl, responseData,
									pageNum, true);
						}

						@Override
						public void httpRequestDidFail(
								AppsHttpRequest request, String action,
								String key) {
							// On failure the rows stay as they are, and only the refresh state and
							// last-page flag are reset.
							commentListView.stopRefreshing();
							commentListView.setIsLastPage(isLastPage());
							adapter.notifyDataSetChanged();
						}
					}, relative, params, relative);
				}
			};

			AppsSynCallback.call(backCall, foreCall);
		}
	}

	/**
	 * 解析列表数据并展示
	 * 
	 * @param clear 为true，清除list重新加载数据；为false，不清除list
	 * @param url 当前的绝对url，存储缓存index
	 * @param json 加载的数据
	 * @param pageNum 加载的页数，存储缓存index
	 * @param save 是否进行缓存，true，缓存；false，不缓存
	 */
	public void parseListJson(final boolean clear, final String url,
			final String json, final int pageNum, final boolean save) {
		// 后台线程
		AppsSynCallback.BackgroundCallback backCall = new AppsSynCallback.BackgroundCallback() {
			@Override
			public Object callback() {
				// If this returns null, the foreground step skips the list update but still stops
				// the animation.
				return AppsArticle.toPageList(json);
			}
		};
		// 前台线程，UI改变等操作，将读取到的json数据渲染到UI组件上
		AppsSynCallback.ForegroundCallback foreCall = new AppsSynCallback.ForegroundCallback() {
			@Override
			public void callback(Object obj) {
				if (obj != null) {
					try {
						// 前台线程调用后台线程,保存数据到缓存中
						if (save) {
							// The cache write runs as its own background call with no foreground
							// step, so rendering does not wait for it.
							AppsSynCallback.BackgroundCallback saveCall = new AppsSynCallback.BackgroundCallback() {
								@Override
								public Object callback() {
									AppsCacheManager.defaultManager().save(
											getActivity(), url, "", json,
											pageNum);
									return null;
								}
							};
							AppsSynCallback.call(saveCall, null);
						}

						// The result must be a map whose "list" entry is a map holding "pageList".
						// A missing entry throws, and the error is caught and printed, so no rows
						// are added.
						Map<String, Object> result = (Map<String, Object>) obj;
						Map<String, Object> list = (Map<String, Object>) result
								.get("list");
						List<AppsArticle> articles = (List<AppsArticle>) list
								.get("pageList");
						// 提取分页信息
						filterPageInfo(result);

						// With clear set, this page replaces every row; without it, the page is
						// appended after the rows already loaded.
						if (clear) {
							commentList.clear();
						}
						commentList.addAll(articles);
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// 停止动画
				commentListView.stopRefreshing();
				// This runs whether or not parsing succeeded, so the pull state is always
				// released.
				commentListView.setIsLastPage(isLastPage());
			}
		};

		AppsSynCallback.call(backCall, foreCall);
	}
}
