/*
 * Singleton for image helpers. It loads resource drawables and bitmaps, maps a url to its cache
 * file and reads it, writes JPEG files, and draws copies with rounded corners or cut to a circle.
 * getSDCardStoragePath and getCachedFile set the cache layout that AppsImageLoader writes into and
 * getImageFromLocal reads from. The clipping helpers are static and use no instance state.
 */
package apps.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具：资源图片、本地缓存图片、保存与圆角处理
 */
public class AppsImageFactory {

	private static AppsImageFactory instance;

	private AppsImageFactory() {
	}

	public static synchronized AppsImageFactory getInstance() {
		if (instance == null) {
			instance = new AppsImageFactory();
		}
		return instance;
	}

	/**
	 * Any drawable resource, including the R.anim progress drawables. An unknown id gives null.
	 */
	@SuppressWarnings("deprecation")
	public Drawable getDrawable(Context context, int resId) {
		try {
			// An unknown id throws from getDrawable, and it is caught here and turned into null.
			return context.getResources().getDrawable(resId);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Bitmap getBitmap(Context context, int resId) {
		// decodeResource gives null when the resource is not a decodable bitmap.
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * The copy of url cached under folder (see AppsImageLoader), or null when there is none. Never
	 * downloads.
	 */
	public Bitmap getImageFromLocal(Context context, String url, String folder) {
		File file = getCachedFile(context, url, folder);
		// A missing file, or a folder with that name, gives null without any decoding.
		if (file == null || !file.isFile()) {
			return null;
		}
		// An undecodable file also gives null.
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * The folder subPath on the SD card, or under data/data/<package> without one, created if
	 * missing. Same place as AppsDeviceUtil uses for its cache accounting.
	 */
	public String getSDCardStoragePath(Context context, String subPath) {
		String path;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			path = Environment.getExternalStorageDirectory().getPath() + "/" + subPath;
		} else {
			path = "data/data/" + context.getPackageName() + "/" + subPath;
		}
		File folder = new File(path);
		if (!folder.exists()) {
			// The mkdirs result is ignored, so a folder that cannot be made shows up later as a
			// write that fails.
			folder.mkdirs();
		}
		return path;
	}

	/**
	 * Writes the bitmap as a JPEG into <package>/cachedImages and returns its absolute path, or
	 * null when there is no bitmap or the write fails.
	 */
	public String saveBitmap(Context context, Bitmap bitmap, String fileName) {
		if (bitmap == null) {
			return null;
		}
		// fileName is used as it stands; an existing file with that name is overwritten.
		File file = new File(getSDCardStoragePath(context, context.getPackageName() + "/cachedImages"), fileName);
		return writeJpeg(bitmap, file) ? file.getAbsolutePath() : null;
	}

	/**
	 * Cache file of url under folder: the last segment of the url, as AppsDeviceUtil counts it. Null
	 * when the url has no such segment.
	 */
	File getCachedFile(Context context, String url, String folder) {
		if (AppsCommonUtil.stringIsEmpty(url)) {
			return null;
		}
		// The query is part of the name: ".../a.jpg?x=1" gives "a.jpg?x=1". Urls that end in the
		// same segment, such as ".../p/1.jpg" and ".../q/1.jpg", share one file.
		String name = url.substring(url.lastIndexOf("/") + 1);
		if (name.length() == 0) {
			return null;
		}
		return new File(getSDCardStoragePath(context, context.getPackageName() + "/" + folder), name);
	}

	/**
	 * Package-private for AppsCommonUtil.saveBitmapToAlbum. A missing folder makes the stream
	 * throw, and that gives false. Close errors are ignored.
	 */
	static boolean writeJpeg(Bitmap bitmap, File file) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 90 of 100. The result is whatever compress returns.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * New bitmap with rounded corners of 5dp; null gives null. The source is left as it is.
	 */
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap) {
		return getRoundedCornerBitmap(context, bitmap, AppsPxUtil.dip2px(context, 5));
	}

	/**
	 * New bitmap with rounded corners of the given radius in px; null gives null.
	 */
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap, float radius) {
		return clip(bitmap, radius, false);
	}

	/**
	 * New bitmap cut to a circle of the given radius around the centre; null gives null.
	 */
	public static Bitmap getRoundedBitmap(Context context, Bitmap bitmap, float radius) {
		return clip(bitmap, radius, true);
	}

	private static Bitmap clip(Bitmap bitmap, float radius, boolean circle) {
		if (bitmap == null) {
			return null;
		}
		// Same size as the source. ARGB_8888 keeps an alpha channel, so everything outside the
		// shape ends up transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Starts from a fully transparent canvas, so only the shape drawn next is opaque.
		canvas.drawARGB(0, 0, 0, 0);
		if (circle) {
			// Centred on the bitmap. A radius above half the shorter side gets cut off by the
			// edges.
			canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, radius, paint);
		} else {
			canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		}
		// SRC_IN keeps the next drawing only where the shape was painted. The shape must come
		// first, so that it acts as the mask.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
