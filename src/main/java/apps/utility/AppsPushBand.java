/*
 * Keeps one shared AppsHttpRequest and uses it to report app version, device, member and location
 * details to the visit endpoint. checkVersion also parses the reply, stores startup image URLs in
 * local config, prefetches the second image and hands the reply to the caller. sendActiveAction
 * sends the same report and ignores the result. getInstance must run first, because it sets the
 * static context and creates the shared request.
 */
package apps.utility;

import android.content.Context;

import apps.common.AppsSessionCenter;
import apps.vo.AppsBaseDTO;

import com.rentelix.shell.shop.ydt.R;

import java.util.HashMap;
import java.util.Map;

public class AppsPushBand {
	private static AppsPushBand instance = null;
	/**
	 * Overwritten on every getInstance call, so config reads use the latest context, while the
	 * shared request keeps the first one.
	 */
	private static Context applicationContext;
	private static AppsHttpRequest httpRequest = null;
	private static boolean submitSuccess= false;
	
	private AppsPushBand(){}
	

	public static AppsPushBand getInstance(Context context) {
		applicationContext = context;
		// Locks on an interned string literal, so any other code synchronizing on the same literal
		// shares this lock.
		synchronized ("AppsPushBand") {
			if (instance == null) {
				instance = new AppsPushBand();
				// Created only once, on the thread of the first call, which therefore must have a
				// Looper; all listener callbacks run there.
				httpRequest = new AppsHttpRequest(applicationContext);
			}
		}
		return instance;
	}


	

	/**
	 * 检查版本信息 .
	 */

	@SuppressWarnings("rawtypes")
	public void checkVersion(final AppsSynCallback.ForegroundCallback checkCallback) {
		// check version
		String latitude =(String) AppsLocalConfig.readConfig(applicationContext, "UserLocationLatitude", "0.0", 5);
		String longitude =(String) AppsLocalConfig.readConfig(applicationContext, "UserLocationLongitude", "0.0", 5);
		// serialNumber & model
		String serialNumber ="";
		String model ="";
		String systemName ="" ;
		String system ="" ;
		// If any lookup throws, the remaining device fields are sent as empty strings.
		try {

			serialNumber = android.provider.Settings.Secure.getString(applicationContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

			model = android.os.Build.MODEL;
			systemName = android.os.Build.VERSION.RELEASE ;
			system = android.os.Build.VERSION.SDK ;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("version", AppsCommonUtil.getString(applicationContext, R.string.app_version));
		params.put("token", AppsDeviceUtil.getInstance().getIMEI(applicationContext));
		params.put("platform", AppsDeviceUtil.getInstance().getPlatform());
		params.put("system", system);
		params.put("systemName", systemName);
		params.put("model", model);
		params.put("serialNumber", serialNumber);
		params.put("memberId", AppsSessionCenter.getCurrentMemberId(applicationContext));
		// Both coordinates are sent only when both convert to non-zero values; for example "31.2"
		// with "0.0" sends neither.
		if(!(AppsCommonUtil.objToDouble(latitude, 0.0) ==0.0) && !(AppsCommonUtil.objToDouble(longitude, 0.0) ==0.0) ){
			params.put("latitude", latitude);
			params.put("longitude", longitude);
		}
		String area =(String) AppsLocalConfig.readConfig(applicationContext, "UserLocationCity", "", 5); ;
		params.put("area", area);
		
		AppsLog.e("-----", params+" -----");
		// Shares the request object and the key "activeAction" with sendActiveAction. Another call
		// before the reply arrives replaces this one, and then neither callback below runs.
		httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
			@Override
			public void httpRequestDidFinish(AppsHttpRequest httpRequest, String action, String response, String key) {
				String json = AppsCommonUtil.replaceCallback(response, "null");
				AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {

					@Override
					public Map callback() {
						// Runs in the background callback, and the resulting Map reaches the
						// foreground callback as result.
						Map data = AppsBaseDTO.filterStatusResponse(json);

						return data;
					}
				}, new AppsSynCallback.ForegroundCallback() {
					@SuppressWarnings("unchecked")
					@Override
					public void callback(Object result) {
						Map reply =null;
						
						if (result != null) {
							try {
								// A non-Map result throws here, so reply stays null.
								reply = (Map) result;
								if (reply.get("version") != null) {
									AppsCommonUtil.objToString(reply.get("version"));
									AppsCommonUtil.objToString(reply.get("url"));
									String imgUrl = AppsCommonUtil.objToString(reply.get("initImgUrl"));
									String imgUrl2 = AppsCommonUtil.objToString(reply.get("initImgUrl2"));
									// Both URLs are saved, possibly empty, before the second image
									// is fetched with an empty callback.
									AppsLocalConfig.saveConfig(applicationContext,"initImgUrl", imgUrl, 5);
									AppsLocalConfig.saveConfig(applicationContext,"initImgUrl2", imgUrl2, 5);
									AppsImageLoader imgLoader=new AppsImageLoader();
									imgLoader.loadRawBitmap(applicationContext,imgUrl2,imgUrl2,new AppsImageLoader.ImageCallback() {
										@Override
										public void imageLoaded(Object z, String imageUrl) {}
									},true);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} 
						if(checkCallback !=null){
							// Receives the parsed reply even when it lacks "version", and null
							// when parsing failed.
							checkCallback.callback(reply);
						}

					}
				});
			}

			@Override
			public void httpRequestDidFail(AppsHttpRequest httpRequest, String action, String key) {
				if(checkCallback !=null){
					// On a network failure the caller always receives null.
					checkCallback.callback(null);
				}
			}
		}, "visitor/common/vistor/visit.htm", params, "activeAction");
	}
	/**
	 *  向后台发送活动动作信息 .
	 */

	public void sendActiveAction(){

		String latitude =(String) AppsLocalConfig.readConfig(applicationContext, "UserLocationLatitude", "0.0", 5);
		String longitude =(String) AppsLocalConfig.readConfig(applicationContext, "UserLocationLongitude", "0.0", 5);
		// serialNumber & model
		String serialNumber ="";
		String model ="";
		String systemName ="" ;
		String system ="" ;
		try {
			serialNumber = android.provider.Settings.Secure.getString(applicationContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			model = android.os.Build.MODEL;
			systemName = android.os.Build.VERSION.RELEASE ;
			system = android.os.Build.VERSION.SDK ;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("version", AppsCommonUtil.getString(applicationContext, R.string.app_version));
		params.put("token", AppsDeviceUtil.getInstance().getIMEI(applicationContext));
		params.put("platform", AppsDeviceUtil.getInstance().getPlatform());
		params.put("system", system);
		params.put("systemName", systemName);
		params.put("model", model);
		// Defaults, overwritten below when both stored coordinates are non-zero, so these keys are
		// always present, unlike in checkVersion.
		params.put("latitude", "0.0");
		params.put("longitude", "0.0");
		params.put("serialNumber", serialNumber);
		params.put("memberId", AppsSessionCenter.getCurrentMemberId(applicationContext));
		if(!(AppsCommonUtil.objToDouble(latitude, 0.0) ==0.0) && !(AppsCommonUtil.objToDouble(longitude, 0.0) ==0.0) ){
			params.put("latitude", latitude);
			params.put("longitude", longitude);
		}
		String area =(String) AppsLocalConfig.readConfig(applicationContext, "UserLocationCity", "", 5); ;
		params.put("area", area);
		
		AppsLog.e("-- Send Active Action ---", params+" -----");
		// Both outcomes are ignored; only the request is sent.
		httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
			@Override
			public void httpRequestDidFinish(AppsHttpRequest httpRequest, String action, String response, String key) {
			}

			@Override
			public void httpRequestDidFail(AppsHttpRequest httpRequest, String action, String key) {
			}
		}, "visitor/common/vistor/visit.htm", params, "activeAction");
	}
}
