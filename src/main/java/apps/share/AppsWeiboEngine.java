/*
 * Contract for share engines: authorize with an app key, secret and redirect url, share content as
 * plain text, with an orientation, a bitmap, an image url, or a full titled link, then exit.
 */
package apps.share;

import android.graphics.Bitmap;

/**
 * 分享引擎接口：authorize with the service, share text, images or links, and exit.
 */
public interface AppsWeiboEngine {

	public void authorize(String appKey, String appSecret, String directUrl);

	public void share(String content);

	public void share(String content, int orientation);

	public void share(String content, Bitmap bitmap);

	public void share(String content, String imageUrl, int type);

	public void share(String title, String content, String imageUrl, String shareLink, int type);

	public void exit();
}
