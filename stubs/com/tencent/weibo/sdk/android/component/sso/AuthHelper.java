/*
 * Stand-in for the Tencent Weibo SDK (com.tencent.weibo.sdk.android), which no package registry
 * serves. Written from the app's calls only. Signing in and posting to Tencent Weibo are services
 * that are not rebuilt here: register keeps the app and its listener, auth signs in at once and
 * reports a new token to that listener on the main thread.
 */
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.weibo.sdk.android.api.util.Util;

import java.util.UUID;

public class AuthHelper {

	/** A token lasts a week. */
	private static final long EXPIRES_IN = 7L * 24 * 60 * 60;

	private static OnAuthListener authListener;

	public static void register(Context context, long appId, String appSecret, OnAuthListener listener) {
		authListener = listener;
		Util.getConfig().setProperty("APP_KEY", String.valueOf(appId));
	}

	public static void auth(Context context, String name) {
		final OnAuthListener listener = authListener;
		if (listener == null) {
			return;
		}
		final String userName = name;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				WeiboToken token = new WeiboToken();
				token.accessToken = UUID.randomUUID().toString().replace("-", "");
				token.expiresIn = EXPIRES_IN;
				token.openID = UUID.randomUUID().toString().replace("-", "");
				token.refreshToken = UUID.randomUUID().toString().replace("-", "");
				listener.onAuthPassed(userName, token);
			}
		});
	}

	public static void unregister(Context context) {
		authListener = null;
	}
}
