/*
 * Lists the members below the signed-in user, grouped by level, with pull-down refresh and pull-up
 * paging from muser/mmember.action. The viewer's userType sets the title and the starting level in
 * currentType. When nothing is shown yet, initList first displays the cached page and then posts
 * the request. parseListJson splits each reply into per-level lists and rebuilds the displayed
 * list from the level named by currentType, always starting with a blank article. A filter screen,
 * opened from the title for type 1 viewers, switches the displayed level without sending a new
 * request.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import apps.activity.base.AppsRootActivity;
import apps.common.AppsApplication;
import apps.common.AppsCacheManager;
import apps.common.AppsSessionCenter;
import apps.filter.AppsBottomFilterActivity;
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

public class JLSessionIncomeActivity extends AppsRootActivity {

	private PullToRefreshListView incomeListView;
	private JLSessionIncomeAdapter adapter;
	private LinearLayout nav_titleLayout;
	private TextView nav_titleTextView;
	
	
	/**
	 * Backing list of the adapter. Slot 0 is always a fresh, empty AppsArticle and the rest is
	 * copied from the list chosen by currentType. The list is cleared and refilled in place, never
	 * replaced, because the adapter holds this instance.
	 */
	private List<AppsArticle> currentMemberList = new ArrayList<AppsArticle>();
	/**
	 * Members accumulated across pages. listLvN holds level N, and allMemberList holds the levels
	 * the combined view includes for this viewer (see filterMemberList). These lists are cleared
	 * only on a refresh.
	 */
	private List<AppsArticle> allMemberList = new ArrayList<AppsArticle>();
	private List<AppsArticle> listLv2 = new ArrayList<AppsArticle>();
	private List<AppsArticle> listLv3 = new ArrayList<AppsArticle>();
	private List<AppsArticle> listLv4 = new ArrayList<AppsArticle>();
	private List<AppsArticle> listLv5 = new ArrayList<AppsArticle>();
	/**
	 * Chooses which list fills currentMemberList: 1 means allMemberList, and 2 to 5 mean the
	 * matching listLv.
	 */
	private int currentType = 1;
	private AppsArticle member = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_income_list);
		initBackListener(false);

		member = AppsApplication.getInstance(this).getUserInfo(AppsSessionCenter.getCurrentMemberId(this));
		// A type 1 viewer starts on the combined list. Types 2, 3 and 4 start one level below
		// their own; for example, type 3 gives currentType 4.
		if("1".equals(member.getUserType())){
			setNavigationBarTitle("全部会员");
		}else if("2".equals(member.getUserType())){
			currentType = 3;
			setNavigationBarTitle("我的会员");
		}else if("3".equals(member.getUserType())){
			currentType = 4;
			setNavigationBarTitle("我的会员");
		}else if("4".equals(member.getUserType())){
			currentType = 5;
			setNavigationBarTitle("我的会员");
		}

		initView();
		initListener();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Set by reload(false) and read by initView, which then refreshes after 1500 ms and clears the
	 * flag.
	 */
	boolean shouldReload = false;

	private void initView() {

		if (adapter == null) {
			adapter = new JLSessionIncomeAdapter(this, 0,0, currentMemberList);
		}

		incomeListView = (PullToRefreshListView) AppsUIFactory.defaultFactory().findViewById(this, R.id.incomeListView);
		incomeListView.setPullLoadEnabled(true);
		incomeListView.setScrollLoadEnabled(false);

		incomeListView.getRefreshableView().setCacheColorHint(Color.parseColor("#F2F2F2"));
		incomeListView.getRefreshableView().setDivider(null);
		incomeListView.getRefreshableView().setDividerHeight(0);

		incomeListView.getRefreshableView().setAdapter(adapter);
		incomeListView.getRefreshableView().setFadingEdgeLength(0);
		incomeListView.setIsLastPage(isLastPage());

		nav_titleLayout = AppsUIFactory.defaultFactory().findLinearLayoutById(this,R.id.nav_titleLayout);
		nav_titleTextView = AppsUIFactory.defaultFactory().findTextViewById(this,R.id.nav_titleTextView);

		// Starts a refresh after 500 ms when nothing has been shown yet.
		if (currentMemberList.size() == 0) {
			incomeListView.doPullRefreshing(true, 500);
		} else if (shouldReload) {
			incomeListView.doPullRefreshing(true, 1500);
			shouldReload = false;
		}
	}

	/**
	 * With refreshNow, the refresh starts at once and the pending flag is cleared. Otherwise only
	 * the flag is left for initView to act on.
	 */
	public void reload(boolean refreshNow) {
		shouldReload = true;
		if (refreshNow) {
			incomeListView.doPullRefreshing(true, 500);
			shouldReload = false;
		}
	}

	private void initListener() {

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (v == nav_titleLayout) {
					// 类型
					 Intent intent = new Intent(JLSessionIncomeActivity.this, AppsBottomFilterActivity.class);
					 // Only type 1 viewers get the level filter. FILTER_INDEX 25 is both the
					 // filter extra and the request code matched in onActivityResult.
					 if("1".equals(member.getUserType())){
					 int FILTER_INDEX = 25;
					 intent.putExtra("filter", FILTER_INDEX);
					 intent.putExtra("radio", false);
					 startActivityForResult(intent, FILTER_INDEX);
					 overridePendingTransition(R.anim.dialog_enter, 0);
					 }
				}

			}
		};


		nav_titleLayout.setOnClickListener(listener);

		incomeListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes currentMemberList directly, and slot 0 of that list is the
				// blank article.
				AppsArticle article = currentMemberList.get(position);
				Intent intent = new Intent(JLSessionIncomeActivity.this,JLSessionSalesActivity.class);
				intent.putExtra("userId",article.getId());
				startActivity(intent);
			}
		});

		incomeListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> listView) {
				// Pull-down reloads page 1 and replaces the lists. Pull-up asks for the next page
				// and appends to them.
				incomeListView.setIsRefreshing();
				initList(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> listView) {
				incomeListView.setIsRefreshingPullMore();
				initList(false);
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Each request code maps the filter index to a level, and index 0 always means all
		// members. Code 25 maps index n to currentType n+1. Code 28 skips level 2 (index 1 gives
		// 3), code 29 starts at level 4, and code 30 offers only all members and level 5. The
		// lists already loaded are reused and no request is sent.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 25) {
				Integer index = (Integer) data.getExtras().get("index");
				String key = (String) data.getExtras().get("key");
				nav_titleTextView.setText(key);

				currentMemberList.clear();
				AppsArticle article = new AppsArticle();
				currentMemberList.add(article);

				if(index==0){
					currentType = 1;
					currentMemberList.addAll(allMemberList);
					adapter.notifyDataSetChanged();
				}else if(index == 1){
					currentType = 2;
					currentMemberList.addAll(listLv2);
					adapter.notifyDataSetChanged();
				}else if(index == 2){
					currentType = 3;
					currentMemberList.addAll(listLv3);
					adapter.notifyDataSetChanged();
				}else if(index == 3){
					currentType = 4;
					currentMemberList.addAll(listLv4);
					adapter.notifyDataSetChanged();
				}else if(index == 4){
					currentType = 5;
					currentMemberList.addAll(listLv5);
					adapter.notifyDataSetChanged();
				}
			}
			else if (requestCode == 28) {
					Integer index = (Integer) data.getExtras().get("index");
					String key = (String) data.getExtras().get("key");
					nav_titleTextView.setText(key);

					currentMemberList.clear();
					AppsArticle article = new AppsArticle();
					currentMemberList.add(article);

					if(index==0){
						currentType = 1;
						currentMemberList.addAll(allMemberList);
						adapter.notifyDataSetChanged();
					}else if(index == 1){
						currentType = 3;
						currentMemberList.addAll(listLv3);
						adapter.notifyDataSetChanged();
					}else if(index == 2){
						currentType = 4;
						currentMemberList.addAll(listLv4);
						adapter.notifyDataSetChanged();
					}else if(index == 3){
						currentType = 5;
						currentMemberList.addAll(listLv5);
						adapter.notifyDataSetChanged();
					}
			}
			else if (requestCode == 29) {
				Integer index = (Integer) data.getExtras().get("index");
				String key = (String) data.getExtras().get("key");
				nav_titleTextView.setText(key);

				currentMemberList.clear();
				AppsArticle article = new AppsArticle();
				currentMemberList.add(article);

				if(index==0){
					currentType = 1;
					currentMemberList.addAll(allMemberList);
					adapter.notifyDataSetChanged();
				}else if(index == 1){
					currentType = 4;
					currentMemberList.addAll(listLv4);
					adapter.notifyDataSetChanged();
				}else if(index == 2){
					currentType = 5;
					currentMemberList.addAll(listLv5);
					adapter.notifyDataSetChanged();
				}
			}
			else if (requestCode == 30) {
				Integer index = (Integer) data.getExtras().get("index");
				String key = (String) data.getExtras().get("key");
				nav_titleTextView.setText(key);

				currentMemberList.clear();
				AppsArticle article = new AppsArticle();
				currentMemberList.add(article);

				if(index==0){
					currentType = 1;
					currentMemberList.addAll(allMemberList);
					adapter.notifyDataSetChanged();
				}else if(index == 1){
					currentType = 5;
					currentMemberList.addAll(listLv5);
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	// 初始化;
	public void initList(final boolean clear) {
		if (!httpRequest.isLoading()) {
			// A refresh always asks for page 1; paging asks for currentPage + 1, for example page
			// 3 after page 2.
			final int pageNum = clear ? 1 : (currentPage + 1);
			Map<String, String> params = new HashMap<String, String>();
			params.put("pageNum", pageNum + "");
			params.put("userId", AppsSessionCenter.getCurrentMemberId(this));
			final String url = httpRequest.toUrl("muser/mmember.action", params);
			
			// The cache is read off the UI thread, and only when nothing is displayed. Otherwise
			// cacheString stays empty and the foreground skips the cached parse.
			AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
				String cacheString = "";

				@Override
				public Object callback() {
					if (currentMemberList.size() == 0) {
						cacheString = AppsCacheManager.defaultManager().getJsonFromCache(JLSessionIncomeActivity.this, url, "");
					}
					return cacheString;
				}
			}, new AppsSynCallback.ForegroundCallback() {
				@Override
				public void callback(Object data) {
					if (data != null) {
						String json = (String) data;
						if (!AppsCommonUtil.stringIsEmpty(json)) {
							// Cached JSON is parsed with clear=true and save=false, so it replaces
							// the lists and is not written back to the cache.
							parseListJson(true, url, json, pageNum, false);
						}
					}
					// The network request is posted after the cache step whether or not a cached
					// page was found.
					httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
						@Override
						public void httpRequestDidFinish(AppsHttpRequest request, String action, final String responseData, String type) {
							// The live reply uses the caller's clear flag, and save=true stores it
							// in the cache under the request URL and page number.
							parseListJson(clear, request.absoluteUrl, responseData, pageNum, true);
						}

						@Override
						public void httpRequestDidFail(AppsHttpRequest request, String action, String type) {
							// On failure, the refresh indicators stop and the lists keep what they
							// already held.
							incomeListView.stopRefreshing();
							incomeListView.setIsLastPage(isLastPage());
							adapter.notifyDataSetChanged();
						}
					}, "muser/mmember.action", params, "muser/mmember.action");
				}
			});
		}
	}

	public void parseListJson(final boolean clear, final String url, final String json, final int pageNum, final boolean save) {
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
			@Override
			public Object callback() {
				// Parsing runs in the background. It expects a map whose obj entry maps the keys
				// l1 to l5 to article lists.
				return AppsArticle.toPageList(json);
			}
		}, new AppsSynCallback.ForegroundCallback() {
			@Override
			public void callback(Object data) {
				if (data != null) {
					try {
						if (save) {
							// The cache write runs on a background thread with no foreground
							// callback, so the list updates without waiting for it.
							AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
								@Override
								public Object callback() {
									AppsCacheManager.defaultManager().save(JLSessionIncomeActivity.this, url, "", json, pageNum);
									return null;
								}
							}, null);
						}
						Map<String, Object> result = (Map<String, Object>) data;
						Map<String, Object> mapList = (Map<String, Object>) result.get("obj");

						List<AppsArticle> l1 = (List<AppsArticle>) mapList.get("l1");
						List<AppsArticle> l2 = (List<AppsArticle>) mapList.get("l2");
						List<AppsArticle> l3 = (List<AppsArticle>) mapList.get("l3");
						List<AppsArticle> l4 = (List<AppsArticle>) mapList.get("l4");
						List<AppsArticle> l5 = (List<AppsArticle>) mapList.get("l5");

						// A refresh drops earlier pages, while a pull-up keeps them so the new
						// page's members are appended.
						if (clear) {
							allMemberList.clear();
							listLv2.clear();
							listLv3.clear();
							listLv4.clear();
							listLv5.clear();
						}

						// currentMemberList is rebuilt from scratch each time from the accumulated
						// lists, which keeps the blank article in slot 0.
						currentMemberList.clear();
						AppsArticle article = new AppsArticle();
						currentMemberList.add(article);

						filterMemberList(l1,l2,l3,l4,l5); //过滤会员列表

						if(currentType == 1){
							currentMemberList.addAll(allMemberList);
						}else if(currentType == 2){
							currentMemberList.addAll(listLv2);
						}else if(currentType == 3){
							currentMemberList.addAll(listLv3);
						}else if(currentType == 4){
							currentMemberList.addAll(listLv4);
						}else if(currentType == 5){
							currentMemberList.addAll(listLv5);
						}
						adapter.notifyDataSetChanged();
					} catch (Exception ex) {
						ex.printStackTrace();
						// The lists may already have changed, so the adapter hears of it.
						adapter.notifyDataSetChanged();
					}
				}
				// Runs whether or not parsing produced data, so the pull indicator always stops.
				incomeListView.stopRefreshing();
				incomeListView.setIsLastPage(isLastPage());
			}
		});
	}

	/**
	 * Tags each article with its level as userType and appends it to the matching listLv.
	 * allMemberList takes a level only when the viewer's type is lower than that level. A type 1
	 * viewer gets levels 2 to 5, type 3 only levels 4 and 5, and type 4 only level 5.
	 */
	private void filterMemberList(List<AppsArticle> l1, List<AppsArticle> l2, List<AppsArticle> l3, List<AppsArticle> l4, List<AppsArticle> l5) {

		for(AppsArticle article : l2){
			article.setUserType("2");
			listLv2.add(article);
			if("1".equals(member.getUserType())){
				allMemberList.add(article);
			}
		}

		for(AppsArticle article : l3){
			article.setUserType("3");
			listLv3.add(article);
			if("1".equals(member.getUserType()) || "2".equals(member.getUserType()) ){
				allMemberList.add(article);
			}
		}

		for(AppsArticle article : l4){
			article.setUserType("4");
			listLv4.add(article);
			if("1".equals(member.getUserType()) || "2".equals(member.getUserType()) ||  "3".equals(member.getUserType())){
				allMemberList.add(article);
			}
		}

		for(AppsArticle article : l5){
			article.setUserType("5");
			listLv5.add(article);
			if("1".equals(member.getUserType()) || "2".equals(member.getUserType()) ||  "3".equals(member.getUserType()) || "4".equals(member.getUserType())){
				allMemberList.add(article);
			}
		}

	}
}
