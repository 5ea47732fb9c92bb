/*
 * Shows one image, named by the "imagePath" extra, in a zoomable ImageViewTouch with a back
 * button. onCreate wires the views, then getBitmap loads the image asynchronously behind a loading
 * dialog. The callback either displays the bitmap or hides the view, and onDestroy recycles
 * whatever bitmap was kept.
 */
package apps.activity.base;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import apps.utility.AppsCommonUtil;
import apps.utility.AppsImageLoader;
import apps.utility.AppsUIFactory;
import apps.views.AppsToast;

import com.rentelix.shell.shop.ydt.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * 浏览大图，本地大图
 * 
 * 
 */

public class AppsBrowserActivity extends AppsRootActivity implements View.OnClickListener{

	private Button backButton;

	private ImageViewTouch dragImageView;
	/**
	 * Holds the loaded bitmap so onDestroy can recycle it; stays null if loading failed or never
	 * started.
	 */
	private Bitmap browseBitmap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		initView();
		getBitmap();
	}

	@Override
	public void onDestroy() {
		if (browseBitmap != null && !browseBitmap.isRecycled()) {
			browseBitmap.recycle();
			browseBitmap = null;
		}
		super.onDestroy();
	}

	public void initView() {
		// The back button gets this activity as its click listener, which onClick relies on when
		// comparing v with backButton.
		backButton = AppsUIFactory.defaultFactory().findButtonById(this,R.id.backButton, this);
		dragImageView = (ImageViewTouch) AppsUIFactory.defaultFactory().findViewById(this,R.id.imageView);
	}

	public void getBitmap() {
		if (getIntent().getExtras() != null) {
			String url = getIntent().getExtras().getString("imagePath");
			// Nothing is loaded and no dialog is shown when the extra is missing or empty, or when
			// its suffix is not recognised as an image.
			if (!AppsCommonUtil.stringIsEmpty(url)) {
				String suffix = AppsCommonUtil.getSuffix(url);
				if(AppsCommonUtil.suffixIsImage(suffix)){
                    showLoading2(this,"下载图片中...");
                    AppsImageLoader imageLoader = new AppsImageLoader();
                    imageLoader.loadRawBitmap(this,url, url,new AppsImageLoader.ImageCallback() {
                        @Override
                        public void imageLoaded(Object bitmapOrDrawable, String imageUrl) {
                            // Both branches end at stopLoading2, so the dialog closes on success
                            // and on failure; a cast or display error hides the view instead of
                            // crashing.
                            if (bitmapOrDrawable != null) {
                                try {
                                    browseBitmap = (Bitmap)bitmapOrDrawable;
                                    dragImageView.setVisibility(View.VISIBLE);
                                    dragImageView.setImageBitmapReset(browseBitmap, 0, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    dragImageView.setVisibility(View.GONE);
                                }
                            } else {
                                try {
                                    AppsToast.toast(AppsBrowserActivity.this,Toast.LENGTH_SHORT,"下载图片失败");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dragImageView.setVisibility(View.GONE);
                            }

                            stopLoading2();
                        }
                    },true);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v==backButton){
			this.onBackPressed();
		}
	}

}
