/*
 * Wraps an AsyncImageView in a RelativeLayout together with a small centered progress spinner, and
 * loads a bitmap from a URL into it through one of many startLoadImage overloads. Every overload
 * follows the same sequence. It shows or hides the spinner depending on whether the URL is empty,
 * and creates a Handler whose messages hide the spinner and, in the callback overloads, pass the
 * result on. It then registers a load listener that posts to that handler, tags the image view
 * with a position, and calls setPath with a LoadMethod. That LoadMethod loads the bitmap through
 * AppsImageLoader, may round or resize it, posts it and returns it. A broadcast receiver,
 * registered and unregistered by the caller, makes the image view reload when a reload action
 * arrives.
 */
package apps.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import apps.utility.AppsCommonUtil;
import apps.utility.AppsImageFactory;
import apps.utility.AppsImageLoader;
import apps.utility.AppsLog;
import apps.utility.AppsPxUtil;

import com.angel.devil.image.LoadMethod;
import com.angel.devil.view.AsyncImageView;
import com.angel.devil.view.AsyncImageView.OnImageViewLoadListener;
import com.rentelix.shell.shop.ydt.R;

/**
 * 图片
 * 
 */
public class AppsImageView extends RelativeLayout {
	/**
	 * Context passed to the constructor. Loader calls, drawable lookups and receiver registration
	 * all use it, so registering and unregistering must happen against this same context.
	 */
	private Context context;
	/**
	 * Public so callers can reach the AsyncImageView directly. It fills this layout and is drawn
	 * above the spinner container.
	 */
	public AsyncImageView imageView;
	public int ImageHeigth = 0;
	public int Imagewidth = 0;
	/**
	 * Spinner shared by every load. stopLoading is the only method here that changes its
	 * visibility.
	 */
	private ProgressBar progressBar;
	private AppsImageLoader imageLoader = new AppsImageLoader();

	/**
	 * All three constructors delegate to initView, so views built in code and views inflated from
	 * XML get the same children.
	 */
	public AppsImageView(Context context) {
		super(context);
		initView(context);
	}

	public AppsImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public AppsImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Builds the two children in a fixed order: the spinner container first, then the image view.
	 * RelativeLayout draws children in the order they were added, so the image covers the spinner
	 * wherever it paints opaque pixels.
	 */
	private void initView(Context context) {
		this.context = context;
		// 进度条容器
		LinearLayout progressBarLinearLayout = new LinearLayout(this.context);
		// The container fills the whole layout, so the centered gravity set below places the
		// spinner in the middle of the view's full area.
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Adding the container before the image view is what keeps the spinner underneath the
		// image. Reversing these addView calls would draw the spinner over a loaded picture.
		this.addView(progressBarLinearLayout, containerParams);
		progressBarLinearLayout.setGravity(Gravity.CENTER);
		// 进度条
		progressBar = new ProgressBar(this.context, null, android.R.attr.progressBarStyleSmall);
		// The spinner is a fixed 20 dp square, converted to pixels for the current screen density,
		// whatever size this layout has.
		LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(AppsPxUtil.dip2px(this.context, 20), AppsPxUtil.dip2px(this.context, 20));
		progressBarLinearLayout.addView(progressBar, progressBarParams);
		progressBar.setIndeterminate(true);
		// Replaces the platform's default indeterminate drawable with an animation resource
		// fetched through AppsImageFactory. This only has a visible effect because indeterminate
		// mode is switched on above.
		progressBar.setIndeterminateDrawable(AppsImageFactory.getInstance().getDrawable(context, R.anim.pull_to_refresh_update_loading_progressbar_anim));
		// The spinner starts hidden. It only appears when a startLoadImage overload is given a
		// non-empty URL.
		progressBar.setVisibility(View.GONE);
		// 图片
		imageView = new AsyncImageView(this.context);
		RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// The image view fills the layout with the same FILL_PARENT parameters as the spinner
		// container. fitSize later depends on these being RelativeLayout.LayoutParams.
		this.addView(imageView, imageViewParams);
		// 设置背景为透明
		progressBarLinearLayout.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Sets the drawable as the image view's background rather than its image source, then hides
	 * the spinner. The spinner is hidden because no asynchronous load is pending for this content.
	 */
	public void setImageViewBackgroundDrawable(Drawable drawable) {
		this.imageView.setBackgroundDrawable(drawable);
		this.stopLoading(true);
	}

	/**
	 * Wraps the bitmap in a BitmapDrawable and applies it as the background, the same way
	 * setImageViewBackgroundDrawable does. The spinner is then hidden.
	 */
	public void setImageViewBitmap(Bitmap bitmap) {
		this.imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
		this.stopLoading(true);
	}

	/** 直接加载网络图片显示到ImageView上 */
	public void startLoadImage(final String imageUrl, final int position, final boolean saveToLocal) {
		/** 没有图片就显示默认图片 */
		if (!AppsCommonUtil.stringIsEmpty(imageUrl)) {
			// A non-empty URL shows the spinner. An empty URL hides it, but setPath below is still
			// called with that empty value.
			this.stopLoading(false);
		} else {
			this.stopLoading(true);
		}

		// new Handler() binds to the Looper of the thread that calls startLoadImage, so this
		// method must be called on a thread that has one, normally the UI thread. If
		// AsyncImageView runs load() on another thread, messages to this handler are what bring
		// the spinner change back to the calling thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				stopLoading(true);
			}
		};
		// Each call replaces the listener set by any earlier call. Only the most recent overload's
		// handler receives the ended and failed events.
		this.imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView imageView) {

			}

			@Override
			public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
				// The ended and failed events both post a message. Either way the spinner is
				// hidden once the image view finishes, even if the load fails.
				Message msg = new Message();
				msg.obj = image;
				handler.sendMessage(msg);
			}

			@Override
			public void onLoadingFailed(AsyncImageView imageView, Throwable throwable) {
				// The failure message carries no bitmap, so msg.obj stays null.
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		});
		// Stores the position as the image view's tag, so code holding the AsyncImageView can read
		// which position it was last bound to.
		this.imageView.setTag(new Integer(position));
		// The LoadMethod does the actual fetch when AsyncImageView asks for it. The bitmap it
		// returns is what AsyncImageView gets, and it also posts that bitmap to the handler, so
		// one load can produce a message from here and another from the listener.
		this.imageView.setPath(imageUrl, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				// The loader uses the captured imageUrl, not the path argument passed to load().
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, imageUrl);
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, imageUrl);
	}

	/** 直接加载网络图片显示到ImageView上 */
	public void startLoadImage(final String imageUrl, final int position, final boolean saveToLocal, final AppsImageLoader.ImageCallback callback) {
		/** 没有图片就显示默认图片 */
		if (!AppsCommonUtil.stringIsEmpty(imageUrl)) {
			this.stopLoading(false);
		} else {
			this.stopLoading(true);
		}

		// Unlike the plain overload, this handler passes each message's bitmap and the URL to the
		// callback before hiding the spinner. Messages arrive from both load() and the listener,
		// so one load can invoke the callback more than once.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// msg.obj is a Bitmap on success and null when the failure message is posted, so
				// the callback receives null for a failed load.
				callback.imageLoaded(msg.obj, imageUrl);
				stopLoading(true);
			}
		};
		this.imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView imageView) {

			}

			@Override
			public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
				Message msg = new Message();
				msg.obj = image;
				handler.sendMessage(msg);
			}

			@Override
			public void onLoadingFailed(AsyncImageView imageView, Throwable throwable) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		});
		this.imageView.setTag(new Integer(position));
		this.imageView.setPath(imageUrl, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, imageUrl);
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, imageUrl);
	}

	/** 直接加载网络图片显示到ImageView上 */
	public void startLoadImage(final String imageUrl, final int position, final boolean saveToLocal, final AppsImageLoader.ImageCallback callback, final boolean round) {
		/** 没有图片就显示默认图片 */
		if (!AppsCommonUtil.stringIsEmpty(imageUrl)) {
			this.stopLoading(false);
		} else {
			this.stopLoading(true);
		}

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				callback.imageLoaded(msg.obj, imageUrl);
				stopLoading(true);
			}
		};
		this.imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView imageView) {

			}

			@Override
			public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
				Message msg = new Message();
				msg.obj = image;
				handler.sendMessage(msg);
			}

			@Override
			public void onLoadingFailed(AsyncImageView imageView, Throwable throwable) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		});
		this.imageView.setTag(new Integer(position));
		this.imageView.setPath(imageUrl, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, imageUrl);
				// When round is true, the loaded bitmap is replaced by a rounded copy from
				// AppsImageFactory. If loading failed, the rounding call receives null.
				if (round) {
					/** 圆角 */
					Bitmap roundedCornerBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap);
					// The source bitmap is recycled once the rounded copy exists, because only the
					// copy is posted and returned. Any code still holding the source must not draw
					// it afterwards.
					if (bitmap != null) {
						bitmap.recycle();
					}
					// From here on, bitmap refers to the rounded copy. That copy is what the
					// handler and AsyncImageView receive.
					bitmap = roundedCornerBitmap;
				}
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, imageUrl);
	}

	/** 直接加载网络图片显示到ImageView上 */
	public void startLoadImage(final String imageUrl, final int position, final boolean saveToLocal, final int optionSize, final boolean round) {
		/** 没有图片就显示默认图片 */
		if (!AppsCommonUtil.stringIsEmpty(imageUrl)) {
			this.stopLoading(false);
		} else {
			this.stopLoading(true);
		}

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				stopLoading(true);
			}
		};
		this.imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView imageView) {

			}

			@Override
			public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
				Message msg = new Message();
				msg.obj = image;
				handler.sendMessage(msg);
			}

			@Override
			public void onLoadingFailed(AsyncImageView imageView, Throwable throwable) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		});
		this.imageView.setTag(new Integer(position));
		this.imageView.setPath(imageUrl, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				// optionSize goes straight to AppsImageLoader.loadBitmap. This class does not
				// interpret it.
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, imageUrl, optionSize);
				if (round) {
					/** 圆角 */
					Bitmap roundedCornerBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap);
					if (bitmap != null) {
						bitmap.recycle();
					}
					bitmap = roundedCornerBitmap;
				}
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, imageUrl);
	}

	/** 直接加载网络图片显示到ImageView上 */
	public void startLoadImage(final String imageUrl, final int position, final boolean saveToLocal, final int optionSize, final boolean round, final int corner) {
		/** 没有图片就显示默认图片 */
		if (!AppsCommonUtil.stringIsEmpty(imageUrl)) {
			this.stopLoading(false);
		} else {
			this.stopLoading(true);
		}

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				stopLoading(true);
			}
		};
		this.imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView imageView) {

			}

			@Override
			public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
				Message msg = new Message();
				msg.obj = image;
				handler.sendMessage(msg);
			}

			@Override
			public void onLoadingFailed(AsyncImageView imageView, Throwable throwable) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		});
		this.imageView.setTag(new Integer(position));
		this.imageView.setPath(imageUrl, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, imageUrl, optionSize);
				// Same as the round overload, except the caller's corner value is passed through
				// to getRoundedCornerBitmap instead of using that method's default.
				if (round) {
					/** 圆角 */
					Bitmap roundedCornerBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap, corner);
					if (bitmap != null) {
						bitmap.recycle();
					}
					bitmap = roundedCornerBitmap;
				}
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, imageUrl);
	}

	/** 直接加载网络图片显示到ImageView上 */
	public void startLoadImage(final String imageUrl, final int position, final boolean saveToLocal, final boolean round) {
		/** 没有图片就显示默认图片 */
		if (!AppsCommonUtil.stringIsEmpty(imageUrl)) {
			this.stopLoading(false);
		} else {
			this.stopLoading(true);
		}

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				stopLoading(true);
			}
		};
		this.imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView imageView) {

			}

			@Override
			public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
				Message msg = new Message();
				msg.obj = image;
				handler.sendMessage(msg);
			}

			@Override
			public void onLoadingFailed(AsyncImageView imageView, Throwable throwable) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		});
		this.imageView.setTag(new Integer(position));
		this.imageView.setPath(imageUrl, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, imageUrl);
				// Same rounding and recycling sequence as the callback variant, but here the
				// handler only hides the spinner and no callback is told.
				if (round) {
					/** 圆角 */
					Bitmap roundedCornerBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap);
					if (bitmap != null) {
						bitmap.recycle();
					}
					bitmap = roundedCornerBitmap;
				}
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, imageUrl);
	}

	/** 直接加载网络图片显示到ImageView上 */
	public void startLoadImageAndRound(final String imageUrl, final int position, final boolean saveToLocal, final boolean round) {
		/** 没有图片就显示默认图片 */
		if (!AppsCommonUtil.stringIsEmpty(imageUrl)) {
			this.stopLoading(false);
		} else {
			this.stopLoading(true);
		}

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				stopLoading(true);
			}
		};
		this.imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView imageView) {

			}

			@Override
			public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
				Message msg = new Message();
				msg.obj = image;
				handler.sendMessage(msg);
			}

			@Override
			public void onLoadingFailed(AsyncImageView imageView, Throwable throwable) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		});
		this.imageView.setTag(new Integer(position));
		this.imageView.setPath(imageUrl, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, imageUrl);
				// Rounding only runs on a non-null bitmap, so a failed load passes null through
				// untouched. The corner value is half the bitmap's width, for example 100 for a
				// 200-pixel-wide bitmap, so it grows with the image.
				if (round && bitmap != null) {
					/** 圆角 */
					Bitmap roundedCornerBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap, bitmap.getWidth() / 2);
					// This check is always true inside the branch above, because bitmap was
					// already tested for null there.
					if (bitmap != null) {
						bitmap.recycle();
					}
					bitmap = roundedCornerBitmap;
				}
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, imageUrl);
	}

	/** 直接加载网络图片显示到ImageView上 */
	public void startLoadImage(final String imageUrl, final int position, final boolean saveToLocal, final AppsImageLoader.ImageCallback callback, final int optionSize) {
		/** 没有图片就显示默认图片 */
		if (!AppsCommonUtil.stringIsEmpty(imageUrl)) {
			this.stopLoading(false);
		} else {
			this.stopLoading(true);
		}

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				callback.imageLoaded(msg.obj, imageUrl);
				stopLoading(true);
			}
		};
		this.imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView imageView) {

			}

			@Override
			public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
				Message msg = new Message();
				msg.obj = image;
				handler.sendMessage(msg);
			}

			@Override
			public void onLoadingFailed(AsyncImageView imageView, Throwable throwable) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		});
		this.imageView.setTag(new Integer(position));
		this.imageView.setPath(imageUrl, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				// optionSize is passed to the loader with no rounding step, so the loader's result
				// is posted and returned unchanged.
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, imageUrl, optionSize);
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, imageUrl);
	}

	/** 直接加载网络图片显示到ImageView上 */
	public void startLoadThumbnailImage(final String imageUrl, final int position, final boolean saveToLocal, final AppsImageLoader.ImageCallback callback, final int optionSize, final int[] size) {
		/** 没有图片就显示默认图片 */
		if (!AppsCommonUtil.stringIsEmpty(imageUrl)) {
			this.stopLoading(false);
		} else {
			this.stopLoading(true);
		}

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				callback.imageLoaded(msg.obj, imageUrl);
				stopLoading(true);
			}
		};
		this.imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView imageView) {

			}

			@Override
			public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
				Message msg = new Message();
				msg.obj = image;
				handler.sendMessage(msg);
			}

			@Override
			public void onLoadingFailed(AsyncImageView imageView, Throwable throwable) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		});
		this.imageView.setTag(new Integer(position));
		this.imageView.setPath(imageUrl, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				// The requested size is passed to loadThumbnailBitmap first, and then the result
				// is scaled again below when size is not null.
				Bitmap bitmap = AppsImageLoader.loadThumbnailBitmap(context, imageUrl, size);
				// size must hold at least two entries, read as width at index 0 and height at
				// index 1. A null size skips scaling and keeps the loader's bitmap.
				if (size != null) {
					/** 缩放到指定大小 */
					Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(bitmap, size[0], size[1]);
					// extractThumbnail returns a separate bitmap, so the loaded one is recycled
					// and only the scaled result is posted and returned.
					if (bitmap != null) {
						bitmap.recycle();
					}
					bitmap = thumbnailBitmap;
				}
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, imageUrl);
	}

	/** 直接加载网络图片显示到ImageView上 */
	public void startLoadImage(final String imageUrl, final int position, final boolean saveToLocal, final AppsImageLoader.ImageCallback callback, final int optionSize, final boolean round) {
		/** 没有图片就显示默认图片 */
		if (!AppsCommonUtil.stringIsEmpty(imageUrl)) {
			this.stopLoading(false);
		} else {
			this.stopLoading(true);
		}

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				callback.imageLoaded(msg.obj, imageUrl);
				stopLoading(true);
			}
		};
		this.imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView imageView) {

			}

			@Override
			public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
				Message msg = new Message();
				msg.obj = image;
				handler.sendMessage(msg);
			}

			@Override
			public void onLoadingFailed(AsyncImageView imageView, Throwable throwable) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		});
		this.imageView.setTag(new Integer(position));
		this.imageView.setPath(imageUrl, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				// Loads with optionSize, then optionally rounds. The callback in the handler
				// receives whichever bitmap ends up in msg.obj, rounded or not.
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, imageUrl, optionSize);
				if (round) {
					/** 圆角 */
					Bitmap roundedCornerBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap);
					if (bitmap != null) {
						bitmap.recycle();
					}
					bitmap = roundedCornerBitmap;
				}
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, imageUrl);
	}

	/** 直接加载网络图片显示到ImageView上 */
	public void startLoadImage(final String imageUrl, final int position, final boolean saveToLocal, final AppsImageLoader.ImageCallback callback, final int optionSize, final boolean round, final boolean autoScaleSize) {
		/** 没有图片就显示默认图片 */
		if (!AppsCommonUtil.stringIsEmpty(imageUrl)) {
			this.stopLoading(false);
		} else {
			this.stopLoading(true);
		}

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				callback.imageLoaded(msg.obj, imageUrl);
				stopLoading(true);
			}
		};
		this.imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView imageView) {

			}

			@Override
			public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
				Message msg = new Message();
				msg.obj = image;
				handler.sendMessage(msg);
			}

			@Override
			public void onLoadingFailed(AsyncImageView imageView, Throwable throwable) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		});
		this.imageView.setTag(new Integer(position));
		this.imageView.setPath(imageUrl, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				// autoScaleSize is forwarded to the four-argument loadBitmap. Any scaling it
				// triggers happens inside the loader, before rounding.
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, imageUrl, optionSize, autoScaleSize);
				if (round) {
					/** 圆角 */
					Bitmap roundedCornerBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap);
					if (bitmap != null) {
						bitmap.recycle();
					}
					bitmap = roundedCornerBitmap;
				}
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, imageUrl);
	}

	/** 直接加载网络图片显示到ImageView上 */
	public void startLoadImage(final String imageUrl, final int position, final int defaultDrawableId, final boolean saveToLocal, final AppsImageLoader.ImageCallback callback, final int optionSize, final boolean round) {
		/** 没有图片就显示默认图片 */
		if (!AppsCommonUtil.stringIsEmpty(imageUrl)) {
			this.stopLoading(false);
		} else {
			this.stopLoading(true);
		}

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				callback.imageLoaded(msg.obj, imageUrl);
				stopLoading(true);
			}
		};
		// The default drawable is resolved from the resource id through AppsImageFactory's shared
		// instance and applied before the listener and path are set.
		Drawable drawable = AppsImageFactory.getInstance().getDrawable(context, defaultDrawableId);
		// Registering the default on AsyncImageView, before setPath starts the load, gives it
		// something to show when the URL is empty or the load fails.
		this.imageView.setDefaultImageDrawable(drawable);
		this.imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView imageView) {

			}

			@Override
			public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
				Message msg = new Message();
				msg.obj = image;
				handler.sendMessage(msg);
			}

			@Override
			public void onLoadingFailed(AsyncImageView imageView, Throwable throwable) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		});
		this.imageView.setTag(new Integer(position));
		this.imageView.setPath(imageUrl, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, imageUrl, optionSize);
				if (round) {
					/** 圆角 */
					Bitmap roundedCornerBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap);
					if (bitmap != null) {
						bitmap.recycle();
					}
					bitmap = roundedCornerBitmap;
				}
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, imageUrl);
	}

	/** 直接加载网络图片显示到ImageView上 */
	public void startLoadImage(final String imageUrl, final int position, final int defaultDrawableId, final boolean saveToLocal) {
		/** 没有图片就显示默认图片 */
		if (!AppsCommonUtil.stringIsEmpty(imageUrl)) {
			this.stopLoading(false);
		} else {
			this.stopLoading(true);
		}
		// 默认图片
		Drawable drawable = AppsImageFactory.getInstance().getDrawable(context, defaultDrawableId);
		// Same default-drawable setup as the callback variant, placed before the handler is
		// created. The rest of this overload matches the plain two-step load.
		this.imageView.setDefaultImageDrawable(drawable);

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				stopLoading(true);
			}
		};
		this.imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView imageView) {

			}

			@Override
			public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
				Message msg = new Message();
				msg.obj = image;
				handler.sendMessage(msg);
			}

			@Override
			public void onLoadingFailed(AsyncImageView imageView, Throwable throwable) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		});
		this.imageView.setTag(new Integer(position));
		this.imageView.setPath(imageUrl, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, imageUrl);
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, imageUrl);
	}

	/** 直接加载网络图片显示到ImageView上 */
	public void startLoadImage(final String imageUrl, final int position, final int defaultDrawableId, final boolean saveToLocal, final boolean round) {
		/** 没有图片就显示默认图片 */
		if (!AppsCommonUtil.stringIsEmpty(imageUrl)) {
			this.stopLoading(false);
		} else {
			this.stopLoading(true);
		}
		// 默认图片
		Drawable drawable = AppsImageFactory.getInstance().getDrawable(context, defaultDrawableId);
		this.imageView.setDefaultImageDrawable(drawable);

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				stopLoading(true);
			}
		};
		this.imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView imageView) {

			}

			@Override
			public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
				Message msg = new Message();
				msg.obj = image;
				handler.sendMessage(msg);
			}

			@Override
			public void onLoadingFailed(AsyncImageView imageView, Throwable throwable) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		});
		this.imageView.setTag(new Integer(position));
		this.imageView.setPath(imageUrl, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, imageUrl);
				// round applies the same rounded-copy-then-recycle sequence used elsewhere, here
				// with the default drawable already set.
				if (round) {
					/** 圆角 */
					Bitmap roundedCornerBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap);
					if (bitmap != null) {
						bitmap.recycle();
					}
					bitmap = roundedCornerBitmap;
				}
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, imageUrl);
	}

	/** 直接加载网络图片显示到ImageView上 */
	public void startLoadImage(final String imageUrl, final int position, final int defaultDrawableId, final boolean saveToLocal, final int optionSize, final boolean round) {
		/** 没有图片就显示默认图片 */
		if (!AppsCommonUtil.stringIsEmpty(imageUrl)) {
			this.stopLoading(false);
		} else {
			this.stopLoading(true);
		}
		// 默认图片
		Drawable drawable = AppsImageFactory.getInstance().getDrawable(context, defaultDrawableId);
		this.imageView.setDefaultImageDrawable(drawable);

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				stopLoading(true);
			}
		};
		this.imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView imageView) {

			}

			@Override
			public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
				Message msg = new Message();
				msg.obj = image;
				handler.sendMessage(msg);
			}

			@Override
			public void onLoadingFailed(AsyncImageView imageView, Throwable throwable) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		});
		this.imageView.setTag(new Integer(position));
		this.imageView.setPath(imageUrl, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, imageUrl, optionSize);
				// Logs the loaded bitmap's string form at error level. On a failed load this logs
				// null, before the rounding step.
				AppsLog.e("-----", bitmap + " |");
				if (round) {
					/** 圆角 */
					Bitmap roundedCornerBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap);
					if (bitmap != null) {
						bitmap.recycle();
					}
					bitmap = roundedCornerBitmap;
				}
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, imageUrl);
	}

	/** 直接加载网络图片显示到ImageView上 */
	public void startLoadImageAndRound(final String imageUrl, final int position, final int defaultDrawableId, final boolean saveToLocal, final int optionSize, final boolean round) {
		/** 没有图片就显示默认图片 */
		if (!AppsCommonUtil.stringIsEmpty(imageUrl)) {
			this.stopLoading(false);
		} else {
			this.stopLoading(true);
		}
		// 默认图片
		Drawable drawable = AppsImageFactory.getInstance().getDrawable(context, defaultDrawableId);
		this.imageView.setDefaultImageDrawable(drawable);

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				stopLoading(true);
			}
		};
		this.imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView imageView) {

			}

			@Override
			public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
				Message msg = new Message();
				msg.obj = image;
				handler.sendMessage(msg);
			}

			@Override
			public void onLoadingFailed(AsyncImageView imageView, Throwable throwable) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		});
		this.imageView.setTag(new Integer(position));
		this.imageView.setPath(imageUrl, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, imageUrl, optionSize);
				// This variant calls getRoundedBitmap rather than getRoundedCornerBitmap, again
				// with half the width as the third argument and only for a non-null bitmap.
				if (round && bitmap != null) {
					/** 圆角 */
					Bitmap roundedBitmap = AppsImageFactory.getRoundedBitmap(context, bitmap, bitmap.getWidth() / 2);
					if (bitmap != null) {
						bitmap.recycle();
					}
					bitmap = roundedBitmap;
				}
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, imageUrl);
	}

	/**
	 * Resizes the image view's layout so the bitmap's aspect ratio is kept while it covers the
	 * whole container. One side matches the container and the other side may overflow it.
	 * containerSize holds width at index 0 and height at index 1.
	 */
	public void fitSize(Bitmap bitmap, int[] containerSize) {
		// 容器的宽高比
		int w = containerSize[0];
		int h = containerSize[1];
		// Ratios are computed in float so that integer division does not truncate them. A zero
		// height gives an infinite ratio rather than an exception.
		float scale = (w * 1.0f) / (h * 1.0f);
		// 原图的宽高比
		int bW = bitmap.getWidth();
		int bH = bitmap.getHeight();
		float bScale = (bW * 1.0f) / (bH * 1.0f);
		// 按比例铺满容器
		if (scale > bScale) {
			// The container is relatively wider than the bitmap, so the width is matched. For
			// example, a 300x200 container (ratio 1.5) and a 400x400 bitmap (ratio 1.0) give
			// 300x300, which overflows the height by 100.
			bW = w;
			bH = (int) (bW / bScale);
		} else {
			// Otherwise the height is matched. For example, a 200x300 container (ratio about 0.67)
			// and a 400x200 bitmap (ratio 2.0) give bH 300 and bW 600.
			bH = h;
			bW = (int) (bH * bScale);
		}
		AppsLog.e("== bitmap1 ==", w + "= " + h + " = " + scale);
		AppsLog.e("== bitmap2 ==", bW + "= " + bH + " = " + bScale + " - " + imageView.getWidth() + " | " + imageView.getHeight());
		// The cast holds because initView adds the image view with RelativeLayout.LayoutParams.
		// Setting the params again makes the view lay itself out with the new width and height.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		layoutParams.width = bW;
		layoutParams.height = bH;
		imageView.setLayoutParams(layoutParams);
	}

	/** 显示或隐藏加载动画 */
	public void stopLoading(boolean stop) {
		// true hides the spinner with GONE and false shows it. Despite the method's name, false is
		// the value that starts the loading indicator.
		progressBar.setVisibility(stop ? View.GONE : View.VISIBLE);
	}

	public void recyleSelf() {

	}

	/** 图片刷新通知 */
	public void registerImageBoradcastReceiver(boolean register) {
		// Registration is driven by the flag, so each true call needs a matching false call on the
		// same instance before the context goes away.
		try {
			if (register) {
				IntentFilter myIntentFilter = new IntentFilter();
				// Only broadcasts carrying this exact action string reach the receiver.
				myIntentFilter.addAction("RECEIVE_RELOAD_IMAGE_NOTIFICATION");
				// 注册广播
				context.registerReceiver(imageBroadcaseReceiver, myIntentFilter);
			} else {
				// Unregistering a receiver that was never registered throws. The catch below
				// absorbs that case and prints the stack trace.
				context.unregisterReceiver(imageBroadcaseReceiver);
			}
		} catch (Exception ex) {
			// Any failure to register or unregister is printed and swallowed, so callers get no
			// signal that it failed.
			ex.printStackTrace();
		}
	}

	/**
	 * Created when the instance is constructed and reused for every registration, so unregistering
	 * removes exactly the receiver that was registered.
	 */
	private BroadcastReceiver imageBroadcaseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again inside onReceive, even though the filter already limits
			// delivery to this action.
			if (intent.getAction().equals("RECEIVE_RELOAD_IMAGE_NOTIFICATION")) {
				// Asks AsyncImageView to reload its current path, then invalidates both the image
				// view and this layout so they redraw.
				imageView.reload();
				imageView.invalidate();
				invalidate();
				AppsLog.e("====RECEIVE_RELOAD_IMAGE_NOTIFICATION====", "RECEIVE_RELOAD_IMAGE_NOTIFICATION");
			}
		}
	};
}
