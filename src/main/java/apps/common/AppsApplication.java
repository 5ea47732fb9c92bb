/*
 * Keeps one process-wide AppsApplication that holds member records in memory by id and runs two
 * server calls: loading a member's profile and cancelling a limit-buy order. initUserData first
 * reads any cached JSON and then posts to the server. Both paths go through parseJson, which
 * parses on a background thread. On the foreground thread it stores the record via
 * setUserInfoArticle, saves network results to AppsCacheManager, broadcasts a refresh action and
 * calls the caller's callback. The static applicationContext is shared by all of these and is
 * replaced on every getInstance call.
 */
package apps.common;

import android.content.Context;
import android.content.Intent;

import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsLog;
import apps.utility.AppsSynCallback;
import apps.views.AppsCacheImageView;
import apps.vo.AppsArticle;

import java.util.HashMap;
import java.util.Map;

public class AppsApplication {
    
    /**
     * Created on the first getInstance call and never reset, so all callers share one set of
     * fields.
     */
    private static AppsApplication instance = null;
    /**
     * Overwritten by every getInstance and setContext call; requests, cache access and broadcasts
     * here use whichever context was set last.
     */
    public static Context applicationContext;
    
    private AppsHttpRequest scoreHttpRequest = null;
    private AppsHttpRequest chatHttpRequest = null;
    private AppsHttpRequest userInfoHttpRequest = null;
    private AppsHttpRequest countHttpRequest = null;
    private AppsHttpRequest cancelLimitBuyRequest = null;
    // 取消抢购订单已重试次数
    private int cancelLimitBuyTryTime = 0;
    
    /**
     * Member records keyed by their id; entries are only added or replaced, never removed, so a
     * lookup returns the last record stored for that id.
     */
    private Map<String,AppsArticle> userInfoMap = new HashMap<String,AppsArticle>();

    private AppsCacheImageView photoImageView;
    public boolean willEnterGroup = false;
    public boolean willEnterClass = false;
    
    private AppsArticle detailArticle = null;
    
    private AppsApplication() {
        
    }
    
    // 获取 AppsApplication 单例，并更新全局 Context
    public static AppsApplication getInstance(Context context) {

        // The context is replaced even when the instance already exists.
        applicationContext = context;
        if (instance == null) {
            instance = new AppsApplication();
        }
        return instance;
    }
    
    public void setContext(Context context){
        applicationContext = context;
    }
    
    public void setPhotoImageView(AppsCacheImageView imageView) {
        
        photoImageView = imageView;
    }

    
    /**
     * Stores the article under its id, replacing any earlier one. If a photo view has been
     * registered, it then asks that view to load the current member's image for the current member
     * id.
     */
    public void setUserInfoArticle(AppsArticle article) {
        
        userInfoMap.put(article.getId(), article);
        if (photoImageView != null) {
            AppsApplication application = AppsApplication.getInstance(applicationContext);
            String memberImg = application.getMemberImg(AppsSessionCenter.getCurrentMemberId(applicationContext));
            if (!AppsCommonUtil.stringIsEmpty(memberImg)) {
            	String memberId = AppsSessionCenter.getCurrentMemberId(applicationContext);
                photoImageView.startLoadImage(memberImg, 0, true, true, memberId);
            } 
        }
    }
    /**
     * Returns an empty string rather than null when no record is stored for id; getInvestorStatus
     * follows the same rule for the status.
     */
    public String getMemberName(String id) {

        String memberName = "";
        AppsArticle member = userInfoMap.get(id);
        if (member != null) {
            memberName = member.getMemberName();
        }
        return memberName;
    }
    
    public String getInvestorStatus(String id) {
    	AppsArticle investor = userInfoMap.get(id);
    	return investor != null ? investor.getStatus() : "";
    }
    
    /**
     * Ignores id and returns an empty string.
     */
    public String getMemberImg(String id) {

        String imgSrc = "";
        return imgSrc;
    }
    
    /**
     * Returns the stored record, or null when none is stored for id.
     */
    public AppsArticle getUserInfo(String id) {
        AppsArticle userInfo = null;
        AppsArticle article = userInfoMap.get(id);
        if (article != null) {
            userInfo = article;
        }
        return userInfo;
    }
    public void operationAllLoader(boolean on) {
        
    }
    
    /**
     * Does nothing when logged out, and then the callback is never invoked. A memory hit with
     * force false only sets detailArticle, and the callback is not called on that path either.
     * force true always goes to the network.
     */
    public void initUserData(final String memberId, boolean force, final AppsSenderQueueCallback callback) {
        
    	if (!AppsSessionCenter.isLogin(applicationContext)) {
    		return ;
    	}
        AppsArticle member = userInfoMap.get(memberId);
        if (member != null && !force) {
            detailArticle = member;
        } else {
        	
        	// Created once on first use and reused by later calls.
        	if (userInfoHttpRequest == null) {      
        		userInfoHttpRequest = new AppsHttpRequest(applicationContext);
        	}
        	
        	// While an earlier profile request is still loading, this call is dropped and its
        	// callback is never invoked.
        	if (!userInfoHttpRequest.isLoading()) {
        		
        		Map<String, String> args = new HashMap<String, String>();
        		args.put("id", memberId);
        		
        		// 首次加载时先用缓存数据填充
        		if (detailArticle == null) {
        			// The cache is keyed by the full request URL with an empty tabId.
        			String url = userInfoHttpRequest.toUrl("muser/mget.action", args);
        			String json = AppsCacheManager.defaultManager().getJsonFromCache(applicationContext, url, "");
        			if (!AppsCommonUtil.stringIsEmpty(json)) {
        				// save is false because this JSON came from the cache. When this parse
        				// succeeds, the callback fires here and again after the network reply, so
        				// callers can be called twice.
        				parseJson(url, json, false, callback);
    				}
        		}
        		
        		userInfoHttpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {

					@Override
					public void httpRequestDidFinish(AppsHttpRequest request,
							String action, String json, String key) {
						
						// save is true, so a parsed response replaces the cached JSON for this
						// URL.
						parseJson(request.absoluteUrl, json, true, callback);
					}

					@Override
					public void httpRequestDidFail(AppsHttpRequest request,
							String action, String key) {
						// A failed request reports null to the callback.
						if (callback != null) {
							callback.callback(null);
						}
					}
        			
        		}, "muser/mget.action", args, "muser/mget.action");	
        	}
        }  
    }
    
    /**
     * Parses json on a background thread, then on the foreground thread optionally saves it,
     * stores the nested user record, broadcasts a refresh and calls back with that record.
     */
    public void parseJson(final String url, final String json, final boolean save, final AppsSenderQueueCallback callback) {
    	
    	AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
			
			@Override
			public Object callback() {
				Object object = AppsArticle.toAppsArticle(json);									
				return  object;
			}
			
		}, new AppsSynCallback.ForegroundCallback() {
			
			@Override
			public void callback(Object result) {
				
				// An unparseable response stops here: nothing is saved or broadcast and the
				// callback is not called.
				if (result == null) {
					return ;
				}
				
				try {

					if (save) {
						// Page number 1 makes save clear earlier rows for this URL and the empty
						// tabId before inserting, so only one copy is kept.
						AppsCacheManager.defaultManager().save(applicationContext, url, "", json, 1);
					}

					AppsArticle article =  (AppsArticle)result;						
					// The member record is the nested object of the parsed response, not the
					// response itself.
					AppsArticle userInfo = article.getObjArticle();

					if (article != null) {

						AppsApplication.getInstance(applicationContext).setUserInfoArticle(userInfo);
						Intent intent = new Intent();
						// Receivers registered for this action string can reload user info from
						// the shared map.
						intent.setAction("RECEIVE_REFRESH_USER_INFO_NOTIFICATION");
						applicationContext.sendBroadcast(intent);

						if (callback != null) {
							callback.callback(userInfo);
						}
					}	
				} catch (Exception e) {
					// Any exception, such as a failed cast, skips the remaining steps, including
					// the broadcast and the callback.
					e.printStackTrace();
				}
			}
		});
    }

    // 取消抢购订单，未成功时重试（状态不为1时最多重试4次）
    public void cancelLimitBuyOrder (final String orderNo, final String orderId) {
    	// One request object is shared by the first attempt and every resend.
    	if (cancelLimitBuyRequest == null) {
    		cancelLimitBuyRequest = new AppsHttpRequest(applicationContext);
    	}
    	
    	// A call made while a cancellation is still in flight is dropped.
    	if (!cancelLimitBuyRequest.isLoading()) {
    		Map<String, String> args = new HashMap<String, String>();
    		args.put("userId", AppsSessionCenter.getCurrentMemberId(applicationContext));
    		args.put("orderId", orderId);
    		args.put("orderNo", orderNo);
    		args.put("isRob", "1");
    		args.put("status", "4");
    		cancelLimitBuyRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {

				@Override
				public void httpRequestDidFinish(AppsHttpRequest request,
						String action, final String json, String key) {
					
					AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {

						@Override
						public Object callback() {
							return AppsArticle.toAppsArticle(json);
						}
						
					}, new AppsSynCallback.ForegroundCallback() {

						@Override
						public void callback(Object object) {
							// A null parse result ends the chain with no resend and leaves the
							// counter unchanged.
							if (object != null) {
								try {
								AppsArticle article = (AppsArticle)object;
								boolean isDone = false;
								// Only a status of 1 in the parsed response counts as cancelled.
								if (AppsCommonUtil.objToInt(article.getStatus()) == 1) {
									isDone = true;
									AppsLog.e("-=-=-=-=-=-=-=-=", "抢购订单已取消");
								}
								
								// Trace: the counter goes 0, 1, 2, 3, 4 across unsuccessful
								// replies, giving the first attempt plus four resends. The fifth
								// unsuccessful reply resets it to 0 instead of resending, and
								// success also resets it, so the next order starts from zero.
								if (!isDone && cancelLimitBuyTryTime < 4) {
									cancelLimitBuyTryTime++;
									cancelLimitBuyOrder(orderNo, orderId);
								} else {
									cancelLimitBuyTryTime = 0;
								}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
						}
						
					});
				}

				@Override
				public void httpRequestDidFail(AppsHttpRequest request,
						String action, String key) {
					// A transport failure resends at once without touching the counter.
					cancelLimitBuyOrder(orderNo, orderId);
				}
    			
    		}, "order/mupdateOrderStatus.action", args, "order/mupdateOrderStatus.action");
    	}
    }

    /**
     * Receives the member record after a successful parse, or null when the profile request fails.
     */
    public static interface AppsSenderQueueCallback{
    	
    	public void callback(AppsArticle userInfo);
    }
    
}
