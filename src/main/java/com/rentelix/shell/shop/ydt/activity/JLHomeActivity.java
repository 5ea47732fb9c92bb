/*
 * Home tab showing a pull-to-refresh list of articles, loaded page by page from
 * product/homepage.action, with advert data taken from the same response. onResume starts a
 * pull-down when the shared dataSource is empty. Pull-down and pull-up both call initList, which
 * first shows cached JSON for the request URL when the list is empty and then posts the request.
 * parseListJson turns each response into articles, caches network responses, and rebuilds or
 * extends dataSource, which the adapter reads directly. Item taps open product details after a
 * login check, and the nav bar's right button opens search.
 */
package com.rentelix.shell.shop.ydt.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import apps.activity.base.AppsMainRootActivity;
import apps.common.AppsCacheManager;
import apps.common.AppsSessionCenter;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.product.JLProductDetailActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductListViewActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductSearchActivity;
import com.rentelix.shell.shop.ydt.adapter.JLHomeListViewAdapter;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页
 */
public class JLHomeActivity extends AppsMainRootActivity implements View.OnClickListener {

    private PullToRefreshListView homeListView;
    private View rightView;

    private JLHomeListViewAdapter adapter;
    /**
     * The adapter is built over this same list instance, so changes made in parseListJson appear
     * after notifyDataSetChanged. Its first three entries are placeholders whenever a clearing
     * load has run.
     */
    private List<AppsArticle> dataSource = new ArrayList<AppsArticle>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
        super.setContentView(R.layout.activity_tab_home);
        this.setNavigationBarTitle(R.string.app_name);
        rightView = AppsUIFactory.defaultFactory().findViewById(this, R.id.nav_rightButton_layout);
        rightView.setOnClickListener(this);
        this.initView();
        this.initListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only an empty list triggers the automatic pull-down, so the first show and any return
        // after a failed first load start a refresh, while loaded pages are kept.
        if (dataSource.size() == 0) {
            homeListView.doPullRefreshing(true, 500);
        }
    }

    private void initView() {
        if (adapter == null) {
            // Created once and bound to dataSource; the null check keeps a repeated initView from
            // replacing it.
            adapter = new JLHomeListViewAdapter(this, 0, 0, dataSource);
        }
        homeListView = (PullToRefreshListView) AppsUIFactory.defaultFactory()
                .findViewById(this, R.id.main_list_view);
        homeListView.setScrollLoadEnabled(false);
        homeListView.getRefreshableView().setCacheColorHint(Color.parseColor("#F2F2F2"));
        homeListView.getRefreshableView().setDivider(null);
        homeListView.getRefreshableView().setDividerHeight(0);
        homeListView.getRefreshableView().setAdapter(adapter);
        homeListView.getRefreshableView().setFadingEdgeLength(0);
        homeListView.setIsLastPage(this.isLastPage());
    }

    private void initListener() {
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 2 hold the three empty placeholder articles added on a clearing
                // load, so only later rows map to real products. The position indexes dataSource
                // directly.
                if (position > 2) {
                    if (false == AppsSessionCenter.checkLogin(JLHomeActivity.this, false, false)) {
                        return;
                    }
                    final AppsArticle article = dataSource.get(position);
                    Intent intent = new Intent(JLHomeActivity.this, JLProductDetailActivity.class);
                    intent.putExtra("productId", article.getId());
                    startActivity(intent);
                }
            }
        };
        homeListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                homeListView.setIsRefreshing();
                // Pull-down reloads from page 1 and replaces the list; pull-up appends the next
                // page.
                JLHomeActivity.this.initList(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                homeListView.setIsRefreshingPullMore();
                JLHomeActivity.this.initList(false);
            }
        });
        homeListView.getRefreshableView().setOnItemClickListener(onItemClickListener);

        adapter.setAdvListener(new JLHomeListViewAdapter.JLHomeListViewAdapterListener() {
            @Override
            public void didClickAdvert2(AppsArticle dataArticle) {
                Intent intent = new Intent(JLHomeActivity.this, JLProductListViewActivity.class);
                // The two advert callbacks differ only in the filter value sent, 3 here and 2
                // below, with the tapped advert passed along as parentArticle.
                intent.putExtra("filter", 3);
                intent.putExtra("parentArticle", dataArticle);
                startActivity(intent);
            }

            @Override
            public void didClickAdvert1(AppsArticle dataArticle) {
                Intent intent = new Intent(JLHomeActivity.this, JLProductListViewActivity.class);
                intent.putExtra("filter", 2);
                intent.putExtra("parentArticle", dataArticle);
                startActivity(intent);
            }
        });
    }

    private void initList(final boolean clear) {
        // A load is dropped while a request is in flight; the running request's callbacks then
        // stop the refresh indicator.
        if (this.httpRequest.isLoading() == true) {
            return;
        }
        // With currentPage 2, a pull-up asks for page 3; a clearing load always asks for page 1.
        int page = this.currentPage + 1;
        if (clear) {
            page = 1;
        }
        Map<String, String> params = new HashMap<String, String>();
        if (AppsSessionCenter.isLogin(this)) {
            // The member id is converted with a default of 0, the same value sent when nobody is
            // logged in.
            params.put("userId", "" + AppsCommonUtil.objToInt(AppsSessionCenter.getCurrentMemberId(this), 0));
        } else {
            params.put("userId", "0");
        }
        params.put("pageNum", "" + page);
        String url = this.httpRequest.toUrl("product/homepage.action", params);
        final int pageNum = page;
        AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
            @Override
            public Object callback() {
                // Cached JSON is read only when nothing is shown yet. Otherwise the empty string
                // makes the foreground step skip straight to the network request.
                if (dataSource.size() == 0) {
                    return AppsCacheManager.defaultManager().getJsonFromCache(JLHomeActivity.this, url, "");
                }
                return "";
            }
        }, new AppsSynCallback.ForegroundCallback() {
            @Override
            public void callback(Object obj) {
                if (obj != null) {
                    String json = (String) obj;
                    if (AppsCommonUtil.stringIsEmpty(json) == false) {
                        // Cached data is parsed with clear true and save false, so it fills the
                        // list at once without being written back to the cache.
                        parseListJson(true, url, json, pageNum, false);
                    }
                }
                // The request is posted whether or not cached data was shown. Its response goes
                // through parseListJson again with save true.
                httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
                    @Override
                    public void httpRequestDidFinish(AppsHttpRequest request, String action,
                                                     String responseData, String key) {
                        // The cache entry is saved under request.absoluteUrl but read under
                        // url; both must name the same address for the cache to hit.
                        parseListJson(clear, request.absoluteUrl, responseData, pageNum, true);
                    }

                    @Override
                    public void httpRequestDidFail(AppsHttpRequest request, String action, String key) {
                        // On failure the list keeps whatever it had, including a cached page,
                        // while the indicator and last-page state are reset.
                        homeListView.stopRefreshing();
                        homeListView.setIsLastPage(isLastPage());
                        adapter.notifyDataSetChanged();
                    }
                }, "product/homepage.action", params, "product/homepage.action");
            }
        });
    }

    public void parseListJson(final boolean clear, final String url, final String json, final int pageNum, final boolean save) {
        AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
            @Override
            public Object callback() {
                Map<String, Object> result = AppsArticle.toPageList(json);
                return result;
            }
        }, new AppsSynCallback.ForegroundCallback() {
            @Override
            public void callback(Object obj) {
                if (obj != null) {
                    try {
                        if (save) {
                            // Only network responses are cached, in a separate background call
                            // with no foreground step, keyed by url, an empty string and pageNum.
                            AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
                                @Override
                                public Object callback() {
                                    AppsCacheManager.defaultManager().save(JLHomeActivity.this, url, "", json, pageNum);
                                    return null;
                                }
                            }, null);
                        }
                        Map<String, Object> result = (Map<String, Object>) obj;
                        // Expected shape: result "list" holds the page map whose "pageList" is the
                        // article list, and result "param" holds "advList". A missing key or wrong
                        // type throws inside the try and is only logged.
                        Map<String, Object> pageList = (Map<String, Object>) result.get("list");
                        //分页结果集-key固定为：pageList
                        List<AppsArticle> dataList = (List<AppsArticle>) pageList.get("pageList");

                        //获取param-广告列表,直接获取取第一次取即可
                        Map<String, Object> paramMap = (Map<String, Object>) result.get("param");
                        List<AppsArticle> advList = (List<AppsArticle>) paramMap.get("advList");
                        // The param map and adverts are taken from page 1 only; later pages leave
                        // them as they are.
                        if (pageNum == 1) {
                            adapter.setResult(paramMap);
                            adapter.setAdvDataSource(advList);
                        }
                        if (clear) {
                            dataSource.clear();
                            // One empty article is added three times to fill positions 0 to 2,
                            // which the item listener skips.
                            AppsArticle article = new AppsArticle();
                            dataSource.add(article);
                            dataSource.add(article);
                            dataSource.add(article);
                        }
                        dataSource.addAll(dataList);
                        // filterPageInfo gets the page map before isLastPage is read below.
                        JLHomeActivity.this.filterPageInfo(pageList);
                        adapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                //停启松开或“加载更多”滚轮提示。
                homeListView.stopRefreshing();
                // This runs even when parsing failed or obj is null, so the refresh indicator is
                // stopped after every parsed response.
                homeListView.setIsLastPage(isLastPage());
            }
        });
    }

    @Override
    public void onClick(View v) {
        AppsCommonUtil.disableViewForAWhile(v, 1000);
        if (v == rightView) {
            Intent intent = new Intent(this, JLProductSearchActivity.class);
            startActivity(intent);
        }
    }
}
