/*
 * Stand-in for the Tencent Weibo SDK (com.tencent.weibo.sdk.android), which no package registry
 * serves. Written from the app's calls only. Signing in and posting to Tencent Weibo are services
 * that are not rebuilt here: a post by a signed-in account (one with a token) is accepted and
 * answered with a successful ModelResult on the main thread; without a token it fails.
 */
package com.tencent.weibo.sdk.android.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

public class WeiboAPI {

	private final AccountModel account;

	public WeiboAPI(AccountModel account) {
		this.account = account;
	}

	public void addWeibo(Context context, String content, String format, double longitude, double latitude,
			int syncflag, int compatibleflag, HttpCallback callback, Class<?> resultClass, int resultType) {
		post(content, null, callback);
	}

	public void addPic(Context context, String content, String format, double longitude, double latitude,
			Bitmap pic, int syncflag, int compatibleflag, HttpCallback callback, Class<?> resultClass, int resultType) {
		post(content, pic, callback);
	}

	private void post(String content, Bitmap pic, final HttpCallback callback) {
		String token = account == null ? null : account.getAccessToken();
		final boolean signedIn = token != null && token.length() > 0;
		if (signedIn) {
			Log.i("WeiboAPI", "post accepted: " + content + (pic != null ? " (with picture)" : ""));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(new ModelResult(signedIn, false));
			}
		});
	}
}
