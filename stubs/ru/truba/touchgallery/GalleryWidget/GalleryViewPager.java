/*
 * Stand-in for ru.truba.touchgallery.GalleryWidget.GalleryViewPager (the outside TouchGallery
 * library, which no package registry serves). Written from the app's calls only: the app uses it
 * as a plain support-v4 ViewPager of photo pages.
 */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class GalleryViewPager extends ViewPager {

	public GalleryViewPager(Context context) {
		super(context);
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
