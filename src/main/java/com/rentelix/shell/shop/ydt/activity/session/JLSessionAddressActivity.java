/*
 * Shows the member's saved delivery addresses in a pull-to-refresh list and lets the user pick,
 * add, edit or delete one. A pull calls initList, which first parses a cached copy of the page
 * (only while the list is empty), then posts to the list endpoint and hands the reply to
 * parseListJson, which caches it and refills addressList. Picking an address writes its id, name,
 * phone and text into AppsSessionCenter as the current receiver. Deleting posts to the delete
 * endpoint and, if the deleted address was current, moves that session state to the first
 * remaining one. Add and edit open JLSessionAddressEditActivity for a result, and an OK result
 * forces a full refresh; when started with a true "fromOrder" extra, tapping a row returns that
 * address to the caller instead.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import apps.activity.base.AppsRootActivity;
import apps.common.AppsCacheManager;
import apps.common.AppsSessionCenter;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.views.AppsToast;
import apps.views.CustomDialog;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JLSessionAddressActivity extends AppsRootActivity{
	
	private PullToRefreshListView addressListView;
	/**
	 * The one list the adapter wraps; initList, parseListJson and remove all change it in place,
	 * so each change must be followed by notifyDataSetChanged to show.
	 */
	private List<AppsArticle> addressList = new ArrayList<AppsArticle>();
	private JLSessionAddressListViewAdapter adapter;
	/**
	 * Set from the launching intent; only when true does tapping a row finish this screen with the
	 * address as its result.
	 */
	private boolean fromOrder = false;
	boolean shouldReload = false;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_address);
		if(getIntent().getExtras()!=null && getIntent().getExtras().get("fromOrder")!=null)
		{
			// The extra is cast to Boolean, so a value of another type under "fromOrder" throws
			// ClassCastException here.
			fromOrder = (Boolean)getIntent().getExtras().get("fromOrder");
		}
		initBackListener(false);
		setNavigationBarTitle("我的地址");
		initView();
		initListener();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Loads only while nothing is shown, so coming back with a filled list does not refetch;
		// changes from the edit screen refresh through onActivityResult instead.
		if(addressList.size()<=0)
		{
			addressListView.doPullRefreshing(true, 500);
		}
	}
	
	private void initView()
	{
		if(adapter ==null)
		{
			// Built over addressList itself rather than a copy, which is why later edits to that
			// list appear without setting a new adapter.
			adapter = new JLSessionAddressListViewAdapter(this, 0, 0, addressList);
		}

		addressListView = (PullToRefreshListView) AppsUIFactory.defaultFactory().findViewById(this, R.id.address_list_view);
		// Scroll loading is off, so further pages arrive only through the pull-up callback below.
		addressListView.setScrollLoadEnabled(false);
		addressListView.getRefreshableView().setCacheColorHint(Color.parseColor("#F2F2F2"));
		addressListView.getRefreshableView().setDivider(null);
		addressListView.getRefreshableView().setDividerHeight(0);
		addressListView.getRefreshableView().setAdapter(adapter);
		addressListView.getRefreshableView().setFadingEdgeLength(0);
		addressListView.setIsLastPage(isLastPage());
	}
	
	private void initListener()
	{
		AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.nav_rightButton_layout, new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				Intent editIntent = new Intent(JLSessionAddressActivity.this,JLSessionAddressEditActivity.class);
				editIntent.putExtra("title", "添加地址");
				JLSessionAddressActivity.this.startActivityForResult(editIntent, 1000);
			}

		});
		
		addressListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Pull down asks for page 1 and replaces the list; pull up asks for currentPage +
				// 1 and appends.
				addressListView.setIsRefreshing();
				initList(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				addressListView.setIsRefreshingPullMore();
				initList(false);
			}

		});
		adapter.setListener(new JLSessionAddressListViewAdapter.JLSessionAddressListViewAdapterListener(){
			@Override
			public void didClickSelect(JLSessionAddressListViewAdapter adapter,AppsArticle dataArticle)
			{
				// Choosing the address that is already current does nothing; otherwise all four
				// session fields are overwritten together and the rows are redrawn so the current
				// mark moves.
				if(!AppsSessionCenter.getCurrentReceiveAddressId(JLSessionAddressActivity.this).equals(dataArticle.getId()))
				{
					AppsSessionCenter.setCurrentReceiveAddressId(JLSessionAddressActivity.this, dataArticle.getId());
					AppsSessionCenter.setCurrentReceiverName(JLSessionAddressActivity.this, dataArticle.getUserName());
					AppsSessionCenter.setCurrentReceiverPhone(JLSessionAddressActivity.this, dataArticle.getPhone());
					AppsSessionCenter.setCurrentReceiveAddress(JLSessionAddressActivity.this, dataArticle.getAddress());
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void didClickEdit(JLSessionAddressListViewAdapter adapter,AppsArticle dataArticle)
			{
				Intent editIntent = new Intent(JLSessionAddressActivity.this,JLSessionAddressEditActivity.class);
				editIntent.putExtra("title", "修改地址");
				editIntent.putExtra("detail", dataArticle);
				// The request codes 1000 (add) and 2000 (edit) are what onActivityResult checks
				// before reloading.
				JLSessionAddressActivity.this.startActivityForResult(editIntent, 2000);
			}

			@Override
			public void didClickDelete(JLSessionAddressListViewAdapter adapter,final AppsArticle dataArticle)
			{
				
				CustomDialog.Builder builder = new CustomDialog.Builder(JLSessionAddressActivity.this);  
                builder.setTitle(R.string.prompt);  
                builder.setMessage("是否删除该收货地址？");  
                builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int which) 
                    {  
                    	// Whether this address is the current receiver is read when the user
                    	// confirms, and remove uses it to decide if the session must move to
                    	// another address.
                    	remove(dataArticle.getId(),dataArticle,AppsSessionCenter.getCurrentReceiveAddressId(JLSessionAddressActivity.this).equals(dataArticle.getId()));
                        dialog.dismiss();
                    }  
                });  
                builder.setNegativeButton("取消",  new android.content.DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int which) 
                    {  
                        dialog.dismiss();  
                    }  
                });  
                builder.create().show();
			}

			@Override
			public void didClickItem(JLSessionAddressListViewAdapter adapter , AppsArticle dataArticle)
			{
				// Outside the order flow a tap does nothing. The launching intent is reused as the
				// result, so its original extras go back along with "address".
				if(fromOrder)
				{
					Intent intent =getIntent();
					intent.putExtra("address", dataArticle);
					setResult(RESULT_OK, intent);
			        finish();
				}
			}
		});
	}
	
	/**
	 * Sends the address id and member id to the delete endpoint and returns at once if a request
	 * is already loading, so a second delete while one is in flight is dropped. The reply is
	 * parsed into an AppsArticle off the main thread; only a status of 1 changes addressList or
	 * the session, so the local list is never changed before the server confirms.
	 */
	public void remove(String id,final AppsArticle address,final boolean isSelect)
	{
		if (httpRequest.isLoading())
		{
			return;
		}
		showLoading2(this,"删除中");
		Map<String,String> params = new HashMap<String,String>();
		params.put("id", id);
		params.put("userId", AppsSessionCenter.getCurrentMemberId(this));

		httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener()
		{
			@Override
			public void httpRequestDidFinish(AppsHttpRequest request, String action, final String json, String key)
			{
				AppsSynCallback.call(new AppsSynCallback.BackgroundCallback(){

					@Override
					public Object callback()
					{
						return AppsArticle.toAppsArticle(json);
					}

				}, new AppsSynCallback.ForegroundCallback(){

					@Override
					public void callback(Object obj)
					{
						if(obj!=null)
						{
							try
							{
								AppsArticle article = (AppsArticle)obj;
								// The status is turned into an int; any value other than 1 counts
								// as failure and only shows a toast.
								int status = AppsCommonUtil.objToInt(article.getStatus());
								
								if(status==1)
								{
									CustomDialog.Builder builder = new CustomDialog.Builder(JLSessionAddressActivity.this);  
					                builder.setTitle(R.string.prompt);  
					                builder.setMessage("删除成功");  
					                builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {  
					                    public void onClick(DialogInterface dialog, int which) 
					                    {  
					                        dialog.dismiss();  
					                    }  
					                });  
					          
					                builder.create().show();
					                // Removes the element equal to the article handed up by the
					                // tapped row.
					                addressList.remove(address);
					                // If the deleted address was current, the first remaining one
					                // becomes current. If none remain, the session's fields are
					                // cleared (an empty article's null values remove them).
					                if(isSelect)
					                {
					                	// Example: deleting the current address from [A, B, C]
					                	// leaves [B, C], so B becomes the current receiver.
					                	AppsArticle newArticle = addressList.size()>0 ? addressList.get(0) : new AppsArticle();
					                	AppsSessionCenter.setCurrentReceiveAddressId(JLSessionAddressActivity.this,newArticle.getId());
					                	AppsSessionCenter.setCurrentReceiverName(JLSessionAddressActivity.this, newArticle.getUserName());
					                	AppsSessionCenter.setCurrentReceiverPhone(JLSessionAddressActivity.this, newArticle.getPhone());
					                	AppsSessionCenter.setCurrentReceiveAddress(JLSessionAddressActivity.this, newArticle.getAddress());
					                }
					                adapter.notifyDataSetChanged();
								}
								else
								{
									AppsToast.toast(JLSessionAddressActivity.this,Toast.LENGTH_SHORT,"删除失败");
								}
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
						// Reached whether the reply was null, parsed to success or failure, or
						// threw, so the loading indicator always stops.
						stopLoading2();
					}

				});
			}

			@Override
			public void httpRequestDidFail(AppsHttpRequest request, String action, String key)
			{
				stopLoading2();
				AppsToast.toast(JLSessionAddressActivity.this,Toast.LENGTH_SHORT,"操作失败，请检查网络");
			}
		}, "address/mdelete.action", params, "address/mdelete.action");
	}
	/**
	 * With refreshNow true a pull refresh starts at once and shouldReload is reset; with false
	 * only the flag is recorded.
	 */
	public void reload(boolean refreshNow)
	{
		shouldReload = true;
		if(refreshNow)
		{
			addressListView.doPullRefreshing(true, 500);
			shouldReload = false;
		}
	}
	
	/**
	 * Chooses the page: clear asks for 1, otherwise currentPage + 1 (currentPage 2 requests page
	 * 3). The full URL built from the same parameters serves as the cache key, and nothing runs if
	 * a request is already loading.
	 */
	public void initList(final boolean clear)
	{
		if(httpRequest.isLoading())
		{
			return;
		}
		int page = currentPage +1;
		if(clear)
		{
			page = 1;
		}
		final Map<String,String> listParams = new HashMap<String,String>();
		listParams.put("pageNum", page+"");
		listParams.put("userId", AppsSessionCenter.getCurrentMemberId(this));
		final int pageNum = page;
		final String url = httpRequest.toUrl("address/mlist.action", listParams);
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback(){
			@Override
			public Object callback()
			{
				String cache = "";
				// The cache is read only when the list is empty, so a cached page can fill the
				// screen while the network request runs.
				if(addressList.size()==0)
				{
					cache = AppsCacheManager.defaultManager().getJsonFromCache(JLSessionAddressActivity.this, url, "");
				}
				return cache;
			}

		}, new AppsSynCallback.ForegroundCallback(){

			@Override
			public void callback(Object obj)
			{
				if(obj!=null)
				{
					String json = (String)obj;
					if(!AppsCommonUtil.stringIsEmpty(json))
					{
						// Cached JSON is parsed with clear true and save false, so it replaces the
						// list but is not written back to the cache.
						parseListJson(true,url,json,pageNum,false);
					}
				}
				
				// The network request is always sent, even after a cache hit, and its reply
				// replaces or extends whatever the cache showed.
				httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener(){
					@Override
					public void httpRequestDidFinish(AppsHttpRequest request, String action, String json, String key)
					{
						// The request's absolute URL is passed as the key under which
						// parseListJson saves this reply.
						parseListJson(clear,request.absoluteUrl,json,pageNum,true);
					}
					@Override
					public void httpRequestDidFail(AppsHttpRequest request, String action, String key)
					{
						// On failure the list keeps its current contents; only the refresh
						// indicator and last-page state are reset.
						addressListView.stopRefreshing();
						addressListView.setIsLastPage(isLastPage());
						adapter.notifyDataSetChanged();
					}
				}, "address/mlist.action", listParams, "address/mlist.action");
			}

		});
	}
	
	/**
	 * Parses json into a page map off the main thread, then on the main thread optionally caches
	 * the raw JSON under url and pageNum, replaces or extends addressList with the "pageList"
	 * found inside "list", and passes that list map to filterPageInfo for the paging data. Any
	 * exception, such as a reply without "list", is printed and leaves the list as it was, and the
	 * refresh indicator is stopped in every case.
	 */
	public void parseListJson(final boolean clear,final String url,final String json,final int pageNum,final boolean save)
	{
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback()
		{
			@Override
			public Object callback()
			{
				Map<String, Object> map = AppsArticle.toPageList(json);
				return map;
			}
		}, new AppsSynCallback.ForegroundCallback()
		{
			@Override
			public void callback(Object obj)
			{
				try
				{
					if(obj!=null)
					{
						if(save)
						{
							// The save runs in the background with no foreground step, so the list
							// updates without waiting for the cache write.
							AppsSynCallback.call(new AppsSynCallback.BackgroundCallback(){
								@Override
								public Object callback()
								{
									AppsCacheManager.defaultManager().save(JLSessionAddressActivity.this, url, "", json, pageNum);
									return null;
								}
							}, null);
						}
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>)obj;
						@SuppressWarnings("unchecked")
					    Map<String,Object> listMap = (Map<String,Object>)map.get("list");
						@SuppressWarnings("unchecked")
						List<AppsArticle> pageList = (List<AppsArticle>)listMap.get("pageList");
						if(clear)
						{
							// The list is cleared only after a reply has parsed, so a bad reply
							// never empties the screen.
							addressList.clear();
						}
						addressList.addAll(pageList);
						filterPageInfo(listMap);
						adapter.notifyDataSetChanged();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				addressListView.stopRefreshing();
				addressListView.setIsLastPage(isLastPage());
			}

		});
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled add or edit returns without RESULT_OK and changes nothing; both request
		// codes otherwise trigger the same immediate refresh.
		if(resultCode == RESULT_OK)
		{
			if(requestCode==1000)
			{
				reload(true);
			}
			else if(requestCode == 2000)
			{
				reload(true);
			}
		}
	}
}
