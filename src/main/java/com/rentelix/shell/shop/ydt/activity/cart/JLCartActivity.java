/*
 * Drives the shopping-cart tab. Cart items are fetched page by page into productList, which is
 * framed by an empty placeholder at index 0 and another at the end, so a size of 2 or less means
 * no products and brings up noProductLayout. The adapter is built on productList and keeps a
 * selection map keyed by product ID; its item callbacks toggle selection, delete items through
 * shopcart/mdelete.action, open quantity editing or product detail, and hand the selected items to
 * order confirmation. List loads use the inherited httpRequest and deletes use
 * operationHttpRequest, and each one ignores new calls while its own request is loading.
 */
package com.rentelix.shell.shop.ydt.activity.cart;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import apps.activity.base.AppsMainRootActivity;
import apps.common.AppsSenderQueue;
import apps.common.AppsSessionCenter;
import apps.filter.AppsReviseNumActivity;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.views.AppsToast;
import apps.views.CustomDialog;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.order.JLOrderAffirmActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductDetailActivity;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JLCartActivity extends AppsMainRootActivity {

	private PullToRefreshListView cartListView;
	private JLCartListViewAdapter adapter;
	/**
	 * The adapter is built with this list and notified after in-place changes; real products sit
	 * between the placeholder at index 0 and the one at the end.
	 */
	private List<AppsArticle> productList = new ArrayList<AppsArticle>();
	private Button buyButton;
	private RelativeLayout noProductLayout;
	/**
	 * Kept apart from httpRequest so a delete is not blocked by a list load that is still in
	 * progress, and the reverse.
	 */
	private AppsHttpRequest operationHttpRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true);
		super.setContentView(R.layout.activity_tab_cart);
		this.setNavigationBarTitle("购物车");
		operationHttpRequest = new AppsHttpRequest(this);
		initView();
		initListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		// At size 2 or less the list holds only placeholders, or has never been loaded, so a
		// visible pull refresh is started; otherwise the first page is reloaded quietly.
		if (productList.size() <= 2)
			cartListView.doPullRefreshing(true, 500);
		else
			initList(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/** 子模块监听切换 */
	@Override
	public void onActivityResume() {
		super.onActivityResume();
		// Applies the same reload rule when the cart tab becomes active again.
		if (productList.size() <= 2)
			cartListView.doPullRefreshing(true, 500);
		else
			initList(true);
	}

	@Override
	public void onActivityPause() {
		super.onActivityPause();
	}

	private void initView() {
		if (adapter == null) {
			adapter = new JLCartListViewAdapter(this, 0, 0, productList);
		}
		cartListView = (PullToRefreshListView) AppsUIFactory.defaultFactory()
				.findViewById(this, R.id.cart_list_view);
		// With scroll loading off, more pages are fetched only by pulling up.
		cartListView.setScrollLoadEnabled(false);
		cartListView.getRefreshableView().setCacheColorHint(
				Color.parseColor("#F2F2F2"));
		cartListView.getRefreshableView().setDivider(null);
		cartListView.getRefreshableView().setDividerHeight(0);
		cartListView.getRefreshableView().setAdapter(adapter);
		cartListView.getRefreshableView().setFadingEdgeLength(0);
		cartListView.setIsLastPage(isLastPage());
		buyButton = AppsUIFactory.defaultFactory().findButtonById(this,
				R.id.buyButton);
		noProductLayout = AppsUIFactory.defaultFactory()
				.findRelativeLayoutById(this, R.id.noProductLayout);
	}

	private void initListener() {
		buyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Broadcasts a tab-switch request with tabIndex 0 instead of starting an activity;
				// the switch is left to whatever receiver listens for this action.
				Intent intent = new Intent("RECEIVE_SELECT_TAB_NOTIFICATION");
				intent.putExtra("tabIndex", 0);
				JLCartActivity.this.sendBroadcast(intent);
			}
		});
		cartListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						cartListView.setIsRefreshing();
						// Pulling down reloads from page 1, and pulling up appends the next page.
						initList(true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						cartListView.setIsRefreshingPullMore();
						initList(false);
					}
				});
		adapter.setListener(new JLCartListViewAdapter.JLCartListViewItemListener() {

			@Override
			public void didClickSelectAll(JLCartListViewAdapter adpater) {
				Map<String, AppsArticle> selectMap = adpater.getSelectMap();
				boolean isSelect = true;
				// The real product count is size minus the two placeholders. Example: with 5
				// entries there are 3 products, so a map of 3 deselects all, while a map of 1
				// selects all.
				if (selectMap.size() == productList.size() - 2) {
					isSelect = false;
				}
				// Starts at 1 and stops before the last index so that both placeholders are
				// skipped.
				for (int i = 1; i < productList.size() - 1; i++) {
					AppsArticle article = productList.get(i);
					if (isSelect)
						selectMap.put(article.getProductId(), article);
					else
						selectMap.remove(article.getProductId());
				}
				adpater.setHasSelect(false);
				adpater.notifyDataSetChanged();
			}

			@Override
			public void didClickSelect(JLCartListViewAdapter adpater,
					AppsArticle dataArticle) {
				Map<String, AppsArticle> selectMap = adpater.getSelectMap();
				// Selection toggles by product ID, so rows that share a product ID share one
				// selection entry.
				if (selectMap.get(dataArticle.getProductId()) != null) {
					selectMap.remove(dataArticle.getProductId());
				} else {
					selectMap.put(dataArticle.getProductId(), dataArticle);
				}
				adpater.notifyDataSetChanged();
			}

			@Override
			public void didClickDelete(JLCartListViewAdapter adapter,
					final AppsArticle dataArticle) {
				CustomDialog.Builder builder = new CustomDialog.Builder(
						JLCartActivity.this);
				builder.setTitle(R.string.prompt);
				builder.setMessage("确定删除该商品？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Sends the cart row ID together with the product ID and shows a
								// loading dialog while the delete runs.
								remove(dataArticle.getId(),
										dataArticle.getProductId(), true);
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
			}

			@Override
			public void didClickChangeCount(JLCartListViewAdapter adapter,
					AppsArticle dataArticle) {
				Intent intent = new Intent(JLCartActivity.this,
						AppsReviseNumActivity.class);
				intent.putExtra("param", dataArticle);
				// Request code 111 is matched in onActivityResult to reload the cart after the
				// quantity changes.
				JLCartActivity.this.startActivityForResult(intent, 111);
			}

			@Override
			public void didClickItemt(JLCartListViewAdapter adapter,
					AppsArticle dataArticle) {
				Intent intent = new Intent(JLCartActivity.this,
						JLProductDetailActivity.class);
				intent.putExtra("productId", dataArticle.getProductId());
				JLCartActivity.this.startActivity(intent);
			}

			@Override
			public void didClickSettle(JLCartListViewAdapter adapter) {
				Map<String, AppsArticle> selectMap = adapter.getSelectMap();
				if (selectMap.size() > 0) {
					List<AppsArticle> settleList = new ArrayList<AppsArticle>();
					// Walking productList rather than the map keeps the settled items in the order
					// they are listed.
					for (AppsArticle article : productList) {
						if (selectMap.get(article.getProductId()) != null)
							settleList.add(article);
					}
					Intent intent = new Intent(JLCartActivity.this,
							JLOrderAffirmActivity.class);
					intent.putExtra("products", (Serializable) settleList);
					AppsArticle dataInfo = AppsSenderQueue.getInstance()
							.getUserInfo(
									AppsSessionCenter
											.getCurrentMemberId(JLCartActivity.this));
					intent.putExtra("dataInfo", dataInfo);
					// There is no branch for 888 in onActivityResult; the list refreshes through
					// onResume when this screen returns.
					JLCartActivity.this.startActivityForResult(intent, 888);
				} else {
					CustomDialog.Builder builder = new CustomDialog.Builder(
							JLCartActivity.this);
					builder.setTitle(R.string.prompt);
					builder.setMessage("请至少选中一件商品");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from quantity editing reloads the list; other results leave it
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 111) {
				initList(true);
			}
		}
	}

	public void remove(final String ids, final String productId,
			final boolean show) {
		// A second delete request made while one is in flight is dropped.
		if (operationHttpRequest.isLoading()) {
			return;
		}
		if (show)
			showLoading2(this, "删除中");
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", ids);
		params.put("productId", productId);
		operationHttpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
			@Override
			public void httpRequestDidFinish(AppsHttpRequest httpRequest,
					String url, final String json, String tag) {
				AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {

					@Override
					public Object callback() {
						AppsArticle article = AppsArticle.toAppsArticle(json);
						return article;
					}
				}, new AppsSynCallback.ForegroundCallback() {

					@Override
					public void callback(Object ret) {
						if (ret != null) {
							try {
								AppsArticle article = (AppsArticle) ret;
								int status = AppsCommonUtil.objToInt(article
										.getStatus());
								// A status of 1 counts as success: a confirmation dialog appears
								// and page 1 is reloaded.
								if (status == 1) {
									CustomDialog.Builder builder = new CustomDialog.Builder(
											JLCartActivity.this);
									builder.setTitle(R.string.prompt);
									builder.setMessage("删除成功");
									builder.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});
									builder.create().show();
									initList(true);
								} else {
									AppsToast.toast(JLCartActivity.this, Toast.LENGTH_SHORT, "删除失败");
								}
								// The check uses the list as it stands now; the reload started
								// above updates it again when its response arrives.
								if (productList.size() <= 2) {
									noProductLayout.setVisibility(View.VISIBLE);
								} else {
									noProductLayout.setVisibility(View.GONE);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						// The loading dialog is stopped whether or not parsing succeeded.
						stopLoading2();
					}
				});
			}

			@Override
			public void httpRequestDidFail(AppsHttpRequest httpRequest,
					String url, String tag) {
				stopLoading2();
				AppsToast.toast(JLCartActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
			}
		}, "shopcart/mdelete.action", params, "shopcart/mdelete.action");
	}

	/**
	 * Removes items from the local list only, without calling the server; when a map is given, its
	 * values are removed and removeArticle is ignored.
	 */
	public void remove(Map<String, AppsArticle> removeMap,
			AppsArticle removeArticle) {
		if (removeMap != null) {
			Set<String> keySet = removeMap.keySet();
			for (String keyId : keySet) {
				AppsArticle article = removeMap.get(keyId);
				productList.remove(article);
			}
		} else if (removeArticle != null) {
			productList.remove(removeArticle);
		}
	}

	private void initList(final boolean clear) {
		// A load that is already in flight turns this call into a no-op, so refreshes never
		// overlap.
		if (httpRequest.isLoading()) {
			return;
		}
		// A full reload asks for page 1, and an append asks for the page after currentPage, which
		// comes from the base class; for example, 2 becomes 3.
		final int pageNum = clear ? 1 : currentPage + 1;
		Map<String, String> params = new HashMap<String, String>();
		params.put("pageNum", pageNum + "");
		params.put("userId",
				AppsSessionCenter.getCurrentMemberId(JLCartActivity.this));
		httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
			@Override
			public void httpRequestDidFinish(AppsHttpRequest httpRequest,
					String url, String json, String tag) {
				parseListJson(clear, httpRequest.absoluteUrl, json, pageNum,
						true);
			}

			@Override
			public void httpRequestDidFail(AppsHttpRequest httpRequest,
					String url, String tag) {
				// On failure the list is left unchanged and only the refresh indicator and
				// last-page state are reset.
				cartListView.stopRefreshing();
				cartListView.setIsLastPage(isLastPage());
				adapter.notifyDataSetChanged();
			}
		}, "shopcart/mlist.action", params, "shopcart/mlist.action");
	}

	public void parseListJson(final boolean clear, final String url,
			final String json, final int pageNum, final boolean save) {
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {

			@Override
			public Object callback() {
				// The parsed map holds a "list" map, which in turn holds the page's items under
				// "pageList".
				Map<String, Object> ret = AppsArticle.toPageList(json);
				return ret;
			}
		}, new AppsSynCallback.ForegroundCallback() {

			@Override
			public void callback(Object ret) {
				if (ret != null) {
					try {
						Map<String, Object> retMap = (Map<String, Object>) ret;
						Map<String, Object> listMap = (Map<String, Object>) retMap
								.get("list");
						List<AppsArticle> pageList = (List<AppsArticle>) listMap
								.get("pageList");

						// Placeholder entries frame the list as header and footer rows
						AppsArticle placeholder = new AppsArticle();
						// Only a full reload rebuilds the placeholders; a later page goes in
						// before the footer placeholder.
						if (clear) {
							productList.clear();
							productList.add(placeholder);
						}
						// On a full reload the items go right after the header placeholder; on an
						// append they go ahead of the footer. Example: for [H,a,b,F] with page
						// [c,d], the index is 3, giving [H,a,b,c,d,F].
						productList.addAll(clear ? productList.size() : productList.size() - 1, pageList);
						if (clear) {
							productList.add(placeholder);
							// Selections of products no longer listed (deleted or ordered) are dropped.
							Set<String> listed = new HashSet<String>();
							for (AppsArticle article : productList)
								listed.add(article.getProductId());
							// Calling retainAll on the key-set view removes the matching entries
							// from the adapter's selection map itself.
							adapter.getSelectMap().keySet().retainAll(listed);
						}
						// The page info is handed to the base class before isLastPage is read
						// below.
						filterPageInfo(listMap);
						adapter.notifyDataSetChanged();
						if (productList.size() <= 2) {
							noProductLayout.setVisibility(View.VISIBLE);
						} else {
							noProductLayout.setVisibility(View.GONE);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// This runs even when parsing returned null, so the refresh indicator always
				// stops.
				cartListView.stopRefreshing();
				cartListView.setIsLastPage(isLastPage());
			}
		});
	}

}
