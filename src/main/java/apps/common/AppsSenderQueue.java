/*
 * Keeps one shared in-memory map from member id to profile article and fetches missing profiles
 * from the server. initUserData checks login and serves a profile from the map unless forced;
 * otherwise it may first parse a disk-cached response, then posts muser/mget.action. parseJson
 * builds the article in the background and stores it in the map from the foreground callback,
 * writing the raw JSON to the cache only for fresh responses. setContext must come first, because
 * both methods pass the stored context on.
 */
package apps.common;

import android.content.Context;

import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsSynCallback;
import apps.vo.AppsArticle;

import java.util.HashMap;
import java.util.Map;

public class AppsSenderQueue {
	
	/**
	 * Created lazily in getInstance; every caller shares this one instance and its map.
	 */
	private static AppsSenderQueue instance;
	private Context context;
	private AppsHttpRequest chatHttpRequest = null; // 联系方式Http请求
	private AppsHttpRequest userInfoHttpRequest = null; // 个人资料Http请求
	private AppsHttpRequest countHttpRequest = null; // 统计信息Http请求
	/**
	 * Entries are replaced on each successful parse and never removed by the code shown.
	 */
	private Map<String, AppsArticle> userInfoMap = new HashMap<String, AppsArticle>();
	/**
	 * Assigned only from a map hit; while it is null, initUserData also tries the disk cache.
	 */
	private AppsArticle detailArticle = null;

	private AppsSenderQueue() {

	}

	public static AppsSenderQueue getInstance() {
		if (instance == null)
			instance = new AppsSenderQueue();
		return instance;
	}

	// ------------------------------Public-------------------------
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setUserInfoArticle(AppsArticle userInfoArticle, String memberId) {
		userInfoMap.put(memberId, userInfoArticle);
	}
	
	public String getMemberName(String memberId){
		AppsArticle userInfoArticle = userInfoMap.get(memberId);
		// Returns "" until the member's profile has been parsed into the map.
		return userInfoArticle != null ? userInfoArticle.getMemberName(): "";
	}
	
	public String getMemberImg(String memberId){
		AppsArticle userInfoArticle = userInfoMap.get(memberId);
		return userInfoArticle != null ? userInfoArticle.getMemberImg(): "";
	}
	
	public AppsArticle getUserInfo(String memberId) {
		AppsArticle userInfoArticle = userInfoMap.get(memberId);
		return userInfoArticle;
	}
	
	/**
	 * 初始化个人资料数据
	 * 
	 * @param memberId
	 * @param force
	 *            是否忽略本地缓存的数据
	 */
	public void initUserData(final String memberId, boolean force) {
		// Without a login, nothing is loaded and the map is left untouched.
		if (AppsSessionCenter.isLogin(context)) {
			AppsArticle article = userInfoMap.get(memberId);
			// 如果有数据在缓存里面
			if (article != null && !force) {
				detailArticle = article;
			} else {

				if (userInfoHttpRequest == null) {
					userInfoHttpRequest = new AppsHttpRequest(context);
				}
				// A single request object is reused, so a call made while a load is in progress is
				// dropped, even one for another member.
				if (!userInfoHttpRequest.isLoading()) {
					Map<String, String> params = new HashMap<String, String>();
					// The request sends the memberId argument, and the result is stored under it.
					params.put("id", memberId);
					
					if (detailArticle == null && !force) {
						// The URL built from the action and params serves as the disk-cache key
						// for this lookup.
						String url = userInfoHttpRequest.toUrl("muser/mget.action", params);
						String json = AppsCacheManager.defaultManager().getJsonFromCache(context, url, "");
						if (!AppsCommonUtil.stringIsEmpty(json))
							parseJson(url, json, false, memberId);
					}
					userInfoHttpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
						@Override
						public void httpRequestDidFinish(AppsHttpRequest request, String action, String responseData, String key) {
							// save is true, so the fresh response is written to the cache before
							// the map is updated.
							parseJson(request.absoluteUrl, responseData, true, memberId);
						}

						@Override
						public void httpRequestDidFail(AppsHttpRequest request, String action, String key) {

						}
					}, "muser/mget.action", params, "muser/mget.action");
				}
			}
		}
	}
	
	public void parseJson(final String url, final String json, final boolean save, final String memberId) {
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
			@Override
			public Object callback() {
				AppsArticle article = AppsArticle.toAppsArticle(json);
				return article;
			}
		} , new AppsSynCallback.ForegroundCallback() {
			@Override
			public void callback(Object obj) {
				if (obj != null) {
					try {
						if (save) {
							// An exception from the save is caught, which also skips the map
							// update below.
							AppsCacheManager.defaultManager().save(context, url, "", json, 1);
						}
						AppsArticle article = (AppsArticle) obj;
						if(article != null){
							getInstance().setUserInfoArticle(article, memberId);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
	}	
}
