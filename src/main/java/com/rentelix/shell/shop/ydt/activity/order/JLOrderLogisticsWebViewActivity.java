/*
 * Looks up the tracking page for one order and shows it in a WebView. onCreate reads the "order"
 * extra, finds the WebView and calls initDate, which posts the order's awb number and codes.
 * parseDataJson parses the reply in the background and, on status 1, loads the returned page
 * address. Failed requests and other replies show a toast, and stopLoading2 ends the loading
 * animation on both the failure and reply paths.
 */
package com.rentelix.shell.shop.ydt.activity.order;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import apps.activity.base.AppsRootActivity;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.views.AppsToast;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.HashMap;
import java.util.Map;

public class JLOrderLogisticsWebViewActivity extends AppsRootActivity {
	
	private WebView orderLogisticsWebView = null;
	//订单
	private AppsArticle order = null;
	
	/**
	 * 生命周期
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_logistics_web_view);
		
		if(getIntent().getExtras() != null){
			//获取传递参数
			if(getIntent().getExtras().get("order") != null){
				order = (AppsArticle) getIntent().getExtras().get("order");
			}
		}
		
		//头部
		setNavigationBarTitle("物流查询");
		initBackListener(false);

		//初始化界面
		initView();
		//数据请求
		initDate();
		//监听事件
		initListener();
	}
	
	/**
	 * 界面元素
	 */
	private void initView(){
		
		orderLogisticsWebView = AppsUIFactory.defaultFactory().findWebViewById(this, R.id.orderLogisticsWebView);
		
	}
	
	/**
	 * 生命周期
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * 监听事件
	 */
	private void initListener(){
	}
	
	/**
	 * 数据请求
	 */
	public void initDate() {
		// No request is sent while one is already in flight, e.g. when initDate is called again
		// before a reply.
		if(!httpRequest.isLoading()){
			Map<String, String> params = new HashMap<String, String>();
			// The awb number goes as nu and the codes as com; order must already be set from the
			// extra.
			params.put("nu", order.getAwbNumber());
			params.put("com", order.getCodes());
			//请求地址
			httpRequest.toUrl("order/mlist.action", params);
			
			//数据请求
			httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
						
				// The reply body is passed on unchanged; status checks and error toasts happen in
				// parseDataJson.
				@Override
				public void httpRequestDidFinish(AppsHttpRequest request, String url, String json,
					String origin) {
					
					//解析数据
					parseDataJson(json);
				}
						
				// This path stops the animation itself because parseDataJson is not reached.
				@Override
				public void httpRequestDidFail(final AppsHttpRequest request, String error, String origin) {
					//加载动画停止
					stopLoading2();
					AppsToast.toast(JLOrderLogisticsWebViewActivity.this, Toast.LENGTH_SHORT, "网络异常，请检查网络");
				}
			}, "order/mcourier.action", params, "order/mcourier.action");
		}
	}
	
	/**
	 * 数据解析
	 */
	private void parseDataJson(final String json){
		// Parsing runs in the background callback; the result is applied in the foreground one.
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
						
			@Override
			public Object callback() {
				return AppsArticle.toAppsArticle(json);
			}
		}, new AppsSynCallback.ForegroundCallback() {
							
			@Override
			public void callback(Object obj) {
				try {
					if(obj != null){
						AppsArticle result = (AppsArticle) obj;
						int status = AppsCommonUtil.objToInt(result.getStatus());
						
						// Only status 1 loads the page; any other status, or a null parse, shows a
						// toast instead.
						if(status == 1){
							// The page address is read from the nested article, not from result
							// itself.
							AppsArticle page = result.getObjArticle();
							
							// The settings are applied before loadUrl, so the first page already
							// loads with JavaScript, plugins and file access on and zoom controls
							// hidden.
							WebSettings webSettings = orderLogisticsWebView.getSettings();  
							webSettings.setJavaScriptEnabled(true);
							webSettings.setPluginState(WebSettings.PluginState.ON); 
							webSettings.setAllowFileAccess(true);  
							webSettings.setPluginsEnabled(true);
							webSettings.setLoadWithOverviewMode(true);  
							webSettings.setBuiltInZoomControls(false);  
							
							orderLogisticsWebView.loadUrl(page.getUrl());
							// Loading each requested address in the same view and returning true
							// keeps links followed on the page inside this WebView.
							orderLogisticsWebView.setWebViewClient(new WebViewClient() { 
								  
								@Override  
						        public boolean shouldOverrideUrlLoading(WebView view, String url) {  
									view.loadUrl(url);
						            return true;  
						        }  
							});
						}else{
							AppsToast.toast(JLOrderLogisticsWebViewActivity.this, Toast.LENGTH_SHORT, "网络异常");
						}
					}else{
						AppsToast.toast(JLOrderLogisticsWebViewActivity.this, Toast.LENGTH_SHORT, "网络异常");
					}
				} catch (Exception e) {
					// Exceptions here are only printed, and control still reaches stopLoading2
					// below.
					e.printStackTrace();
				}
				//加载动画停止
				stopLoading2();
			}
		});
	}
}
