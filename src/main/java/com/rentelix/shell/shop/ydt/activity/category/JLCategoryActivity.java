/*
 * Shows the top-level category tab as a pull-to-refresh list whose position 0 is an empty
 * placeholder standing for the hot entries. A load first reads the cached response for the
 * request, but only while categoryList is empty, then posts the request; both results go through
 * parseListJson, which fills categoryList, smailCategoryMap and hotList and, for network responses
 * only, writes the raw JSON back to the cache. Loads start from onResume or onActivityResume while
 * the list is empty or a reload is pending. Tapping position 0 opens the hot list, and any other
 * row opens its second-level category screen.
 */
package com.rentelix.shell.shop.ydt.activity.category;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import apps.activity.base.AppsMainRootActivity;
import apps.common.AppsCacheManager;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.AppsApplication;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.product.JLProductSearchActivity;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JLCategoryActivity extends AppsMainRootActivity implements View.OnClickListener {

    private PullToRefreshListView categoryListView;
    private JLCategoryListViewAdapter adapter;
	private View rightView;
    
    /**
     * Handed to the adapter in initView; every change made to it here is followed by
     * notifyDataSetChanged.
     */
    private List<AppsArticle> categoryList = new ArrayList<AppsArticle>();
    /**
     * Subcategory lists keyed by top-level category id; a refresh overwrites entries with the same
     * id and removes none.
     */
    private Map<String,List<AppsArticle>> smailCategoryMap = new HashMap<String, List<AppsArticle>>();
    /**
     * Hot top-level categories, each followed by its own hot subcategories, in the order of the
     * response.
     */
    private List<AppsArticle> hotList = new ArrayList<AppsArticle>();

    /**
     * Set by reload(false) and consumed by the next onResume or onActivityResume, which starts a
     * refresh and clears it.
     */
    boolean shouldReload = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
        super.setContentView(R.layout.activity_tab_category);
        setNavigationBarTitle("分类");
        
		rightView = AppsUIFactory.defaultFactory().findViewById(this, R.id.nav_rightButton_layout);
		rightView.setOnClickListener(this);
        
        initView();
        initListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads while the list is empty or reload(false) asked for it; otherwise returning to a
        // filled tab keeps the existing data.
        if (categoryList.size() == 0 || shouldReload) {
            shouldReload = false;
            categoryListView.doPullRefreshing(true, 500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void onActivityResume() {
    	super.onActivityResume();
    	
    	// Same check as onResume.
    	if (categoryList.size() == 0 || shouldReload) {
    		shouldReload = false;
    		categoryListView.doPullRefreshing(true, 500);
    	}
    }
    
    @Override
    public void onActivityPause() {
    	super.onActivityPause();
    }

    private void initView() {
    	
    	if(adapter == null){
    		
            adapter = new JLCategoryListViewAdapter(this,0,0,categoryList);
		}
    	
        categoryListView = (PullToRefreshListView)AppsUIFactory.defaultFactory().findViewById(this, R.id.category_list_view);
        categoryListView.setScrollLoadEnabled(false);
        categoryListView.getRefreshableView().setCacheColorHint(Color.parseColor("#F2F2F2"));
        categoryListView.getRefreshableView().setDivider(null);
        categoryListView.getRefreshableView().setDividerHeight(0);
        categoryListView.getRefreshableView().setAdapter(adapter);
        categoryListView.getRefreshableView().setFadingEdgeLength(0);
        categoryListView.setIsLastPage(isLastPage());
    }

    private void initListener() {
        // Pull-down loads with clear set, rebuilding the list; pull-up loads without it, so the
        // parsed categories are appended.
        categoryListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                categoryListView.setIsRefreshing();
                initList(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                categoryListView.setIsRefreshingPullMore();
                initList(false);
            }
        });
        
        categoryListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				//点击热门 跳转热门界面
				if(position == 0){
					
					// Index 0 of categoryList is the placeholder, so the hot list itself goes into
					// the intent, sent as a Serializable ArrayList.
					Intent intent = new Intent(JLCategoryActivity.this, JLCategoryHotListViewActivity.class);
					intent.putExtra("hotList", (Serializable)hotList);
					startActivity(intent);
					
				}else {
					
					// Positions index categoryList directly because the placeholder fills index 0.
					// parseListJson stores a list, possibly empty, for each category it adds, and
					// that list reaches the next screen through the application object rather than
					// the intent.
					AppsArticle parentArticle = categoryList.get(position);
					List<AppsArticle> categorylist = smailCategoryMap.get(parentArticle.getId());
					AppsApplication application = (AppsApplication) getApplication();
					application.setCategoryList(categorylist);
					
					Intent intent = new Intent(JLCategoryActivity.this, JLCategorySecondListViewActivity.class);
					intent.putExtra("parentArticle", parentArticle);
					intent.putExtra("categoryList", "");
					startActivity(intent);
				}
			}
		});
    }

    /**
     * With refreshNow the refresh starts at once and the flag is cleared; otherwise the flag
     * defers the refresh to the next resume.
     */
    public void reload(boolean refreshNow) {
        shouldReload = true;
        if (refreshNow) {
            categoryListView.doPullRefreshing(true, 500);
            shouldReload = false;
        }
    }

    private void initList(boolean clear) {
    	
        // While a request is still loading, this call does nothing, so repeated pulls never start
        // a second request.
        if (!httpRequest.isLoading()) {
            // Page 1 on a clearing load, otherwise the page after currentPage, so with currentPage
            // 2 a pull-up gives 3; pageNum only travels on to parseListJson for the cache save,
            // since params carries just the type.
            int page = currentPage + 1;
            if (clear) {
                page = 1;
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", "1");
            final int pageNum = page;
            
            final String key = "category/mlist.action";
            final String fixKey = httpRequest.toUrl(key, params);
            
            AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {

                @Override
                public Object callback() {
                    String json = "";
                    // The cache is read only while the list is empty, so rows already loaded are
                    // never replaced by cached data.
                    if(categoryList.size() == 0){
                    	
                    	json = AppsCacheManager.defaultManager().getJsonFromCache(JLCategoryActivity.this,fixKey,"");
                    }
                    return json;
                }
            }, new AppsSynCallback.ForegroundCallback() {

                @Override
                public void callback(Object obj) {
                	
                    if (obj != null) {
                        String json = (String) obj;
                        if (!AppsCommonUtil.stringIsEmpty(json)) {
                            // Cached data is parsed with clear set and without saving; the network
                            // request below is posted whether or not the cache held anything.
                            parseListJson(true, fixKey, json, pageNum, false);
                        }
                    }
                    
                    httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
                        
                        @Override
                        public void httpRequestDidFinish(AppsHttpRequest request, String action, String responseData, String key) {
                            // Network data is parsed with the caller's clear flag and saved to the
                            // cache under the request's URL.
                            parseListJson(clear, request.absoluteUrl, responseData, pageNum, true);
                        }

                        @Override
                        public void httpRequestDidFail(AppsHttpRequest request, String action, String key) {
                        	
                            // On failure the current rows stay as they are; only the refresh
                            // indicator and the last-page state are reset.
                            categoryListView.stopRefreshing();
                            categoryListView.setIsLastPage(isLastPage());
                            adapter.notifyDataSetChanged();
                        }
                    }, key, params, key);
                }
            });
        }
    }

    public void parseListJson(final boolean clear, final String url, final String json, final int pageNum, final boolean save) {
        AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {

            @Override
            public Object callback() {
                // A null result leaves all three lists untouched, but the refresh indicator is
                // still stopped below.
                return AppsArticle.toPageList(json);
            }
        }, new AppsSynCallback.ForegroundCallback() {

            @Override
            public void callback(Object obj) {
                if (obj != null) {
                    try {
                        if (save) {
                            // The save is its own callback with no foreground step, and pageNum is
                            // stored alongside the JSON.
                            AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
                                @Override
                                public Object callback() {
                                    AppsCacheManager.defaultManager().save(JLCategoryActivity.this, url, "", json, pageNum);
                                    return null;
                                }
                            }, null);
                        }
                        
                        Map<String, Object> result = (Map<String, Object>) obj;
                        
                        Map<String, Object> mapList = (Map<String, Object>) result.get("list");
                        List<Map<String, Object>> pageListMap = (List<Map<String, Object>>) mapList.get("pageMapList");
                        
                        // A clearing load empties categoryList and hotList, but not
                        // smailCategoryMap, then re-adds the placeholder so row positions still
                        // line up with the click handler.
                        if (clear) {
                        	
                        	categoryList.clear();
                        	hotList.clear();
                        	
                        	// placeholder for the hot entry at position 0
                        	AppsArticle homeArticle = new AppsArticle();
                        	categoryList.add(homeArticle);
                        }
                        
                        for (Map<String, Object> item : pageListMap) {
                            AppsArticle artile = (AppsArticle) item.get("article");
                            categoryList.add(artile);
                            List<AppsArticle> smallCategoryList = (List<AppsArticle>) item.get("smallCategoryList");
                            // A category sent without its list has no subcategories.
                            if (smallCategoryList == null) {
                                smallCategoryList = new ArrayList<AppsArticle>();
                            }
                            
                            smailCategoryMap.put(artile.getId(), smallCategoryList);
                            
                            // Comparing on the literal first makes a null flag count as not hot. A
                            // hot category is flagged as a parent column, which makes the hot list
                            // screen ignore taps on it, and its subcategories are checked only
                            // when the category itself is hot.
                            if("1".equals(artile.getIsHost())){
                            	
                            	artile.setParentColumn(true);
                            	hotList.add(artile);
                            	
                            	for (AppsArticle smaill : smallCategoryList) {
                            		if("1".equals(smaill.getIsHost())){
                            			
                            			hotList.add(smaill);
                            		}
								}
                            }
                        }
                        
                        filterPageInfo(mapList);
                        adapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // The list may already be cleared and partly refilled: the rows follow it.
                        adapter.notifyDataSetChanged();
                    }
                }
                
                categoryListView.stopRefreshing();
                categoryListView.setIsLastPage(isLastPage());
            }
        });
    }

	@Override
	public void onClick(View view) {

		AppsCommonUtil.disableViewForAWhile(view, 1000);
		
		if (view == rightView){
			
			Intent intent = new Intent(this, JLProductSearchActivity.class);
			startActivity(intent);
		}
	}
}
