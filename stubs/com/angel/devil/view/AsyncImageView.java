/*
 * Stand-in for com.angel.devil.view.AsyncImageView of the outside async image-view library, which
 * no package registry serves. Written from the app's calls only.
 *
 * An ImageView that loads its image off the UI thread with the caller's LoadMethod, shows it and
 * reports to its OnImageViewLoadListener (started, then ended or failed; on the UI thread). The
 * image of the last load is kept under its key: setPath with that key again shows it without
 * loading. clearCache drops it and any load in progress and empties the view (its background
 * shows); reload loads the last path again. While loading, or after a failure, the default
 * drawable set before setPath is shown. A load replaced by a newer setPath is not shown.
 */
package com.angel.devil.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.angel.devil.image.LoadMethod;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageView extends ImageView {

	public interface OnImageViewLoadListener {
		void onLoadingStarted(AsyncImageView imageView);

		void onLoadingEnded(AsyncImageView imageView, Bitmap image);

		void onLoadingFailed(AsyncImageView imageView, Throwable throwable);
	}

	private static final ExecutorService LOADER = Executors.newFixedThreadPool(3);
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private OnImageViewLoadListener listener;
	private Drawable defaultDrawable;
	private String path;
	private LoadMethod loadMethod;
	private String key;
	/** Key and image of the last finished load. */
	private String cachedKey;
	private Bitmap cachedBitmap;
	/** Counts setPath calls, so that only the newest load is shown. */
	private int requestNumber;

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnImageViewLoadListener(OnImageViewLoadListener listener) {
		this.listener = listener;
	}

	public void setDefaultImageDrawable(Drawable drawable) {
		defaultDrawable = drawable;
	}

	public void setPath(String path, LoadMethod loadMethod, String key) {
		this.path = path;
		this.loadMethod = loadMethod;
		this.key = key;
		final int request = ++requestNumber;
		if (listener != null) {
			listener.onLoadingStarted(this);
		}
		if (cachedBitmap != null && !cachedBitmap.isRecycled() && key != null && key.equals(cachedKey)) {
			setImageBitmap(cachedBitmap);
			if (listener != null) {
				listener.onLoadingEnded(this, cachedBitmap);
			}
			return;
		}
		cachedKey = null;
		cachedBitmap = null;
		setImageDrawable(defaultDrawable);
		if (path == null || path.length() == 0 || loadMethod == null) {
			if (listener != null) {
				listener.onLoadingFailed(this, new IllegalArgumentException("no image path"));
			}
			return;
		}
		final String loadPath = path;
		final LoadMethod method = loadMethod;
		final String loadKey = key;
		LOADER.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				Throwable error = null;
				try {
					bitmap = method.load(loadPath);
				} catch (Throwable t) {
					error = t;
				}
				final Bitmap result = bitmap;
				final Throwable failure = error != null ? error : new IllegalStateException("no image at " + loadPath);
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						if (request != requestNumber) {
							return;
						}
						if (result != null && !result.isRecycled()) {
							cachedKey = loadKey;
							cachedBitmap = result;
							setImageBitmap(result);
							if (listener != null) {
								listener.onLoadingEnded(AsyncImageView.this, result);
							}
						} else if (listener != null) {
							listener.onLoadingFailed(AsyncImageView.this, failure);
						}
					}
				});
			}
		});
	}

	/** Loads the last path again, without the kept image. */
	public void reload() {
		if (loadMethod != null) {
			clearCache();
			setPath(path, loadMethod, key);
		}
	}

	/** Forgets the kept image, drops a load in progress and shows no image (the background shows). */
	public void clearCache() {
		requestNumber++;
		cachedKey = null;
		cachedBitmap = null;
		setImageDrawable(null);
	}
}
