/*
 * Shows one product's detail page: onResume loads the product by id (first from a URL-keyed cache,
 * then from the server), parseJson turns the reply into an AppsArticle off the main thread, and
 * updateUI fills the image banner, prices, counts and HTML description. The loaded article is kept
 * in detailArticle, and the buy, add-to-cart, favourite, comment, share and photo-browse actions
 * all read it. Besides the inherited httpRequest there is one request object for favouriting and
 * one for the cart, so an action can check whether another request is still running. When opened
 * from a limited-time sale, the load sends a time-limit price flag, the cart button is hidden and
 * the order screen is told the origin.
 */
package com.rentelix.shell.shop.ydt.activity.product;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apps.activity.base.AppsBrowsePhotoActivity;
import apps.activity.base.AppsRootActivity;
import apps.common.AppsActivityManager;
import apps.common.AppsCacheManager;
import apps.common.AppsSessionCenter;
import apps.filter.AppsBottomFilterActivity;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.views.AppsHorizontalScrollView;
import apps.views.AppsImageView;
import apps.views.AppsPageControl;
import apps.views.AppsToast;
import apps.views.CustomDialog;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.comment.JLCommentActivity;
import com.rentelix.shell.shop.ydt.activity.order.JLOrderAffirmActivity;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JLProductDetailActivity extends AppsRootActivity {
	
	/**
	 * Design size of the banner; fitSize in onCreate turns it into advSize, whose [0] becomes each
	 * banner image's width and [1] the banner container's height.
	 */
	private static final int ADV_WIDTH = 320;
	private static final int ADV_HEIGHT = 150;

	private ScrollView containerScrollView;
	private RelativeLayout bottomLayout;
	
	private RelativeLayout main_adv_content_layout;
	private int[] advSize = null;
	private AppsHorizontalScrollView main_adv_scroll_view;
	private LinearLayout main_adv_layout;
	private AppsPageControl main_advPageControl;
	/**
	 * Parallel to advDataSource: the view at index i shows the URL at index i, and
	 * setAdvDataSource rebuilds both together.
	 */
	private List<AppsImageView> advImageViewList = new ArrayList<AppsImageView>();
	private List<String> advDataSource = new ArrayList<String>();
	/**
	 * Index of the banner page shown, or -1 before any page is selected.
	 */
	private int currentAdvPos = -1;
	
	private TextView titleTextView;
	private TextView price1TextView;
	private TextView price2TextView;
	private TextView goldTextView;
	private TextView cashTextView;
	private TextView saleCountTextView;
	private TextView commentTextView;
	
	private Button collectButton;
	private Button buyButton;
	private Button addCartButton;
	
	private RelativeLayout commentLayout;
	
	private WebView detail_content_web_view;
	
	/**
	 * Set only by updateUI once a load parses to a non-null product; null until then, which is how
	 * onResume and onActivityResult tell whether a product is showing.
	 */
	private AppsArticle detailArticle;
	
	/**
	 * Kept apart from the inherited httpRequest so the load and action methods can see whether
	 * another kind of request is still in flight.
	 */
	private AppsHttpRequest collectHttpRequest;
	
	private AppsHttpRequest addCartHttpRequest;
	
	private String productId;
	private boolean isFromLimitBuy = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_detail);
		// Both extras are optional: without productId the id parameter is sent as null, and
		// without isFromLimitBuy the normal-price layout is used.
		if(getIntent().getExtras()!=null){
			if(getIntent().getExtras().get("productId")!=null){
				productId = (String) getIntent().getExtras().get("productId");
			}
			if(getIntent().getExtras().get("isFromLimitBuy")!=null){
				isFromLimitBuy = (Boolean) getIntent().getExtras().get("isFromLimitBuy");
			}
		}
		collectHttpRequest = new AppsHttpRequest(this);
		addCartHttpRequest = new AppsHttpRequest(this);
		advSize = AppsCommonUtil.fitSize(this, ADV_WIDTH, ADV_HEIGHT);
		setNavigationBarTitle("商品详细");
		initBackListener(false);
		// initView must run before initListener, which attaches listeners to the views it looks
		// up.
		initView();
		initListener();
	}

	private void initView(){
		containerScrollView = AppsUIFactory.defaultFactory().findScrollViewById(this, R.id.containerScrollView);
		bottomLayout = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.bottom);
		
		main_adv_content_layout = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.main_adv_content_layout);
	    main_adv_scroll_view  = (AppsHorizontalScrollView) AppsUIFactory.defaultFactory().findViewById(this,R.id.main_adv_scroll_view);
	    main_adv_layout = AppsUIFactory.defaultFactory().findLinearLayoutById(this,R.id.main_adv_layout);
	    main_advPageControl = (AppsPageControl) AppsUIFactory.defaultFactory().findViewById(this, R.id.main_advPageControl);
	    
	    titleTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.titleTextView);
	    price1TextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.price1TextView);
	    price2TextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.price2TextView);
	    goldTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.goldTextView);
	    cashTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.cashTextView);
	    saleCountTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.saleCountTextView);
	    commentTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.commentTextView);
	    
	    collectButton = AppsUIFactory.defaultFactory().findButtonById(this,R.id.collectButton);
	    buyButton = AppsUIFactory.defaultFactory().findButtonById(this,R.id.buyButton);
	    addCartButton = AppsUIFactory.defaultFactory().findButtonById(this,R.id.addCartButton);
	    commentLayout = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.commentLayout);
	    
	    detail_content_web_view = AppsUIFactory.defaultFactory().findWebViewById(this, R.id.detail_content_web_view);
		
		// Content and the bottom action bar stay hidden until updateUI receives a product.
		containerScrollView.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.GONE);
		
		// In limited-time sale mode the cart is not offered; only the buy button remains,
		// relabelled.
		if(isFromLimitBuy){
			addCartButton.setVisibility(View.GONE);			
			buyButton.setText("立即抢购");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so this makes the first load with the loading
		// indicator; returning to the page later refreshes without it.
		if (detailArticle != null) {
			initDate(false);
		} else {
			initDate(true);
		}	
	}
	
	private void initListener(){
		// Opens the bottom picker; its result comes back to onActivityResult under request code
		// 24, the same value passed here as the filter extra.
		AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.nav_rightButton_layout, new View.OnClickListener() {
			@Override
			public void onClick( View view ){
				Intent intent = new Intent(JLProductDetailActivity.this, AppsBottomFilterActivity.class);
				intent.putExtra("filter", 24);
				intent.putExtra("radio", false);
				startActivityForResult(intent, 24);
				overridePendingTransition(R.anim.dialog_enter, 0);
			}
		});
		main_adv_scroll_view.setListener(new AppsHorizontalScrollView.AppsHorizontalScrollViewListener() {
			
			@Override
			public void appsHorizontalScrollViewOnUp(AppsHorizontalScrollView sender, int currentPage) {	
			}
			
			@Override
			public void appsHorizontalScrollViewOnTap(AppsHorizontalScrollView sender,
					int currentPage) {
				// imagelist holds the same comma-split URLs that built the banner, so the page
				// index maps straight to the tapped image; the browser also receives the whole
				// bigPics string.
				String currentImageUrl=imagelist.get(currentPage);
				String urls = detailArticle.getBigPics();
				Intent intent = new Intent(JLProductDetailActivity.this, AppsBrowsePhotoActivity.class);
				intent.putExtra("urls",urls);
				intent.putExtra("currentImageUrl",currentImageUrl);
				startActivity(intent);
			}
			
			@Override
			public void appsHorizontalScrollViewOnMove(AppsHorizontalScrollView sender,
					int currentPage) {

			}

			@Override
			public void appsHorizontalScrollViewOnItemSelected(AppsHorizontalScrollView sender,
					int currentPage) {
				currentAdvPos = currentPage;
				if (main_advPageControl != null) {
					main_advPageControl.setCurrentPage(currentAdvPos);
				}
				// load the selected image and its neighbours
				for (int i = 0; i < advDataSource.size(); i++) {
					String imageLink = advDataSource.get(i);
					AppsImageView imageView = advImageViewList.get(i);
					if (i == currentPage) {
						imageView.startLoadImage(imageLink, i, true);

						// Example with 4 images: page 0 loads 0 and 1 (before is -1), page 2 loads
						// 2, 1 and 3, page 3 loads 3 and 2 (after is 4, not below the size).
						// Images further away are not loaded here.
						int before = i - 1;
						int after = i + 1;
						if (before >= 0 && before < advDataSource.size()) {
							imageLink = advDataSource.get(before);
							imageView = advImageViewList.get(before);
							imageView.startLoadImage(imageLink, before, true);
						}

						if (after > 0 && after < advDataSource.size()) {
							imageLink = advDataSource.get(after);
							imageView = advImageViewList.get(after);
							imageView.startLoadImage(imageLink, after, true);
						}
						break;
					}

				}
			}
		});
		View.OnClickListener listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AppsCommonUtil.disableViewForAWhile(v, 500);
				if(v==collectButton){
					collectSubmit();
				}else if(v==buyButton){
					// Buying goes straight to order confirmation with a one-item list of amount 1,
					// not through the cart; cash-back is rewritten as an integer string, with 0 as
					// the fallback passed to objToInt.
					List<AppsArticle> settleList = new ArrayList<AppsArticle>();
					AppsArticle product = new AppsArticle();
					product.setProductId(detailArticle.getId());
					product.setProductPic(detailArticle.getPic());
					product.setProductName(detailArticle.getTitle());
					product.setMarketPrice(detailArticle.getMarketPrice());
					product.setCashBack(""+AppsCommonUtil.objToInt(detailArticle.getCashBack(), 0));
					product.setGold(detailArticle.getGold());
					product.setAmount("1");
					settleList.add(product);
					Intent intent = new Intent(JLProductDetailActivity.this, JLOrderAffirmActivity.class);
					intent.putExtra("products", (Serializable) settleList);
					intent.putExtra("dataInfo", detailArticle);
					intent.putExtra("isFromLimitBuy", isFromLimitBuy);
					startActivity(intent);
				}else if(v==addCartButton){
					addShoppingCart();
				}else if(v==commentLayout){
					Intent intent = new Intent(JLProductDetailActivity.this, JLCommentActivity.class);
					intent.putExtra("param", detailArticle);
					startActivity(intent);
				}
			}
		};
		collectButton.setOnClickListener(listener);
		buyButton.setOnClickListener(listener);
		addCartButton.setOnClickListener(listener);
		commentLayout.setOnClickListener(listener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A share picked while no product is shown (not loaded yet, or its load failed) does nothing.
		if(resultCode == RESULT_OK && detailArticle != null){
			switch(requestCode){
			case 24:
				{
					// index picks one of the four share methods, 0 to 3; any other value shares
					// nothing. Each share link is the article's share link with ?id= and the
					// product id appended.
					Integer index = (Integer) data.getExtras().get("index");
					if(index==0){							
						shareToQQ(detailArticle.getPic(), "", detailArticle.getShortDesc(), detailArticle.getTitle(), detailArticle.getShareLink()+"?id="+detailArticle.getId());
					}else if(index==1){											
						shareToQzone(detailArticle.getPic(), "", detailArticle.getShortDesc(), detailArticle.getTitle(), detailArticle.getShareLink()+"?id="+detailArticle.getId());
					}else if(index==2){
						shareToWX("", detailArticle.getShortDesc(), detailArticle.getTitle(), detailArticle.getShareLink()+"?id="+detailArticle.getId(), detailArticle.getPic());
					}else if(index==3){
						shareToWXQ("", detailArticle.getShortDesc(), detailArticle.getTitle(), detailArticle.getShareLink()+"?id="+detailArticle.getId(), detailArticle.getPic());
					}
				}
				break;
			}
		}
	}
	
	private void initDate(final boolean show) {
		// Skips the whole refresh while the product load or a favourite request is still running,
		// so two product loads do not overlap.
		if(httpRequest.isLoading() || collectHttpRequest.isLoading()|| httpRequest.isLoading()){
			return;
		}
		if (show) {
			showLoading2(this, "加载中...");
		}
		final Map<String, String> params = new HashMap<String, String>();
		// Guests are sent userId 0.
		if (AppsSessionCenter.isLogin(this)) {
			params.put("userId", AppsSessionCenter.getCurrentMemberId(this));
		} else {
			params.put("userId", "0");
		}
		params.put("id",productId);
		if(isFromLimitBuy){
			params.put("isTimeLimitPrice", "1");
		}
		// The cache key is the full URL built from these parameters, so each user id and price
		// mode has its own cached entry.
		String cacheJson = null;
		// Cached data is shown only on the first load, ahead of the network reply, and parseJson
		// is told not to save it back.
		if (detailArticle == null) {
			String url = httpRequest.toUrl("product/mget.action", params);
			cacheJson = AppsCacheManager.defaultManager().getJsonFromCache(this, url, "");
			if (!AppsCommonUtil.stringIsEmpty(cacheJson)) {
				parseJson(true, url, cacheJson, false);
			}
		}
		// The reply is parsed with save set, so a parsable response is written to the cache under
		// the request's absoluteUrl.
		httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {

			@Override
			public void httpRequestDidFinish(AppsHttpRequest httpRequest, String content, String json, String tag) {
				parseJson(show, httpRequest.absoluteUrl, json, true);
			}

			@Override
			public void httpRequestDidFail(AppsHttpRequest httpRequest, String content, String tag) {
				stopLoading2();
			}

		}, "product/mget.action", params, "product/mget.action");
	}
	
	/**
	 * Parsing runs in the background callback and the UI work in the foreground one. The shown
	 * product is the nested getObjArticle of the reply; the cache is written only when save is
	 * true and the parse gave an object. stopLoading2 runs whatever the outcome, including a null
	 * parse or an exception thrown in updateUI.
	 */
	public void parseJson(final boolean show, final String url, final String json, final boolean save) {
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {

			@Override
			public Object callback() {
				AppsArticle article = AppsArticle.toAppsArticle(json);
				return article;
			}
		}, new AppsSynCallback.ForegroundCallback() {

			@Override
			public void callback(Object rtnObj) {
				if (rtnObj != null) {
					try {
						if (save) {
							AppsCacheManager.defaultManager().save(JLProductDetailActivity.this, url, "", json, 1);
						}
						AppsArticle article = (AppsArticle) rtnObj;
						AppsArticle data = article.getObjArticle();
						updateUI(data, show);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				stopLoading2();
			}

		});
	}
	
	public void collectSubmit() {
		// Refuses to start while any of the three requests is loading.
		if(httpRequest.isLoading() || collectHttpRequest.isLoading()|| addCartHttpRequest.isLoading()){
			return;
		}
		showLoading2(this, "请稍后...");
		// The current favourite state decides the call: 1 removes the favourite, any other value
		// creates one; isCollect records which, for the success toast.
		final String isCollection = detailArticle.getIsCollection();
		String action = null;
		boolean temp = false;
		if(AppsCommonUtil.objToInt(isCollection)==1){
			action = "collection/mdelete.action";
			temp = false;
		}else{
			action = "collection/mcreate.action";
			temp = true;
		}
		final boolean isCollect = temp;
		Map<String, String> params = new HashMap<String, String>();
		params.put("productId", detailArticle.getId());
		params.put("userId", AppsSessionCenter.getCurrentMemberId(this));
		collectHttpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
			@Override
			public void httpRequestDidFinish(AppsHttpRequest httpRequest, String content, final String json, String tag) {
				AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {

					@Override
					public Object callback() {
						AppsArticle article = AppsArticle.toAppsArticle(json);
						return article;
					}
				}, new AppsSynCallback.ForegroundCallback() {

					@Override
					public void callback(Object rtnObj) {
						if (rtnObj != null) {
							try {
								AppsArticle data = (AppsArticle) rtnObj;
								// Status 1 means success; the page is then reloaded quietly so
								// isCollection and the button background follow the server.
								if (AppsCommonUtil.objToInt(data.getStatus()) == 1) {
									AppsToast.toast(JLProductDetailActivity.this, Toast.LENGTH_SHORT, isCollect?"收藏成功":"取消成功");
									initDate(false);
								} else {
									AppsToast.toast(JLProductDetailActivity.this, Toast.LENGTH_SHORT, "操作失败");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						stopLoading2();
					}
				});

			}

			@Override
			public void httpRequestDidFail(AppsHttpRequest httpRequest, String content, String tag) {
				stopLoading2();
				AppsToast.toast(JLProductDetailActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
			}
		}, action, params, action);
	}
    
	/**
	 * Banner URLs from the last updateUI, read by the tap handler by page index; null until a
	 * product is shown.
	 */
	private List<String> imagelist=null;
	/**
	 * A null article leaves the page and detailArticle unchanged. The show flag is not read here.
	 */
	public void updateUI(AppsArticle article, final boolean show) {
		if (article != null) {
			detailArticle = article;
			
			containerScrollView.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			
			DecimalFormat df = new DecimalFormat( "######0.00");
			String bigPics = article.getBigPics();
			// bigPics is a comma-separated URL list, e.g. "a.jpg,b.jpg" gives a two-page banner.
			String[] split = bigPics.split(",");
			imagelist = Arrays.asList(split);
			setAdvDataSource(imagelist);
			
			titleTextView.setText(article.getTitle());
			price1TextView.setText("现价：￥"+article.getMarketPrice());
			price2TextView.setText("￥"+article.getBasePrice());
			// Strike-through is added to the paint's other flags (anti-aliasing among them).
			price2TextView.setPaintFlags(price2TextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); 
		    goldTextView.setText("返金币："+article.getGold());
		    // Cash-back is read as an integer and printed with two decimals, e.g. "12" shows as
		    // 12.00.
		    cashTextView.setText("返现："+df.format(AppsCommonUtil.objToInt(article.getCashBack(), 0)) + "元");
		    // The comment count is the sum of the three report-type counts, each with 0 as the
		    // fallback value; e.g. 3, 0 and 1 show 4.
		    commentTextView.setText("商品评论（"+(AppsCommonUtil.objToInt(article.getReportTypeCount1(),0)+AppsCommonUtil.objToInt(article.getReportTypeCount2(),0)+AppsCommonUtil.objToInt(article.getReportTypeCount3(),0))+"条）");
		    saleCountTextView.setText("已售："+article.getSalesCount());
		    
		    // These settings fit the HTML description to the screen width in a single column, with
		    // zoom allowed but no on-screen zoom controls.
		    WebSettings webSettings = detail_content_web_view.getSettings();
		    webSettings.setJavaScriptEnabled(true);
		    webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(false);
			webSettings.setUseWideViewPort(true);
			webSettings
			.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		    webSettings.setLoadWithOverviewMode(true);
		    detail_content_web_view.loadDataWithBaseURL("", article.getContent(), "text/html",
					"UTF-8", "");  
		    // The button background follows the favourite state, so each refresh after
		    // collectSubmit updates it.
		    if(AppsCommonUtil.objToInt(detailArticle.getIsCollection())==1){
		    	collectButton.setBackgroundResource(R.drawable.apps_base_collect_button_selected_selector);
		    }else{
		    	collectButton.setBackgroundResource(R.drawable.apps_base_collect_button_selector);
		    }
		}
	}
	
	/**
	 * Rebuilds the banner from scratch: one new image view per URL, each advSize[0] wide inside a
	 * container advSize[1] tall. Images are not loaded here; the scroll view's item-selected
	 * callback loads the shown page and its neighbours.
	 */
	public void setAdvDataSource(List<String> dataSource) {
		advImageViewList.clear();
		advDataSource.clear();
		advDataSource.addAll(dataSource);
		currentAdvPos = -1;		
		for (int i = 0; i < dataSource.size(); i++) {
			final AppsImageView imageView = new AppsImageView(this);
			advImageViewList.add(imageView);
		}
		main_adv_layout.removeAllViews();
		
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) main_adv_content_layout.getLayoutParams();
		param.height = advSize[1];
		main_adv_content_layout.setLayoutParams(param);
		main_adv_scroll_view.setTotalSize(advImageViewList.size());

		for (int i = 0; i < advImageViewList.size(); i++) {
			AppsImageView imageView = advImageViewList.get(i);
			main_adv_layout.removeView(imageView);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(advSize[0], LinearLayout.LayoutParams.MATCH_PARENT);
			main_adv_layout.addView(imageView, p);
		}
		if (advImageViewList.size() > 0) {
			// currentAdvPos was reset to -1 above, so a non-empty banner restarts at page 0 with
			// the scroll view reset and its show started.
			if (currentAdvPos == -1) {
				currentAdvPos = 0;
				main_adv_scroll_view.reset();
				main_adv_scroll_view.startShow();
			}
			main_advPageControl.setPageSize(advImageViewList.size());
			main_advPageControl.setCurrentPage(currentAdvPos);
		}
		// Runs even for an empty list, turning the scroll view and page control to page 0.
		setSelection(0);
	}
	

	/**
	 * Records the page, turns the scroll view and page control to it, and restarts the show.
	 */
	public void setSelection(int currentAdvPos) {
		this.currentAdvPos = currentAdvPos;
		main_adv_scroll_view.turnTo(currentAdvPos);
		main_advPageControl.setCurrentPage(currentAdvPos);
		main_adv_scroll_view.startShow();
	}
	
	public void addShoppingCart() {
		// Only the cart request is checked here, unlike collectSubmit which waits on all three.
		if(addCartHttpRequest.isLoading()){
			return;
		}
		showLoading2(this, "添加中...");
		Map<String, String> params = new HashMap<String, String>();
		params.put("handleType", "0");
		// A fixed amount of 1 is added per tap.
		params.put("amount", "1");
		params.put("userId", AppsSessionCenter.getCurrentMemberId(this));
		params.put("productId", detailArticle.getId());
		addCartHttpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {

			@Override
			public void httpRequestDidFinish(AppsHttpRequest httpRequest, String content, final String json, String tag) {
				AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {

					@Override
					public Object callback() {
						AppsArticle article = AppsArticle.toAppsArticle(json);
						return article;
					}
				}, new AppsSynCallback.ForegroundCallback() {

					@Override
					public void callback(Object rtnObj) {
						if (rtnObj != null) {
							try {
								AppsArticle data = (AppsArticle) rtnObj;
								// On status 1 a dialog offers the cart: its positive button sends
								// the RECEIVE_SELECT_TAB_NOTIFICATION broadcast with tabIndex 3,
								// calls finishAllButHome and dismisses; the negative button only
								// dismisses.
								if (AppsCommonUtil.objToInt(data.getStatus()) == 1) {
									CustomDialog.Builder builder = new CustomDialog.Builder(JLProductDetailActivity.this);
									builder.setTitle(R.string.prompt);
									builder.setMessage("成功添加进购物车");
									builder.setPositiveButton("去购物车", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent("RECEIVE_SELECT_TAB_NOTIFICATION");
											intent.putExtra("tabIndex", 3);
											sendBroadcast(intent);
											
											AppsActivityManager.getInstance().finishAllButHome();
											
											dialog.dismiss();
										}
									});
									builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();																				
										}
									});
									builder.create().show();
								} else {
									AppsToast.toast(JLProductDetailActivity.this, Toast.LENGTH_SHORT, "添加失败");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The loading indicator is cleared whatever the parse produced.
						stopLoading2();
					}

				});
			}

			@Override
			public void httpRequestDidFail(AppsHttpRequest httpRequest, String content, String tag) {
				stopLoading2();
				AppsToast.toast(JLProductDetailActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
			}
		}, "shopcart/mcreate.action", params, "shopcart/mcreate.action");
	}
	
	public void instantlyBuy() {

	}

}
