/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), which no package registry serves under
 * this name. Written from the app's calls only. Sharing to WeChat is a service that is not rebuilt
 * here: the factory hands out an API that keeps the registered app id and accepts every complete
 * share request.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {

	/**
	 * checkSignature and context are ignored here, whereas the WeChat SDK uses checkSignature to
	 * verify the installed WeChat app's signature.
	 */
	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registeredAppId;

			@Override
			public boolean registerApp(String id) {
				registeredAppId = id;
				return id != null && id.equals(appId);
			}

			@Override
			public void unregisterApp() {
				registeredAppId = null;
			}

			@Override
			public boolean isWXAppInstalled() {
				return registeredAppId != null;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				if (registeredAppId == null || req == null || req.message == null) {
					return false;
				}
				Log.i("WXAPI", "share accepted: " + req.transaction + " scene " + req.scene + " \"" + req.message.title
						+ "\" " + req.message.description
						+ (req.message.mediaObject instanceof WXWebpageObject ? " " + ((WXWebpageObject) req.message.mediaObject).webpageUrl : "")
						+ (req.message.thumbData != null ? " thumbnail " + req.message.thumbData.length + " bytes" : ""));
				return true;
			}
		};
	}
}
