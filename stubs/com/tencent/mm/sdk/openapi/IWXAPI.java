/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), which no package registry serves under
 * this name. Written from the app's calls only. Sharing to WeChat is a service that is not rebuilt
 * here: the API accepts a registered app's share requests and answers success.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	void unregisterApp();

	/** The stand-in counts as installed once an app id is registered. */
	boolean isWXAppInstalled();

	/** Accepts a request that carries a message; true when accepted. */
	boolean sendReq(SendMessageToWX.Req req);
}
