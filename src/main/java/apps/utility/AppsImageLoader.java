/*
 * Loads network images as Bitmaps and keeps a file cache. Every entry point goes through fetch,
 * which returns the cached bytes or downloads them and stores them, and then through decode, which
 * turns the bytes into a bitmap sampled down to a size limit. The static loadBitmap variants block
 * and belong on worker threads. synImage and loadRawBitmap run the same steps through
 * AppsSynCallback and answer on the UI thread. store serializes cache writes and keeps the size
 * ledger in AppsDeviceUtil in step with the files.
 */
package apps.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络图片加载：下载后缓存到 <package>/cachedImages（文件名为url最后一段），
 * 缓存总量记在 "ydt.data" 的 LocalCachedImageSize，超过上限时清空（AppsDeviceUtil）。
 */
public class AppsImageLoader {

	public interface ImageCallback {
		void imageLoaded(Object bitmapOrDrawable, String url);
	}

	/**
	 * Name handed to AppsDeviceUtil for its size ledger.
	 */
	private static final String DATA_FILE = "ydt.data";
	private static final String FOLDER = "cachedImages";
	/**
	 * Cache limit in MB.
	 */
	private static final float MAX_CACHE_SIZE = 50f;
	/**
	 * Connect and read timeouts in ms, 15 s each.
	 */
	private static final int TIMEOUT = 15000;
	/**
	 * One lock for all threads, since every load shares the folder and the ledger.
	 */
	private static final Object CACHE_LOCK = new Object();

	public AppsImageLoader() {
	}

	// ============================== synchronous, for worker threads

	public static Bitmap loadBitmap(Context context, String url) {
		return loadBitmap(context, url, 0, false);
	}

	/**
	 * optionSize: the longest side wanted in px; the image is sampled down (by powers of 2) until
	 * it fits. 0 or less loads the full size.
	 */
	public static Bitmap loadBitmap(Context context, String url, int optionSize) {
		return loadBitmap(context, url, optionSize, false);
	}

	/**
	 * As loadBitmap(context, url, optionSize), with optionSize in dp when isDp.
	 */
	public static Bitmap loadBitmap(Context context, String url, int optionSize, boolean isDp) {
		int maxSide = isDp ? AppsPxUtil.dip2px(context, optionSize) : optionSize;
		// The url also names the cache file, and the cache is both read and written.
		return decode(fetch(context, url, url, true, true), maxSide, null);
	}

	/**
	 * A member's photo. "PhotoUrl"+memberId holds the url last shown for the member (login resets
	 * it): a different url is downloaded again instead of taken from the cache.
	 */
	public static Bitmap loadBitmap(Context context, String url, String memberId) {
		String key = "PhotoUrl" + memberId;
		// If the stored url for this member differs, for example the photo changed from url A to
		// url B, the cache is skipped and B is downloaded again.
		boolean same = AppsCommonUtil.isEqual(url, (String) AppsLocalConfig.readConfig(context, key, "", 5));
		Bitmap bitmap = decode(fetch(context, url, url, same, true), 0, null);
		// The new url is recorded only after a successful decode, so a failed download is tried
		// again next time.
		if (bitmap != null && !same) {
			AppsLocalConfig.saveConfig(context, key, url, 5);
		}
		return bitmap;
	}

	/**
	 * Sampled down as far as it stays at least size[0] x size[1]; a null size loads the full size.
	 */
	public static Bitmap loadThumbnailBitmap(Context context, String url, int[] size) {
		return decode(fetch(context, url, url, true, true), 0, size);
	}

	// ============================== asynchronous, callbacks on the UI thread

	public void synImage(Context context, String url, int position, ImageView imageView, ImageCallback callback) {
		synImage(context, url, position, imageView, 0, true, callback);
	}

	public void synImage(Context context, String url, int position, ImageView imageView, boolean cache, ImageCallback callback) {
		synImage(context, url, position, imageView, 0, cache, callback);
	}

	public void synImage(Context context, String url, int position, ImageView imageView, int defaultDrawableId, ImageCallback callback) {
		synImage(context, url, position, imageView, defaultDrawableId, true, callback);
	}

	/**
	 * Shows the placeholder (0 for none), loads in the background and, if the view's tag is still
	 * position (or unset), shows the bitmap. Then callback gets the Bitmap, or null on failure.
	 * cache false downloads again and keeps no copy.
	 */
	public void synImage(final Context context, final String url, final int position, final ImageView imageView,
			int defaultDrawableId, final boolean cache, final ImageCallback callback) {
		// The placeholder is set at once, before the background work starts, so it shows while the
		// image loads.
		if (defaultDrawableId != 0 && imageView != null) {
			imageView.setImageDrawable(AppsImageFactory.getInstance().getDrawable(context, defaultDrawableId));
		}
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
			public Object callback() {
				// cache false turns off both reading and saving the cache copy.
				return decode(fetch(context, url, url, cache, cache), 0, null);
			}
		}, new AppsSynCallback.ForegroundCallback() {
			public void callback(Object result) {
				Bitmap bitmap = (Bitmap) result;
				if (bitmap != null && imageView != null) {
					Object tag = imageView.getTag();
					// Lists reuse views. If the tag has moved on to another position, a late
					// result does not overwrite it, but callback still gets the bitmap.
					if (tag == null || tag.equals(Integer.valueOf(position))) {
						imageView.setImageBitmap(bitmap);
					}
				}
				if (callback != null) {
					callback.imageLoaded(bitmap, url);
				}
			}
		});
	}

	/**
	 * Full-size load in the background; callback on the UI thread with the Bitmap or null (also for
	 * an empty url). key names the cache copy; save true uses and keeps it.
	 */
	public void loadRawBitmap(final Context context, final String url, final String key, final ImageCallback callback, final boolean save) {
		AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
			public Object callback() {
				// An empty key falls back to the url. Either one goes through getCachedFile's
				// last-segment rule.
				String cacheKey = AppsCommonUtil.stringIsEmpty(key) ? url : key;
				return decode(fetch(context, url, cacheKey, save, save), 0, null);
			}
		}, new AppsSynCallback.ForegroundCallback() {
			public void callback(Object result) {
				if (callback != null) {
					// result is null when the load or decode failed.
					callback.imageLoaded(result, url);
				}
			}
		});
	}

	// ============================== download and cache

	/**
	 * The image bytes: from the cache copy named after cacheKey when useCache and present, else
	 * downloaded (and stored when save). Null for an empty url or a failed download.
	 */
	private static byte[] fetch(Context context, String url, String cacheKey, boolean useCache, boolean save) {
		if (AppsCommonUtil.stringIsEmpty(url)) {
			return null;
		}
		// Computed even when the cache is not read, so that a download can be saved there. A null
		// file, as for a url ending in "/", means no caching.
		File file = AppsImageFactory.getInstance().getCachedFile(context, cacheKey, FOLDER);
		if (useCache && file != null && file.isFile()) {
			byte[] data = readFile(file);
			// An empty or unreadable cache file falls through to a fresh download.
			if (data != null && data.length > 0) {
				return data;
			}
		}
		byte[] data = download(url);
		// A failed download returns null and stores nothing.
		if (data != null && save && file != null) {
			store(context, cacheKey, file, data);
		}
		return data;
	}

	private static byte[] download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Anything but 200 gives null without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			AppsLog.e("AppsImageLoader", url + " | " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Empties the cache first when it is over the limit, writes the file, then adds its size.
	 */
	private static void store(Context context, String cacheKey, File file, byte[] data) {
		synchronized (CACHE_LOCK) {
			// The limit is checked before each write, so a new file is only counted against the
			// limit at the next store.
			AppsDeviceUtil.getInstance().checkCacheSpaceLimit(context, DATA_FILE, FOLDER, MAX_CACHE_SIZE);
			// Written to a .tmp file and then renamed, so fetch never reads a half-written file
			// under the real name.
			File temp = new File(file.getPath() + ".tmp");
			FileOutputStream out = null;
			try {
				file.getParentFile().mkdirs();
				out = new FileOutputStream(temp);
				out.write(data);
				// Closed before the rename so the data is complete. Setting out to null stops the
				// finally block from closing it a second time.
				out.close();
				out = null;
				// If the rename fails, the temp file is removed and nothing is added to the
				// ledger.
				if (!temp.renameTo(file)) {
					temp.delete();
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
				temp.delete();
				return;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
			// Counted only once the file is in place. AppsDeviceUtil gets cacheKey and the folder,
			// not the file, to find what to count.
			AppsDeviceUtil.getInstance().appendCachedSize(context, DATA_FILE, cacheKey, FOLDER);
		}
	}

	private static byte[] readFile(File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// An unreadable file gives null, and fetch then downloads.
			return null;
		}
	}

	/**
	 * Reads to the end of the stream, so the whole image is held in memory.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * maxSide > 0: sampled until the longest side fits. minSize: sampled as far as both sides stay
	 * at least minSize. Null for no data or undecodable data.
	 */
	private static Bitmap decode(byte[] data, int maxSide, int[] minSize) {
		if (data == null || data.length == 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		boolean limit = maxSide > 0;
		// Both minimum sides must be positive, or the minimum is ignored. When maxSide is also
		// set, maxSide wins.
		boolean atLeast = minSize != null && minSize.length >= 2 && minSize[0] > 0 && minSize[1] > 0;
		if (limit || atLeast) {
			// A bounds-only pass: it allocates no pixels and only fills outWidth and outHeight.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			if (limit) {
				// Powers of two. maxSide 500 on a 1200 x 900 image: 1200 > 500 gives 2, 600 > 500
				// gives 4, 300 fits, so the result is about 300 x 225.
				while (Math.max(options.outWidth, options.outHeight) / sample > maxSide) {
					sample *= 2;
				}
			} else {
				// Looks one step ahead. Minimum {100, 100} on an 800 x 600 image: 400 x 300
				// passes, giving 2; 200 x 150 passes, giving 4; 100 x 75 fails, so it decodes at
				// 4, about 200 x 150.
				while (options.outWidth / (sample * 2) >= minSize[0] && options.outHeight / (sample * 2) >= minSize[1]) {
					sample *= 2;
				}
			}
			options.inSampleSize = sample;
			options.inJustDecodeBounds = false;
		}
		try {
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}
}
