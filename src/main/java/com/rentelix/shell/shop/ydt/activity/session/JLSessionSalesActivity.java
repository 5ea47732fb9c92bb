/*
 * Lists a user's paid sales orders page by page in a pull-to-refresh list, with a summary row kept
 * at index 0. Pulling down or up calls initList, which builds the query from currentType and
 * filterTime, shows cached JSON first when the list is empty, then posts the request.
 * parseListJson turns either response into rows on a background thread and applies them on the
 * foreground. Tapping the title opens a bottom filter screen whose result selects all sales, a
 * single day, or everything up to a day; the last two go through a date picker whose listener
 * triggers reload.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import apps.activity.base.AppsRootActivity;
import apps.common.AppsCacheManager;
import apps.filter.AppsBottomFilterActivity;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JLSessionSalesActivity extends AppsRootActivity {
	private LinearLayout nav_titleLayout;
	private TextView nav_titleTextView;
	private PullToRefreshListView salesListView;
	private JLSessionSalesAdapter adapter;
	private List<Map<String, Object>> salesList = new ArrayList<Map<String, Object>>();
	private DatePickerDialog datePicker;
	private String userId = "";
	/**
	 * Query mode: 1 is all sales up to today, 2 is the single day in filterTime, 3 is everything
	 * up to filterTime; onDateSet and initList branch on it.
	 */
	private int currentType =1;
	/**
	 * Date chosen in the picker as yyyy-MM-dd; stays empty until a date has been set.
	 */
	private String filterTime = "";
	/**
	 * Set by reload when no immediate refresh is wanted; initView only checks it when the list
	 * already holds rows.
	 */
	boolean shouldReload = false;
	private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker datePicker, int year, int month,
				int dayOfMonth) {
			// The picker's month is zero-based, so one is added and single digits get a leading
			// zero, e.g. month 2 and day 5 become "-03-05".
			filterTime = year + "-"
					+ ((month+1) < 10 ? "0" + (month+1) : (month+1)) + "-"
					+ (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth);
			if(currentType == 2){
				nav_titleTextView.setText(filterTime);
			}else if(currentType == 3){
				nav_titleTextView.setText("至" + filterTime);
			}
			// Starting a pull refresh leads to onPullDownToRefresh, which reloads page one with
			// the new date.
			reload(true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_sales_list);
		if (getIntent().getExtras() != null&&getIntent().getExtras().get("userId") != null) {
			userId = (String) getIntent().getExtras().get("userId");
		}
		initBackListener(false);
		setNavigationBarTitle("全部销量");
		initView();
		initListener();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initView() {
		if (adapter == null)
			adapter = new JLSessionSalesAdapter(this, 0, 0, salesList);
		salesListView = (PullToRefreshListView) AppsUIFactory.defaultFactory().findViewById(this,
				R.id.salesListView);
		// Pull-up loads the next page; scroll loading is off, so more pages come only from an
		// explicit pull.
		salesListView.setPullLoadEnabled(true);
		salesListView.setScrollLoadEnabled(false);
		salesListView.getRefreshableView().setCacheColorHint(
				Color.parseColor("#F2F2F2"));
		salesListView.getRefreshableView().setDivider(null);
		salesListView.getRefreshableView().setDividerHeight(0);
		salesListView.getRefreshableView().setAdapter(adapter);
		salesListView.getRefreshableView().setFadingEdgeLength(0);
		salesListView.setIsLastPage(isLastPage());
		nav_titleLayout = AppsUIFactory.defaultFactory().findLinearLayoutById(
				this, R.id.nav_titleLayout);
		nav_titleTextView = AppsUIFactory.defaultFactory().findTextViewById(
				this, R.id.nav_titleTextView);

		// An empty list triggers a refresh after 500 ms; otherwise a pending shouldReload
		// refreshes after 1500 ms and is then cleared.
		if (salesList.size() == 0)
			salesListView.doPullRefreshing(true, 500);
		else if (shouldReload) {
			salesListView.doPullRefreshing(true, 1500);
			shouldReload = false;
		}
	}

	/**
	 * With refreshNow true the flag is cleared at once; with false it stays set for initView to
	 * act on.
	 */
	public void reload(boolean refreshNow) {
		shouldReload = true;
		if (refreshNow) {
			salesListView.doPullRefreshing(true, 500);
			shouldReload = false;
		}
	}
	private void initListener() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == nav_titleLayout) {
					Intent intent = new Intent(JLSessionSalesActivity.this,AppsBottomFilterActivity.class);
					// 26 is both the filter id sent to the filter screen and the request code
					// matched in onActivityResult.
					intent.putExtra("filter", 26);
					intent.putExtra("radio", false);
					startActivityForResult(intent, 26);
					overridePendingTransition(R.anim.dialog_enter, 0);
				}
			}
		};
		nav_titleLayout.setOnClickListener(listener);
		salesListView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
					}
				});
		salesListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						salesListView.setIsRefreshing();
						initList(true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						salesListView.setIsRefreshingPullMore();
						initList(false);
					}
				});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 26) {
				Integer index = (Integer) data.getExtras().get("index");
				if (index == 0) {
					currentType = 1;
					nav_titleTextView.setText("全部销售");
					// Posting runs reload after onActivityResult has returned, not inside it.
					new Handler().post(new Runnable() {
						public void run() {
							reload(true);
						}
					});
				} else if (index == 1) {
					currentType = 2;
					// Types 2 and 3 do not query yet; the list reloads only once onDateSet
					// supplies a date.
					showDialog();
				} else if (index == 2) {
					currentType = 3;
					showDialog();
				}
			}
		}
	}
	
	public void initList(final boolean clear) {
		// Skips the call while a request is in flight, so overlapping pulls do not fetch the same
		// page twice.
		if (!httpRequest.isLoading()) {
			final int page = currentPage + 1;
			// A refresh always asks for page 1, while a load-more asks for currentPage + 1.
			final int pageNum = (clear ? 1 : page);
			Map<String, String> params = new HashMap<String, String>();
			params.put("pageNum", pageNum + "");
			params.put("userId", userId);
			params.put("payStatus", "3");
			params.put("payOrderType", "0");
			if (currentType == 1) {
				DateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
				params.put("endDate", dformat.format(new Date()));
			} else if (currentType == 2) {
				params.put("cDate", filterTime);
			} else if (currentType == 3) {
				params.put("endDate", filterTime);
			}
			final String url = httpRequest.toUrl("order/mlist.action",
					params);
			AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
				@Override
				public Object callback() {
					// Cache is read only on a first load with an empty list; otherwise an empty
					// string is returned, which the foreground skips.
					return (salesList.size() == 0 ?
							AppsCacheManager.defaultManager().getJsonFromCache(
									JLSessionSalesActivity.this, url, "")
							: "");
				}
			}, new AppsSynCallback.ForegroundCallback() {
				@Override
				public void callback(Object obj) {
					if (obj != null) {
						final String json = (String) obj;
						// Cached JSON is applied as a fresh list and is not saved again.
						if (!AppsCommonUtil.stringIsEmpty(json))
							parseListJson(true, url, json, pageNum, false);
					}
					// The network request is always sent, whether or not cached data was shown.
					httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
						@Override
						public void httpRequestDidFinish(AppsHttpRequest request,
								String action, String responseData, String key) {
							// The response replaces the list when clear is set, otherwise appends
							// to it, and is saved to the cache.
							parseListJson(clear,request.absoluteUrl, responseData, pageNum, true);
						}
						@Override
						public void httpRequestDidFail(AppsHttpRequest request,
								String action, String key) {
							// On failure the rows stay as they were; only the refresh state and
							// last-page flag are updated.
							salesListView.stopRefreshing();
							salesListView.setIsLastPage(isLastPage());
							adapter.notifyDataSetChanged();
						}
					}, "order/mlist.action", params, "order/mlist.action");
				}
			});
		}
	}

	public void parseListJson(final boolean clear, final String url, final String json,
			final int pageNum, final boolean save) {
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
			@Override
			public Object callback() {
				// Parsing runs on a background thread; the foreground callback below receives the
				// resulting map.
				Map<String, Object> result = AppsArticle.toPageList(json);
				return result;
			}
		}, new AppsSynCallback.ForegroundCallback() {
			@Override
			public void callback(Object obj) {
				if (obj != null) {
					try {
						// 保存缓存数据
						if (save) {
							// Saving runs as a separate background step with no foreground
							// callback.
							AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
								@Override
								public Object callback() {
									AppsCacheManager.defaultManager().save(
											JLSessionSalesActivity.this, url, "", json, pageNum);
									return null;
								}
							}, null);
						}
						@SuppressWarnings("unchecked")
						Map<String, Object> result = (Map<String, Object>) obj;
						@SuppressWarnings("unchecked")
						Map<String, Object> mapList = (Map<String, Object>) result.get("list");
						@SuppressWarnings("unchecked")
						List<Map<String, Object>> pageListMap = (List<Map<String, Object>>) mapList.get("pageMapList");
						// On clear, an empty map is put at index 0 as the adapter's summary row,
						// so salesList holds one more entry than there are orders.
						if (clear) {
							salesList.clear();
							Map<String, Object> map = new HashMap<String, Object>();
							salesList.add(map);
						}
						salesList.addAll(pageListMap);
						// Page data is passed to filterPageInfo before isLastPage is read at the
						// end of this callback.
						filterPageInfo(mapList);
						adapter.notifyDataSetChanged();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// Runs even when parsing returned null, so the refresh indicator never stays
				// spinning.
				salesListView.stopRefreshing();
				salesListView.setIsLastPage(isLastPage());
			}
		});
	}

	public void showDialog() {
		// The picker opens on today's date.
		datePicker = new DatePickerDialog(this, dateListener, Calendar
				.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(
				Calendar.MONTH), Calendar.getInstance().get(Calendar.DATE));
		datePicker.show();
	}

}
