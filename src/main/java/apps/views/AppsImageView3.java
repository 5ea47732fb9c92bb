/*
 * Shows one image inside a frame that stacks a small centred spinner under a full-size ImageView.
 * Every startLoadImage overload follows the same order: show the spinner, store the position as
 * the image view's tag, then pass the URL, view and a callback to the shared AppsImageLoader. That
 * callback hides the spinner again and, in some overloads, also hands the result to a caller
 * callback or stores it in a map. Setting a drawable or bitmap directly also hides the spinner,
 * and fitSize resizes the image view so it covers a target box.
 */
package apps.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import apps.utility.AppsImageLoader;
import apps.utility.AppsImageLoader.ImageCallback;
import apps.utility.AppsLog;
import apps.utility.AppsPxUtil;

import java.util.Map;

/**
 * 带加载进度的图片组件
 */
public class AppsImageView3 extends RelativeLayout
{
	private Context context;
	private ProgressBar progressBar;
	/**
	 * One loader per view; every startLoadImage overload sends its request through this instance.
	 */
	private AppsImageLoader imageLoader=new AppsImageLoader();

	public int ImageHeigth=0;
	public int Imagewidth=0;
	/**
	 * Public so callers can reach the inner view directly; it is created in initView, so it is
	 * non-null once any constructor has returned.
	 */
	public ImageView imageView;
	/**
	 * Each constructor ends in initView, which builds the child views; every other method here
	 * relies on that having run.
	 */
	public AppsImageView3(Context context) {
		super(context);
		initView(context);
	}

	public AppsImageView3(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public AppsImageView3(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Sets the drawable as the view's background, not its image content, and hides the spinner in
	 * the same step.
	 */
	public void  setImageViewBackgroundDrawable(Drawable drawable)
	{
		imageView.setBackgroundDrawable(drawable);
		stopLoading(true);
	}
	public void setImageViewBitmap(Bitmap bitmap)
	{
		imageView.setImageBitmap(bitmap);
		stopLoading(true);
	}
	/**
	 * 开始下载图片
	 */
	public void startLoadImage(final String url,final int position){
			// The spinner is shown first so it is visible while the loader works; only the
			// callback below hides it again, so if the loader never calls back the spinner stays
			// visible.
			stopLoading(false);
			// Tags the image view with the list position before the request, replacing any earlier
			// tag; the same position value is also passed to synImage.
			imageView.setTag(new Integer(position));
			imageLoader.synImage(context,url,position,imageView,new ImageCallback(){
				public void imageLoaded(Object imageBitmap,String url){
					stopLoading(true);
				}});
	}
	public void startLoadImage(final String url,final int position,boolean pIsCache){
		stopLoading(false);
		imageView.setTag(new Integer(position));
		imageLoader.synImage(context,url,position,imageView,pIsCache,new ImageCallback(){
			public void imageLoaded(Object imageBitmap,String url){
				stopLoading(true);
			}});
	}
	/**
	 * Same as the cache overload, but after hiding the spinner it forwards the loaded object and
	 * URL to the caller's callback; a null callback is allowed and simply skipped.
	 */
	public void startLoadImage(final String url,final int position,boolean pIsCache,final ImageCallback callback){
		stopLoading(false);
		imageView.setTag(new Integer(position));
		imageLoader.synImage(context,url,position,imageView,pIsCache,new ImageCallback(){
			public void imageLoaded(Object imageBitmap,String url){
				stopLoading(true);
				if(callback!=null)
					callback.imageLoaded(imageBitmap,url);
			}});
	}
	public void startLoadImage(final String url,final int position,boolean pIsCache,final ImageCallback callback,final int optionSize){
		stopLoading(false);
		imageView.setTag(new Integer(position));
		imageLoader.synImage(context,url,position,imageView,pIsCache,new ImageCallback(){
			public void imageLoaded(Object imageBitmap,String url){
				stopLoading(true);
				if(callback!=null)
				callback.imageLoaded(imageBitmap,url);
			}});
	}
	public void startLoadImage(final String url,final int position,int defaultDrawableId,boolean pIsCache,final ImageCallback callback,final int optionSize,boolean isRound){
		stopLoading(false);
		imageView.setTag(new Integer(position));
		imageLoader.synImage(context,url,position,imageView,pIsCache,new ImageCallback(){
			public void imageLoaded(Object imageBitmap,String url){
				stopLoading(true);
				if(callback!=null)
				callback.imageLoaded(imageBitmap,url);
			}});
	}
	public void startLoadImage(final String url,final int position,boolean isCache,boolean isRound){
		stopLoading(false);
		imageView.setTag(new Integer(position));
		imageLoader.synImage(context,url,position,imageView,isCache,new ImageCallback(){
			public void imageLoaded(Object imageBitmap,String url){
				stopLoading(true);
			}});
	}
	public void startLoadImage(final String url,final int position,int defaultDrawableId){
		stopLoading(false);
		imageView.setTag(new Integer(position));
		imageLoader.synImage(context,url,position,imageView,defaultDrawableId,new ImageCallback(){
			public void imageLoaded(Object imageBitmap,String url){
				stopLoading(true);
			}});
	}
	public void startLoadImage(final String url,final int position,int defaultDrawableId,boolean pIsCache){
		stopLoading(false);
		imageView.setTag(new Integer(position));
		imageLoader.synImage(context,url,position,imageView,defaultDrawableId,pIsCache,new ImageCallback(){
			public void imageLoaded(Object imageBitmap,String url){
				stopLoading(true);
			}});
	}
	/**
	 * Map variant: when loading completes, the loaded object is stored under the position as a
	 * string key, e.g. position 3 gives key "3", so a second load for the same position overwrites
	 * the first entry; a null map is skipped.
	 */
	public void startLoadImage(final String url,final int position,Map<String, Object> map){
		stopLoading(false);
		imageView.setTag(new Integer(position));
		imageLoader.synImage(context,url,position,imageView,new ImageCallback(){
			public void imageLoaded(Object imageBitmap,String url){
				stopLoading(true);
				if(map!=null)
				map.put(position+"", imageBitmap);
			}});
	}
	
	/**
	 * Same map storage as above, with the cache flag passed on to the loader.
	 */
	public void startLoadImage(final String url,final int position,boolean pIsCache,Map<String, Object> map){
		stopLoading(false);
		imageView.setTag(new Integer(position));
		imageLoader.synImage(context,url,position,imageView,pIsCache,new ImageCallback(){
			public void imageLoaded(Object imageBitmap,String url){
				stopLoading(true);
				if(map!=null)
				map.put(position+"", imageBitmap);
			}});
	}
	/**
	 * Same map storage, with a default drawable id passed to the loader instead of a cache flag.
	 */
	public void startLoadImage(final String url,final int position,int defaultDrawableId,Map<String, Object> map){
		stopLoading(false);
		imageView.setTag(new Integer(position));
		imageLoader.synImage(context,url,position,imageView,defaultDrawableId,new ImageCallback(){
			public void imageLoaded(Object imageBitmap,String url){
				stopLoading(true);
				if(map!=null)
				map.put(position+"", imageBitmap);
			}});
	}
	/**
	 * options holds the target width then height. The new size keeps the bitmap's aspect ratio and
	 * fills the target fully, so the other side may overflow. Example: target 200x100 (ratio 2.0) and
	 * bitmap 300x300 (ratio 1.0) give 200x200. A zero height in options or in the bitmap makes the
	 * ratio non-finite.
	 */
	public void fitSize(Bitmap bitmap,int[] options){
		int targetWidth=options[0];
		int targetHeight=options[1];
		// Float division, so a target of 200 by 100 gives 2.0 instead of a truncated integer
		// result.
		float targetRatio=targetWidth*1.0f/(targetHeight*1.0f);
		
		int width=bitmap.getWidth();
		int height=bitmap.getHeight();
		float bitmapRatio=width*1.0f/(height*1.0f);
		
		if(targetRatio>bitmapRatio){
			width=targetWidth;
			// The cast to int truncates; for example, 200 / 1.5 = 133.33 becomes 133.
			height=(int) (targetWidth/bitmapRatio);
		}else{
			// The target is relatively taller or the ratios are equal, so height is pinned and
			// width derived. Example: target 100x200 (0.5) and bitmap 400x200 (2.0) give height
			// 200 and width 400.
			height=targetHeight;
			width=(int) (targetHeight*bitmapRatio);
		}
		AppsLog.e("== bitmap1 ==", targetWidth+"= "+ targetHeight+" = "+targetRatio);
		AppsLog.e("== bitmap2 ==", width+"= "+ height+" = "+bitmapRatio+" - "+imageView.getWidth()+" | "+imageView.getHeight());
		
		// The cast holds because initView added imageView to this RelativeLayout with
		// RelativeLayout params; calling setLayoutParams is what makes the new size take effect in
		// the next layout pass.
		RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams) imageView.getLayoutParams();
		layoutParams.width=width;
		layoutParams.height=height;
		imageView.setLayoutParams(layoutParams);
	}
	public void startLoadImage(final String imageUrl,final int position,int defaultDrawableId,boolean isCache,Map<String,Object> map){
		stopLoading(false);
		imageView.setTag(new Integer(position));
		imageLoader.synImage(context,imageUrl,position,imageView,defaultDrawableId,isCache,new ImageCallback(){
			public void imageLoaded(Object bitmapDrawable,String imageUrl){
				stopLoading(true);
				if(map!=null)
				map.put(position+"", bitmapDrawable);
			}});
	}
	public void startLoadImage(final String imageUrl,final int position,int defaultDrawableId,boolean isCache,boolean rouond){
		stopLoading(false);
		imageView.setTag(new Integer(position));
		imageLoader.synImage(context,imageUrl,position,imageView,defaultDrawableId,isCache,new ImageCallback(){
			public void imageLoaded(Object bitmapDrawable,String imageUrl){
				stopLoading(true);
			}});
	}
	public void startLoadImage(final String imageUrl,final int position,int defaultDrawableId,boolean isCache,int optionSize,boolean rouond){
		stopLoading(false);
		imageView.setTag(new Integer(position));
		imageLoader.synImage(context,imageUrl,position,imageView,defaultDrawableId,isCache,new ImageCallback(){
			public void imageLoaded(Object bitmapDrawable,String imageUrl){
				stopLoading(true);
			}});
	}
	
	public void startLoadImage(final String imageUrl,final int position,boolean isCache,int optionSize,boolean rouond,int corner){
		stopLoading(false);
		imageView.setTag(new Integer(position));
		imageLoader.synImage(context,imageUrl,position,imageView,isCache,new ImageCallback(){
			public void imageLoaded(Object bitmapDrawable,String imageUrl){
				stopLoading(true);
			}});
	}
	public void startLoadImage(final String imageUrl,final int position,int defaultDrawableId,boolean isCache,int optionSize,boolean rouond,int corner){
		stopLoading(false);
		imageView.setTag(new Integer(position));
		imageLoader.synImage(context,imageUrl,position,imageView,defaultDrawableId,isCache,new ImageCallback(){
			public void imageLoaded(Object bitmapDrawable,String imageUrl){
				stopLoading(true);
			}});
	}
	
	private void initView(Context context2) {	
		context=context2;
		// The spinner sits in a full-size LinearLayout with centred gravity, which is what centres
		// the 20dp spinner inside this frame.
		LinearLayout progressBarLinearLayout=new LinearLayout(context);
		RelativeLayout.LayoutParams containerParams=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		addView(progressBarLinearLayout,containerParams);
		progressBarLinearLayout.setGravity(Gravity.CENTER);
		
		progressBar=new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		LinearLayout.LayoutParams progressBarParams=new LinearLayout.LayoutParams(AppsPxUtil.dip2px(context, 20),AppsPxUtil.dip2px(context, 20));
		progressBarLinearLayout.addView(progressBar,progressBarParams);
		// Hidden until a load starts; stopLoading(false) makes it visible.
		progressBar.setVisibility(View.GONE);

		imageView=new ImageView(context);
		// LayoutParams resolves to RelativeLayout.LayoutParams here because this class extends
		// RelativeLayout.
		LayoutParams imageViewParams = new LayoutParams(android.widget.RelativeLayout.LayoutParams.FILL_PARENT, android.widget.RelativeLayout.LayoutParams.FILL_PARENT);	
		// CENTER draws the image at its own size without scaling, so the visible size depends on
		// the bitmap and on any bounds set by fitSize.
		imageView.setScaleType(ScaleType.CENTER);
		// Added after the spinner container, so it is drawn above it; both fill this frame.
		addView(imageView, imageViewParams);

		progressBarLinearLayout.setBackgroundColor(Color.TRANSPARENT);
		
	}
	/**
	 * True hides the spinner with GONE and false shows it; it is public, so callers can also
	 * toggle it outside a load.
	 */
	public  void stopLoading(boolean  pStop){
				if(pStop){
					progressBar.setVisibility(View.GONE);
				}else{
					progressBar.setVisibility(View.VISIBLE);
				}
	}
}
