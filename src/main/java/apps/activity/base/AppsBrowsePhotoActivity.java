/*
 * Shows a swipeable full-screen gallery of the image URLs passed in the "urls" extra, and lets the
 * user save the visible page to the album. onCreate builds the URL list, hands it to a
 * UrlPagerAdapter, and opens the pager on the entry matching the optional "currentImageUrl" extra.
 * The adapter's page-change listener keeps currentSelectedImageUrl in step with the visible page,
 * and the save dialog reads that field to fetch the cached bitmap.
 */
package apps.activity.base;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import apps.utility.AppsCommonUtil;
import apps.utility.AppsImageFactory;
import apps.views.AppsToast;
import apps.views.CustomDialog;

import com.rentelix.shell.shop.ydt.R;

import java.util.ArrayList;
import java.util.List;

import ru.truba.touchgallery.GalleryWidget.BasePagerAdapter;
import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.GalleryWidget.UrlPagerAdapter;

/**
 * [图片浏览类]
 * 
 * 
 */
public class AppsBrowsePhotoActivity extends AppsRootActivity {

	private GalleryViewPager mViewPager;
	private UrlPagerAdapter pagerAdapter;
	/**
	 * 用于设置居中显示的图片
	 */
	private String currentImageUrl = "";
	
	/**
	 * URL of the page now on screen. It starts as currentImageUrl when that extra is given, the
	 * page-change listener updates it, and it is the only input the save action uses.
	 */
	private String currentSelectedImageUrl = "";
	
	LinearLayout backLayout;
	LinearLayout moreLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_browse_photo);
		backLayout =  (LinearLayout) findViewById(R.id.backLayout);
		moreLayout =  (LinearLayout) findViewById(R.id.moreLayout);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		moreLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CustomDialog.Builder builder = new CustomDialog.Builder(AppsBrowsePhotoActivity.this);
				builder.setTitle(R.string.prompt);// 提示
				builder.setMessage("是否保存图片到相册?");
				builder.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								dialog.dismiss();
								boolean saved = true;
								Bitmap bitmap=null;
								// Saving reads the copy already cached in the "cachedImages" store
								// rather than downloading it, so a page whose image has not
								// finished loading yields null and gets the failure toast below.
								bitmap = AppsImageFactory.getInstance().getImageFromLocal(getApplicationContext(), currentSelectedImageUrl, "cachedImages");
								if(bitmap!=null){
									saved = AppsCommonUtil.saveBitmapToAlbum(getApplicationContext(), bitmap);
									// The bitmap is only needed for the save, so it is recycled
									// straight afterwards, whether or not saving succeeded.
									if(!bitmap.isRecycled()){//回收掉不必要的图片。
										bitmap.recycle();
										System.gc();
									}
									AppsToast.toast(AppsBrowsePhotoActivity.this, Toast.LENGTH_SHORT, saved?"保存成功":"保存失败");
								}else{
									AppsToast.toast(AppsBrowsePhotoActivity.this, Toast.LENGTH_SHORT, "保存失败，图片尚未加载");
								}

							}
						});

				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								dialog.dismiss();
							}
						});

				builder.create().show();
			}
		});
		String urlsString = getIntent().getExtras().getString("urls");
		// Splits on commas and drops empty pieces, so "a,,b," yields the two items a and b; the
		// list is final because the listeners below index into it.
		String[] pieces = urlsString.split("[,]");

		final List<String> items = new ArrayList<String>();
		
		for(int i=0;i<pieces.length;i++){
			String url = pieces[i];
			if(!AppsCommonUtil.stringIsEmpty(url)){
				items.add(url);
			}
		}
		
		pagerAdapter = new UrlPagerAdapter(this, items);

		pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener(){
			@Override
			public void onItemChange(int currentPosition) {
				// currentPosition indexes the same items list that was given to the adapter.
				currentSelectedImageUrl  = items.get(currentPosition);
			}
		});
		
		// A single tap on an image closes the gallery, just as the back button does.
		pagerAdapter.setOnItemTapListener(new BasePagerAdapter.OnItemTapListener(){
			@Override
			public void onItemTap(View view) {
				finish();
			}
		});
		
		if (getIntent().getExtras() != null) {
			if(getIntent().getExtras().get("currentImageUrl")!=null){
				currentImageUrl = (String)getIntent().getExtras().get("currentImageUrl");
				currentSelectedImageUrl = currentImageUrl;
			}
		}

		mViewPager = (GalleryViewPager) findViewById(R.id.viewer);
		// Keeps three pages on each side of the current one alive, so neighbouring images stay
		// loaded while swiping.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setAdapter(pagerAdapter);

		// Opens on the first item equal to currentImageUrl; when none matches, the pager stays on
		// page 0.
		for (int i = 0; i < items.size(); i++) {
			String url = items.get(i);
			if(AppsCommonUtil.isEqual(url, currentImageUrl)){
				mViewPager.setCurrentItem(i);
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		// Releases the adapter's resources before the activity itself is torn down.
		pagerAdapter.destroy();
		super.onDestroy();
	}
	
}
