/*
 * Shows a pull-to-refresh list of products fetched page by page from "product/mlist.action".
 * onCreate reads parentArticle, title and filter from the intent extras, then builds the views and
 * listeners; onResume triggers a pull-refresh while the list is still empty. A pull-down calls
 * initList(true) and a pull-up calls initList(false); initList shows cached JSON for an empty
 * list, then posts the request, and parseListJson parses it in the background before replacing or
 * extending productList on the UI thread. Sort taps and the filter screen's result change the
 * sort, price and tag fields that initList sends, then refresh from page 1.
 */
package com.rentelix.shell.shop.ydt.activity.product;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.activity.base.AppsRootActivity;
import apps.common.AppsCacheManager;
import apps.common.AppsSessionCenter;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JLProductListViewActivity extends AppsRootActivity {

	private PullToRefreshListView	productListView;

	/**
	 * The same list is handed to the adapter at construction; rows are cleared or appended here
	 * and then notifyDataSetChanged is called, so the list view and productList stay in step.
	 */
	private List<AppsArticle>		productList	= new ArrayList<AppsArticle>();
	private JLProductListViewAdapter	adapter;

	private AppsArticle				parentArticle;
	private String					title;
	/**
	 * Taken from the "filter" extra and 0 when absent. A value of 1 shows the sort bar and the
	 * filter button; 2, 3 and 4 each select a different request parameter in initList, and every
	 * other value sends the brand, sort, tag and price parameters.
	 */
	private int						filter;

	private LinearLayout			navRightLayout;
	private LinearLayout			sortRootLayout;
	private RelativeLayout			sortLayout1;
	private RelativeLayout			sortLayout2;
	private RelativeLayout			sortLayout3;
	private TextView				sortTextView1;
	private TextView				sortTextView2;
	private TextView				sortTextView3;
	private ImageView				sortShangImageView1;
	private ImageView				sortShangImageView2;
	private ImageView				sortShangImageView3;
	private ImageView				sortXiaImageView1;
	private ImageView				sortXiaImageView2;
	private ImageView				sortXiaImageView3;

	/**
	 * Each of the three sort strings ends up "1", "0" or ""; after showSortFlag runs, only the
	 * chosen column's string is non-empty and the other two are "". Until initView runs,
	 * salesCountSort and marketPriceSort are null.
	 */
	private String					salesCountSort;
	private String					marketPriceSort;
	private String					createDateSort	= "";
	/**
	 * These hold the filter screen's result and are sent only in initList's default branch; an
	 * empty string is sent until that screen returns.
	 */
	private String					minPrice		= "";
	private String					maxPrice		= "";
	private String					productTagIds	= "";

	/**
	 * Collects the "param" map of every parsed response through putAll, so later responses
	 * overwrite keys from earlier ones. It is passed to the filter screen as "tagMap".
	 */
	private Map<String, Object>		filterMap		= new HashMap<String, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_list);

		// Without extras, title and parentArticle stay null and filter stays 0; when title is
		// empty, the navigation title comes from parentArticle instead.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().get("parentArticle") != null) {
				parentArticle = (AppsArticle) getIntent().getExtras()
						.get("parentArticle");
			}
			if (getIntent().getExtras().get("title") != null) {
				title = (String) getIntent().getExtras().get("title");
			}
			if (getIntent().getExtras().get("filter") != null) {
				// The cast needs the extra to have been stored as an int.
				filter = (Integer) getIntent().getExtras().get("filter");
			}
		}

		setNavigationBarTitle(AppsCommonUtil.stringIsEmpty(title) ? parentArticle
				.getTitle() : title);
		initBackListener(false);
		initView();
		initListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes only while nothing is loaded, so coming back from a detail screen keeps the
		// current rows and scroll position.
		if ((productList.size()) == 0) {
			productListView.doPullRefreshing(true, 500);
		}
	}

	private void initView() {
		if (adapter == null) {
			adapter = new JLProductListViewAdapter(this, 0, 0, productList);
		}
		productListView = (PullToRefreshListView) AppsUIFactory
				.defaultFactory().findViewById(this, R.id.product_list_view);
		productListView.setScrollLoadEnabled(false);
		productListView.getRefreshableView().setCacheColorHint(
				Color.parseColor("#F2F2F2"));
		productListView.getRefreshableView().setDivider(null);
		productListView.getRefreshableView().setDividerHeight(0);
		productListView.getRefreshableView().setAdapter(adapter);
		productListView.getRefreshableView().setFadingEdgeLength(0);
		productListView.setIsLastPage(this.isLastPage());

		navRightLayout = AppsUIFactory.defaultFactory()
				.findLinearLayoutById(this, R.id.nav_rightButton_layout);

		sortRootLayout = AppsUIFactory.defaultFactory()
				.findLinearLayoutById(this, R.id.sortRootLayout);
		sortLayout1 = AppsUIFactory.defaultFactory().findRelativeLayoutById(
				this, R.id.sortLayout1);
		sortLayout2 = AppsUIFactory.defaultFactory().findRelativeLayoutById(
				this, R.id.sortLayout2);
		sortLayout3 = AppsUIFactory.defaultFactory().findRelativeLayoutById(
				this, R.id.sortLayout3);
		sortTextView1 = AppsUIFactory.defaultFactory().findTextViewById(this,
				R.id.sortTextView1);
		sortTextView2 = AppsUIFactory.defaultFactory().findTextViewById(this,
				R.id.sortTextView2);
		sortTextView3 = AppsUIFactory.defaultFactory().findTextViewById(this,
				R.id.sortTextView3);
		sortShangImageView1 = AppsUIFactory.defaultFactory().findImageViewById(
				this, R.id.sortShangImageView1);
		sortShangImageView2 = AppsUIFactory.defaultFactory().findImageViewById(
				this, R.id.sortShangImageView2);
		sortShangImageView3 = AppsUIFactory.defaultFactory().findImageViewById(
				this, R.id.sortShangImageView3);
		sortXiaImageView1 = AppsUIFactory.defaultFactory().findImageViewById(
				this, R.id.sortXiaImageView1);
		sortXiaImageView2 = AppsUIFactory.defaultFactory().findImageViewById(
				this, R.id.sortXiaImageView2);
		sortXiaImageView3 = AppsUIFactory.defaultFactory().findImageViewById(
				this, R.id.sortXiaImageView3);

		// The sort bar and the filter button appear only for filter 1; for other filters their
		// sort fields are still sent in the default branch but cannot be changed.
		if (filter == 1) {
			sortRootLayout.setVisibility(View.VISIBLE);
			navRightLayout.setVisibility(View.VISIBLE);
		} else {
			sortRootLayout.setVisibility(View.GONE);
			navRightLayout.setVisibility(View.GONE);
		}

		// Starts with the sales column selected; this also sets the price and date sort strings to
		// "".
		this.showSortFlag(true, false, false);
	}

	/**
	 * Exactly one flag must be true, and any other combination changes nothing. The chosen
	 * column's string flips: 0 becomes "1" with the up arrow highlighted, 1 becomes "0" with the
	 * down arrow highlighted, and any other value becomes "0". For example, tapping price when
	 * marketPriceSort is "1" gives "0", and tapping again gives "1". The other two columns get
	 * grey text, plain arrows and "" sort strings.
	 */
	public void showSortFlag(boolean clickSales, boolean clickMarket,
			boolean clickCreate) {
		if (!clickMarket && clickSales && !clickCreate) {
			// 销量
			if (AppsCommonUtil.objToInt(salesCountSort) == 0) {
				salesCountSort = "1";
				sortShangImageView1.setBackgroundResource(R.drawable.icon_shang_down);
				sortXiaImageView1.setBackgroundResource(R.drawable.icon_xia);
			} else if (AppsCommonUtil.objToInt(salesCountSort) == 1) {
				salesCountSort = "0";
				sortShangImageView1.setBackgroundResource(R.drawable.icon_shang);
				sortXiaImageView1.setBackgroundResource(R.drawable.icon_xia_down);
			} else {
				salesCountSort = "0";
				sortShangImageView1.setBackgroundResource(R.drawable.icon_shang);
				sortXiaImageView1.setBackgroundResource(R.drawable.icon_xia_down);
			}
			sortTextView1.setTextColor(this.getResources().getColor(
					R.color.apps_base_text_red_and_lightgray_selector));
			sortTextView2.setTextColor(this.getResources().getColor(
					R.color.apps_base_text_darkgray_and_lightgray_selector));
			sortTextView3.setTextColor(this.getResources().getColor(
					R.color.apps_base_text_darkgray_and_lightgray_selector));
			sortShangImageView2.setBackgroundResource(R.drawable.icon_shang);
			sortXiaImageView2.setBackgroundResource(R.drawable.icon_xia);
			sortShangImageView3.setBackgroundResource(R.drawable.icon_shang);
			sortXiaImageView3.setBackgroundResource(R.drawable.icon_xia);
			marketPriceSort = "";
			createDateSort = "";
		} else if (clickMarket && !clickSales && !clickCreate) {
			// 价格
			if (AppsCommonUtil.objToInt(marketPriceSort) == 0) {
				marketPriceSort = "1";
				sortShangImageView2.setBackgroundResource(R.drawable.icon_shang_down);
				sortXiaImageView2.setBackgroundResource(R.drawable.icon_xia);
			} else if (AppsCommonUtil.objToInt(marketPriceSort) == 1) {
				marketPriceSort = "0";
				sortShangImageView2.setBackgroundResource(R.drawable.icon_shang);
				sortXiaImageView2.setBackgroundResource(R.drawable.icon_xia_down);
			} else {
				marketPriceSort = "0";
				sortShangImageView2.setBackgroundResource(R.drawable.icon_shang);
				sortXiaImageView2.setBackgroundResource(R.drawable.icon_xia_down);
			}
			sortTextView1.setTextColor(this.getResources().getColor(
					R.color.apps_base_text_darkgray_and_lightgray_selector));
			sortTextView2.setTextColor(this.getResources().getColor(
					R.color.apps_base_text_red_and_lightgray_selector));
			sortTextView3.setTextColor(this.getResources().getColor(
					R.color.apps_base_text_darkgray_and_lightgray_selector));
			sortShangImageView1.setBackgroundResource(R.drawable.icon_shang);
			sortXiaImageView1.setBackgroundResource(R.drawable.icon_xia);
			sortShangImageView3.setBackgroundResource(R.drawable.icon_shang);
			sortXiaImageView3.setBackgroundResource(R.drawable.icon_xia);
			salesCountSort = "";
			createDateSort = "";
		} else if (!clickMarket && !clickSales && clickCreate) {
			// 最新
			if (AppsCommonUtil.objToInt(createDateSort) == 0) {
				createDateSort = "1";
				sortShangImageView3.setBackgroundResource(R.drawable.icon_shang_down);
				sortXiaImageView3.setBackgroundResource(R.drawable.icon_xia);
			} else if (AppsCommonUtil.objToInt(createDateSort) == 1) {
				createDateSort = "0";
				sortShangImageView3.setBackgroundResource(R.drawable.icon_shang);
				sortXiaImageView3.setBackgroundResource(R.drawable.icon_xia_down);
			} else {
				createDateSort = "0";
				sortShangImageView3.setBackgroundResource(R.drawable.icon_shang);
				sortXiaImageView3.setBackgroundResource(R.drawable.icon_xia_down);
			}
			sortTextView1.setTextColor(this.getResources().getColor(
					R.color.apps_base_text_darkgray_and_lightgray_selector));
			sortTextView2.setTextColor(this.getResources().getColor(
					R.color.apps_base_text_darkgray_and_lightgray_selector));
			sortTextView3.setTextColor(this.getResources().getColor(
					R.color.apps_base_text_red_and_lightgray_selector));
			sortShangImageView1.setBackgroundResource(R.drawable.icon_shang);
			sortXiaImageView1.setBackgroundResource(R.drawable.icon_xia);
			sortShangImageView2.setBackgroundResource(R.drawable.icon_shang);
			sortXiaImageView2.setBackgroundResource(R.drawable.icon_xia);
			marketPriceSort = "";
			salesCountSort = "";
		}
	}

	boolean	shouldReload = false;

	/**
	 * With refreshNow true it starts a pull-refresh straight away and clears shouldReload; with
	 * false it only leaves the flag set.
	 */
	public void reload(boolean refreshNow) {
		shouldReload = true;
		if (refreshNow) {
			productListView.doPullRefreshing(true, 500);
			shouldReload = false;
		}
	}

	private void initListener() {
		// The filter screen is opened with request code 1000, and onActivityResult matches on that
		// code to read its price range and tag ids.
		navRightLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(JLProductListViewActivity.this,
						JLProductFilterActivity.class);
				intent.putExtra("tagMap", (Serializable) filterMap);
				startActivityForResult(intent, 1000);
			}
		});

		productListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down reloads page 1 and replaces the rows; pull-up requests the
						// next page and appends it.
						productListView.setIsRefreshing();
						initList(true);
					}

					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						productListView.setIsRefreshingPullMore();
						initList(false);
					}
				});

		productListView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Opening a product requires checkLogin to return true; the tapped
						// position indexes productList directly to find the product id.
						if (AppsSessionCenter.checkLogin(
								JLProductListViewActivity.this, false, false)) {
							AppsArticle article = productList.get(position);
							Intent intent = new Intent(
									JLProductListViewActivity.this,
									JLProductDetailActivity.class);
							intent.putExtra("productId", article.getId());
							JLProductListViewActivity.this
									.startActivity(intent);
						}
					}
				});

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				// Each sort tap toggles that column's direction and then refreshes, so results
				// restart from page 1 under the new order.
				if (v == sortLayout1) {
					showSortFlag(true, false, false);
					reload(true);
				} else if (v == sortLayout2) {
					showSortFlag(false, true, false);
					reload(true);
				} else if (v == sortLayout3) {
					showSortFlag(false, false, true);
					reload(true);
				}
			}
		};
		sortLayout1.setOnClickListener(listener);
		sortLayout2.setOnClickListener(listener);
		sortLayout3.setOnClickListener(listener);
	}

	/**
	 * @param clear
	 *            true-currentPage=1
	 */
	private void initList(final boolean clear) {
		// Nothing is sent while httpRequest is still loading, so a second pull during a request is
		// dropped instead of fetching a page twice. The page number is one past currentPage, or 1
		// when clear is set: for example, with currentPage at 2, a pull-up asks for 3 and a
		// pull-down asks for 1.
		if (!this.httpRequest.isLoading()) {
			int page = this.currentPage + 1;
			if (clear) {
				page = 1;
			}

			Map<String, String> params = new HashMap<String, String>();
			// Guests are sent userId "0".
			if (AppsSessionCenter.isLogin(this)) {
				params.put("userId", AppsSessionCenter.getCurrentMemberId(this));
			}else {
				params.put("userId", "0");
			}
			params.put("pageNum", String.valueOf(page));

			// Filter 2 sends the parent's id as isAdvert1 and filter 3 sends it as isAdvert2;
			// filter 4 sends isOrder=1 with no parent id. Every other filter sends the parent as
			// smallBrandId along with the sort strings, tag ids and price range.
			if (filter == 2) {
				params.put("isAdvert1", parentArticle.getId());
			} else if (filter == 3) {
				params.put("isAdvert2", parentArticle.getId());
			}else if (filter == 4) {
				params.put("isOrder", "1");
			} else {
				params.put("smallBrandId", parentArticle.getId());
				params.put("marketPriceSort", marketPriceSort);
				params.put("salesCountSort", salesCountSort);
				params.put("createDateSort", createDateSort);
				params.put("productTagIds", productTagIds);
				params.put("minPrice", minPrice);
				params.put("maxPrice", maxPrice);
			}

			// pageNum is copied into a final variable so the callbacks can use it; url is built
			// from the same params and serves as the key for the cache lookup.
			final int pageNum = page;
			final String url = httpRequest
					.toUrl("product/mlist.action", params);
			AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
				public Object callback() {
					// The cache is read only when the list is empty, so a first screen shows
					// stored data before the network answers. Otherwise "" is returned and the
					// cache step is skipped; the request is posted either way.
					if (productList.size() == 0) {
						return AppsCacheManager.defaultManager()
								.getJsonFromCache(
										JLProductListViewActivity.this, url, "");
					} else {
						return "";
					}
				}
			}, new AppsSynCallback.ForegroundCallback() {
				public void callback(Object obj) {
					if (obj != null) {
						final String json = (String) obj;
						if (!AppsCommonUtil.stringIsEmpty(json)) {
							// Cached JSON is parsed with clear=true so it replaces the rows, and
							// with save=false so it is not written back to the cache.
							parseListJson(true, url, json, pageNum, false);
						}
					}
					httpRequest
							.post(new AppsHttpRequest.AppsHttpRequestListener() {
								public void httpRequestDidFinish(
										final AppsHttpRequest request,
										String action, String responseData,
										String key) {
									// The network response is parsed with the caller's clear flag
									// and saved under the request's absoluteUrl.
									parseListJson(clear,
											request.absoluteUrl, responseData, pageNum,
											true);
								}

								public void httpRequestDidFail(
										AppsHttpRequest request, String action,
										String key) {
									// On failure the spinner stops and the rows already loaded are
									// kept.
									productListView.stopRefreshing();
									productListView
											.setIsLastPage(isLastPage());
									adapter.notifyDataSetChanged();
								}
							}, "product/mlist.action", params,
									"product/mlist.action");
				}
			});
		}
	}

	@SuppressWarnings("unchecked")
	public void parseListJson(final boolean clear, final String url,
			final String json, final int pageNum, final boolean save) {
		// AppsArticle.toPageList runs off the UI thread. Its result is expected to be a map
		// holding "list", a map with "pageList" and paging data, and "param". Any exception in the
		// foreground step is printed and leaves the rows as they were. The spinner is stopped and
		// the last-page state updated even when obj is null or parsing throws.
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
			public Object callback() {
				Map<String, Object> result = AppsArticle.toPageList(json);
				return result;
			}
		}, new AppsSynCallback.ForegroundCallback() {
			public void callback(final Object obj) {
				if (obj != null) {
					try {
						if (save) {
							// The cache write runs as its own background task with no foreground
							// callback and is keyed by url and pageNum.
							AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
								public Object callback() {
									AppsCacheManager.defaultManager().save(
											JLProductListViewActivity.this, url,
											"", json, pageNum);
									return null;
								}
							}, null);
						}

						Map<String, Object> result = (Map<String, Object>) obj;
						Map<String, Object> mapList = (Map<String, Object>) result
								.get("list");

						Map<String, Object> paramMap = (Map<String, Object>) result
								.get("param");
						filterMap.putAll(paramMap);

						List<AppsArticle> pageList = (List<AppsArticle>) (mapList
								.get("pageList"));
						// Rows are cleared only after "list" and "param" have been read, so a
						// response that fails before this point does not wipe the current list.
						if (clear) {
							productList.clear();
						}
						productList.addAll(pageList);
						// The "list" map is handed to filterPageInfo before isLastPage() is read
						// below.
						filterPageInfo(mapList);
						adapter.notifyDataSetChanged();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				productListView.stopRefreshing();
				productListView.setIsLastPage(isLastPage());
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Request code 1000 is the filter screen. Its price range and tag ids replace the
			// stored ones, and the list refreshes from page 1 while the current sort column and
			// direction are kept.
			if (requestCode == 1000) {
				minPrice = (String) data.getExtras().get("minPrice");
				maxPrice = (String) data.getExtras().get("maxPrice");
				productTagIds = (String) data.getExtras().get("productTagIds");
				productListView.doPullRefreshing(true, 500);
			}
		}
	}
}
