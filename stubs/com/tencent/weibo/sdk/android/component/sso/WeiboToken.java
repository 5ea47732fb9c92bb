/*
 * Stand-in for the Tencent Weibo SDK (com.tencent.weibo.sdk.android), which no package registry
 * serves. Written from the app's calls only. Signing in and posting to Tencent Weibo are services
 * that are not rebuilt here: the token a sign-in hands back.
 */
package com.tencent.weibo.sdk.android.component.sso;

public class WeiboToken {

	public String accessToken;
	/** Lifetime in seconds. */
	public long expiresIn;
	public String openID;
	public String refreshToken;
}
