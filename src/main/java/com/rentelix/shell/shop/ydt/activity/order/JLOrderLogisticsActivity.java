/*
 * Shows the courier tracking steps of one order as a pull-to-refresh list. The order arrives as
 * the "order" intent extra. onResume starts a refresh when the list is empty, and each pull calls
 * initList, which first shows any cached first page, then posts order/mcourier.action and hands
 * the reply to parseListJson. parseListJson parses off the UI thread, writes network replies to
 * the cache, then replaces or extends logisticsList, the list the adapter was built over, and
 * redraws it.
 */
package com.rentelix.shell.shop.ydt.activity.order;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ListView;

import apps.activity.base.AppsRootActivity;
import apps.common.AppsCacheManager;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JLOrderLogisticsActivity extends AppsRootActivity {
	
	private PullToRefreshListView orderLogisticsListView = null;
	/**
	 * Created once in initView over logisticsList; the two zero ids are passed straight through to
	 * the base adapter.
	 */
	private JLOrderLogisticsAdapter adapter = null;
	//物流列表
	private List<AppsArticle> logisticsList = new ArrayList<AppsArticle>();
	//订单
	private AppsArticle order = null;
	
	/**
	 * 生命周期
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_logistics_list);
		
		// initList reads the awb number and codes from this order, so the extra must be present
		// before any refresh runs.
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
		//监听事件
		initListener();
	}
	
	/**
	 * 界面元素
	 */
	private void initView(){
		// The null check keeps one adapter bound to logisticsList if initView runs again.
		if(adapter == null) adapter = new JLOrderLogisticsAdapter(this, 0, 0, logisticsList);
		
		orderLogisticsListView = (PullToRefreshListView) AppsUIFactory.defaultFactory().findViewById(this, R.id.orderLogisticsListView);
		// Pull-up loads the next page, and loading on scroll to the end is off, so further pages
		// come only from an explicit pull.
		orderLogisticsListView.setPullLoadEnabled(true);
		orderLogisticsListView.setScrollLoadEnabled(false);
		orderLogisticsListView.getRefreshableView().setCacheColorHint(Color.parseColor("#F2F2F2"));
		orderLogisticsListView.getRefreshableView().setDivider(null);
		orderLogisticsListView.getRefreshableView().setDividerHeight(0);
		orderLogisticsListView.getRefreshableView().setAdapter(adapter);
		orderLogisticsListView.getRefreshableView().setFadingEdgeLength(0);	//禁用渐变滚动效果
		//设置尾页
		orderLogisticsListView.setIsLastPage(isLastPage());
	}
	
	/**
	 * 生命周期
	 */
	@Override
	public void onResume() {
		// A first visit, or a return with nothing loaded, triggers a pull-down refresh after 500
		// ms; once rows exist, resuming does not reload.
		super.onResume();
		
	    //初始界面数据
	    if(logisticsList.size() == 0) orderLogisticsListView.doPullRefreshing(true, 500);
	}
	
	/**
	 * 监听事件
	 */
	private void initListener(){
		//物流列表
		orderLogisticsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				//刷新数据列表
				orderLogisticsListView.setIsRefreshing();
				// true asks for page 1 and replaces the list.
				initList(true);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				//加载更多
				orderLogisticsListView.setIsRefreshingPullMore();
				// false asks for the page after currentPage and appends it.
				initList(false);
			}
		});
	}
	
	/**
	 * 数据请求
	 */
	public void initList(final boolean clear) {
		// A pull while a request is already in flight is ignored.
		if(!httpRequest.isLoading()){
			// currentPage is inherited from the base activity; e.g. with currentPage 2 a pull-up
			// asks for page 3, while a pull-down asks for page 1.
			final int pageNum = clear ? 1 : currentPage + 1;
			final Map<String, String> params = new HashMap<String, String>();
			params.put("awbNumber", order.getAwbNumber());
			params.put("codes", order.getCodes());
			params.put("pageNum", pageNum + "");
			//请求地址
			final String url = httpRequest.toUrl("order/mcourier.action", params);
			
			AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
				
				@Override
				public Object callback() {
					// The cache is read only while the list is empty; on load-more the empty
					// string makes the foreground step skip cache parsing.
					return logisticsList.size() == 0 ? AppsCacheManager.defaultManager().getJsonFromCache(JLOrderLogisticsActivity.this, url, "") : "";
				}
			}, new AppsSynCallback.ForegroundCallback() {
				
				@Override
				public void callback(Object obj) {
					if(obj != null){
						String json = (String)obj;
						// The cached page is parsed with clear true and save false, so it replaces
						// the list without being written back; the network reply that follows then
						// replaces or extends it.
						if(AppsCommonUtil.stringIsEmpty(json) == false){
							//解析缓存数据
							parseListJson(true, url, json, pageNum, false);
						}
					}
					
					//数据请求
					httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
						
						@Override
						public void httpRequestDidFinish(AppsHttpRequest request, String url, String json, String origin) {
							//解析网络数据
							parseListJson(clear, request.absoluteUrl, json, pageNum, true);
						}
						
						// Rows already shown, including cached ones, stay in the list on failure;
						// only the refresh indicator and last-page flag are reset.
						@Override
						public void httpRequestDidFail(AppsHttpRequest request, String error, String origin) {
							//停止刷新
							orderLogisticsListView.stopRefreshing();
							orderLogisticsListView.setIsLastPage(isLastPage());
							//刷新适配器
							adapter.notifyDataSetChanged();
						}
					}, "order/mcourier.action", params, "order/mcourier.action");
				}
			});
		}
	}
	
	/**
	 * Parses a page reply in the background, then applies it on the UI thread; clear picks replace
	 * or append, and save picks whether json is cached under url and pageNum.
	 */
	public void parseListJson(final boolean clear, final String url, final String json, final int pageNum, final boolean save){
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
			
			@Override
			public Object callback() {
				return AppsArticle.toPageList(json);
			}
		}, new AppsSynCallback.ForegroundCallback() {
			
			@Override
			public void callback(Object obj) {
				if(obj != null){
					try {
						//缓存数据
						if(save){
							// The cache write runs in the background with no foreground step, so
							// the list update below does not wait for it.
							AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
								
								@Override
								public Object callback() {
									AppsCacheManager.defaultManager().save(JLOrderLogisticsActivity.this, url, "", json, pageNum);
									return null;
								}
							}, null);
						}
						
						// The parse result is read as a map whose "data" entry holds this page's
						// rows; filterPageInfo gets the same map before the rows are merged.
						Map<String, Object> map = (Map<String, Object>)obj;
						List<AppsArticle> dataList = (List<AppsArticle>)map.get("data");
						
						//过滤page信息
						filterPageInfo(map);
						
						//解析返回数据
						if(clear){
							logisticsList.clear();
						}
						logisticsList.addAll(dataList);
						
						//刷新适配器
						adapter.notifyDataSetChanged();
						
						//无数据返回
						if(logisticsList.size() == 0){
							// Fires only when the list is empty after merging, e.g. an empty first
							// page; during load-more it cannot fire while earlier rows remain.
							showBackAlert("暂无物流信息");
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				//停止刷新
				orderLogisticsListView.stopRefreshing();
				// Runs even when parsing returned null, so the refresh still ends.
				orderLogisticsListView.setIsLastPage(isLastPage());
			}
		});
	}
}
