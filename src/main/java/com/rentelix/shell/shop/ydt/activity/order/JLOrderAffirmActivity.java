/*
 * Shows an order confirmation screen in one of two modes chosen by intent extras: a checkout mode
 * that totals the passed-in products, lets the user pick payment, delivery, invoice, coupon,
 * balance and address in child screens, and posts a new order; and a read-only detail mode that
 * loads an existing order and offers confirm-receipt and logistics buttons. In checkout mode each
 * pick comes back through onActivityResult, which writes a label into a TextView or replaces
 * coupon or currentMember and calls updateUI(true) to recompute every total. doSubmitAction reads
 * those labels back as codes through AppsFilter. On success it either opens the payment picker
 * (request 31, which leads to callAlipay, through checkLimitCount for flash-sale orders) or
 * finishes. The price fields and the comma-joined id strings are shared state: updateUI rebuilds
 * them and submission and payment read them.
 */
package com.rentelix.shell.shop.ydt.activity.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apps.activity.base.AppsRootActivity;
import apps.apliaykit.AppsAlipayClient;
import apps.common.AppsApplication;
import apps.common.AppsCacheManager;
import apps.common.AppsFilter;
import apps.common.AppsSessionCenter;
import apps.constants.AppsConfig;
import apps.filter.AppsBottomFilterActivity;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsLog;
import apps.utility.AppsPxUtil;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.views.AppsListView;
import apps.views.AppsToast;
import apps.views.CustomDialog;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.coupon.JLCouponMeListViewActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionAddressActivity;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提交订单Activity
 *
 */
public class JLOrderAffirmActivity extends AppsRootActivity  {
	
	/**ScrollView*/
	private ScrollView containerScrollView;
	/**收货人*/
	private TextView receiverTextView;
	/**收货地址*/
	private TextView addressTextView;
	/**手机*/
	private TextView phoneTextView;
	/**支付方式*/
	private TextView payWayTextView;
	/**配送方式*/
	private TextView deliveryTextView;
	/**发票类型*/
	private TextView invoiceTypeTextView;
	/**发票抬头*/
	private EditText invoiceRiseEditView;
	/**发票内容*/
	private TextView invoiceContentTextView;
	/**是否使用优惠券*/
	private TextView isCouponTextView;
	/**是否使用余额*/
	private TextView isCashTextView;
	/**商品总金额*/
	private TextView totalPriceTextView;
	/**返利*/
	private TextView returnCashTextView;
	/**返金币*/
	private TextView returnGoldTextView;
	/**余额/返现*/
	private TextView userBalanceTextView;
	/**运费*/
	private TextView transportFeeTextView;
	/**实付款*/
	private TextView payTextView;
	/**支付*/
	private TextView realPriceTextView;
	/**优惠券抵扣*/
	private TextView userCouponTextView;
	/**满额免运费*/
	private TextView carriageTextView;
	/**支付方式RelativeLayout*/
	private RelativeLayout payWayLayout;
	/**配送方式RelativeLayout*/
	private RelativeLayout deliveryLayout;
	/**发票类型RelativeLayout*/
	private RelativeLayout invoiceTypeLayout;
	/**发票抬头RelativeLayout*/
	private RelativeLayout invoiceRiseLayout;
	/**发票内容RelativeLayout*/
	private RelativeLayout invoiceContentLayout;
	/**是否使用优惠券RelativeLayout*/
	private RelativeLayout isCouponLayout;
	/**是否使用余额RelativeLayout*/
	private RelativeLayout isCashLayout;
	/**备注*/
	private EditText remarkEditText;
	/**提交订单Button*/
	private Button submitButton;
	/**收货地址LinearLayout*/
	private LinearLayout addressLayout;
	/**商品ListView*/
	private AppsListView productListView;
	/**适配器*/
	private JLOrderAffirmProductListViewAdapter adapter;
	/**数据结果集*/
	private List<AppsArticle> productList = new ArrayList<AppsArticle>();
	/**优惠券*/
	private AppsArticle coupon = null;
	/**当前用户个人信息*/
	private AppsArticle currentMember = null;
	/**当前用户会员信息*/
	private AppsArticle member = null;
	/**赠品*/
	private List<AppsArticle> exchange = null;
	/**交易总金额*/
	private double totailPrice = 0;
	/**返现*/
	private double returnCash = 0;
	/**返金*/
	private double returnGold = 0;
	/**实际需要支付的现金*/
	private double realPrice = 0;
	/**使用余额*/
	private double userBalance = 0;
	/**使用优惠券金额*/
	private double userCoupo = 0;
	/**上一个页面的购物车ID*/
	private String cids = "";
	/**商品ID*/
	private String ids = "";
	/**商品数量*/
	private String amounts = "";
	/**商品价格*/
	private String prices = "";
	/**商品名称*/
	private String titles = "";
	/**商品返点*/
	private String cashBarks = "";
	/**请求*/
	private AppsHttpRequest deleteHttpRequest;
	/**是否需要运费*/
	private boolean needTransportFee = false;
	/**加上的运费*/
	private int transportFee = 0;
	/**请求*/
	private AppsHttpRequest checkHttpRequest;
	/**订单NO*/
	private String currentOrderNo = "";
	/**总支付*/
	private String currentTotalPrice = "";
	/**订单ID*/
	private String currentOrderId = "";
	/**源code*/
	private String codes = "";
	/**请求*/
	private AppsHttpRequest affirmHttpRequest;
	/**请求*/
	private AppsHttpRequest detailHttpRequest;
	/**BottomLayout*/
	private RelativeLayout bottomLayout;
	/**确认收货*/
	private Button affirmButton;	
	/**物流信息*/
	private Button queryButton;
	/**LinearLayout*/
	private LinearLayout detailLayout;
	/**是否来自抢购*/
	private boolean isFromLimitBuy = false;
	/**是否来自订单详情*/
	private boolean isFromDetail = false;
	/**详情*/
	private AppsArticle detailArticle = null;
	/**运费设置*/
	private AppsArticle dataInfo = null;
	/**订单ID*/
	private String orderId;
	
	/**
	 * Extras are read first because isFromDetail and exchange decide what initView shows and which
	 * views initListener binds. initView must then run before updateUI or initData, since both
	 * write into the views it looks up. In detail mode the content stays hidden until parseJson
	 * delivers the order and updateUI reveals it. Missing extras leave the field defaults in
	 * place: an empty list, null, false or "".
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_affirm);
		
		if (this.getIntent().getExtras() != null) {
			if (this.getIntent().getExtras().get("products") != null){
			  // Appends into the field's own list, which initView then hands to the adapter, so
			  // the adapter and the totals loop in updateUI always work on the same list object.
			  productList.addAll((List<AppsArticle>)this.getIntent().getExtras().get("products"));
			}
			if (this.getIntent().getExtras().get("dataInfo") != null){
				dataInfo = (AppsArticle) this.getIntent().getExtras().get("dataInfo");
			}
			if (this.getIntent().getExtras().get("exchange") != null){
			  exchange = (List<AppsArticle>)this.getIntent().getExtras().get("exchange");
			}
			if (this.getIntent().getExtras().get("isFromLimitBuy") != null){
			  isFromLimitBuy = (Boolean)this.getIntent().getExtras().get("isFromLimitBuy");
			}
			if (this.getIntent().getExtras().get("isFromDetail") != null){
			  isFromDetail = (Boolean)this.getIntent().getExtras().get("isFromDetail");
			}
			if (this.getIntent().getExtras().get("orderId") != null){
				orderId = (String)this.getIntent().getExtras().get("orderId");
			  }
			if (this.getIntent().getExtras().get("codes") != null){
			  codes = (String)this.getIntent().getExtras().get("codes");
			}
		}
		
		// Each kind of call gets its own request object so that its isLoading() guard blocks only
		// repeats of that same call. Order creation uses the inherited httpRequest instead.
		deleteHttpRequest = new AppsHttpRequest(this);
		checkHttpRequest = new AppsHttpRequest(this);
		affirmHttpRequest = new AppsHttpRequest(this);
		detailHttpRequest = new AppsHttpRequest(this);
		
		member = AppsApplication.getInstance(this).getUserInfo(AppsSessionCenter.getCurrentMemberId(this));
		
		setNavigationBarTitle("确认订单");		
		initBackListener(false);
		
		// initView must come before initListener, because the listener compares clicked views
		// against the fields that initView fills.
		initView();
		initListener();
		
		// Detail mode hides the scroll content and bottom bar until the order arrives. Checkout
		// mode can compute straight away from the products passed in.
		if(isFromDetail){
			
			containerScrollView.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			
			initData(true);
		}else{
			updateUI(true);
		}		
	}
	
	

	@Override
	public void onResume(){
		super.onResume();
	}
	
	private void initView(){
		
		// The adapter is built only once, around productList. Later changes to the list reach the
		// screen through notifyDataSetChanged in updateUI.
		if (adapter == null) {
			adapter = new JLOrderAffirmProductListViewAdapter(this, 0, 0, productList);
		}		
		
		containerScrollView = AppsUIFactory.defaultFactory().findScrollViewById(this, R.id.containerScrollView);
		bottomLayout = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.bottom);
		addressLayout = AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.addressLayout);
		receiverTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.receiverTextView);
		addressTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.addressTextView);
		phoneTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.phoneTextView);
		payWayTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.payWayTextView);
		deliveryTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.deliveryTextView);
		invoiceTypeTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.invoiceTypeTextView);
		invoiceRiseEditView = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.invoiceRiseEditView);
		invoiceContentTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.invoiceContentTextView);
		isCouponTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.isCouponTextView);
		isCashTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.isCashTextView);
		totalPriceTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.totalPriceTextView);
		returnCashTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.returnCashTextView);
		returnGoldTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.returnGoldTextView);
		userBalanceTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.userBalanceTextView);
		transportFeeTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.transportFeeTextView);
		payTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.payTextView);
		realPriceTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.realPriceTextView);
		payWayLayout = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.payWayLayout);
		deliveryLayout = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.deliveryLayout);
		invoiceTypeLayout = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.invoiceTypeLayout);
		invoiceRiseLayout = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.invoiceRiseLayout);
		invoiceContentLayout = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.invoiceContentLayout);
		isCouponLayout = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.isCouponLayout);
		isCashLayout = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.isCashLayout);
		remarkEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.remarkEditText);
		submitButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.submitButton);
		userCouponTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.userCouponTextView);
		carriageTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.carriageTextView);
		
		
		// The list grows to fit its rows: updateUI calls resetListViewHeightBasedOnChildren after
		// every data change. That keeps all products visible inside the outer ScrollView.
		productListView = (AppsListView)AppsUIFactory.defaultFactory().findViewById(this,  R.id.productListView);
		productListView.setShouldResetHeight(true);
		productListView.setCacheColorHint(Color.parseColor("#000000"));
		productListView.setDivider(null);
		productListView.setDividerHeight(0);
		productListView.setAdapter(adapter);
		productListView.setFadingEdgeLength(0);
		productListView.setFocusable(false);
		
		// Prefills the receiver from the address stored in the session. The address picker
		// (request 1000) can replace these values, and in detail mode updateUI overwrites them
		// with the order's own recipient, phone and address.
		String address = AppsSessionCenter.getCurrentReceiveAddress(this);
		String phone = AppsSessionCenter.getCurrentReceivePhone(this);
		String receiverName = AppsSessionCenter.getCurrentReceiverName(this);
		
		receiverTextView.setText(receiverName);
		phoneTextView.setText(phone);
		addressTextView.setText(address);
		
		detailLayout = AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.detailLayout);
		affirmButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.affirmButton);
		queryButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.queryButton);
		
		// Detail mode swaps the submit button for the detail bar that holds affirmButton and
		// queryButton. Checkout mode does the reverse.
		if(isFromDetail){
			
			detailLayout.setVisibility(View.VISIBLE);
			submitButton.setVisibility(View.GONE);
		}else{
			
			detailLayout.setVisibility(View.GONE);
			submitButton.setVisibility(View.VISIBLE);
		}	
	}	
	
	private void initListener(){
		
		// One listener serves every clickable view and dispatches on object identity. Only the
		// views of the current mode are ever bound to it (see the end of this method), so the
		// other branches cannot fire.
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (v == payWayLayout) {
					// For flash-sale orders the payment way cannot be changed: the picker never
					// opens, and the label keeps whatever it already shows.
					if(!isFromLimitBuy){
						Intent intent = new Intent(JLOrderAffirmActivity.this, AppsBottomFilterActivity.class);
						// Each picker opens AppsBottomFilterActivity with a "filter" extra and a
						// request code. onActivityResult matches the request code; a result for 15
						// is written into payWayTextView.
						intent.putExtra("filter", 15);
						intent.putExtra("radio", false);
						startActivityForResult(intent, 15);
						overridePendingTransition(R.anim.dialog_enter, 0);						
					}
				}else if (v == deliveryLayout) {
					Intent intent = new Intent(JLOrderAffirmActivity.this, AppsBottomFilterActivity.class);
					intent.putExtra("filter", 16);
					intent.putExtra("radio", false);
					startActivityForResult(intent, 16);
					overridePendingTransition(R.anim.dialog_enter, 0);
				}else if (v == invoiceTypeLayout) {
					Intent intent = new Intent(JLOrderAffirmActivity.this, AppsBottomFilterActivity.class);
					intent.putExtra("filter", 17);
					intent.putExtra("radio", false);
					startActivityForResult(intent, 17);
					overridePendingTransition(R.anim.dialog_enter, 0);
				}else if (v == invoiceContentLayout) {
					Intent intent = new Intent(JLOrderAffirmActivity.this, AppsBottomFilterActivity.class);
					intent.putExtra("filter", 18);
					intent.putExtra("radio", false);
					startActivityForResult(intent, 18);
					overridePendingTransition(R.anim.dialog_enter, 0);
				}else if (v == isCouponLayout) {
					// The coupon picker opens only when no gift list (exchange) was passed in.
					// With gifts, updateUI zeroes every amount anyway, so a coupon would change
					// nothing.
					if(exchange == null){
						Intent intent = new Intent(JLOrderAffirmActivity.this, AppsBottomFilterActivity.class);
						intent.putExtra("filter", 19);
						intent.putExtra("radio", false);
						startActivityForResult(intent, 19);
						overridePendingTransition(R.anim.dialog_enter, 0);
					}					
				}else if (v == isCashLayout) {
					if(exchange == null){
						// Reuses filter 19, the same choice list as the coupon picker. Request
						// code 20 is what makes onActivityResult treat the answer as the balance
						// choice rather than the coupon choice.
						Intent intent = new Intent(JLOrderAffirmActivity.this, AppsBottomFilterActivity.class);
						intent.putExtra("filter", 19);
						intent.putExtra("radio", false);
						startActivityForResult(intent, 20);
						overridePendingTransition(R.anim.dialog_enter, 0);
					}					
				}else if (v == addressLayout) {
					Intent intent = new Intent(JLOrderAffirmActivity.this, JLSessionAddressActivity.class);
					// The fromOrder flag is passed to the address screen. Its answer comes back
					// under request 1000 with an "address" extra.
					intent.putExtra("fromOrder", true);				
					startActivityForResult(intent, 1000);
				}else if (v == submitButton) {
					// Submission needs a logged-in session. When there is none, tapping submit
					// does nothing.
					if(AppsSessionCenter.isLogin(JLOrderAffirmActivity.this)){
						
						String name = receiverTextView.getText().toString().trim();
						String address = addressTextView.getText().toString().trim();
						String phone = phoneTextView.getText().toString().trim();
						
						// The three receiver values are read from the TextViews, which hold either
						// the session defaults or the address just picked. Any one of them being
						// blank blocks the order.
						if(AppsCommonUtil.stringIsEmpty(name) || AppsCommonUtil.stringIsEmpty(phone) || AppsCommonUtil.stringIsEmpty(address)){
							showAlert("请完善收货信息");
						}else{
							CustomDialog.Builder builder = new CustomDialog.Builder(JLOrderAffirmActivity.this);
							builder.setTitle(R.string.prompt);
							builder.setMessage("确定要提交订单？");
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The order is posted only after the user confirms in this
									// dialog. Cancel just dismisses it.
									doSubmitAction();
									dialog.dismiss();
								}
							});
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.create().show();
						}						
					}
				
				}else if (v == affirmButton) {
					CustomDialog.Builder builder = new CustomDialog.Builder(JLOrderAffirmActivity.this);
					builder.setTitle(R.string.prompt);
					builder.setMessage("确认收货？");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// detailArticle is the order set by parseJson. The confirm dialog
							// needs that order to be loaded before the button is pressed.
							affirmOrder(detailArticle.getId());
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}else if (v == queryButton) {
					// Without a waybill number the user only gets a notice. Otherwise the "codes"
					// extra from this screen's intent is copied onto the order before it is handed
					// to the logistics screen.
					if(AppsCommonUtil.stringIsEmpty(detailArticle.getAwbNumber())){
						showAlert("暂无物流信息，请耐心等待！", "确定");
					}else{
						
						detailArticle.setCodes(codes);
						
						Intent intent = new Intent(JLOrderAffirmActivity.this, JLOrderLogisticsActivity.class);
						intent.putExtra("order", detailArticle);
						startActivity(intent);
					}
				}
			}
		};
		
		// Checkout mode binds the editable rows and submit. Detail mode binds only the two detail
		// buttons, so the read-only rows do not react to taps.
		if(!isFromDetail){
			payWayLayout.setOnClickListener(listener);
			deliveryLayout.setOnClickListener(listener);
			invoiceTypeLayout.setOnClickListener(listener);
			invoiceContentLayout.setOnClickListener(listener);
			isCouponLayout.setOnClickListener(listener);
			isCashLayout.setOnClickListener(listener);
			addressLayout.setOnClickListener(listener);
			submitButton.setOnClickListener(listener);
		}else{
			affirmButton.setOnClickListener(listener);
			queryButton.setOnClickListener(listener);
		}
	}	
	
	/** 初始化数据 */
	private void initData(final boolean show) {
		// Skips the call while a detail request is already running, and shows the loading dialog
		// only when asked to. If no order is loaded yet, JSON cached under the same URL is parsed
		// first with save=false, so the screen can fill before the network answers. The network
		// reply is then parsed with save=true, which refreshes the cache.
		if (!detailHttpRequest.isLoading()) {
			
			if (show) {
				showLoading2(this, "加载中...");
			}

			Map<String, String> params = new HashMap<String, String>();
			// orderId comes only from the intent. The member id is sent with it, so the lookup is
			// made for the current session's member.
			params.put("id", orderId);
			params.put("memberId", AppsSessionCenter.getCurrentMemberId(this));
			
			if (detailArticle == null) {
				String url = detailHttpRequest.toUrl("order/mget.action", params);
				String json = AppsCacheManager.defaultManager().getJsonFromCache(this, url, "");

				if (!AppsCommonUtil.stringIsEmpty(json)) {
					parseJson(true, url, json, false);
				}
			}

			detailHttpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
				@Override
				public void httpRequestDidFinish(AppsHttpRequest request, String action, String responseData, String key) {
					parseJson(show, request.absoluteUrl, responseData, true);
				}

				@Override
				public void httpRequestDidFail(AppsHttpRequest request, String action, String key) {
					// On failure only the loading dialog closes. Any order already shown from the
					// cache stays on screen.
					stopLoading2();
				}
			}, "order/mget.action", params, "order/mget.action");
		}
	}
	
	public void parseJson(final boolean show, final String url, final String json, final boolean save) {
	
		// Parsing runs in the background callback and the result is applied in the foreground one,
		// so only the second touches views. If the parse yields null, nothing changes but the
		// loading dialog still closes.
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {

			@Override
			public Object callback() {
				AppsArticle article = AppsArticle.toAppsArticle(json);
				return article;
			}
		}, new AppsSynCallback.ForegroundCallback() {
			@Override
			public void callback(Object obj) {

				if (obj != null) {
					try {

						if(save){
							// Only a reply that parsed to non-null is written back to the cache
							// under its URL. This is why bad responses never replace cached data.
							AppsCacheManager.defaultManager().save(JLOrderAffirmActivity.this, url, "", json, 1);
						}

						AppsArticle article = (AppsArticle) obj;
						// The order itself sits in the reply's object article. It becomes
						// detailArticle, which the detail branch of updateUI and both detail
						// buttons read.
						AppsArticle objArticle = article.getObjArticle();
						detailArticle = objArticle;
						updateUI(show);			

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				stopLoading2();
			}
		});
	}
	
	/**确认收货*/
	public void affirmOrder(String orderId) {
		// Runs only when neither this request nor the inherited httpRequest is loading, so receipt
		// confirmation cannot start while an order submission is still in flight.
		if(!affirmHttpRequest.isLoading() && !httpRequest.isLoading()){
			
			showLoading2(this, "提交中...");

			Map<String, String> params = new HashMap<String, String>();
			params.put("status", "3");
			params.put("orderId", orderId);
			params.put("userId", AppsSessionCenter.getCurrentMemberId(this));

			affirmHttpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
				@Override
				public void httpRequestDidFinish(AppsHttpRequest request, String action, String responseData, String key) {
					final String json = responseData;
					AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
						public Object callback() {
							AppsArticle article = AppsArticle.toAppsArticle(json);
							return article;
						}
					}, new AppsSynCallback.ForegroundCallback() {
						@Override
						public void callback(Object obj) {
							try {
								if (obj != null) {

									AppsArticle article = (AppsArticle) obj;

									int status = AppsCommonUtil.objToInt(article.getStatus());

									// Only status 1 counts as success. Any other status gives a
									// retry toast and leaves the button in place.
									if (status == 1) {
										AppsLog.e("=-=-=-=-=-=-=", "确认成功");
										// Broadcasts the
										// RECEIVE_ORDER_PRODUCT_REFRESH_NOTIFICATION action before
										// telling the user, so any receiver registered for it
										// hears about the change.
										sendBroadcast(new Intent(AppsConfig.RECEIVE_ORDER_PRODUCT_REFRESH_NOTIFICATION));
										showAlert("确认收货成功", "确定", new DialogCallback() {
											@Override
											public void callback() {				
												
												// Hides the button once the alert is dismissed, so
												// the same receipt cannot be confirmed twice from
												// this screen. It then opens the product list with
												// productList and the order number.
												affirmButton.setVisibility(View.GONE);												
												Intent intent = new Intent(JLOrderAffirmActivity.this, JLOrderProductListViewActivity.class);
												intent.putExtra("productList", (Serializable)productList);
												intent.putExtra("orderNum", detailArticle.getOrderNo());
												startActivity(intent);
											}
										});
									} else {
										AppsToast.toast(JLOrderAffirmActivity.this, Toast.LENGTH_SHORT, "确认收货失败，请重试");
									}
								}

							} catch (Exception ex) {
								ex.printStackTrace();
							}

							// Reached after success, after a failure status and after a caught
							// exception alike, so the loading dialog always closes once a reply
							// arrives.
							stopLoading2();
						}
					});
				}

				@Override
				public void httpRequestDidFail(AppsHttpRequest request, String action, String key) {
					stopLoading2();
					AppsToast.toast(JLOrderAffirmActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
				}
			}, "order/mupdateOrderStatus.action", params, "order/mupdateOrderStatus.action");
		}
	}
	
	public void doSubmitAction(){
		
		// The guard on the inherited httpRequest blocks a second submission while the first is
		// pending. Every parameter is taken from labels and totals that updateUI and
		// onActivityResult keep current.
		if(!httpRequest.isLoading()){
			
			showLoading2(this, "提交中");
			
			Map<String, String> params = new HashMap<String, String>();			
			// For flash-sale orders isCheckNum defaults to "0" here and is overwritten with "1"
			// below when the pay code is "1".
			if(isFromLimitBuy){
				params.put("isCheckNum", "0");
			}			
			
			String payType = AppsFilter.filterPayWay(payWayTextView.getText().toString().trim());
			
			// Worked cases: a flash-sale order with pay code "0" sends payStatus "4". A regular
			// order with pay code "0" sends "0". Any order with pay code "1" sends "1".
			if(isFromLimitBuy && AppsCommonUtil.isEqual(payType, "0")){
				params.put("payStatus", "4");
			}else{
				params.put("payStatus", AppsFilter.filterPayWay(payWayTextView.getText().toString().trim()).equals("0") ?  "0" : "1");
			}			
			
			if(isFromLimitBuy && AppsCommonUtil.isEqual(payType, "1")){
				params.put("isCheckNum", "1");
			}			
			
			// ids and amounts are comma-joined in productList order by updateUI, so the n-th id
			// pairs with the n-th amount.
			params.put("productId", ids);
			params.put("amount", amounts);
			params.put("userId", AppsSessionCenter.getCurrentMemberId(this));
			params.put("payType", payType);
			// price and payMoney both carry realPrice, after coupon and balance deductions and
			// including any freight. payBaseMoney carries the goods total before deductions. All
			// three go out through Java's double-to-string, so 110 is sent as "110.0".
			params.put("price", realPrice +""); 
			// needTransportFee and transportFee are set by the freight step in updateUI, so the
			// carriage sent always matches what was added into realPrice.
			params.put("carriage", needTransportFee ?  transportFee + "" : "0");
			params.put("deliveryMode", AppsFilter.filterDeliveryMode(deliveryTextView.getText().toString().trim()));
			params.put("cashBack", returnCash +"");
			params.put("payMoney", realPrice +"");
			params.put("payBaseMoney", totailPrice +"");
			if(coupon != null){
				params.put("couponsId", coupon.getId());
			}
			// Balance use is signalled by currentMember being set, which happens only when the
			// user chose the balance option and the member fetch returned data.
			params.put("isCashBack", currentMember == null ? "0" : "1");
			params.put("useCashBack", currentMember == null ? "0" : userBalance +"");
			params.put("address", addressTextView.getText().toString().trim());
			params.put("phone", phoneTextView.getText().toString().trim());
			params.put("recipient", receiverTextView.getText().toString().trim());
			params.put("desc", remarkEditText.getText().toString().trim());
			params.put("invoiceTitleType", AppsFilter.filterInvoiceType(invoiceTypeTextView.getText().toString().trim()));
			params.put("invoiceTitle", invoiceRiseEditView.getText().toString().trim());
			params.put("invoiceContentType", AppsFilter.filterInvoiceContentType(invoiceContentTextView.getText().toString().trim()));
			
			httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
				
				@Override
				public void httpRequestDidFinish(AppsHttpRequest request, String action, String responseData, String key) {
					final String json = responseData;
					AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
						public Object callback() {							
							AppsArticle article = AppsArticle.toAppsArticle(json);
							return article;
						}
					}, new AppsSynCallback.ForegroundCallback() {
						@Override
						public void callback(Object obj) {
							try {
								if (obj != null) {

									AppsArticle article = (AppsArticle) obj;
									
									//1成功 3余额/返现不足，或者分配金额有变化
									int status = AppsCommonUtil.objToInt(article.getStatus());
									
									if(status == 1){
										
										// The new order's id and number, plus a snapshot of
										// realPrice, are kept so the payment step after request 31
										// can run without the reply.
										currentOrderId = article.getObjArticle().getId();
										currentTotalPrice = realPrice +"";
										currentOrderNo = article.getObjArticle().getOrderNo();									
										
										// Regular orders then remove the bought items from the
										// cart: cids holds the cart entry ids and ids the product
										// ids. Flash-sale orders skip this step.
										if(!isFromLimitBuy){
											remove(cids, ids);
										}										
										int paywayId = AppsCommonUtil.objToInt(AppsFilter.filterPayWay(payWayTextView.getText().toString().trim()));
										
										// Pay code 0 opens the payment picker under request 31.
										// Code 1 shows a success alert and closes the screen. Any
										// other code only closes the loading dialog.
										if(paywayId == 0){
											Intent intent = new Intent(JLOrderAffirmActivity.this, AppsBottomFilterActivity.class);
											intent.putExtra("filter", 31);
											intent.putExtra("radio", false);
											startActivityForResult(intent, 31);
											overridePendingTransition(R.anim.dialog_enter, 0);
										}else if(paywayId == 1){
											showAlert("订单提交成功，请耐心等待我们的发货", "确定", new DialogCallback() {
												@Override
												public void callback() {
													
													finish();
												}
											});
										}
									}else if(status == 3){
										
										showAlert("您的‘余额/返现’不足或‘余额/返现’金额变小了，请重新选择‘余额/返现’", "确定");
									}else{
										AppsToast.toast(JLOrderAffirmActivity.this, Toast.LENGTH_SHORT, "提交失败，请重试");
									}

								} else {
									AppsToast.toast(JLOrderAffirmActivity.this, Toast.LENGTH_SHORT, "提交失败，请重试");
								}

							} catch (Exception ex) {
								ex.printStackTrace();
							}

							stopLoading2();
						}
					});
				}
				
				@Override
				public void httpRequestDidFail(AppsHttpRequest request, String action, String key) {
					stopLoading2();
					AppsToast.toast(JLOrderAffirmActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
				}
			}, "order/mcreate.action", params, "order/mcreate.action");
		}
	}
	
	public void callAlipay(final String orderId, final String payMoney, final String title){
		
		// The order number sent to Alipay is the server's order number prefixed with "0_". The
		// title and description are titles, the comma-joined product names.
		Map<String, String> orderInfo = new HashMap<String, String>();
		orderInfo.put("orderNo", "0_" + orderId);
		orderInfo.put("orderTitle", title);
		orderInfo.put("orderDesc", title);
		orderInfo.put("orderPrice", payMoney +"");
		orderInfo.put("notifyURL", "http://203.0.113.10/winebar/order/mpay.action");
		
		 AppsAlipayClient.defaultClient(this).setAlipayClientListener(new AppsAlipayClient.AppsAlipayClientListener() {
			
			@Override
			 public void alipayClientDidPaySuccess(AppsAlipayClient alipayClient, String url){
								
				showBackAlert("支付成功，请耐心等待我们的发货！");				
			}
			 
			 @Override
			 public void alipayClientDidPayFail(AppsAlipayClient alipayClient, String url){									
				
				 final CustomDialog.Builder builder = new CustomDialog.Builder(JLOrderAffirmActivity.this);
						builder.setTitle(R.string.prompt);
						builder.setMessage("支付失败，请重试");
						// Retry calls this method again with the same order number, amount and
						// title, which starts a fresh payment attempt.
						builder.setPositiveButton("重新支付", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								callAlipay(orderId, payMoney, title);
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Cancelling a failed payment on a flash-sale order asks
								// AppsApplication to cancel that order, using the number and id
								// saved at submission.
								if(isFromLimitBuy){
									AppsApplication.getInstance(JLOrderAffirmActivity.this).cancelLimitBuyOrder(currentOrderNo, currentOrderId);
								}								
								dialog.dismiss();
							}
						});
						builder.create().show();			
			 }
		});
		
		// The listener is set on the client before payOrder is called, so the callbacks for this
		// payment reach this screen.
		AppsAlipayClient.defaultClient(this).payOrder(orderInfo);
	}
	
	/** UI 展示 */
	private void updateUI(boolean clear) {
		
		// Checkout branch. Each call derives every total and joined string again from productList,
		// coupon, currentMember, exchange and dataInfo. clear resets them first; without the reset
		// the sums would double and the comma lists would keep growing. Every caller in this file
		// passes true.
		if(!isFromDetail){
			if(clear){			
				totailPrice = 0;
				returnCash = 0;
				returnGold = 0;
				realPrice = 0;
				cids = "";
				ids = "";
				amounts = "";
				prices = "";
				titles = "";
				cashBarks = "";
			}

			String invoiceType = invoiceTypeTextView.getText().toString();

			// The invoice title field shows only when the invoice type label maps to "1".
			// Otherwise it is hidden and emptied, so no stale title is submitted.
			if(AppsFilter.filterInvoiceType(invoiceType).equals("1")){
				invoiceRiseEditView.setVisibility(View.VISIBLE);
			}else{
				invoiceRiseEditView.setVisibility(View.GONE);
				invoiceRiseEditView.setText("");
			}
			
			// Gift items are appended to productList, so they are listed, joined into the id
			// strings and summed in the loop below.
			if(exchange != null){
				productList.addAll(exchange);
			}
			adapter.notifyDataSetChanged();

			productListView.resetListViewHeightBasedOnChildren(AppsPxUtil.dip2px(JLOrderAffirmActivity.this, 0));
			
			for(AppsArticle article : productList){
				double marketPrice = AppsCommonUtil.objToDouble(article.getMarketPrice(), 0);
				double cash = AppsCommonUtil.objToDouble(article.getCashBack(), 0);
				int gold = AppsCommonUtil.objToInt(article.getGold(), 0);
				AppsLog.e("-=-=-=-=-=-=", "|"+ AppsCommonUtil.stringIsEmpty(ids));
				
				// An empty ids marks the first item, so the strings are joined without a leading
				// comma. Two items give ids "a,b" and amounts "2,1".
				if(AppsCommonUtil.stringIsEmpty(ids)){
					cids = article.getId();
					ids = article.getProductId();		
					amounts = article.getAmount();
					prices = article.getMarketPrice();
					titles = article.getProductName();
					cashBarks = article.getCashBack();
				}else{
					cids = cids + "," + article.getId();
					ids = ids + "," + article.getProductId();	
					amounts = amounts + "," + article.getAmount();
					prices = prices + "," + article.getMarketPrice();
					titles = titles + "," + article.getProductName();
					cashBarks = cashBarks + "," + article.getCashBack();
				}
				int amount = AppsCommonUtil.objToInt(article.getAmount(), 0);						
				// A missing amount or price counts as 0. Example: 2 × 50 + 1 × 30 gives
				// totailPrice 130. Cash back and gold are summed per item and not multiplied by
				// the amount.
				totailPrice += amount * marketPrice;
				returnCash += cash;
				returnGold += gold;
			}
			
			realPrice = totailPrice;
			if(coupon != null){
				double fullMoney = AppsCommonUtil.objToDouble(coupon.getFullMoney(), 0);
				double ddMoney = AppsCommonUtil.objToDouble(coupon.getDdMoney(), 0);
				
				// The coupon applies only when the total is strictly above fullMoney. With
				// fullMoney 100 and ddMoney 20, a total of 130 pays 110, while a total of exactly
				// 100 gets no deduction.
				if(totailPrice > fullMoney){
					realPrice -= ddMoney;
					userCoupo = ddMoney;
				}else{
					userCoupo = 0;
				}
				
				isCouponTextView.setText(coupon.getTitle());
			}else{
				userCoupo = 0;
				isCouponTextView.setText("不使用");
			}
			
			if(currentMember != null){
				AppsLog.e("cashBack", "|" +currentMember.getCashBack());
				double cashBack = AppsCommonUtil.objToDouble(currentMember.getCashBack(), 0);
				
				// The balance used is capped at what is left to pay, so realPrice never goes below
				// zero here. A balance of 150 against 110 uses 110 and leaves 0.
				if(cashBack > realPrice){
					cashBack = realPrice;
				}
				
				realPrice -= cashBack;
				userBalance = cashBack;
				isCashTextView.setText("使用");
			}else{
				userBalance = 0;
				isCashTextView.setText("不使用");
			}
			
			// With gifts present, all amounts are zeroed and the label is forced to cash on
			// delivery, whatever coupon or balance was chosen.
			if(exchange != null){
				totailPrice = 0;
				returnCash = 0;
				returnGold = 0;
				realPrice = 0;
				
				payWayTextView.setText("货到付款");
			}
			
			DecimalFormat df = new DecimalFormat("######0.00");
			
			String notFullPrice = dataInfo != null ? dataInfo.getNotFullPrice() : "";
			String courierPrice = dataInfo != null ? dataInfo.getCourierPrice() : "";
			
			// The defaults 10000 and 30 apply only when both dataInfo strings are empty. Otherwise
			// each string is parsed on its own with 0 as the fallback. Both values are cut to int,
			// so "99.5" becomes 99.
			int minFree = (int)(AppsCommonUtil.stringIsEmpty(notFullPrice) && AppsCommonUtil.stringIsEmpty(courierPrice) ? 10000 : AppsCommonUtil.objToDouble(notFullPrice, 0));
			int tranFree = (int)(AppsCommonUtil.stringIsEmpty(notFullPrice) && AppsCommonUtil.stringIsEmpty(courierPrice) ? 30 : AppsCommonUtil.objToDouble(courierPrice, 0));
			
			carriageTextView.setText("满" + minFree + "元免运费，" + "未满" + minFree + "元需另付" +tranFree +"元运费");			
			
			// Freight is added when the amount after deductions is below the threshold. With the
			// defaults, a realPrice of 0 becomes 30, needTransportFee becomes true and
			// transportFee 30. At or above the threshold no freight is charged.
			if(realPrice < minFree){
				realPrice += tranFree;
				transportFeeTextView.setText("￥" + df.format(tranFree) + "元");
				needTransportFee = true;
				transportFee = tranFree;
			}else{
				transportFeeTextView.setText("￥" + df.format(0) + "元");
				needTransportFee = false;
			}				
			
			totalPriceTextView.setText("￥" + df.format(totailPrice) + "元");
			returnCashTextView.setText("￥" + df.format(returnCash) + "元");
			// returnGold is a double, so three gold shows as "3.0".
			returnGoldTextView.setText(returnGold +"");
			userBalanceTextView.setText("-￥" + df.format(userBalance) + "元");
			payTextView.setText("￥" + df.format(realPrice) + "元");
			realPriceTextView.setText("￥" + df.format(realPrice) + "元");
			userCouponTextView.setText("-￥" + df.format(userCoupo) + "元");
		}else{
			
			// Detail branch. It reveals the views hidden in onCreate and fills every row from
			// detailArticle strings, each parsed with objToDouble and 0 as the fallback, so
			// missing numbers show as 0.00.
			containerScrollView.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			
			String notFullPrice = dataInfo != null ? dataInfo.getNotFullPrice() : "";
			String courierPrice = dataInfo != null ? dataInfo.getCourierPrice() : "";
			
			int minFree = (int)(AppsCommonUtil.stringIsEmpty(notFullPrice) && AppsCommonUtil.stringIsEmpty(courierPrice) ? 10000 : AppsCommonUtil.objToDouble(notFullPrice, 0));
			int tranFree = (int)(AppsCommonUtil.stringIsEmpty(notFullPrice) && AppsCommonUtil.stringIsEmpty(courierPrice) ? 30 : AppsCommonUtil.objToDouble(courierPrice, 0));
			
			carriageTextView.setText("满" + minFree + "元免运费，" + "未满" + minFree + "元需另付" +tranFree +"元运费");
			// The freight rule text is built from dataInfo but made INVISIBLE, which keeps its
			// space in the layout without showing it.
			carriageTextView.setVisibility(View.INVISIBLE);
			
			int gold = 0;
			// Gold is summed from productList, the products passed in through the intent. Unlike
			// checkout mode, amounts are not multiplied here either.
			for(AppsArticle article : productList){				
				gold += AppsCommonUtil.objToInt(article.getGold(), 0);
			}
				
			receiverTextView.setText(detailArticle.getRecipient());
			phoneTextView.setText(detailArticle.getPhone());
			addressTextView.setText(detailArticle.getAddress());
			
			String isUseCoupons = detailArticle.getIsUseCoupons();
			if("1".equals(isUseCoupons)){
				isCouponTextView.setText("使用");
			}else{
				isCouponTextView.setText("不使用");
			}
			
			String isCashBack = detailArticle.getIsCashBack();
			String payMoney = detailArticle.getPayMoney();
			String cashBack = detailArticle.getCashBack();
			String useCashBack = detailArticle.getUseCashBack();
			// The free-shipping threshold and courier price are replaced by the order's own values
			// from here on. The rule text above was already built from dataInfo.
			notFullPrice = detailArticle.getNotFullPrice();
			courierPrice = detailArticle.getCourierPrice();
			String carriage = detailArticle.getCarriage();
			String payBaseMoney = detailArticle.getPayBaseMoney();
			
			DecimalFormat df = new DecimalFormat("######0.00");
			
			AppsLog.e("payMoney-=-=-==-=-", "|" + payMoney);
			
			totalPriceTextView.setText("￥" + df.format(AppsCommonUtil.objToDouble(payBaseMoney, 0)) + "元");
			returnCashTextView.setText("￥" + df.format(AppsCommonUtil.objToDouble(cashBack, 0)) + "元");
			returnGoldTextView.setText(gold +"");
			userBalanceTextView.setText("￥-" + df.format(AppsCommonUtil.objToDouble(useCashBack, 0)) + "元");
			payTextView.setText("￥" + df.format(AppsCommonUtil.objToDouble(payMoney, 0)) + "元");
			realPriceTextView.setText("￥" + df.format(AppsCommonUtil.objToDouble(payMoney, 0)) + "元");
			transportFeeTextView.setText("￥" + df.format(AppsCommonUtil.objToDouble(carriage, 0)) + "元");
			
			if("1".equals(isCashBack)){
				
				isCashTextView.setText("使用");				
				
				// When cash back was used and payMoney is at least the order's notFullPrice, the
				// courier price is shown in the deduction row. In every other case that row shows
				// 0.00.
				if(AppsCommonUtil.objToDouble(payMoney, 0) >= AppsCommonUtil.objToDouble(notFullPrice, 0)){
					userCouponTextView.setText("-￥" + df.format(AppsCommonUtil.objToDouble(courierPrice, 0)) + "元");				
				}else{
					userCouponTextView.setText("-￥" + df.format(0) + "元");
				}				
				
			}else{
				isCashTextView.setText("不使用");		    
			    userCouponTextView.setText("-￥" + df.format(0) + "元");
			}
			
			String payType = detailArticle.getPayType();
			//0在线支付 其他货到付款
			if("0".equals(payType)){
				payWayTextView.setText("在线支付");
			}else{
				payWayTextView.setText("货到付款");
			}
			
			// The delivery mode is read but not used. The label is always set to express delivery.
			detailArticle.getDeliveryMode();
			deliveryTextView.setText("快递");
			
			String invoiceTitleType = detailArticle.getInvoiceTitleType();
			// Invoice codes "0" and "1" map to personal and company. Any other value leaves the
			// label blank.
			if("0".equals(invoiceTitleType)){
				invoiceTypeTextView.setText("个人");
			}else if("1".equals(invoiceTitleType)){
				invoiceTypeTextView.setText("公司");
			}else{
				invoiceTypeTextView.setText("");
			}
			
			String invoiceTitle = detailArticle.getInvoiceTitle();
			invoiceRiseEditView.setText(invoiceTitle);
			// The invoice title and the remark are disabled after filling, so the detail view
			// cannot be edited.
			invoiceRiseEditView.setEnabled(false);
			
			String invoiceContentType = detailArticle.getInvoiceContentType();
			if("0".equals(invoiceContentType)){
				invoiceContentTextView.setText("酒水");
			}else if("1".equals(invoiceContentType)){
				invoiceContentTextView.setText("明细");
			}else{
				invoiceContentTextView.setText("");
			}
			
			String content = detailArticle.getContent();
			remarkEditText.setText(content);
			remarkEditText.setEnabled(false);
		}		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed child screen changes nothing. Every branch below expects data with
		// extras.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == 15) {
			String key = (String) data.getExtras().get("key");
			payWayTextView.setText(key);
		} else if (requestCode == 16) {
			String key = (String) data.getExtras().get("key");
			deliveryTextView.setText(key);
		} else if (requestCode == 17) {
			String key = (String) data.getExtras().get("key");
			invoiceTypeTextView.setText(key);
			
			// Changing the invoice type always empties the title field and shows the field only
			// for type "1". Any earlier title is dropped, even when the same type is chosen again.
			if(AppsFilter.filterInvoiceType(key).equals("1")){
				invoiceRiseEditView.setVisibility(View.VISIBLE);
				invoiceRiseEditView.setText("");
			}else{
				invoiceRiseEditView.setVisibility(View.GONE);
				invoiceRiseEditView.setText("");
			}
		} else if (requestCode == 18) {
			String key = (String) data.getExtras().get("key");
			invoiceContentTextView.setText(key);
		} else if (requestCode == 19) {
			Integer index = (Integer) data.getExtras().get("index");
			// Index 1 opens the member's coupon list, filtered by the three extras, under request
			// 192. Any other index clears the coupon and recalculates, but only if one was set.
			if(index == 1){
				Intent intent = new Intent(JLOrderAffirmActivity.this, JLCouponMeListViewActivity.class);
				intent.putExtra("used", "0");
				intent.putExtra("endDate", "0");
				intent.putExtra("status", "未使用");
				startActivityForResult(intent, 192);
			}else{
				if(coupon != null){
					coupon = null;
					updateUI(true);
				}				
			}
		} else if (requestCode == 20) {
			Integer index = (Integer) data.getExtras().get("index");
			if(index == 1){
				showLoading2(this, "查询余额");
				// The balance comes from a fresh fetch of the member's data. Only a non-null reply
				// sets currentMember and recalculates. A null reply just closes the loading
				// dialog, leaving the previous choice.
				AppsApplication.getInstance(this).initUserData(AppsSessionCenter.getCurrentMemberId(this), true, new AppsApplication.AppsSenderQueueCallback() {
					@Override
					public void callback(AppsArticle article) {
						AppsLog.e("-=-=-currentMember=-=-=", "|" + article);
						if (article != null) {

							currentMember = article;
							updateUI(true);
							stopLoading2();
						}else{
							
							stopLoading2();
						}
					}
				});
			}else{
				if(currentMember != null){
					currentMember = null;
					updateUI(true);
				}	
			}
		} else if (requestCode == 192) {
			// The picked coupon replaces any previous one, and the totals are rebuilt against it.
			coupon = (AppsArticle) data.getExtras().get("coupon");			
			updateUI(true);
		} else if (requestCode == 1000) {
			AppsArticle address = (AppsArticle) data.getExtras().get("address");
			receiverTextView.setText(address.getUserName());
			phoneTextView.setText(address.getPhone());
			addressTextView.setText(address.getAddress());
		} else if (requestCode == 31) {
			Integer index = (Integer) data.getExtras().get("index");
			// Only index 0 starts payment: flash-sale orders first check stock through
			// checkLimitCount, and other orders go straight to Alipay with the saved order fields.
			// Other indexes do nothing.
			if(index == 0){			
				if(isFromLimitBuy){
					checkLimitCount();
				}else{
					callAlipay(currentOrderNo, currentTotalPrice, titles);
				}
			}
		}
	}
	
	public void checkLimitCount(){
		// Re-checks flash-sale stock for the order just created before any payment. handleStatus
		// is "1" when the pay code is "0" and "2" otherwise.
		if(!checkHttpRequest.isLoading()){
			
			showLoading2(this, "检查抢购数量...");

			Map<String, String> params = new HashMap<String, String>();
			params.put("userId", AppsSessionCenter.getCurrentMemberId(this));
			params.put("productId", ids);
			params.put("orderId", currentOrderId);
			params.put("orderNo", currentOrderNo);
			
			if(AppsCommonUtil.isEqual(AppsFilter.filterPayWay(payWayTextView.getText().toString().trim()), "0")){
				params.put("handleStatus", "1");
			}else{
				params.put("handleStatus", "2");
			}
			
			checkHttpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
				@Override
				public void httpRequestDidFinish(AppsHttpRequest request, String action, String responseData, String key) {
					final String json = responseData;
					AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
						public Object callback() {
							AppsArticle article = AppsArticle.toAppsArticle(json);
							return article;
						}
					}, new AppsSynCallback.ForegroundCallback() {
						@Override
						public void callback(Object obj) {
							try {
								if (obj != null) {
									AppsArticle article = (AppsArticle) obj;
									boolean isPaySuccess = false;
									
									//1、2:调起支付 3:商品已抢购完
									int status = AppsCommonUtil.objToInt(article.getStatus());
									
									// Statuses 1 and 2 both start Alipay, and 3 reports the
									// product sold out. isPaySuccess only records that one of
									// these three was handled.
									if(status == 1){
										
										isPaySuccess = true;
										callAlipay(currentOrderNo, currentTotalPrice, titles);
									}else if(status == 2){
										isPaySuccess = true;
										callAlipay(currentOrderNo, currentTotalPrice, titles);
									}else if(status == 3){
										isPaySuccess = true;
										showBackAlert("对不起，商品已经抢购完", "确定");
									}									
										
									stopLoading2();
									
									// Any other status reopens the payment picker under request
									// 31, so the user can try again. A network failure below does
									// the same.
									if(!isPaySuccess){
										Intent intent = new Intent(JLOrderAffirmActivity.this, AppsBottomFilterActivity.class);
										intent.putExtra("filter", 31);
										intent.putExtra("radio", false);
										startActivityForResult(intent, 31);
										overridePendingTransition(R.anim.dialog_enter, 0);
									}
								}

							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				}

				@Override
				public void httpRequestDidFail(AppsHttpRequest request, String action, String key) {
					stopLoading2();
					Intent intent = new Intent(JLOrderAffirmActivity.this, AppsBottomFilterActivity.class);
					intent.putExtra("filter", 31);
					intent.putExtra("radio", false);
					startActivityForResult(intent, 31);
					overridePendingTransition(R.anim.dialog_enter, 0);
				}
			}, "order/mcheckProductNum.action", params, "order/mcheckProductNum.action");
		}
		
	}
	
	/**
	 * Despite the parameter names, ids carries the comma-joined cart entry ids and productId the
	 * product ids, as passed by doSubmitAction. The call is skipped while a previous delete is
	 * still loading.
	 */
	public void remove(final String ids, final String productId) {
		if(!deleteHttpRequest.isLoading()){

			Map<String, String> params = new HashMap<String, String>();
			params.put("id", ids);
			params.put("productId", productId);

			deleteHttpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
				@Override
				public void httpRequestDidFinish(AppsHttpRequest request, String action, String responseData,
						String key) {
					final String json = responseData;
					AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
						public Object callback() {
							AppsArticle article = AppsArticle.toAppsArticle(json);
							return article;
						}
					}, new AppsSynCallback.ForegroundCallback() {
						@Override
						public void callback(Object obj) {
							if (obj != null) {
								try {
									AppsArticle article = (AppsArticle) obj;
									
									int status = AppsCommonUtil.objToInt(article.getStatus());
									
									// Success is only logged. Nothing on screen depends on the
									// result, and the order already exists when this runs.
									if(status == 1){
										AppsLog.e("=-=-=-=-=-=-=", "删除成功");
									}								
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					});
				}

				@Override
				public void httpRequestDidFail(AppsHttpRequest request, String action, String key) {
					// A network failure shows a toast. Nothing is retried, so the cart entries
					// stay.
					stopLoading2();
					AppsToast.toast(JLOrderAffirmActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
				}
			}, "shopcart/mdelete.action", params,
					"shopcart/mdelete.action");
		}
	}

}
