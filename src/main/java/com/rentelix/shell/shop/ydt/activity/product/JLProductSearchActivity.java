/*
 * A product search screen: a typed keyword drives paged requests to "product/mlist.action", whose
 * results fill a pull-to-refresh list. submit checks the keyword, stores it in currentKeyword and
 * starts a pull-down refresh, whose listener calls initList(true) for page 1, while a pull-up
 * calls initList(false) for the next page. initList first shows cached JSON while the list is
 * empty, then posts the request. parseListJson parses off the main thread, replaces or extends
 * productList, which the adapter displays, and caches only network answers. Tapping a row opens
 * its detail screen, and an OK return bumps that row's voted count.
 */
package com.rentelix.shell.shop.ydt.activity.product;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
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

public class JLProductSearchActivity extends AppsRootActivity {

	private PullToRefreshListView project_list_view;
	private JLProductListViewAdapter adapter;
	/**
	 * Rows the adapter shows; every change here is followed by adapter.notifyDataSetChanged() so
	 * the list view matches.
	 */
	private List<AppsArticle> productList = new ArrayList<AppsArticle>();
	
	private LinearLayout nav_submitButton_layout;
	private TextView no_data_text_view;
	private EditText searchEditText;
	/**
	 * Sent as searchKey on every page request, and set only by submit.
	 */
	private String currentKeyword = "";
	
	/**
	 * The row last opened, kept so onActivityResult can update that same object.
	 */
	private AppsArticle currentClickArticle = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_search);
		initBackListener(false);
		initView();
		initListener();
	}

	private void initView() {
		if (adapter == null) {
			adapter = new JLProductListViewAdapter(this, 0, 0, productList);
		}
		project_list_view = (PullToRefreshListView) super.findViewById(R.id.project_list_view);
		// Pulling up past the last row asks for the next page; reaching the bottom by scrolling
		// alone does not.
		project_list_view.setPullLoadEnabled(true);  //允许上拉加载
		project_list_view.setScrollLoadEnabled(false);  //禁止 滚动加载
		project_list_view.getRefreshableView().setCacheColorHint(Color.parseColor("#000000"));
		project_list_view.getRefreshableView().setDivider(null);
		project_list_view.getRefreshableView().setDividerHeight(0);
		project_list_view.getRefreshableView().setAdapter(adapter);
		project_list_view.getRefreshableView().setFadingEdgeLength(0);
		project_list_view.setIsLastPage(isLastPage());
		
		nav_submitButton_layout = AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.nav_submitButton_layout);
		no_data_text_view = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.no_data_text_view);
		searchEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.searchEditText);
		searchEditText.setHintTextColor(this.getResources().getColor(R.color.lightGray));
	}

	public void initListener() {
		nav_submitButton_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the button for 1000 ms keeps a double tap from starting two searches.
				AppsCommonUtil.disableViewForAWhile(v, 1000);
				submit();
			}
		});
		
		project_list_view.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				AppsArticle article = productList.get(position);
				Intent intent = new Intent(JLProductSearchActivity.this, JLProductDetailActivity.class);
				intent.putExtra("productId", article.getId());
				// Request code 1234 is the one onActivityResult checks for.
				startActivityForResult(intent, 1234);
				currentClickArticle = article;
			}
		});
		
		project_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down always reloads from page 1 and replaces the rows.
				project_list_view.setIsRefreshing();
				initList(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up asks for the page after the inherited currentPage and appends it.
				project_list_view.setIsRefreshingPullMore();
				initList(false);
			}
			
		});
		
		project_list_view.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
		});
		
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
				boolean handled = false;  
	            // Only the keyboard's search key submits; other actions return false so default
	            // handling goes on.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	            	submit();
	                handled = true;  
	            }  
	            return handled;  
	        }
	    });
	}
	
	
	public void submit() {
		String keyword = searchEditText.getText().toString().trim();
		// The keyword is trimmed first, so input of only spaces also gets the prompt.
		if (AppsCommonUtil.stringIsEmpty(keyword)) {
			AppsToast.toast(this, Toast.LENGTH_SHORT, "请输入关键字");
		} else {
			// A new keyword empties the list at once so old results are not shown under it, and
			// drops the answer still awaited for the old one. Repeating the same keyword keeps the
			// rows and only refreshes.
			if (!AppsCommonUtil.isEqual(currentKeyword, keyword)) {
				productList.clear();
				adapter.notifyDataSetChanged();
				httpRequest.cancelRequest();
			}
			AppsCommonUtil.hideKeyboard(this, searchEditText.getWindowToken());
			currentKeyword = keyword;
			// Starts the pull-down refresh after 250 ms; its listener runs initList(true) with the
			// keyword stored just above.
			project_list_view.doPullRefreshing(true, 250);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void initList(final boolean clear) {
		// While a request is in flight, further pulls for more are ignored so two pages cannot
		// load at once; a refresh (a search) goes ahead and replaces it.
		if (clear || !httpRequest.isLoading()) {
			// For example, with currentPage 2 a pull-up asks for page 3, while a refresh always
			// asks for page 1.
			int page = currentPage + 1;
			if (clear) {
				page = 1;
			}
			final int pageNum = page;
			final HashMap<String, String> params = new HashMap<String, String>();
			params.put("pageNum", pageNum + "");
			// With no signed-in member id, "0" is sent as the userId.
			params.put("userId", AppsCommonUtil.stringIsEmpty(AppsSessionCenter.getCurrentMemberId(JLProductSearchActivity.this)) ? "0" : AppsSessionCenter.getCurrentMemberId(JLProductSearchActivity.this));
			params.put("smallTypeId", "");
			params.put("smallBrandId", "");
			params.put("searchKey", currentKeyword);
			// The URL built from these same params serves as the cache key for both reading and
			// saving.
			final String url = httpRequest.toUrl("product/mlist.action", params);
			// show cached results first while the list is still empty
			AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
				@Override
				public Object callback() {
					// Cache is read only when nothing is shown yet; returning "" makes the
					// foreground step skip the cached pass.
					if (productList.size() == 0) {
						String json = AppsCacheManager.defaultManager().getJsonFromCache(JLProductSearchActivity.this, url, "");
						return json;
					} else {
						return "";
					}
				}
			}, new AppsSynCallback.ForegroundCallback() {
				@Override
				public void callback(Object result) {
					if (result != null) {
						String json = result.toString();
						if (!AppsCommonUtil.stringIsEmpty(json)) {
							// The cached pass replaces the rows and passes save=false, so the
							// cache is not rewritten with its own copy.
							parseListJson(true, url, json, pageNum, false);
						}
					}
					httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
						@Override
						public void httpRequestDidFinish(AppsHttpRequest request, String action, String responseData, String key) {
							// The network answer keeps the caller's clear flag, so a page-2 reply
							// appends, and save=true so it is cached.
							parseListJson(clear, request.absoluteUrl, responseData, pageNum, true);
						}
						@Override
						public void httpRequestDidFail(AppsHttpRequest httpRequest, String status, String message) {
							// On failure cached rows stay; the network message appears only if the
							// list is still empty.
							project_list_view.stopRefreshing();
							project_list_view.setIsLastPage(isLastPage());
							adapter.notifyDataSetChanged();
							
							if (productList.size() == 0) {
								no_data_text_view.setText("网络不顺畅，请检查网络");
								no_data_text_view.setVisibility(View.VISIBLE);
							} else {
								no_data_text_view.setVisibility(View.GONE);
							}
						}
					}, "product/mlist.action", params, "product/mlist.action");
				}
			});
		}
	}
	
	public void parseListJson(final boolean clear, final String url, final String json, final int pageNum, final boolean save) {
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
			@Override
			public Object callback() {
				// Parsing runs in the background; the cast map is read on the main thread below.
				Map<String, Object> resultMap = AppsArticle.toPageList(json);
				return resultMap;
			}
		}, new AppsSynCallback.ForegroundCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void callback(Object result) {
				if (result != null) {
					try {
						// Only network answers reach the cache, stored under the URL with their
						// page number.
						if (save) {
							AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
								@Override
								public Object callback() {
									AppsCacheManager.defaultManager().save(JLProductSearchActivity.this, url, "", json, pageNum);
									return null;
								}
							}, null);
						}
						Map<String, Object> resultMap = (Map<String, Object>) result;
						Map<String, Object> pageMap = (Map<String, Object>)resultMap.get("list");
						Map<String, String> filterMap = (Map<String, String>)resultMap.get("param");
						// The page map goes to the inherited filterPageInfo before isLastPage() is
						// read further down.
						filterPageInfo(pageMap);
						List<AppsArticle> list = (List<AppsArticle>)pageMap.get("pageList");
						// A refresh replaces the rows; a pull-up adds the new page under them.
						if (clear) {
							productList.clear();
						}
						productList.addAll(list);
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				project_list_view.stopRefreshing();
				project_list_view.setIsLastPage(isLastPage());
				// "Nothing found" is shown only after the network has answered; the cached pass
				// just hides the message when rows exist, so an empty cache does not show it
				// early.
				if (save) {
					if (productList.size() == 0) {
						no_data_text_view.setText("没有找到你要的信息");
						no_data_text_view.setVisibility(View.VISIBLE);
					} else {
						no_data_text_view.setVisibility(View.GONE);
					}
				} else {
					if (productList.size() > 0) {
						no_data_text_view.setVisibility(View.GONE);
					}
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 1234) {
			if (productList.size() > 0 && currentClickArticle != null) {
				// The count is stored as text: "4" becomes "5", and a value that cannot be read as
				// a number starts from the fallback 0 and becomes "1".
				int votedCount = AppsCommonUtil.objToInt(currentClickArticle.getIsvotedCount(), 0);
				currentClickArticle.setIsvotedCount((votedCount + 1) + "");
				adapter.notifyDataSetChanged();
			}
		}
	}
}
