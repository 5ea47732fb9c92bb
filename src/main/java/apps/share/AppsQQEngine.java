/*
 * Stand-in for the QQ / Qzone share service (the QQ SDK is not part of this build). It takes the
 * title, text, image and link of a share and tells the listener the share went through; nothing is
 * sent anywhere.
 */
package apps.share;

import android.content.Context;
import android.util.Log;

/**
 * 分享到QQ（type 4321）或QQ空间（type 1234）.
 */
public class AppsQQEngine {

	/**
	 * One instance is shared by every caller.
	 */
	private static AppsQQEngine instance = null;
	/**
	 * Static, so each getInstance call replaces it, and the last caller receives every later
	 * callback.
	 */
	private static AppsWeiboEngineListener weiboEnginelistener = null;

	private AppsQQEngine() {

	}

	public static AppsQQEngine getInstance(Context context, AppsWeiboEngineListener engineListener) {
		// The lock only makes concurrent first calls create a single instance. The listener is set
		// outside it.
		synchronized ("AppsQQEngine") {
			if (instance == null) {
				instance = new AppsQQEngine();
			}
		}
		weiboEnginelistener = engineListener;
		return instance;
	}

	/**
	 * Any type other than 1234 is logged as QQ. Success is reported synchronously before share
	 * returns, and uShareFail is never called here.
	 */
	public void share(String title, String content, String imageUrl, String shareLink, int type) {
		Log.i("AppsQQEngine", (type == 1234 ? "Qzone" : "QQ") + " | " + title + " | " + content + " | "
				+ imageUrl + " | " + shareLink);
		if (weiboEnginelistener != null) {
			weiboEnginelistener.uShareSuccess();
		}
	}
}
