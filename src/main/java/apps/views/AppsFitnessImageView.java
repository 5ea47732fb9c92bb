/*
 * Shows one image inside a layer that stacks a centered small progress spinner beneath a full-size
 * LinearLayout holding the ImageView. startLoadImage shows the spinner, tags the image view with
 * its position and hands both to AppsImageLoader.synImage. Its callback hides the spinner, can
 * store the result in a caller's map by position, and passes a non-null result to fitSize. fitSize
 * resizes the image view's layout params so the bitmap covers the given container size. The two
 * setImageView methods set content directly and also hide the spinner.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import apps.utility.AppsImageLoader;
import apps.utility.AppsLog;
import apps.utility.AppsPxUtil;

import java.util.Map;

public class AppsFitnessImageView extends RelativeLayout{

	private ProgressBar      progressBar;
	private LinearLayout     imageViewLayout;
	public  ImageView        imageView;
	private Context          context;
	public  int              ImageHeigth=0;
	public  int              Imagewidth=0;

	/**
	 * Each view owns its own loader instance, shared by both startLoadImage overloads.
	 */
	private AppsImageLoader imageLoader  = new AppsImageLoader   ();
	
	
	public AppsFitnessImageView(Context context) {
		super(context);
		
		initView(context);
		
	}
	
    public AppsFitnessImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    
    public AppsFitnessImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }
    
    private void initView(Context context) {

	    this.context             = context;
		
		//progress
	    LinearLayout progressBarLinearLayout = new LinearLayout(this.context);
	    // The spinner's container fills this view, so its CENTER gravity puts the spinner in the
	    // middle.
	    LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    addView(progressBarLinearLayout,containerParams);
	    progressBarLinearLayout.setGravity(Gravity.CENTER);
	    {
	    	progressBar = new ProgressBar(this.context, null, android.R.attr.progressBarStyleSmall);
	        // The spinner is 20dp square, converted to pixels for this device by
	        // AppsPxUtil.dip2px.
	        LinearLayout.LayoutParams progressBarParam = new LinearLayout.LayoutParams(AppsPxUtil.dip2px(this.context, 20.0F),AppsPxUtil.dip2px(this.context, 20.0F));
	        progressBarLinearLayout.addView(progressBar,progressBarParam);
	        // The spinner stays hidden until a load calls stopLoading(false).
	        progressBar.setVisibility(View.GONE);
	    }
	    
	    //content
	    imageView                           = new ImageView(this.context);
	    imageViewLayout                     = new LinearLayout(this.context);
	    LayoutParams imageLayoutParams      = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    // The image layer is added after the spinner layer, so it is drawn over it.
	    addView(imageViewLayout,imageLayoutParams);
	    {
		    LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		    // Placing imageView in a LinearLayout gives it LinearLayout.LayoutParams, which
		    // fitSize casts to.
		    imageViewLayout.addView(imageView,layoutParam);
	    }
	    
	    progressBarLinearLayout.setBackgroundColor(Color.TRANSPARENT);

	}
	
    /**
       * Sets the background drawable of the image view and hides the progress bar.
       */
    public void setImageViewBackgroundDrawable(Drawable drawable) {
       	
      	imageView.setBackgroundDrawable(drawable);
    	stopLoading(true);
    	
    }
    
    
    /**
     * Sets the bitmap of the image view and hides the progress bar.
     */
    public void setImageViewBitmap(Bitmap bitmap) {
       	
      	imageView.setImageBitmap(bitmap);
    	stopLoading(true);
    	
    }
    
    /**
     * Resizes the image view so the bitmap covers the container while keeping its aspect ratio.
     */
    public void fitSize(Bitmap bitmap,int[] containerSize){
        // containerSize holds the width at index 0 and the height at index 1.
        int containerWidth = containerSize[0];
        int containerHeight = containerSize[1];
        float containerRatio = (containerWidth*1.00f)/(containerHeight*1.00f);
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        float bitmapRatio = (width*1.00f)/(height*1.00f);
        // Scales so the bitmap covers the container with its aspect ratio kept. The container
        // 100x100 has ratio 1. A 200x100 bitmap has ratio 2, so the height is pinned to 100
        // and the width becomes 200. A 100x200 bitmap has ratio 0.5, so the width is pinned to
        // 100 and the height becomes 200.
        if (containerRatio>bitmapRatio) {
        	width = containerWidth;
        	height = (int)(width / bitmapRatio);
		}else {
			height = containerHeight;
			width = (int) (height * bitmapRatio);
		}
        AppsLog.e("== bitmap1 ==", containerWidth + "= " + containerHeight + " = " + containerRatio);
        AppsLog.e("== bitmap2 ==", width + "= " + height + " = " + bitmapRatio+ " - " + imageView.getWidth() + " | " + imageView.getHeight());
        // The new width and height are set as pixel sizes and may exceed the container.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width  = width;
        layoutParams.height = height;
        imageView.setLayoutParams(layoutParams);
    }

	/**
	 * Loads an image without a result map; the spinner shows until the loader's callback runs.
	 */
	public void startLoadImage(final String imageUrl,final int position,final boolean saveToLocal,final int[] containerSize){
		stopLoading(false);
		// The tag records which list position this view is showing, and the loader receives the
		// same position.
		imageView.setTag(new Integer(position));
		imageLoader.synImage(context,imageUrl,position, imageView,saveToLocal,new AppsImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Object drawableOrbitmap, final String url) {
				// The spinner is hidden whether or not an image arrived.
				stopLoading(true);
				if (drawableOrbitmap != null) {
					// The cast requires the loader to deliver a Bitmap; any other non-null type
					// throws ClassCastException.
					Bitmap bitmap = (Bitmap)drawableOrbitmap;
					fitSize(bitmap, containerSize);
				}
			}
		});
	}

	/**
	 * Same as the other overload, but also records each result in the given map.
	 */
	public void startLoadImage(final String imageUrl,final int position,final boolean saveToLocal, final Map<String,Object> map,final int[] containerSize){
		stopLoading(false);
		imageView.setTag(new Integer(position));
		imageLoader.synImage(context,imageUrl,position, imageView,saveToLocal,new AppsImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Object drawableOrbitmap, final String url) {
				stopLoading(true);
				// The result, null included, is stored under the position as a decimal string, so
				// position 3 uses key "3".
				if(map != null){map.put(position+"", drawableOrbitmap);}
				if (drawableOrbitmap != null){
					Bitmap bitmap = (Bitmap)drawableOrbitmap;
					fitSize(bitmap, containerSize);
				}
			}
		});
	}

	/**
	 * true hides the spinner and false shows it.
	 */
	public void  stopLoading(boolean stop){
		progressBar.setVisibility(stop?View.GONE:View.VISIBLE);
	} 	
	
}
