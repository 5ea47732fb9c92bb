/*
 * Shows the current member's browsing history as a paged pull-to-refresh list and opens the
 * product page when a row is tapped. A load starts in initList. It may first show cached JSON,
 * then always posts product/mlist.action. Each response goes to parseListJson, which parses off
 * the UI thread, can cache the raw JSON, and merges the page into browseList. browseList is
 * changed only in foreground callbacks, each followed by notifyDataSetChanged. The inherited
 * httpRequest, currentPage and isLastPage drive paging and the guard that allows one request at a
 * time.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import apps.activity.base.AppsRootActivity;
import apps.common.AppsCacheManager;
import apps.common.AppsSessionCenter;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.product.JLProductDetailActivity;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的浏览
 */
public class JLSessionBrowseActivity extends AppsRootActivity{
	/**
	 * Shared by reference with the adapter; parseListJson clears it and appends to it.
	 */
	private List<AppsArticle> browseList = new ArrayList<AppsArticle>();
	private JLSessionBrowseListViewAdapter adapter;
	private PullToRefreshListView browseListView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_list);
        this.setNavigationBarTitle("我的浏览");
        super.initBackListener(false);
        initView();
        initListener();
	}
    
    @Override
	public void onResume() {
		super.onResume();
		// An empty list, including on first launch right after onCreate, starts a refresh through
		// the pull-down listener, so there is no separate initial-load call.
		if(browseList.size() == 0){
			browseListView.doPullRefreshing(true, 500);
		}
	}
    
    private void initView(){
		if(adapter == null){
			// Built over browseList itself, so rows added to that list appear once
			// notifyDataSetChanged runs.
			adapter = new JLSessionBrowseListViewAdapter(this, 0, 0, browseList);
		}
		browseListView = (PullToRefreshListView) AppsUIFactory.defaultFactory().findViewById(this, R.id.browseListView);
		// Pull-up paging is on and scroll-to-bottom loading is off, so the next page loads only on
		// an explicit pull up.
		browseListView.setPullLoadEnabled(true);
		browseListView.setScrollLoadEnabled(false);
		browseListView.getRefreshableView().setCacheColorHint(Color.parseColor("#F2F2F2"));
		browseListView.getRefreshableView().setDivider(null);
		browseListView.getRefreshableView().setDividerHeight(0);
		browseListView.getRefreshableView().setAdapter(adapter);
		browseListView.getRefreshableView().setFadingEdgeLength(0);
		browseListView.setIsLastPage(isLastPage());
	}
    
	private void initListener(){
		browseListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView){
				// Pull down reloads from page 1 and replaces the rows; pull up appends the next
				// page.
				browseListView.setIsRefreshing();
				initList(true);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView){
				browseListView.setIsRefreshingPullMore();
				initList(false);
			}
		});
		
		browseListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The product page opens only when checkLogin returns true; position indexes
				// browseList directly because the adapter renders that same list.
				if(AppsSessionCenter.checkLogin(JLSessionBrowseActivity.this, false, false)){
					AppsArticle article = browseList.get(position);
					Intent intent = new Intent(JLSessionBrowseActivity.this, JLProductDetailActivity.class);
					intent.putExtra("productId", article.getId());
					startActivity(intent);
				}
			}
		});
	}
    
    /**
	 *  初始化列表
	 *  
	 *  @param clear
	 *  		   是否清空原有数据 
	 */
	public void initList(final boolean clear){
		// Pulls made while a request is in flight are ignored here; the running request's
		// callbacks stop the indicator.
		if(!httpRequest.isLoading()){
			// With currentPage 2, a pull up requests page 3, while clear forces page 1.
			int page = currentPage + 1;
			if(clear){
				page = 1;
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("pageNum", page + "");
			params.put("browseUserId", AppsSessionCenter.getCurrentMemberId(this));
			final int pageNum = page;
			final String url = httpRequest.toUrl("product/mlist.action", params);
			AppsSynCallback.call(new AppsSynCallback.BackgroundCallback(){
				@Override
				public Object callback() {
					// The cache is read only when nothing is shown yet; otherwise the empty string
					// makes the foreground step skip straight to the network.
					return browseList.size() == 0 ? AppsCacheManager.defaultManager().getJsonFromCache(JLSessionBrowseActivity.this, url, "") : "";
				}
			}, new AppsSynCallback.ForegroundCallback(){
				@Override
				public void callback(Object obj) {
					if(obj != null){
						String json = (String) obj;
						if(!AppsCommonUtil.stringIsEmpty(json)){
							// Cached data is parsed with clear true and save false, so it fills
							// the empty list without being written back to the cache.
							parseListJson(true, url, json, pageNum, false);
						}
					}
					// Posted whether or not cached data was found, so cached rows are a
					// placeholder that a clearing server reply replaces.
					httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener(){
						@Override
						public void httpRequestDidFinish(AppsHttpRequest httpRequest, String httpMethod, String json, String actionId) {
							// Server results are parsed with save true, which caches them under
							// the request's absoluteUrl.
							parseListJson(clear, httpRequest.absoluteUrl, json, pageNum, true);
						}
						@Override
						public void httpRequestDidFail(AppsHttpRequest httpRequest, String httpMethod, String statusCode) {
							// On failure the existing rows stay; only the indicator and the
							// last-page flag are reset.
							browseListView.stopRefreshing();
							browseListView.setIsLastPage(isLastPage());
							adapter.notifyDataSetChanged();
						}
					}, "product/mlist.action", params, "product/mlist.action");
				}
			});
		}
	}
	
	/**
	 *  解析列表JSON
	 *  
	 *  @param clear
	 *  		   是否清空原有数据 
	 *  @param url 
	 *  		   缓存地址
	 *  @param json 
	 *  		   Json串
	 *  @param pageNum 
	 *  		   页码
	 *  @param save
	 *  		  是否保存到缓存
	 */
	public void parseListJson(final boolean clear, final String url, final String json, final int pageNum, final boolean save){
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback(){
			@Override
			public Object callback() {
				// Parsing runs in the background callback so large JSON does not block the UI
				// thread.
				Map<String, Object> map = AppsArticle.toPageList(json);
				return map;
			}
		}, new AppsSynCallback.ForegroundCallback(){
			@Override
			public void callback(Object obj) {
				if(obj != null){
					
					try{
						
						if(save){
							// Caching is a separate background call with no foreground step,
							// tagged with pageNum, so it does not delay the list update.
							AppsSynCallback.call(new AppsSynCallback.BackgroundCallback(){
								@Override
								public Object callback() {
									AppsCacheManager.defaultManager().save(JLSessionBrowseActivity.this, url, "", json, pageNum);
									return null;
								}
							}, null);
						}
					
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) obj;
						@SuppressWarnings("unchecked")
						Map<String, Object> m = (Map<String, Object>) map.get("list");
						
						@SuppressWarnings("unchecked")
						List<AppsArticle> pageList = (List<AppsArticle>) m.get("pageList");
						
						// Runs before isLastPage is read at the end of this callback.
						filterPageInfo(m);
						
						// Clearing happens only after a page was extracted, so a reply that fails
						// earlier leaves the old rows in place.
						if(clear){
							browseList.clear();
						}
						
						browseList.addAll(pageList);
						adapter.notifyDataSetChanged();
						
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}
				// Runs even when obj is null or handling throws, so the pull indicator always
				// stops.
				browseListView.stopRefreshing();
				browseListView.setIsLastPage(isLastPage());
			}
		});
	}
	
}
