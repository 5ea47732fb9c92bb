/*
 * Stand-in for ru.truba.touchgallery.GalleryWidget.UrlPagerAdapter (the outside TouchGallery
 * library, which no package registry serves). Written from the app's calls only.
 *
 * One page per address: a spinner until the image has been fetched on a worker thread through the
 * app's AppsImageLoader (which also keeps the local copy), then the image fitted to the page. A
 * tap on a page goes to the OnItemTapListener. destroy() stops showing results and empties the
 * pages.
 */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import apps.utility.AppsImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UrlPagerAdapter extends BasePagerAdapter {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<ImageView> imageViews = new ArrayList<ImageView>();
	private volatile boolean destroyed;

	public UrlPagerAdapter(Context context, List<String> resources) {
		super(context, resources);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final String url = resources.get(position);
		final FrameLayout page = new FrameLayout(context);
		page.setBackgroundColor(Color.BLACK);
		final ProgressBar progressBar = new ProgressBar(context);
		page.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		final ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		page.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemTapListener != null) {
					itemTapListener.onItemTap(v);
				}
			}
		});
		imageViews.add(imageView);
		container.addView(page, 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = AppsImageLoader.loadBitmap(context, url);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (destroyed) {
							return;
						}
						progressBar.setVisibility(View.GONE);
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ImageView imageView = (ImageView) ((FrameLayout) object).getChildAt(1);
		imageView.setImageDrawable(null);
		imageViews.remove(imageView);
		super.destroyItem(container, position, object);
	}

	/** Releases the pages: pending loads are no longer shown and every page lets go of its image. */
	public void destroy() {
		destroyed = true;
		for (ImageView imageView : imageViews) {
			imageView.setImageDrawable(null);
		}
		imageViews.clear();
	}
}
