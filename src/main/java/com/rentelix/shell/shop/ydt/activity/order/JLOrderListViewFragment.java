/*
 * Shows the signed-in user's orders for one pay status as a paged list. Pull-down reloads from
 * page one and pull-up appends the next page. initList builds the query and, while the list is
 * empty, first shows a cached copy of that page before posting to the server. parseListJson then
 * merges the reply into orderList, which the adapter shares. Tapping an order stores it in
 * selectOrder and opens a bottom menu or screen; the chosen row comes back through
 * onActivityResult and leads to logistics, payment, cancellation, receipt confirmation or the
 * product list. A broadcast receiver keeps comment flags and the list current.
 */
package com.rentelix.shell.shop.ydt.activity.order;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import apps.activity.base.AppsRootFragment;
import apps.apliaykit.AppsAlipayClient;
import apps.common.AppsCacheManager;
import apps.common.AppsSessionCenter;
import apps.constants.AppsConfig;
import apps.filter.AppsBottomFilterActivity;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsLog;
import apps.utility.AppsSynCallback;
import apps.views.AppsToast;
import apps.views.CustomDialog;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JLOrderListViewFragment extends AppsRootFragment {
	/**
	 * Must be set before initList runs; while it is null, refreshing only stops the indicator and
	 * sends no request.
	 */
	public AppsArticle channelArticle;

	private PullToRefreshListView orderListView;
	private JLOrderListViewAdapter adapter;
	/**
	 * Used only for list pages, while statusHttpRequest carries cancel and confirm calls. Both
	 * status calls refuse to start while either object is loading, so a status change never
	 * overlaps a list load.
	 */
	private AppsHttpRequest httpRequest = null;
	private AppsHttpRequest statusHttpRequest = null;
	/**
	 * Handed to the adapter by reference, so it is changed in place with clear and addAll and then
	 * followed by notifyDataSetChanged. Each entry map carries an "article" order and its
	 * "productList".
	 */
	private List<Map<String, Object>> orderList = new ArrayList<Map<String, Object>>();
	/**
	 * Set by reload(false) so that the next onCreateView starts a delayed refresh instead of
	 * showing the old rows unchanged.
	 */
	boolean shouldReload = false;
	/**
	 * The row map of the last tapped order, read later by onActivityResult, the confirm dialog
	 * callbacks and the comment broadcast. It stays null until a tap, and the status calls return
	 * early while it is null.
	 */
	private Map<String, Object> selectOrder = null;

	/**
	 * Sent as the payStatus query value and copied into the adapter once, when the adapter is
	 * created, so it must be set before the first onCreateView.
	 */
	private String payStatus;
	
	public void setPayStatus(String payStatus) {
		this.payStatus = payStatus;
	}

	@Override
	public void onCreate(Bundle savedInstanceSate) {
		super.onCreate(savedInstanceSate);

		// Created once per fragment instance rather than per view, so a request in flight and its
		// loading state outlive a recreated view.
		httpRequest = new AppsHttpRequest(getActivity());
		statusHttpRequest = new AppsHttpRequest(getActivity());
		
		// Registered here and unregistered in onDestroy, so broadcasts reach the fragment for its
		// whole lifetime, not only while it is resumed.
		registerCommentSuccessBoradcastReceiver(true);
		registerRefreshSuccessBoradcastReceiver(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		registerCommentSuccessBoradcastReceiver(false);
		registerRefreshSuccessBoradcastReceiver(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_order_list, container, false);
		
		// The adapter is built only once, so a recreated view reattaches the same adapter and
		// keeps the rows already loaded.
		if (adapter == null) {
			adapter = new JLOrderListViewAdapter(this.getActivity(), 0, 0, orderList);
			adapter.setPayStatus(payStatus);
		}
		
		orderListView = (PullToRefreshListView) view.findViewById(R.id.orderListView);
		// The next page loads only on an explicit pull-up, never just by scrolling to the bottom.
		orderListView.setPullLoadEnabled(true);
		orderListView.setScrollLoadEnabled(false);
		orderListView.getRefreshableView().setCacheColorHint(Color.parseColor("#F2F2F2"));
		orderListView.getRefreshableView().setDivider(null);
		orderListView.getRefreshableView().setDividerHeight(0);
		orderListView.getRefreshableView().setAdapter(adapter);
		orderListView.getRefreshableView().setFadingEdgeLength(0);
		orderListView.setIsLastPage(isLastPage());
		
		initListener();
		
		// An empty list refreshes automatically after 500 ms. A filled list is shown as it is,
		// unless reload(false) was called while the view was gone, in which case it refreshes
		// after 1500 ms and the flag is cleared.
		if (orderList.size() == 0)
			orderListView.doPullRefreshing(true, 500);
		else if (shouldReload) {
			orderListView.doPullRefreshing(true, 1500);
			shouldReload = false;
		}

		return view;
	}

	/**
	 * With refreshNow true, this refreshes at once and clears the flag, so it needs orderListView
	 * to exist. With false, it only marks the list for the next onCreateView.
	 */
	public void reload(boolean refreshNow) {
		shouldReload = true;

		if (refreshNow) {
			orderListView.doPullRefreshing(true, 500);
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

		// Retries loading on every resume while the list is still empty, for example after an
		// earlier failed request left no rows.
		if (orderList.size() == 0)
		     orderListView.doPullRefreshing(true, 250);
	}
	
	public void initListener() {
		adapter.setListener(new JLOrderListViewAdapter.JLOrderListViewAdapterListener() {

			@Override
			public void didClickQueryTransport(JLOrderListViewAdapter adapter,
					AppsArticle order) {
				// With no tracking number, an alert replaces the logistics screen.
				if(AppsCommonUtil.stringIsEmpty(order.getAwbNumber())) {
					showAlert("暂无物流信息，请耐心等待！", "确定");
					return;
				}
				
				Intent intent = new Intent(getActivity(), JLOrderLogisticsActivity.class);
				intent.putExtra("order", order);
				startActivity(intent);
			}

			@Override
			public void didClickItem(JLOrderListViewAdapter adapter, final Map<String, Object> itemMap) {
				selectOrder = itemMap;
				final AppsArticle order = (AppsArticle) itemMap.get("article");
				// Routes by the order's pay status. Status 0 opens menu 20. Status 1 opens menu 22
				// for payType 0 or menu 21 for payType 1. Status 2 opens the confirm screen
				// directly, and status 3 opens menu 27; any other value does nothing. The same
				// number is passed as the "filter" extra and as the request code, so the matching
				// branch in onActivityResult handles the chosen row.
				int status = AppsCommonUtil.objToInt(order.getPayStatus());
				
				if (status == 0) {
					// 删除订单，继续付款
					Intent intent = new Intent(getActivity(), AppsBottomFilterActivity.class);
					intent.putExtra("filter", 20);
					intent.putExtra("radio", false);
					startActivityForResult(intent, 20);
					getActivity().overridePendingTransition(R.anim.dialog_enter, 0);
				} else if (status == 1) {
					int payType = AppsCommonUtil.objToInt(order.getPayType());

					if (payType == 0) {
						Intent intent = new Intent(getActivity(), AppsBottomFilterActivity.class);
						intent.putExtra("filter", 22);
						intent.putExtra("radio", false);
						startActivityForResult(intent, 22);
						getActivity().overridePendingTransition(R.anim.dialog_enter, 0);
					} else if (payType == 1) {
						Intent intent = new Intent(getActivity(), AppsBottomFilterActivity.class);
						intent.putExtra("filter", 21);
						intent.putExtra("radio", false);
						startActivityForResult(intent, 21);
						getActivity().overridePendingTransition(R.anim.dialog_enter, 0);
					}
				} else if (status == 2) {
					// 已发货
					List<AppsArticle> productList = (List<AppsArticle>) itemMap.get("productList");

					Intent intent = new Intent(getActivity(), JLOrderAffirmActivity.class);
					intent.putExtra("isFromDetail", true);
					// The cast requires the stored list object to be Serializable at runtime, or
					// putExtra fails.
					intent.putExtra("products", (Serializable) productList);
					intent.putExtra("orderId", order.getId());
					intent.putExtra("codes", order.getCodes());
					startActivity(intent);
				} else if (status == 3) {
					// 已完成
					Intent intent = new Intent(getActivity(), AppsBottomFilterActivity.class);
					intent.putExtra("filter", 27);
					intent.putExtra("radio", false);
					startActivityForResult(intent, 27);
					getActivity().overridePendingTransition(R.anim.dialog_enter, 0);
				}
			}

			@Override
			public void didClickAffirmTake(JLOrderListViewAdapter adapter, final Map<String, Object> itemMap) {
				// Stored before the dialog so that affirmOrder's null guard passes and its success
				// callback can read this order's products.
				selectOrder = itemMap;
				
				CustomDialog.Builder builder = new CustomDialog.Builder(JLOrderListViewFragment.this.getActivity());
				builder.setTitle(R.string.prompt);
				builder.setMessage("确认收货？");
				builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AppsArticle order = (AppsArticle) itemMap.get("article");
						affirmOrder(order.getId());
					}
				});
				builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
			
		});
		
		orderListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
						// Pull-down calls initList(true), which asks for page 1 and replaces the
						// rows. Pull-up calls initList(false), which appends the next page.
						orderListView.setIsRefreshing();
						initList(true);
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
						orderListView.setIsRefreshingPullMore();
						initList(false);
					}

				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled, and the menu result must carry an Integer "index". That index
		// is unboxed when compared, and it is always read against the order saved in selectOrder
		// at tap time.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 20) {
				// 待付款
				Integer index = (Integer) data.getExtras().get("index");
				AppsArticle order = (AppsArticle) selectOrder.get("article");
				
				AppsLog.e("index", "|" + index);
				// For menu 20, row 0 shows logistics, row 1 pays again and row 2 cancels the
				// order.
				if (index == 0) {
					// 查询物流
					if(AppsCommonUtil.stringIsEmpty(order.getAwbNumber())) {
						showAlert("暂无物流信息，请耐心等待！", "确定");
						return;
					}
					
					Intent intent = new Intent(getActivity(), JLOrderLogisticsActivity.class);
					intent.putExtra("order", order);
					startActivity(intent);
				} else if (index == 1) {
					// 继续支付
					List<AppsArticle> productList = (List<AppsArticle>) selectOrder.get("productList");
					
					String currentOrderNo = order.getOrderNo();
					String currentTotalPrice = order.getPayMoney();
					
					// Joins the product names with commas; for products A, B and C the title
					// becomes "A,B,C". Only the first name is added without a leading comma.
					String goodsTitle = "";
					for (AppsArticle product : productList) {
						if (AppsCommonUtil.stringIsEmpty(goodsTitle))
							goodsTitle = goodsTitle + product.getProductName();
						else
							goodsTitle = goodsTitle + "," + product.getProductName();	
					}
					
					callAlipay(currentOrderNo, currentTotalPrice, goodsTitle);
				} else if (index == 2) {
					// 取消订单
					cancelOrder(order.getId());
				}
			} else if (requestCode == 21) {
				AppsArticle order = (AppsArticle) selectOrder.get("article");
				Integer index = (Integer) data.getExtras().get("index");
				
				if (index == 0) {
					if(AppsCommonUtil.stringIsEmpty(order.getAwbNumber())) {
						showAlert("暂无物流信息，请耐心等待！", "确定");
						return;
					}
					
					// 查询物流
					Intent intent = new Intent(getActivity(), JLOrderLogisticsActivity.class);
					intent.putExtra("order", order);
					startActivity(intent);
				} else if (index == 1) {
					// 取消订单
					cancelOrder(order.getId());
				}
			} else if (requestCode == 22) {
				Integer index = (Integer) data.getExtras().get("index");
				AppsArticle order = (AppsArticle) selectOrder.get("article");
				
				if (index == 0) {
					if(AppsCommonUtil.stringIsEmpty(order.getAwbNumber())) {
						showAlert("暂无物流信息，请耐心等待！", "确定");
						return;
					}
					
					// 查询物流
					Intent intent = new Intent(getActivity(), JLOrderLogisticsActivity.class);
					intent.putExtra("order", order);
					startActivity(intent);
				}
			} else if (requestCode == 32) {
				// 已发货
				Integer index = (Integer) data.getExtras().get("index");
				AppsArticle order = (AppsArticle) selectOrder.get("article");
				
				if (index == 0) {
					// 确认收货
					affirmOrder(order.getId());
				} else if (index == 1) {
					// 查询物流
					if(AppsCommonUtil.stringIsEmpty(order.getAwbNumber())) {
						showAlert("暂无物流信息，请耐心等待！", "确定");
						return;
					}
					
					Intent intent = new Intent(getActivity(), JLOrderLogisticsActivity.class);
					intent.putExtra("order", order);
					startActivity(intent);
				}
			} else if (requestCode == 27) {
				// 已完成
				Integer index = (Integer) data.getExtras().get("index");
				AppsArticle order = (AppsArticle) selectOrder.get("article");
				// For menu 27, row 0 opens the product list for the order number.
				List<AppsArticle> productList = (List<AppsArticle>) selectOrder.get("productList");
				
				if (index == 0) {
					Intent intent = new Intent(getActivity(), JLOrderProductListViewActivity.class);
					intent.putExtra("productList", (Serializable) productList);
					intent.putExtra("orderNum", order.getOrderNo());
					startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * Posts status "4" for the order. A result status of 1 shows a success alert whose button
	 * reloads the list; any other status shows a failure toast. stopLoading2 runs after every
	 * reply, even one that parses to null or throws while being handled.
	 */
	public void cancelOrder(String orderId) {
		// Returns silently while any request is running or before any order was tapped, so
		// repeated taps cannot send a second update.
		if (statusHttpRequest.isLoading() || httpRequest.isLoading() || selectOrder == null)
			return;
		
		showLoading2(this.getActivity(), "取消中...");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("status", "4");
		params.put("orderId", orderId);
		params.put("userId", AppsSessionCenter.getCurrentMemberId(getActivity()));
		
		statusHttpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {

			@Override
			public void httpRequestDidFinish(AppsHttpRequest request, String action, final String responseData, String params) {
				AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {

					@Override
					public Object callback() {
						return AppsArticle.toAppsArticle(responseData);
					}
				}, new AppsSynCallback.ForegroundCallback() {

					@Override
					public void callback(Object obj) {
						if (obj != null) {
							try {
								AppsArticle result = (AppsArticle) obj;

								// The parsed reply's status is treated as success only when it
								// converts to exactly 1.
								if (AppsCommonUtil.objToInt(result.getStatus()) == 1) {
									AppsLog.e("=-=-=-=-=-=-=", "删除成功");

									showAlert("取消订单成功", "确定", new DialogCallback() {
										@Override
										public void callback() {
											reload(true);
										}
									});
								} else {
									AppsToast.toast(getActivity(), Toast.LENGTH_SHORT, "取消订单失败");
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						stopLoading2();
					}

				});	
			}

			@Override
			public void httpRequestDidFail(AppsHttpRequest request, String action, String params) {
				stopLoading2();
				AppsToast.toast(getActivity(), Toast.LENGTH_SHORT, "操作失败，请检查网络");
			}
		}, "order/mupdateOrderStatus.action", params, "order/mupdateOrderStatus.action");
	}

	/**
	 * Same flow as cancelOrder but posts status "3". After the success alert, it reloads and opens
	 * the product list for the confirmed order.
	 */
	public void affirmOrder(String orderId) {
		if (statusHttpRequest.isLoading() || httpRequest.isLoading() || selectOrder == null)
			return;
		
		showLoading2(this.getActivity(), "确认中...");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("status", "3");
		params.put("orderId", orderId);
		params.put("userId", AppsSessionCenter.getCurrentMemberId(getActivity()));
		
		statusHttpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {

			@Override
			public void httpRequestDidFinish(AppsHttpRequest request, String action, final String responseData, String params) {
				AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {

					@Override
					public Object callback() {
						return AppsArticle.toAppsArticle(responseData);
					}
				}, new AppsSynCallback.ForegroundCallback() {

					@Override
					public void callback(Object obj) {
						if (obj != null) {
							try {
								final AppsArticle result = (AppsArticle) obj;

								if (AppsCommonUtil.objToInt(result.getStatus()) == 1) {
									AppsLog.e("=-=-=-=-=-=-=", "确认成功");

									showAlert("确认收货成功", "确定", new DialogCallback() {
										@Override
										public void callback() {
											reload(true);
											
											// selectOrder still refers to the tapped row map even
											// after the reload clears orderList, so the confirmed
											// order's data is still available here.
											AppsArticle order = (AppsArticle) selectOrder.get("article");
											List<AppsArticle> productList = (List<AppsArticle>) selectOrder.get("productList");
											
											Intent intent = new Intent(getActivity(), JLOrderProductListViewActivity.class);
											intent.putExtra("productList", (Serializable) productList);
											intent.putExtra("orderNum", order.getOrderNo());
											startActivity(intent);
										}
									});
								} else {
									AppsToast.toast(getActivity(), Toast.LENGTH_SHORT, "确认收货失败");
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						stopLoading2();
					}

				});	
			}

			@Override
			public void httpRequestDidFail(AppsHttpRequest request, String action, String params) {
				stopLoading2();
				AppsToast.toast(getActivity(), Toast.LENGTH_SHORT, "操作失败，请检查网络");
			}
		}, "order/mupdateOrderStatus.action", params, "order/mupdateOrderStatus.action");
	}

	/**
	 * Ignores the call while a list request is running, so a second pull during a load is dropped.
	 */
	public void initList(final boolean clear) {
		if (httpRequest.isLoading())
			return;

		if (channelArticle == null) {
			orderListView.stopRefreshing();
			orderListView.setIsLastPage(isLastPage());
			adapter.notifyDataSetChanged();
			return;
		}

		// Pull-up asks for the page after the inherited currentPage; for currentPage 2 it requests
		// page 3. Pull-down always asks for page 1.
		int page = (currentPage + 1);

		if (clear)
			page = 1;

		Map<String, String> params = new HashMap<String, String>();
		params.put("payStatus", payStatus);
		params.put("pageNum", "" + page);
		params.put("userId", AppsSessionCenter.getCurrentMemberId(getActivity()));
		params.put("payOrderType", "0");
		params.put("isReadV", "0");

		final int pageNum = page;
		final Map<String, String> p = params;
		// The URL built from the full parameter set is the cache key, so cached pages are kept
		// apart by page number, pay status and user.
		final String url = httpRequest.toUrl("order/mlist.action", p);

		// Show the cached first page while the list is still empty
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {

			@Override
			public Object callback() {
				// Reads the cache only while nothing is shown yet. Otherwise it returns "", which
				// the empty check below skips.
				return orderList.size() == 0 ? AppsCacheManager.defaultManager().getJsonFromCache(JLOrderListViewFragment.this.getActivity(), url, "") : "";
			}
		}, new AppsSynCallback.ForegroundCallback() {

			@Override
			public void callback(Object obj) {
				if (obj != null) {
					final String json = (String) obj;

					// A cached page is parsed with clear true and save false, so it replaces the
					// empty list without being written back. The network request below is always
					// sent afterwards.
					if (!AppsCommonUtil.stringIsEmpty(json))
						parseListJson(true, url, json, pageNum, false);
				}

				httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {

					@Override
					public void httpRequestDidFinish(AppsHttpRequest request, String action, final String responseData, String params) {
						// The server reply uses the caller's clear flag and is saved to the cache
						// under the request's absolute URL.
						parseListJson(clear, request.absoluteUrl, responseData,
								pageNum, true);
					}

					@Override
					public void httpRequestDidFail(AppsHttpRequest request, String action, String params) {
						// On failure the rows already shown are kept; only the refresh indicator
						// and last-page state are updated.
						orderListView.stopRefreshing();
						orderListView.setIsLastPage(isLastPage());
						adapter.notifyDataSetChanged();
					}
				}, "order/mlist.action", p, "order/mlist.action");

			}

		});
	}

	/**
	 * Parses the page into a map in the background. Its "list" entry holds the rows under
	 * "pageMapList", and the whole map goes to filterPageInfo before isLastPage is read.
	 */
	public void parseListJson(final boolean clear, final String url, final String json, final int pageNum, final boolean save) {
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
						if (save) {
							// The raw JSON is saved in the background with no foreground step, so
							// the list updates without waiting for the write.
							AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {

								@Override
								public Object callback() {
									AppsCacheManager.defaultManager().save(JLOrderListViewFragment.this.getActivity(), url, "", json, pageNum);
									return null;
								}

							}, null);
						}

						final Map<String, Object> result = (Map<String, Object>) obj;
						// A reply without "list" throws here, before clear, so a malformed page
						// leaves the current rows untouched and only logs the error.
						List<Map<String, Object>> pageListMap = (List<Map<String, Object>>) ((Map<String, Object>) result.get("list")).get("pageMapList");
						filterPageInfo(result);

						if (clear)
							orderList.clear();

						orderList.addAll(pageListMap);
						adapter.notifyDataSetChanged();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// Always stops the refresh indicator, even when parsing returned null or threw.
				orderListView.stopRefreshing();
				orderListView.setIsLastPage(isLastPage());
			}

		});
	}
	
	/**
	 * Prefixes the order number with "0_", so order "123" is sent as "0_123". The goods title is
	 * used both as the order title and as its description.
	 */
	public void callAlipay(final String orderId, final String payMoney, final String title) {
		Map<String, String> orderInfo = new HashMap<String, String>();
		orderInfo.put("orderNo", "0_" + orderId);
		orderInfo.put("orderTitle", title);
		orderInfo.put("orderDesc", title);
		orderInfo.put("orderPrice", "" + payMoney);
		orderInfo.put("notifyURL", "http://203.0.113.10/winebar/order/mpay.action");

		// The listener is set on the shared default client before each payment, so the most recent
		// call's listener receives the result.
		AppsAlipayClient.defaultClient(this.getActivity()).setAlipayClientListener(new AppsAlipayClient.AppsAlipayClientListener() {
			@Override
			public void alipayClientDidPaySuccess(AppsAlipayClient client, String resultInfo) {
				showAlert("支付成功，请耐心等待我们的发货！");
				reload(true);
			}

			@Override
			public void alipayClientDidPayFail(AppsAlipayClient client, String resultInfo) {
				CustomDialog.Builder builder = new CustomDialog.Builder(JLOrderListViewFragment.this.getActivity());
				builder.setTitle(R.string.prompt);
				builder.setMessage("支付失败，请重试");
				builder.setPositiveButton("重新支付", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Retrying calls this method again with the same arguments, which sets the
						// listener again and starts a new payment.
						callAlipay(orderId, payMoney, title);
					}
				});
				builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
				builder.create().show();
			}
		});
		AppsAlipayClient.defaultClient(this.getActivity()).payOrder(orderInfo);

	}
	
	/**
	 * A comment broadcast marks the product with the matching productId in the selected order's
	 * list as commented ("1"). A refresh broadcast reloads the list at once. The adapter is
	 * notified after either broadcast.
	 */
	private BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// The comment broadcast is ignored for flagging when no order has been tapped yet.
			if (action.equals("RECEIVE_COMMENT_PRODUCT_SUCCESS_NOTIFICATION") && selectOrder != null) {
				String productId = (String) intent.getExtras().get("productId");
				
				AppsArticle order = (AppsArticle) selectOrder.get("article");
				List<AppsArticle> productList = (List<AppsArticle>) selectOrder.get("productList");
				
				for (AppsArticle product : productList) {
					if (product.getProductId().equals(productId))
						product.setIsComment("1");
				}
			} else if (action.equals(AppsConfig.RECEIVE_ORDER_PRODUCT_REFRESH_NOTIFICATION))
				reload(true);
			
			adapter.notifyDataSetChanged();
        }
    };
	
	/**
	 * Both register methods use the same badgeReceiver with different filters. Any exception
	 * thrown while registering or unregistering is printed rather than propagated, so lifecycle
	 * calls continue.
	 */
	public void registerCommentSuccessBoradcastReceiver(boolean register) {
        try {
	        if (register) {
        		IntentFilter  myIntentFilter = new IntentFilter();  
	            myIntentFilter.addAction("RECEIVE_COMMENT_PRODUCT_SUCCESS_NOTIFICATION");  
				getActivity().registerReceiver(badgeReceiver, myIntentFilter);
	        } else {
	        	getActivity().unregisterReceiver(badgeReceiver);
	        }
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	}
	
	public void registerRefreshSuccessBoradcastReceiver(boolean register) {
        try {
	        if (register) {
        		IntentFilter  myIntentFilter = new IntentFilter();  
	            myIntentFilter.addAction(AppsConfig.RECEIVE_ORDER_PRODUCT_REFRESH_NOTIFICATION);  
				getActivity().registerReceiver(badgeReceiver, myIntentFilter);
	        } else {
	        	getActivity().unregisterReceiver(badgeReceiver);
	        }
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	}

}
