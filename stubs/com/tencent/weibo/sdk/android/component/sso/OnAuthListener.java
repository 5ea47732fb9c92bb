/*
 * Stand-in for the Tencent Weibo SDK (com.tencent.weibo.sdk.android), which no package registry
 * serves. Written from the app's calls only. Signing in and posting to Tencent Weibo are services
 * that are not rebuilt here: the outcome of a sign-in.
 */
package com.tencent.weibo.sdk.android.component.sso;

public interface OnAuthListener {

	void onWeiBoNotInstalled();

	void onWeiboVersionMisMatch();

	void onAuthPassed(String name, WeiboToken token);

	void onAuthFail(int result, String err);
}
