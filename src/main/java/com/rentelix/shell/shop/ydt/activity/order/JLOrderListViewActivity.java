/*
 * Shows the signed-in member's orders for one pay status, passed in the launching intent, as a
 * pull-to-refresh list backed by a shared list of row maps. Loading starts in initList, which may
 * first show a cached response and then always posts the network request; parseListJson parses off
 * the UI thread and then replaces or appends rows. Tapping a row stores it in selectOrder and
 * opens a bottom option sheet whose request code equals its filter id. onActivityResult then
 * routes the chosen index to logistics, payment, cancellation, receipt confirmation or the product
 * list. Status changes and payment success end in reload(true), and broadcasts either mark
 * reviewed products or trigger a reload.
 */
package com.rentelix.shell.shop.ydt.activity.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import apps.activity.base.AppsRootActivity;
import apps.apliaykit.AppsAlipayClient;
import apps.common.AppsCacheManager;
import apps.common.AppsSessionCenter;
import apps.constants.AppsConfig;
import apps.filter.AppsBottomFilterActivity;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsLog;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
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

/**
 * Relies on the base class for httpRequest, currentPage, isLastPage, filterPageInfo and the alert
 * and loading helpers, none of which are declared here.
 */
public class JLOrderListViewActivity extends AppsRootActivity {

	/**
	 * Pull-to-refresh wrapper whose inner ListView gets the adapter in initView; its refresh
	 * callbacks drive initList.
	 */
	private PullToRefreshListView orderListView;
	
	/**
	 * Row maps shared with the adapter, each holding an "article" order and a "productList".
	 * parseListJson clears and appends into this same instance, so the field must not be
	 * reassigned or the adapter would keep the old list.
	 */
	private List<Map<String, Object>> orderList = new ArrayList<Map<String, Object>>();
	private JLOrderListViewAdapter adapter;
	
	/**
	 * Read from the "payStatus" extra, sent as the filter in every list request and given to the
	 * adapter, so it must be set before initView runs.
	 */
	private String payStatus;
	private String title;
	
	/**
	 * Kept apart from the inherited httpRequest used for list paging, so a cancel or
	 * confirm-receipt post and a list load are tracked separately; cancelOrder and affirmOrder
	 * refuse to start while either one is loading.
	 */
	private AppsHttpRequest statusHttpRequest;
	
	/**
	 * Set by reload and left true only when reload is called with false.
	 */
	boolean shouldReload = false;
	
	/**
	 * Row last tapped, either in the list or through its confirm-receipt button. onActivityResult,
	 * cancelOrder, affirmOrder and the broadcast receiver all act on it, so it must be set before
	 * a sheet opens; it is null until the first tap.
	 */
	private Map<String, Object> selectOrder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_order_list);
		
		// Both extras are optional; when absent, title and payStatus stay null.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().get("title") != null) {
				title = (String) getIntent().getExtras().get("title");
			}
			if (getIntent().getExtras().get("payStatus") != null) {
				payStatus = (String) getIntent().getExtras().get("payStatus");
			}
		}
		// Created before any order action can run, because cancelOrder and affirmOrder call
		// isLoading on it without a null check.
		statusHttpRequest = new AppsHttpRequest(this);
		setNavigationBarTitle(title);
		initBackListener(false);
		// initView must come before initListener, because the listeners are attached to
		// orderListView and adapter, which initView creates.
		initView();
		initListener();
		// Registration is undone in onDestroy by calling the same methods with false.
		registerCommentSuccessBoradcastReceiver(true);
		registerRefreshSuccessBoradcastReceiver(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 列表为空时自动加载数据
		if (this.orderList.size() == 0) {
			// Only an empty list triggers this automatic refresh, so coming back from another
			// screen keeps the rows already loaded.
			this.orderListView.doPullRefreshing(true, 500);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		registerCommentSuccessBoradcastReceiver(false);
		registerRefreshSuccessBoradcastReceiver(false);
	}

	/**
	 * Starts a pull-down refresh, which reaches initList(true) through the refresh listener and
	 * reloads page 1.
	 */
	public void reload(boolean refreshNow) {
		shouldReload = true;
		if(refreshNow) {
			// The refresh is already under way, so the pending flag is cleared at once.
			this.orderListView.doPullRefreshing(true, 500);
			shouldReload = false;
		}
	}
	
	private void initView() {
		if(this.adapter == null) {
			// Built once over orderList; rows change later only through clear or addAll on that
			// list followed by notifyDataSetChanged.
			this.adapter = new JLOrderListViewAdapter(this, 0, 0, this.orderList);
			this.adapter.setPayStatus(this.payStatus);
		}
		
		this.orderListView = (PullToRefreshListView)AppsUIFactory.defaultFactory().findViewById(this, R.id.orderListView);
		// Pull-up loads the next page; loading on scroll to the bottom is off, so more pages come
		// only from an explicit pull.
		this.orderListView.setPullLoadEnabled(true);
		this.orderListView.setScrollLoadEnabled(false);
		this.orderListView.getRefreshableView().setCacheColorHint(Color.parseColor("#F2F2F2"));
		this.orderListView.getRefreshableView().setDivider(null);
		this.orderListView.getRefreshableView().setDividerHeight(0);
		this.orderListView.getRefreshableView().setAdapter(this.adapter);
		this.orderListView.getRefreshableView().setFadingEdgeLength(0);
		// Sets the last-page state from the inherited page info before any data arrives; it is set
		// again after every load or failed request.
		this.orderListView.setIsLastPage(this.isLastPage());
	}
	
	private void initListener() {
		this.orderListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				AppsLog.e("=-=-=-==-", "OK");
			}
		});

		// 点击下拉刷新，上拉加载
		this.orderListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down shows the refreshing state and asks for page 1; existing rows are
				// cleared only once that data is parsed.
				orderListView.setIsRefreshing();
				initList(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up asks for the page after the inherited currentPage and appends it.
				orderListView.setIsRefreshingPullMore();
				initList(false);
			}
		});
		
		this.adapter.setListener(new JLOrderListViewAdapter.JLOrderListViewAdapterListener() {
			@Override
			public void didClickQueryTransport(JLOrderListViewAdapter adapter,AppsArticle order) {
				// An empty awb number means nothing has shipped yet, so an alert is shown instead
				// of opening the logistics screen.
				if(AppsCommonUtil.stringIsEmpty(order.getAwbNumber())){
					JLOrderListViewActivity.this.showAlert("暂无物流信息，请耐心等待！", "确定");
				}else{
					Intent intent = new Intent(JLOrderListViewActivity.this, JLOrderLogisticsActivity.class);
					intent.putExtra("order", order);
					startActivity(intent);
				}
			}
			
			@Override
			public void didClickItem(JLOrderListViewAdapter adapter, Map<String, Object> itemMap) {
				// Stored before any branch so the sheet's result can find this row again.
				selectOrder = itemMap;
				AppsArticle order = (AppsArticle) itemMap.get("article");
				int status = AppsCommonUtil.objToInt(order.getPayStatus());
				if (status == 0) {
					Intent intent = new Intent(JLOrderListViewActivity.this, AppsBottomFilterActivity.class);
					intent.putExtra("filter", 20);
					intent.putExtra("radio", false);
					JLOrderListViewActivity.this.startActivityForResult(intent, 20);
					JLOrderListViewActivity.this.overridePendingTransition(R.anim.dialog_enter, 0);
				} else if (status == 1) {
					int payType = AppsCommonUtil.objToInt(order.getPayType());
					if(payType == 0) {
						Intent intent = new Intent(JLOrderListViewActivity.this, AppsBottomFilterActivity.class);
						intent.putExtra("filter", 22);
						intent.putExtra("radio", false);
						JLOrderListViewActivity.this.startActivityForResult(intent, 22);
						JLOrderListViewActivity.this.overridePendingTransition(R.anim.dialog_enter, 0);
					} else if(payType == 1) {
						Intent intent = new Intent(JLOrderListViewActivity.this, AppsBottomFilterActivity.class);
						intent.putExtra("filter", 21);
						intent.putExtra("radio", false);
						JLOrderListViewActivity.this.startActivityForResult(intent, 21);
						JLOrderListViewActivity.this.overridePendingTransition(R.anim.dialog_enter, 0);
					}
				} else if (status == 2) {
					// Passes the row's products, the order id and its codes to the receipt screen,
					// flagged as coming from a detail view.
					List<AppsArticle> productList = (List<AppsArticle>) itemMap.get("productList");
					Intent intent = new Intent(JLOrderListViewActivity.this, JLOrderAffirmActivity.class);
					intent.putExtra("isFromDetail", true);
					intent.putExtra("products", (Serializable) productList);
					intent.putExtra("orderId", order.getId());
					intent.putExtra("codes", order.getCodes());
					startActivity(intent);
				} else if(status == 3) {
					Intent intent = new Intent(JLOrderListViewActivity.this, AppsBottomFilterActivity.class);
					intent.putExtra("filter", 27);
					intent.putExtra("radio", false);
					JLOrderListViewActivity.this.startActivityForResult(intent, 27);
					JLOrderListViewActivity.this.overridePendingTransition(R.anim.dialog_enter, 0);
				}
			}
			@Override
			public void didClickAffirmTake(JLOrderListViewAdapter adapter,final Map<String, Object> itemMap) {
				selectOrder = itemMap;
				CustomDialog.Builder builder = new CustomDialog.Builder(JLOrderListViewActivity.this);
		        builder.setTitle(R.string.prompt);
		        builder.setMessage("确认收货？");
		        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                    AppsArticle order = (AppsArticle) itemMap.get("article");
		                    affirmOrder(order.getId());
		                }
		        });
		        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                }
		        });
		        builder.create().show();
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Sheets that return without RESULT_OK are ignored. Each branch reads "index" from the
		// result extras and takes the order from selectOrder.
		if (resultCode == RESULT_OK) {
			// Sheet 20 serves unpaid orders: index 0 shows logistics, 1 starts payment, 2 cancels
			// the order.
			if(requestCode == 20) {
				Integer index = (Integer) data.getExtras().get("index");
				AppsArticle order = (AppsArticle) this.selectOrder.get("article");
				AppsLog.e("index", "|"+index);
				if(index == 0) { // 订单物流
					if(AppsCommonUtil.stringIsEmpty(order.getAwbNumber())){
						this.showAlert("暂无物流信息，请耐心等待！", "确定");
					}else{
						Intent intent = new Intent(JLOrderListViewActivity.this, JLOrderLogisticsActivity.class);
						intent.putExtra("order", order);
						startActivity(intent);
					}
				}else if(index == 1) { // 去支付
					List<AppsArticle> productList = (List<AppsArticle>) this.selectOrder.get("productList");
					String currentOrderNo = order.getOrderNo();
					String currentTotalPrice = order.getPayMoney();
					// Product names are joined with commas for the payment title, so products
					// "Tea" and "Cup" give "Tea,Cup"; the first name gets no comma because titles
					// is still empty.
					String titles = "";
					for (AppsArticle product : productList) {
						if(AppsCommonUtil.stringIsEmpty(titles)) {
							titles += product.getProductName();
						}else{
							titles += "," + product.getProductName();
						}
					}
					this.callAlipay(currentOrderNo, currentTotalPrice, titles);
				}else if(index == 2) { // 取消订单
					this.cancelOrder(order.getId());
				}
			}else if(requestCode == 21) {
				AppsArticle order = (AppsArticle) this.selectOrder.get("article");
				Integer index = (Integer) data.getExtras().get("index");
				if(index == 0) {
					if(AppsCommonUtil.stringIsEmpty(order.getAwbNumber())){
						this.showAlert("暂无物流信息，请耐心等待！", "确定");
					}else{
						Intent intent = new Intent(JLOrderListViewActivity.this, JLOrderLogisticsActivity.class);
						intent.putExtra("order", order);
						startActivity(intent);
					}
				}else if(index == 1) {
					this.cancelOrder(order.getId());
				}
			}else if(requestCode == 22) {
				Integer index = (Integer) data.getExtras().get("index");
				AppsArticle order = (AppsArticle) this.selectOrder.get("article");
				if(index == 0) {
					if(AppsCommonUtil.stringIsEmpty(order.getAwbNumber())){
						this.showAlert("暂无物流信息，请耐心等待！", "确定");
					}else{
						Intent intent = new Intent(JLOrderListViewActivity.this, JLOrderLogisticsActivity.class);
						intent.putExtra("order", order);
						startActivity(intent);
					}
				}
			}else if(requestCode == 32) {
				Integer index = (Integer) data.getExtras().get("index");
				final AppsArticle order = (AppsArticle) this.selectOrder.get("article");
				if(index == 0) { // 确认收货
					CustomDialog.Builder builder = new CustomDialog.Builder(JLOrderListViewActivity.this);
			        builder.setTitle(R.string.prompt);
			        builder.setMessage("确认收货？");
			        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                    dialog.dismiss();
			                    affirmOrder(order.getId());
			                }
			        });
			        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                    dialog.dismiss();
			                }
			        });
			        builder.create().show();
				}else if(index == 1) {
					if(AppsCommonUtil.stringIsEmpty(order.getAwbNumber())){
						this.showAlert("暂无物流信息，请耐心等待！", "确定");
					}else{
						Intent intent = new Intent(JLOrderListViewActivity.this, JLOrderLogisticsActivity.class);
						intent.putExtra("order", order);
						startActivity(intent);
					}
				}
			}else if(requestCode == 27) {
				Integer index = (Integer) data.getExtras().get("index");
				AppsArticle order = (AppsArticle) this.selectOrder.get("article");
				List<AppsArticle> productList = (List<AppsArticle>) this.selectOrder.get("productList");
				if(index == 0) {
					Intent intent = new Intent(JLOrderListViewActivity.this, JLOrderProductListViewActivity.class);
					intent.putExtra("productList", (Serializable) productList);
					intent.putExtra("orderNum", order.getOrderNo());
					startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * 加載列表數據
	 * @param clear true:刷新，加載第一頁，false:加載更多，加載下一頁
	 */
	public void initList(final boolean clear) {
		// Only one list request runs at a time; a pull made during a load is dropped, and the
		// running request stops the pull indicator when it ends.
		if(this.httpRequest.isLoading()) {
			return ;
		}
		// Refresh always asks for page 1, while load-more asks for currentPage+1, so with
		// currentPage 3 a pull-up requests page 4.
		final int pageNum = clear ? 1 : currentPage+1; // 當前頁碼
		final Map<String, String> params = new HashMap<String, String>();
		params.put("payStatus", this.payStatus);
		params.put("pageNum", String.valueOf(pageNum));
		params.put("userId", AppsSessionCenter.getCurrentMemberId(this));
		params.put("payOrderType", "0");
		params.put("isReadV", "0");
		// The full URL including its parameters is the cache key, so each pay status and page
		// number is cached separately.
		final String url = this.httpRequest.toUrl("order/mlist.action", params);
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
			@Override
			public Object callback() {
				String json = null;
				// The cache is read only when no rows are shown, so a fresh screen can show the
				// last saved page while the network request runs; once rows exist the callback
				// returns null and only the network is used.
				if(JLOrderListViewActivity.this.orderList.size() == 0) {
					// 獲取緩存
					json = AppsCacheManager.defaultManager().getJsonFromCache(JLOrderListViewActivity.this, url, "");
				}
				return json;
			}
		}, new AppsSynCallback.ForegroundCallback() {
			@Override
			public void callback(final Object obj) {
				if(obj != null) {
					String json = (String) obj;
					if(!AppsCommonUtil.stringIsEmpty(json)) {
						// 解析緩存內容
						JLOrderListViewActivity.this.parseListJson(true, url, json, pageNum, false);
					}
				}
				// 加載請求
				JLOrderListViewActivity.this.httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
					@Override
					public void httpRequestDidFinish(AppsHttpRequest form, String action, String json, String purpose) {
						// 解析請求返回的內容
						JLOrderListViewActivity.this.parseListJson(clear, form.absoluteUrl, json, pageNum, true);
					}
					@Override
					public void httpRequestDidFail(AppsHttpRequest form, String action, String purpose) {
						// On failure the rows stay as they were; only the pull indicator and the
						// last-page state are reset.
						JLOrderListViewActivity.this.orderListView.stopRefreshing();
						orderListView.setIsLastPage(JLOrderListViewActivity.this.isLastPage());
						adapter.notifyDataSetChanged();
					}
				}, "order/mlist.action", params, "order/mlist.action");
			}
		});
	}
	
	/**
	 * Parses json into a page map in the background, then on the UI thread may cache the raw json,
	 * hands the whole result to filterPageInfo, and replaces or appends rows depending on clear.
	 * The expected shape is a map whose "list" entry holds "pageMapList", a list of row maps. A
	 * null parse result or a failed cast leaves the rows unchanged, and the pull indicator is
	 * stopped in every case.
	 */
	public void parseListJson(final boolean clear, final String url, final String json, final int pageNum, final boolean save) {
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
			@Override
			public Object callback() {
				// 轉換為列表
				return AppsArticle.toPageList(json);
			}
		}, new AppsSynCallback.ForegroundCallback() {
			
			@Override
			public void callback(Object obj) {
				if(obj != null) {
					try{
						if(save) {
							// 緩存數據到本地
							AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
								@Override
								public Object callback() {
									AppsCacheManager.defaultManager().save(JLOrderListViewActivity.this, url, "", json, pageNum);
									return null;
								}
							}, null);
						}
						
						@SuppressWarnings("unchecked")
						Map<String, Object> result = (Map<String, Object>) obj;
						Map<String, Object> listMap = (Map<String, Object>) result.get("list");
						List<Map<String, Object>> pageListMap = (List<Map<String, Object>>) listMap.get("pageMapList");
						// Called for every parsed response, before isLastPage is read below.
						filterPageInfo(result);
						if(clear) {
							// Clearing only after a successful parse keeps the old rows on screen
							// when a refresh returns nothing usable.
							orderList.clear();
						}
						orderList.addAll(pageListMap);
						adapter.notifyDataSetChanged();
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				orderListView.stopRefreshing();
				orderListView.setIsLastPage(isLastPage());
			}
		});
	}
	
	/**
	 * 取消訂單
	 * @param orderId
	 */
	public void cancelOrder(String orderId) {
		if(this.statusHttpRequest.isLoading()) {
			return ;
		}else if(this.httpRequest.isLoading()) {
			return ;
		}else if(this.selectOrder == null) {
			return ;
		}
		this.showLoading2(this, "取消中...");
		final Map<String, String> params = new HashMap<String, String>();
		params.put("status", "4"); // 4:取消訂單
		params.put("orderId", orderId);
		params.put("userId", AppsSessionCenter.getCurrentMemberId(JLOrderListViewActivity.this));
		this.statusHttpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
			@Override
			public void httpRequestDidFinish(AppsHttpRequest form, String action, final String json, String purpose) {
				AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
					@Override
					public Object callback() {
						// 解析返回result
						return AppsArticle.toAppsArticle(json);
					}
				}, new AppsSynCallback.ForegroundCallback() {
					
					@Override
					public void callback(Object obj) {
						if(obj != null) {
							try{
								AppsArticle result = (AppsArticle) obj;
								if(AppsCommonUtil.objToInt(result.getStatus()) == 1) {
									AppsLog.e("=-=-=-=-=-=-=", "删除成功");
									
									showAlert("取消订单成功", "确定", new DialogCallback() {
										@Override
										public void callback() {
											reload(true);
										}
									});
								}else {
									AppsToast.toast(JLOrderListViewActivity.this, Toast.LENGTH_SHORT, "取消订单失败");
								}
							}catch(Exception e) {e.printStackTrace();}
						}
						stopLoading2();
					}
				});
			}

			@Override
			public void httpRequestDidFail(AppsHttpRequest form, String action, String purpose) {
				stopLoading2();
				AppsToast.toast(JLOrderListViewActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
			}
		}, "order/mupdateOrderStatus.action", params, "order/mupdateOrderStatus.action");
	}
	
	/**
	 * 訂單確認收貨
	 * @param orderId
	 */
	public void affirmOrder(String orderId) {
		if(this.statusHttpRequest.isLoading()) {
			return ;
		}else if(this.httpRequest.isLoading()) {
			return ;
		}else if(this.selectOrder == null) {
			return ;
		}
		this.showLoading2(this, "提交中...");
		final Map<String,String> params = new HashMap<String,String>();
		params.put("status", "3"); // 3:確認收貨
		params.put("orderId", orderId);
		params.put("userId", AppsSessionCenter.getCurrentMemberId(this));
		this.statusHttpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
			@Override
			public void httpRequestDidFinish(AppsHttpRequest form, String action, final String json, String purpose) {
				AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
					@Override
					public Object callback() {
						// 解析返回result
						return AppsArticle.toAppsArticle(json);
					}
				}, new AppsSynCallback.ForegroundCallback() {
					
					@Override
					public void callback(Object obj) {
						if(obj != null) {
							try{
								AppsArticle result = (AppsArticle) obj;
								if(AppsCommonUtil.objToInt(result.getStatus()) == 1) {
									AppsLog.e("=-=-=-=-=-=-=", "确认成功");
									
									showAlert("确认收货成功", "确定", new DialogCallback() {
										@Override
										public void callback() {
											// reload only starts a refresh, and selectOrder holds
											// the row map itself, so the confirmed order is still
											// readable just below.
											reload(true);
											final AppsArticle order = (AppsArticle) selectOrder.get("article");
											List<AppsArticle> productList = (List<AppsArticle>) selectOrder.get("productList");
											Intent intent = new Intent(JLOrderListViewActivity.this, JLOrderProductListViewActivity.class);
											intent.putExtra("productList", (Serializable) productList);
											intent.putExtra("orderNum", order.getOrderNo());
											startActivity(intent);
										}
									});
									
								}else {
									AppsToast.toast(JLOrderListViewActivity.this, Toast.LENGTH_SHORT, "确认收货失败，请重试");
								}
							}catch(Exception e) {e.printStackTrace();}
						}
						stopLoading2();
					}
				});
			}

			@Override
			public void httpRequestDidFail(AppsHttpRequest form, String action, String purpose) {
				stopLoading2();
				AppsToast.toast(JLOrderListViewActivity.this,Toast.LENGTH_SHORT, "操作失败，请检查网络");
			}
		}, "order/mupdateOrderStatus.action", params, "order/mupdateOrderStatus.action");
	}
	
	/**
	 * Builds the payment request from the order number, amount and joined product title, then
	 * hands it to the shared Alipay client. The listener is set on the default client just before
	 * payOrder, so the latest call decides who receives the result. Success shows an alert and
	 * reloads page 1; failure offers a retry that calls this method again with the same arguments.
	 */
	public void callAlipay(final String orderId,final String payMoney,final String title) {
		final String currentOrderNo = orderId;
		final String currentTotalPrice = payMoney;
		Map<String,String> orderInfo = new HashMap<String,String>();
		// The order number is sent with a "0_" prefix, so order "A100" goes out as "0_A100".
		orderInfo.put("orderNo", "0_"+currentOrderNo);
		orderInfo.put("orderTitle", title);
		orderInfo.put("orderDesc",title);
		// payMoney is already a String, so String.valueOf passes it through, and a null would be
		// sent as "null".
		orderInfo.put("orderPrice",String.valueOf(currentTotalPrice));
		orderInfo.put("notifyURL", "http://203.0.113.10/winebar/order/mpay.action");
		AppsAlipayClient.defaultClient(this).setAlipayClientListener(new AppsAlipayClient.AppsAlipayClientListener() {
			@Override
			public void alipayClientDidPaySuccess(AppsAlipayClient client, String result) {
				JLOrderListViewActivity.this.showAlert("支付成功，请耐心等待我们的发货！");
				JLOrderListViewActivity.this.reload(true);
			}

			@Override
			public void alipayClientDidPayFail(AppsAlipayClient client, String result) {

				CustomDialog.Builder builder = new CustomDialog.Builder(JLOrderListViewActivity.this);
				builder.setTitle(R.string.prompt);
				builder.setMessage("支付失败，请重试");
				builder.setPositiveButton("重新支付", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						JLOrderListViewActivity.this.callAlipay(orderId, payMoney, title);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		AppsAlipayClient.defaultClient(this).payOrder(orderInfo);
	}

	/**
	 * One receiver serves both broadcasts. A comment-success broadcast with a String "productId"
	 * marks every matching product in the selected row's productList as commented; those products
	 * belong to the row map, so the adapter shows the change after notifyDataSetChanged. The
	 * refresh broadcast reloads page 1.
	 */
	private BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("RECEIVE_COMMENT_PRODUCT_SUCCESS_NOTIFICATION".equals(action)) {
				Bundle bundle = intent.getExtras();
				// Without extras or a selected row there is nothing to mark, so it returns before
				// refreshing the adapter.
				if (bundle == null || selectOrder == null) {
					return;
				}
				Object productIdValue = bundle.get("productId");
				// A missing productId, or one that is not a String, is ignored rather than cast.
				if (!(productIdValue instanceof String)) {
					return;
				}
				String productId = (String) productIdValue;
				AppsArticle order = (AppsArticle) selectOrder.get("article");
				List<AppsArticle> productList = (List<AppsArticle>) selectOrder.get("productList");
				if (productList == null) {
					return;
				}
				// 標記被評論的商品
				for (AppsArticle product : productList) {
					if(product != null && productId.equals(product.getProductId())){
						product.setIsComment("1");
					}
				}
			}else if(AppsConfig.RECEIVE_ORDER_PRODUCT_REFRESH_NOTIFICATION.equals(action)){
				JLOrderListViewActivity.this.reload(true);
			}
			// Runs after either action, unless an early return above was taken.
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * 注册or取消注册评论广播接收器
	 * 
	 * @param register 值为：true 广播接收器注册。值为：false 广播接收器取消注册
	 */
	public void registerCommentSuccessBoradcastReceiver(boolean register) {
		try {
			if (register) {
				IntentFilter myIntentFilter = new IntentFilter();
				myIntentFilter.addAction("RECEIVE_COMMENT_PRODUCT_SUCCESS_NOTIFICATION");
				registerReceiver(this.badgeReceiver, myIntentFilter);
			}else{
				unregisterReceiver(this.badgeReceiver);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * 注册or取消注册刷新广播接收器
	 * 
	 * @param register 值为：true 广播接收器注册。值为：false 广播接收器取消注册
	 */
	public void registerRefreshSuccessBoradcastReceiver(boolean register) {
		try {
			if (register) {
				IntentFilter myIntentFilter = new IntentFilter();
				myIntentFilter.addAction(AppsConfig.RECEIVE_ORDER_PRODUCT_REFRESH_NOTIFICATION);
				registerReceiver(this.badgeReceiver, myIntentFilter);
			}else{
				unregisterReceiver(this.badgeReceiver);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
