/*
 * Stand-in for the Tencent Weibo SDK (com.tencent.weibo.sdk.android), which no package registry
 * serves. Written from the app's calls only. Signing in and posting to Tencent Weibo are services
 * that are not rebuilt here: the web sign-in screen. Sign-in always passes through AuthHelper, so
 * this screen has nothing to do: it closes at once, cancelled.
 */
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.os.Bundle;

public class Authorize extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
