/*
 * Wraps an AsyncImageView in a RelativeLayout with a small centered spinner. Its many start
 * methods show that spinner, give the image view a LoadMethod that fetches a bitmap through
 * AppsImageLoader and may round or crop it, and hide the spinner when the work reports back. Every
 * start method runs the same steps in order: set the spinner from whether the url is empty, create
 * a Handler on the calling thread, install a load listener, sometimes set a default drawable, tag
 * the image view, then call setPath. Both the listener and the LoadMethod post Messages to that
 * handler, whose handleMessage hides the spinner; the callback variants first pass message.obj and
 * the url to the ImageCallback. A broadcast receiver, registered and unregistered by the caller,
 * reloads the image when a reload action arrives.
 */
package apps.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import apps.utility.AppsCommonUtil;
import apps.utility.AppsImageFactory;
import apps.utility.AppsImageLoader;
import apps.utility.AppsImageLoader.ImageCallback;
import apps.utility.AppsLog;
import apps.utility.AppsPxUtil;

import com.angel.devil.image.LoadMethod;
import com.angel.devil.view.AsyncImageView;
import com.angel.devil.view.AsyncImageView.OnImageViewLoadListener;
import com.rentelix.shell.shop.ydt.R;

/**
 * The single imageView, its tag and listener, and the progressBar are shared by every start call.
 * Each new call replaces the listener and tag left by the previous one on this instance.
 */
public class AppsCacheImageView extends RelativeLayout {

	/**
	 * The constructor context. It is used for AppsImageLoader calls inside LoadMethod.load, for
	 * drawable lookups, and for both registering and unregistering the reload receiver, so
	 * register and unregister go through the same Context.
	 */
	private Context context;
	/**
	 * Public, so callers can reach the AsyncImageView directly. fitSize rewrites its layout
	 * params, and every start method replaces its listener, tag and, in some variants, its default
	 * drawable.
	 */
	public AsyncImageView imageView;   
	/**
	 * The only loading state this view keeps; stopLoading changes its visibility.
	 */
	private ProgressBar progressBar;
	
	public int ImageHeigth = 0;
	public int Imagewidth = 0;
	
	private AppsImageLoader imageLoader = new AppsImageLoader();

	/**
	 * All three constructors funnel into initView, so both children exist whether the view is
	 * built in code or inflated from XML with attributes.
	 */
	public AppsCacheImageView(Context context) {
		super(context);
		initView(context);
	}

	public AppsCacheImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public AppsCacheImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Must run before any other method, because every public method dereferences imageView or
	 * progressBar, which are created only here.
	 */
	private void initView(Context context) {
		this.context = context;

		// Create progressbar as loading effect
	
		LinearLayout progressBarLinearLayout = new LinearLayout(this.context);
		// The LinearLayout fills the whole wrapper, so the setGravity(CENTER) below places the
		// spinner in the middle of the entire view rather than at its top-left corner.
		LayoutParams containerParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		addView(progressBarLinearLayout, containerParams);
		progressBarLinearLayout.setGravity(Gravity.CENTER);
		
		// progressBarStyleSmall gives the base style; the indeterminate drawable set a few lines
		// below replaces its animation with the app's own resource.
		progressBar = new ProgressBar(this.context, null, android.R.attr.progressBarStyleSmall);
		// Width and height both come from AppsPxUtil.dip2px with 20, so the spinner stays square.
		LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(
				AppsPxUtil.dip2px(this.context, 20), AppsPxUtil.dip2px(this.context, 20));
		progressBarLinearLayout.addView(progressBar, progressBarParams);
		progressBar.setIndeterminate(true);
		progressBar.setIndeterminateDrawable(AppsImageFactory.getInstance().getDrawable(context, R.anim.pull_to_refresh_update_loading_progressbar_anim));
		// Hidden at construction. Only a start call with a non-empty url, or stopLoading(false),
		// makes it visible.
		progressBar.setVisibility(View.GONE);
		
		// Create imageview
		imageView = new AsyncImageView(this.context);
		LayoutParams imageViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Added after the spinner container, so in this RelativeLayout the image view is drawn
		// above it. Both children fill the wrapper.
		addView(imageView, imageViewParams);
		progressBarLinearLayout.setBackgroundColor(Color.TRANSPARENT);
	}
	
	/**
	 * Every start method tags the image view, so once an index-tagged load has run, the tag is
	 * non-null and clearCache is called before the drawable is applied. The String-tag variants
	 * given a null tag leave getTag null, and then the cache is not cleared.
	 */
	public void setImageViewBackgroundDrawable(Drawable drawable){
		if(imageView.getTag()!=null){
			imageView.clearCache();
		}
		// Sets the image view's background, not its image content, so a bitmap already shown by a
		// load is not replaced by this call.
		imageView.setBackgroundDrawable(drawable);
		stopLoading(true);
	}
	/**
	 * Shows a caller-supplied bitmap directly, without going through AppsImageLoader, and hides
	 * the spinner right away.
	 */
	public void setImageViewBitmap(Bitmap bitmap){
		imageView.setImageBitmap(bitmap);
		stopLoading(true);
	}

	/**
	 * Plain load: fetches with AppsImageLoader.loadBitmap(context, url) and shows the result
	 * unchanged. The handler only hides the spinner and ignores message.obj.
	 */
	public void startLoadImage(final String url, int index, boolean saveFile) {	
		// An empty url hides the spinner instead of showing it, but setPath below is still called
		// with that url. Only the loading indicator is skipped, not the load request.
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		// The no-argument Handler binds to the Looper of the calling thread, so this method must
		// be called on a thread that has a Looper, normally the UI thread. stopLoading then runs
		// on that thread even when load posts from another one.
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				stopLoading(true);
			}
		};

		// Replaces any listener from an earlier start call on this view. Failure sends a Message
		// with a null obj and success sends the bitmap; both end in stopLoading(true).
		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		// The boxed index becomes the tag. setImageViewBackgroundDrawable uses the presence of a
		// tag to decide whether to call clearCache.
		imageView.setTag(new Integer(index));
		// The url is passed both as the path and as the final argument. The LoadMethod ignores its
		// own path parameter and reads the captured url instead.
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				// load posts its own message as well as returning the bitmap, so the spinner is
				// hidden as soon as the fetch returns, even when the bitmap is null.
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url);
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, url);
	}
	
	/**
	 * Same flow as the three-argument overload, except that memberId is passed to loadBitmap as an
	 * extra argument.
	 */
	public void startLoadImage(final String url, int index, boolean saveFile, final String memberId) {	
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				stopLoading(true);
			}
		};

		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url, memberId);
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, url);
	}
	
	/**
	 * Loads with loadBitmap(context, url) and, when roundWidth is positive, replaces the bitmap
	 * with a rounded-corner copy. A roundWidth of zero or less posts and returns the loader's
	 * bitmap as it came.
	 */
	public void startLoadImageByRoundWidth(final String url, int index, boolean saveFile, float roundWidth) {
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				stopLoading(true);
			}
		};

		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url);
				// Starts as the original so that one variable can be returned from both branches.
				// In the non-rounding branch the original and the returned bitmap are the same
				// object.
				Bitmap roundedBitmap = bitmap;
				// Example: roundWidth 8 takes this branch and rounds by 8; roundWidth 0 takes the
				// else branch and posts the unmodified bitmap.
				if(roundWidth > 0){
					roundedBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap, roundWidth);
					// The original is recycled only after getRoundedCornerBitmap has produced the
					// copy. From here on only roundedBitmap may be posted or returned, since
					// bitmap is no longer drawable.
					if(bitmap!=null){
						bitmap.recycle();
					}
					msg.obj = roundedBitmap;
					handler.sendMessage(msg);
				}else{
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
				return roundedBitmap;
			}
		}, url);
		
	}
	
	/**
	 * Identical to the four-argument rounding overload, except that memberId is forwarded to
	 * loadBitmap.
	 */
	public void startLoadImageByRoundWidth(final String url, int index, boolean saveFile, float roundWidth, final String memberId) {
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				stopLoading(true);
			}
		};

		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url, memberId);
				Bitmap roundedBitmap = bitmap;
				if(roundWidth > 0){
					roundedBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap, roundWidth);
					if(bitmap!=null){
						bitmap.recycle();
					}
					msg.obj = roundedBitmap;
					handler.sendMessage(msg);
				}else{
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
				return roundedBitmap;
			}
		}, url);
		
	}
	
	/**
	 * Rounding flow of the overload above, plus a default drawable resolved from defaultDrawableId
	 * before the load starts.
	 */
	public void startLoadImageByRoundWidth(final String url, int defaultDrawableId, int index, boolean saveFile, float roundWidth) {
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				stopLoading(true);
			}
		};

		// The default drawable is set before setPath, so it is in place before the load starts.
		// defaultDrawableId is resolved through AppsImageFactory.
		imageView.setDefaultImageDrawable(AppsImageFactory.getInstance().getDrawable(context, defaultDrawableId));
		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url);
				Bitmap roundedBitmap = bitmap;
				// Same rule as the other width-based overloads: a positive roundWidth produces a
				// rounded copy and recycles the source, otherwise the source is posted untouched.
				if(roundWidth > 0){
					roundedBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap, roundWidth);
					if(bitmap!=null){
						bitmap.recycle();
					}
					msg.obj = roundedBitmap;
					handler.sendMessage(msg);
				}else{
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
				return roundedBitmap;
			}
		}, url);
		
	}
	
	/**
	 * Combines the default drawable of the previous overload with a memberId forwarded to
	 * loadBitmap; rounding follows the same roundWidth rule.
	 */
	public void startLoadImageByRoundWidth(final String url, int defaultDrawableId, int index, boolean saveFile, float roundWidth, final String memberId) {
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				stopLoading(true);
			}
		};

		imageView.setDefaultImageDrawable(AppsImageFactory.getInstance().getDrawable(context, defaultDrawableId));
		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url, memberId);
				Bitmap roundedBitmap = bitmap;
				if(roundWidth > 0){
					roundedBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap, roundWidth);
					if(bitmap!=null){
						bitmap.recycle();
					}
					msg.obj = roundedBitmap;
					handler.sendMessage(msg);
				}else{
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
				return roundedBitmap;
			}
		}, url);
		
	}
	
	// Observer
	public void startLoadImage(final String url, int index, boolean saveFile,
			final ImageCallback callback) {
		// Callback variant. handleMessage gives callback the message's obj and the url before
		// hiding the spinner. That obj is the loaded bitmap, or null when the message came from
		// onLoadingFailed or the loader returned null.
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		// Messages come from two places, the listener and load below. Each one that arrives runs
		// this handleMessage, so callback is invoked once per message with that message's obj, and
		// a null callback just hides the spinner.
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				Object obj = message.obj;
				if (callback != null) {
					callback.imageLoaded(obj, url);
				}				
				stopLoading(true);
			}
		};

		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url);
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, url);
	}
	
	// Observer
	public void startLoadImage(final String url, int index, boolean saveFile,
			final ImageCallback callback,final boolean round) {
		// Callback variant with circular-style rounding. When round is true and the bitmap is
		// non-null, the radius passed is half the bitmap width under integer division. For
		// example, a 120-pixel-wide bitmap gets 60 and a 121-pixel-wide one also gets 60.
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				Object obj = message.obj;
				if (callback != null) {
					callback.imageLoaded(obj, url);
				}				
				stopLoading(true);
			}
		};

		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url);
				Bitmap roundedBitmap = bitmap;
				// Checking bitmap for null before getWidth keeps a failed fetch from throwing. A
				// null bitmap skips rounding and is posted as null, so callback receives null.
				if(round && bitmap!=null){
					roundedBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap, bitmap.getWidth()/2);
					if(bitmap!=null){
						bitmap.recycle();
					}
					msg.obj = roundedBitmap;
					handler.sendMessage(msg);
				}else{
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
				return roundedBitmap;
			}
		}, url);
	}
	
	public void startLoadImage(final String url, String tag, boolean saveFile,
			final ImageCallback callback,final boolean round) {
		// Same as the previous overload, except that the image view is tagged with the given
		// String instead of a boxed index. A null String leaves the tag null.
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				Object obj = message.obj;
				if (callback != null) {
					callback.imageLoaded(obj, url);
				}				
				stopLoading(true);
			}
		};

		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		
		// A String tag lets callers look the view up by a key instead of a position. getTag on
		// imageView returns this String until the next start call.
		imageView.setTag(tag);
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url);
				Bitmap roundedBitmap = bitmap;
				if(round && bitmap!=null){
					roundedBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap, bitmap.getWidth()/2);
					if(bitmap!=null){
						bitmap.recycle();
					}
					msg.obj = roundedBitmap;
					handler.sendMessage(msg);
				}else{
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
				return roundedBitmap;
			}
		}, url);
	}
	
	public void startLoadImage(final String url, String tag, boolean saveFile,
			final ImageCallback callback,final boolean round,final String memberId) {
		// String-tagged callback variant with half-width rounding, with memberId forwarded to
		// loadBitmap.
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				Object obj = message.obj;
				if (callback != null) {
					callback.imageLoaded(obj, url);
				}				
				stopLoading(true);
			}
		};

		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		
		imageView.setTag(tag);
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url, memberId);
				Bitmap roundedBitmap = bitmap;
				if(round && bitmap!=null){
					roundedBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap, bitmap.getWidth()/2);
					if(bitmap!=null){
						bitmap.recycle();
					}
					msg.obj = roundedBitmap;
					handler.sendMessage(msg);
				}else{
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
				return roundedBitmap;
			}
		}, url);
	}
	
	/**
	 * Variant without a callback that passes optionSize to loadBitmap and uses a round flag. The
	 * handler only hides the spinner.
	 */
	public void startLoadImage(final String url, int index, boolean saveFile,final int optionSize,boolean round) {
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				stopLoading(true);
			}
		};

		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				// optionSize goes to the loader. When round is true, the two-argument
				// getRoundedCornerBitmap is used instead of a width-based one.
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url,optionSize);
				Bitmap roundedBitmap = bitmap;
				// Unlike the half-width overloads, this branch runs whenever round is true. The
				// source is recycled only when it is non-null, and the rounded result is what gets
				// posted and returned.
				if(round){
					roundedBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap);
					if(bitmap!=null){
						bitmap.recycle();
					}
					msg.obj = roundedBitmap;
					handler.sendMessage(msg);
				}else{
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
				return roundedBitmap;
			}
		}, url);
	}
	
	/**
	 * Variant of the optionSize overload above in which the caller chooses the corner radius;
	 * there is no callback.
	 */
	public void startLoadImage(final String url, int index, boolean saveFile,final int optionSize,boolean round,final int cornerRadius) {
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				stopLoading(true);
			}
		};

		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url,optionSize);
				Bitmap roundedBitmap = bitmap;
				if(round){
					// cornerRadius is used only when round is true. Otherwise the loader's bitmap is
					// returned untouched.
					roundedBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap, cornerRadius);
					if(bitmap!=null){
						bitmap.recycle();
					}
					msg.obj = roundedBitmap;
					handler.sendMessage(msg);
				}else{
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
				return roundedBitmap;
			}
		}, url);
	}
	
	/**
	 * Round flag without optionSize or callback. The radius is half the bitmap width under integer
	 * division, so a 90-pixel-wide bitmap is rounded with 45.
	 */
	public void startLoadImage(final String url, int index, boolean saveFile,final boolean round) {
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				stopLoading(true);
			}
		};

		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url);
				Bitmap roundedBitmap = bitmap;
				if(round && bitmap!=null){
					roundedBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap, bitmap.getWidth()/2);
					if(bitmap!=null){
						bitmap.recycle();
					}
					msg.obj = roundedBitmap;
					handler.sendMessage(msg);
				}else{
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
				return roundedBitmap;
			}
		}, url);
	}
	
	/**
	 * Same as the previous overload, with memberId forwarded to loadBitmap.
	 */
	public void startLoadImage(final String url, int index, boolean saveFile,final boolean round,final String memberId) {
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				stopLoading(true);
			}
		};

		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url, memberId);
				Bitmap roundedBitmap = bitmap;
				if(round && bitmap!=null){
					roundedBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap, bitmap.getWidth()/2);
					if(bitmap!=null){
						bitmap.recycle();
					}
					msg.obj = roundedBitmap;
					handler.sendMessage(msg);
				}else{
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
				return roundedBitmap;
			}
		}, url);
	}
	
	// Observer
	public void startLoadImage(final String url, int index, boolean saveFile,
			final ImageCallback callback,final int optionSize) {
		// Callback variant that passes optionSize to loadBitmap and posts the result without
		// rounding or cropping.
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				Object obj = message.obj;
				if (callback != null) {
					callback.imageLoaded(obj, url);
				}				
				stopLoading(true);
			}
		};

		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url,optionSize);
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, url);
	}
	
	// Observer
	public void startLoadThumbnailImage(final String url, int index, boolean saveFile,
			final ImageCallback callback,final int optionSize,final int[] size) {
		// Loads through loadThumbnailBitmap, which also receives size, then crops to exactly
		// size[0] by size[1] with ThumbnailUtils.extractThumbnail. When size is non-null it must
		// hold at least two entries.
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				Object obj = message.obj;
				if (callback != null) {
					callback.imageLoaded(obj, url);
				}				
				stopLoading(true);
			}
		};

		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadThumbnailBitmap(context, url,size);
				Bitmap thumbnailBitmap = bitmap;
				// A null size skips the crop and posts the loader's bitmap as it is.
				if(size!=null){
					// extractThumbnail scales and center-crops to the requested dimensions. For
					// size {100, 100}, the posted bitmap is 100 by 100 whatever the source's
					// aspect ratio.
					thumbnailBitmap = ThumbnailUtils.extractThumbnail(bitmap, size[0], size[1]);
					// The source is recycled after the thumbnail is made, so only thumbnailBitmap
					// is posted and returned on this branch.
					if(bitmap!=null){
						bitmap.recycle();
					}
					msg.obj = thumbnailBitmap;
					handler.sendMessage(msg);
				}else{
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
				return thumbnailBitmap;
			}
		}, url);
	}
	
	public void startLoadImage(final String url, int index, boolean saveFile,
			final ImageCallback callback,final int optionSize, boolean round) {
		// Callback variant with optionSize and the two-argument getRoundedCornerBitmap. Rounding
		// runs whenever round is true, and the callback receives the rounded result.
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				Object obj = message.obj;
				if (callback != null) {
					callback.imageLoaded(obj, url);
				}				
				stopLoading(true);
			}
		};

		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url, optionSize);
				Bitmap roundedBitmap = bitmap;
				if(round){
					roundedBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap);
					if(bitmap!=null){
						bitmap.recycle();
					}
					msg.obj = roundedBitmap;
					handler.sendMessage(msg);
				}else{
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
				return roundedBitmap;
			}
		}, url);
	}
	
	public void startLoadImage(final String url, int index, int defaultDrawableId, boolean saveFile,final ImageCallback callback,int optionSize,boolean round) {
		// Callback overload that also installs a default drawable from defaultDrawableId. Loading
		// goes through loadBitmap with optionSize, and two-argument rounding runs when round is
		// true.
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				Object obj = message.obj;
				if (callback != null) {
		        	callback.imageLoaded(obj, url);
		        }
				stopLoading(true);
			}
		};
		
		// Setting the default here, before the listener and setPath, makes it the image view's
		// default for the load that setPath starts.
		imageView.setDefaultImageDrawable(AppsImageFactory.getInstance().getDrawable(context, defaultDrawableId));
		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url, optionSize);
				Bitmap roundedBitmap = bitmap;
				if(round){
					roundedBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap);
					if(bitmap!=null){
						bitmap.recycle();
					}
					msg.obj = roundedBitmap;
					handler.sendMessage(msg);
				}else{
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
				return roundedBitmap;
			}
		}, url);
	}
	
	public void startLoadImage(final String url, int index, int defaultDrawableId, boolean saveFile,final ImageCallback callback,int optionSize,boolean round,String memberId) {
		// Same shape as the previous overload, but the bitmap comes from loadBitmap(context, url,
		// memberId) rather than the optionSize form.
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				Object obj = message.obj;
				if (callback != null) {
		        	callback.imageLoaded(obj, url);
		        }
				stopLoading(true);
			}
		};
		
		imageView.setDefaultImageDrawable(AppsImageFactory.getInstance().getDrawable(context, defaultDrawableId));
		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url, memberId);
				Bitmap roundedBitmap = bitmap;
				if(round){
					roundedBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap);
					if(bitmap!=null){
						bitmap.recycle();
					}
					msg.obj = roundedBitmap;
					handler.sendMessage(msg);
				}else{
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
				return roundedBitmap;
			}
		}, url);
	}
	
	public void startLoadImage(final String url, int index, int defaultDrawableId, boolean saveFile,final ImageCallback callback,int optionSize,boolean round,boolean isDp) {
		// Callback overload whose loader call is the four-argument loadBitmap with optionSize and
		// a literal true as its last argument. Rounding and the callback behave as in the
		// overloads above.
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				Object obj = message.obj;
				if (callback != null) {
		        	callback.imageLoaded(obj, url);
		        }
				stopLoading(true);
			}
		};
		
		imageView.setDefaultImageDrawable(AppsImageFactory.getInstance().getDrawable(context, defaultDrawableId));
		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url, optionSize, true);
				Bitmap roundedBitmap = bitmap;
				if(round){
					roundedBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap);
					if(bitmap!=null){
						bitmap.recycle();
					}
					msg.obj = roundedBitmap;
					handler.sendMessage(msg);
				}else{
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}
				return roundedBitmap;
			}
		}, url);
	}
	
	// Set default image
	public void startLoadImage(final String url, int index, int defaultDrawableId, boolean saveFile) {
		// Plain load preceded by a default drawable. The handler only hides the spinner, and the
		// loader's bitmap is posted unchanged.
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		// defaultDrawableId is resolved through the AppsImageFactory singleton, the same helper
		// initView uses for the spinner's animation resource.
		imageView.setDefaultImageDrawable(AppsImageFactory.getInstance().getDrawable(context, defaultDrawableId));
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				stopLoading(true);
			}
		};

		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url);
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, url);
	}
	
	// Set default image
	public void startLoadImage(final String url, int index, int defaultDrawableId, boolean saveFile,String memberId) {
		// Same as the previous overload, with memberId forwarded to loadBitmap.
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		imageView.setDefaultImageDrawable(AppsImageFactory.getInstance().getDrawable(context,defaultDrawableId));
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				stopLoading(true);
			}
		};

		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url,memberId);
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, url);
	}
	
	// Set default image
	public void startLoadImage(final String url, int index, int defaultDrawableId, boolean saveFile,boolean round) {
		// Default-drawable variant with half-width rounding. When round is true and the bitmap is
		// non-null, it is replaced by a copy rounded at half its width, for example 50 for a
		// 100-pixel-wide bitmap.
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		imageView.setDefaultImageDrawable(AppsImageFactory.getInstance().getDrawable(context,defaultDrawableId));
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				stopLoading(true);
			}
		};

		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url);
				// Reassigning bitmap after recycling the source keeps a single variable for the
				// message and the return value, so the recycled original is never posted.
				if(round && bitmap!=null){
					Bitmap roundedBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap, bitmap.getWidth()/2);
					bitmap.recycle();
					bitmap = roundedBitmap;
				}
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, url);
	}
	
	// Set default image
	public void startLoadImage(final String url, int index, int defaultDrawableId, boolean saveFile,int optionSize,boolean round) {
		// Like the previous overload, but optionSize goes to loadBitmap and rounding uses the
		// two-argument getRoundedCornerBitmap. The null check keeps a failed fetch from being
		// passed to the rounding call.
		if(!AppsCommonUtil.stringIsEmpty(url)){
			stopLoading(false);
		}else{
			stopLoading(true);
		}
		
		imageView.setDefaultImageDrawable(AppsImageFactory.getInstance().getDrawable(context,defaultDrawableId));
		final Handler handler = new Handler() {							
			public void handleMessage(Message message) {				
				stopLoading(true);
			}
		};

		imageView.setOnImageViewLoadListener(new OnImageViewLoadListener() {
			@Override
			public void onLoadingStarted(AsyncImageView view) {
			}
			@Override
			public void onLoadingFailed(AsyncImageView view,Throwable e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			@Override
			public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
		
		imageView.setTag(new Integer(index));
		imageView.setPath(url, new LoadMethod() {
			@Override
			public Bitmap load(String path) {
				Message msg = new Message();
				Bitmap bitmap = AppsImageLoader.loadBitmap(context, url, optionSize);
				if(round && bitmap!=null){
					Bitmap roundedBitmap = AppsImageFactory.getRoundedCornerBitmap(context, bitmap);
					bitmap.recycle();
					bitmap = roundedBitmap;
				}
				msg.obj = bitmap;
				handler.sendMessage(msg);
				return bitmap;
			}
		}, url);
	}

	// Resize image view so the bitmap covers the given container size
	public void fitSize(Bitmap bitmap, int[] size) {
		// size holds the container width then height and must have at least two entries. bitmap
		// must be non-null, because its width and height are read.
		int w = size[0];
		int h = size[1];
		// The ratios are computed in float, so a zero container height yields an infinite ratio
		// rather than throwing.
		float scale = (float) w / (float) h;
		int bW = bitmap.getWidth();
		int bH = bitmap.getHeight();
		float bScale = (float) bW / (float) bH;
		// The dimension that is relatively tighter is matched exactly, and the other grows to keep
		// the bitmap's ratio, so the result covers the container. Example: a 200x100 container
		// (scale 2.0) and a 100x100 bitmap (bScale 1.0) take this branch and give 200x200. A
		// 100x200 container (scale 0.5) takes the else branch and also gives 200x200.
		if (scale > bScale) {
			bW = w;
			// The int cast truncates. A 100x10 container with a 3:2 bitmap gives bW 100 and bH 66,
			// because 100 / 1.5 is 66.67.
			bH = (int) (bW / bScale);
		} else {
			bH = h;
			bW = (int) (bH * bScale);
		}
		
		AppsLog.e("== bitmap1 ==",w+"= "+h+" = "+scale);
		AppsLog.e("== bitmap2 ==",bW+"= "+bH+" = "+bScale+" - "+imageView.getWidth()+" | "+imageView.getHeight());
		
		// The params are non-null because initView adds imageView with
		// RelativeLayout.LayoutParams. Writing width and height and then calling setLayoutParams
		// makes the view lay itself out again at the new size.
		ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
		layoutParams.width = bW;
		layoutParams.height = bH;
		imageView.setLayoutParams(layoutParams);

	}

	/**
	 * Stop loading effect
	 * 
	 * @param stop
	 */
	public void stopLoading(boolean stop) {
		// true hides the spinner and false shows it. GONE rather than INVISIBLE means the hidden
		// spinner takes no space inside its centered container.
		progressBar.setVisibility(stop ? View.GONE : View.VISIBLE);
	}

	public void recyleSelf() {
	}

	/**
	 * Checks only the action string. The filter built in registerImageBoradcastReceiver admits
	 * just this action, so the equals test is an extra guard. On a match the image view reloads,
	 * and both the inner view and this wrapper are invalidated so both redraw.
	 */
	private BroadcastReceiver imageBroadcaseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("RECEIVE_RELOAD_IMAGE_NOTIFICATION")) {
				imageView.reload();
				imageView.invalidate();
				AppsCacheImageView.this.invalidate();
				
				AppsLog.e("====RECEIVE_RELOAD_IMAGE_NOTIFICATION====", "RECEIVE_RELOAD_IMAGE_NOTIFICATION");
			}
		}
	};

	/**
	 * true registers imageBroadcaseReceiver on the constructor context for the reload action;
	 * false unregisters it. Unregistering a receiver that is not registered makes Context throw
	 * IllegalArgumentException, which the catch prints and swallows. While registered, the
	 * Context's registration keeps this view reachable through the receiver, so calls should be
	 * paired.
	 */
	public void registerImageBoradcastReceiver(boolean isRegister) {
		try {
			if (isRegister) {
				IntentFilter myIntentFilter = new IntentFilter();
				myIntentFilter.addAction("RECEIVE_RELOAD_IMAGE_NOTIFICATION");
				
				// Uses this.context, the same object the false branch unregisters from, so the two
				// calls refer to one registration.
				this.context.registerReceiver(imageBroadcaseReceiver, myIntentFilter);
			} else {
				this.context.unregisterReceiver(imageBroadcaseReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
