/*
 * Shows a pull-to-refresh list of time-limited sale products in one of two modes, chosen by
 * isTimelimitStart: "1" for sales in progress, which a Timer reloads every ten seconds, and "0"
 * for upcoming sales, whose rows let the user set or cancel an alarm reminder. Loading goes
 * through initList, which shows cached JSON first when the list is empty and then posts the
 * request. The results pass to parseListJson, which parses off the main thread and merges the page
 * into salerList. The adapter and salerList outlive view recreation, and the mode must be set
 * before the view is created, since onCreateView hands it to the adapter.
 */
package com.rentelix.shell.shop.ydt.activity.product;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import apps.activity.base.AppsRootFragment;
import apps.common.AppsCacheManager;
import apps.common.AppsSessionCenter;
import apps.utility.AppsClock;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsDateUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsLog;
import apps.utility.AppsSynCallback;
import apps.views.CustomDialog;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.widget.time.ScreenInfo;
import com.widget.time.WheelMain;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class JLProductFlashSaleFragment extends AppsRootFragment {

	private PullToRefreshListView saleListView;
	private JLProductFlashSaleListViewAdapter adapter;
	private AppsHttpRequest httpRequest = null;
	/**
	 * Backing list shared with the adapter by reference; initList and parseListJson clear or
	 * append to it and then notify the adapter. Whether it is empty decides whether the cache is
	 * read and whether a refresh starts when the view is shown.
	 */
	private List<AppsArticle> salerList = new ArrayList<AppsArticle>();
	/**
	 * Timer and task for the ten-second auto refresh in the in-progress mode; startUpdate replaces
	 * or cancels them.
	 */
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Set by reload when it is not asked to refresh at once; onCreateView consumes it by starting
	 * a delayed refresh and resetting it.
	 */
	boolean shouldReload = false;
	/**
	 * While null, initList only resets the refresh state and sends no request.
	 */
	public AppsArticle channelArticle;
	private String remindTime = "";
	private String filterTime = "";
	
	/**
	 * Sent to the server and parsed with objToInt: "1" means sales in progress, "0" upcoming sales
	 * with reminders.
	 */
	private String isTimelimitStart;
	
	public void setIsTimelimitStart(String isTimelimitStart) {
		this.isTimelimitStart = isTimelimitStart;
	}
	
	/**
	 * Created on the thread that constructs the fragment, so messages sent from the Timer thread
	 * by doUpdate run initList(true) there; any message, whatever its content, triggers a full
	 * reload from page 1.
	 */
	private Handler handler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			initList(true);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment; its isLoading flag lets initList drop calls that arrive while
		// a request is still running.
		httpRequest = new AppsHttpRequest(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_sale_list, container, false);
		
		// Kept across view recreation, so rows already in salerList show at once without
		// reloading.
		if(adapter == null){
			adapter = new JLProductFlashSaleListViewAdapter(getActivity(), 0, 0, salerList);
		}
		
		saleListView = (PullToRefreshListView)view.findViewById(R.id.saleListView);
		// Pull-up loads the next page; scroll-to-end loading stays off, so more pages are fetched
		// only by an explicit pull.
		saleListView.setPullLoadEnabled(true);
		saleListView.setScrollLoadEnabled(false);
		
		saleListView.getRefreshableView().setCacheColorHint(Color.parseColor("#F2F2F2"));  
		saleListView.getRefreshableView().setDivider(null);
		saleListView.getRefreshableView().setDividerHeight(0);
		saleListView.getRefreshableView().setAdapter(adapter);
		saleListView.getRefreshableView().setFadingEdgeLength(0);
		
		saleListView.setIsLastPage(isLastPage());
		initListener();
		// The adapter needs the mode before its first getView; objToInt turns "1" into 1, and any
		// other value renders as upcoming.
		adapter.setType(AppsCommonUtil.objToInt(isTimelimitStart));
		
		// An empty list triggers an initial refresh after 500 ms; otherwise a pending request from
		// reload refreshes after 1500 ms and clears the flag.
		if(salerList.size() == 0){
			saleListView.doPullRefreshing(true, 500);
		}else if(shouldReload){
			saleListView.doPullRefreshing(true, 1500);
			shouldReload = false;
		}
		
		return view;
	}
	
	/**
	 * Asks for a fresh load from page 1. With refreshNow the refresh starts at once, which needs
	 * saleListView to exist; otherwise only the flag is set and the next onCreateView performs the
	 * refresh.
	 */
	public void reload(boolean refreshNow){
		shouldReload = true;
		if(refreshNow){
			saleListView.doPullRefreshing(true, 500);
			shouldReload = false;
		}
	}
	
	public void updateUI() {
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Retries when an earlier load left the list empty, for example after a failed request.
		if(salerList.size() == 0){
			saleListView.doPullRefreshing(true, 250);
		}
		
		// Only the in-progress mode polls: it reloads at once (delay 0) and then every 10000 ms.
		if("1".equals(isTimelimitStart)){
			startUpdate(true, 0, 10000);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the polling timer started in onResume so it posts no more reloads.
		if("1".equals(isTimelimitStart)){
			startUpdate(false, 0, 0);
		}
	}
	
	public void initListener() {
		
		saleListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index,
					long id) {
				
				// The click index is used directly as a position in salerList.
				final AppsArticle article = salerList.get(index);
				
				// In the in-progress mode, a product whose remaining count is zero, negative or
				// unparseable (objToInt falls back to 0) is not opened; an alert is shown instead.
				if(AppsCommonUtil.objToInt(isTimelimitStart)==1){
					
					int count = AppsCommonUtil.objToInt(article.getTimeLimitCount(), 0);
					if(count <= 0){
						showAlert("对不起，商品已经抢购完", "确定");
						return;
					}
					
				} 
				
				// Opens the product detail with its id and a flag marking that it was reached from
				// the flash sale list.
				Intent i = new Intent(getActivity(), JLProductDetailActivity.class);
				i.putExtra("productId", article.getId());
				i.putExtra("isFromLimitBuy", true);
				startActivity(i);
			}
		});
		
		saleListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down reloads from page 1 and replaces the list; a pull-up appends the
				// next page.
				saleListView.setIsRefreshing();
				initList(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				saleListView.setIsRefreshingPullMore();
				initList(false);
			}

		});

		adapter.setListener(new JLProductFlashSaleListViewAdapter.JLProductFlashSaleListViewAdapterListener() {
			
			@Override
			public void didClickRemind(final JLProductFlashSaleListViewAdapter adapter, final AppsArticle data) {
				
				// Reminders apply only to upcoming sales; in the in-progress mode this callback
				// does nothing.
				if(AppsCommonUtil.objToInt(isTimelimitStart) == 0){
					
					// The stored reminder flag for this product id decides whether the dialog
					// offers to set the reminder or to cancel it.
					if(!AppsSessionCenter.getRemid(getActivity(), data.getId())){
						CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
						builder.setTitle(R.string.prompt);
						builder.setMessage("是否设置提醒？");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								final LayoutInflater inflater = LayoutInflater.from(getActivity());
								final ScreenInfo screenInfo = new ScreenInfo(getActivity());
								timePickerView = inflater.inflate(R.layout.view_base_timepicker, null);
								wheelMain = new WheelMain(timePickerView, true);
								wheelMain.screenheight = screenInfo.getHeight();
								// The picker starts at the sale's start time; if that string does
								// not parse with the pattern, it starts at the current time.
								Date datetime = AppsDateUtil.getDateFromString(data.getTimeLimit(), "yyyy-MM-dd HH:mm");
								if(datetime ==  null) datetime = new Date();
								int year = AppsCommonUtil.objToInt(AppsDateUtil.getStringFromDate(datetime, "yyyy"));
								// The month is made zero-based, the way Calendar counts months, so
								// March gives 2.
								int month = AppsCommonUtil.objToInt(AppsDateUtil.getStringFromDate(datetime, "M"))-1;
								int day = AppsCommonUtil.objToInt(AppsDateUtil.getStringFromDate(datetime, "d"));
								int hour = AppsCommonUtil.objToInt(AppsDateUtil.getStringFromDate(datetime, "H"));
								int minute = AppsCommonUtil.objToInt(AppsDateUtil.getStringFromDate(datetime, "m"));
								wheelMain.initDateTimePicker(year, month, day, hour, minute);
								new AlertDialog.Builder(getActivity()).setTitle("选择时间").setView(timePickerView)
								        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												
												// The picker returns unpadded fields; parsing with
												// yyyy-M-d H:m and reformatting pads them, so 9:5
												// becomes 09:05 before the conversion to a Date.
												String time=wheelMain.getTime();
												
												time=AppsDateUtil.getStringFromDate(AppsDateUtil.getDateFromString(time, "yyyy-M-d H:m"), "yyyy-MM-dd HH:mm");
												
												AppsLog.e("-=-=-==--", "|"+time);
												Date date=AppsCommonUtil.stringToDateTime(time);
												// Cancels the alarm keyed by this product id before
												// setting the new one under the same id, so choosing
												// a new time replaces the old alarm.
												AppsClock.getInstance().cancelAlarm(getActivity(),AppsCommonUtil.objToInt(data.getId()));
												Calendar c=Calendar.getInstance();
												c.setTime(date);
												AppsClock.getInstance().setAlarm(getActivity(),new Date(c.getTimeInMillis()),AppsCommonUtil.objToInt(data.getId()));
												AppsLog.e("fragment-=-=-==-=-=-", "|"+data.getId());
												// The stored flag plus the redraw switch this row's
												// button to its reminded label.
												AppsSessionCenter.setRemind(getActivity(), data.getId(), true);
												adapter.notifyDataSetChanged();
											}
								        })
										.setNegativeButton("取消", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										}).show();
								
								// Closes the confirmation dialog once the picker dialog is on
								// screen.
								dialog.dismiss();
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						builder.create().show();
					}else{
						CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
						builder.setTitle(R.string.prompt);
						builder.setMessage("是否取消提醒？");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Cancelling removes both the alarm and the stored flag, then
								// redraws so the button goes back to its unreminded label.
								AppsClock.getInstance().cancelAlarm(getActivity(),AppsCommonUtil.objToInt(data.getId()));
								AppsSessionCenter.setRemind(getActivity(), data.getId(), false);
								adapter.notifyDataSetChanged();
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
				
			}
		});
		
	}
	
	/**
	 * Kept in fields so the picker dialog's confirm listener reads the wheel the user adjusted;
	 * each new reminder dialog replaces them.
	 */
	private View timePickerView;
	private WheelMain wheelMain;
	
	public void showDialog() {
		
	}
	
	public void initList(boolean clear) {
		
		// Only one request runs at a time; calls made during a load, including timer ticks and
		// pulls, are dropped.
		if (httpRequest.isLoading()) {
			return;
		}

		if(channelArticle == null){
			saleListView.stopRefreshing();
			saleListView.setIsLastPage(isLastPage());
			adapter.notifyDataSetChanged();
			return;
		}
		
		// A clearing load starts at page 1; a load-more asks for the page after currentPage.
		final int pageNum = clear ? 1 : currentPage + 1;
		Map<String, String> params = new HashMap<String, String>();
		params.put("pageNum", pageNum+"");
		params.put("userId", AppsSessionCenter.getCurrentMemberId(getActivity()));
		params.put("isNoPage", "1");
		params.put("isTimeLimit", "1");
		params.put("isTimelimitStart", isTimelimitStart);
		final String url = httpRequest.toUrl("product/mlist.action", params);
		
		// The background step reads cached JSON for this URL only while nothing is shown yet. The
		// foreground step renders that cache without saving it back and then posts the network
		// request.
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
			@Override
			public Object callback() {
				String json = "";
				if (salerList.size() == 0) {
					json =  AppsCacheManager.defaultManager().getJsonFromCache(getActivity(), url, "");
				}
				return json;
			}
		}, new AppsSynCallback.ForegroundCallback() {
			@Override
			public void callback(Object obj) {
				if (obj != null) {
					String json = (String) obj;
					if (!AppsCommonUtil.stringIsEmpty(json)) {
						// Cached data replaces the list (clear is true), since it is read only
						// while the list is empty.
						parseListJson(true, url, json, pageNum, false);
					}
				}
				httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
					@Override
					public void httpRequestDidFinish(AppsHttpRequest request,
							String action, String responseData, String tag) {
						// The live response is parsed with the caller's clear flag and with save
						// set to true, so it is written to the cache for later empty starts.
						parseListJson(clear, request.absoluteUrl, responseData, pageNum, true);
					}

					@Override
					public void httpRequestDidFail(AppsHttpRequest request,
							String action, String tag) {
						// On failure the list keeps its data and only the refresh state is reset.
						saleListView.stopRefreshing();
						saleListView.setIsLastPage(isLastPage());
						adapter.notifyDataSetChanged();
					}
				}, "product/mlist.action", params, "product/mlist.action");
			}
		});

	}

	/**
	 * Parses json off the main thread and applies the result on it. A true clear empties salerList
	 * before appending; a true save writes the raw json to the cache under url and pageNum in a
	 * further background step.
	 */
	public void parseListJson(final boolean clear, final String url, final String json, final int pageNum, final boolean save) {
		
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public Object callback() {
				Map<String, Object> map = AppsArticle.toPageList(json);
				return map;
			}
		}, new AppsSynCallback.ForegroundCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void callback(Object obj) {
				
				if(obj != null){
					try {
						if(save) {
							AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
								@Override
								public Object callback() {
									AppsCacheManager.defaultManager().save(getActivity(), url, "", json, pageNum);
									return null;
								}
							}, null);
						}
						Map<String, Object> map = (Map<String, Object>)obj;
						// The parsed map must hold "list", which holds "pageList" with the
						// articles; a missing key throws, and the catch below absorbs it.
						Map<String, Object> articleList = (Map<String, Object>)map.get("list");
						List<AppsArticle> salerListNew = (List<AppsArticle>)articleList.get("pageList");
						filterPageInfo(map);
						
						if(clear) {
							salerList.clear();
						}
						
						salerList.addAll(salerListNew);
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Runs whether or not parsing succeeded, so the spinner stops even when parsing
				// fails.
				saleListView.stopRefreshing();
				saleListView.setIsLastPage(isLastPage());
			}
		});
	}
	
	/**
	 * With startOrStop true, any running timer is replaced by a new one that calls doUpdate after
	 * delay ms and then every refreshTime ms. False cancels the current timer and task. Replacing
	 * first keeps repeated onResume calls from stacking timers.
	 */
	public void startUpdate(boolean startOrStop,int delay,int refreshTime){
		
		try {
			
			if(startOrStop){
				if(timer!=null){
					timer.cancel();
					timer=null;
				}
				if(timerTask!=null){
					timerTask.cancel();
					timerTask=null;
				}
				timer=new Timer();
				timerTask=new TimerTask() {
					@Override
					public void run() {
						AppsLog.e("run", "run");
						doUpdate();
					}
				};
				timer.scheduleAtFixedRate(timerTask, delay, refreshTime);
			}else{
				if(timer!=null){
					timer.cancel();
				}
				if(timerTask!=null){
					timerTask.cancel();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Runs on the Timer thread and only posts a message, so the reload itself happens on the
	 * handler's thread.
	 */
	public void doUpdate(){
		
		AppsLog.e("-=-=-=-=-==-=-", "10秒刷新界面");
		handler.sendMessage(new Message());
	}

}
