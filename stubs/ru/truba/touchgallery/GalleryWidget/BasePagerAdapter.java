/*
 * Stand-in for ru.truba.touchgallery.GalleryWidget.BasePagerAdapter (the outside TouchGallery
 * library, which no package registry serves). Written from the app's calls only.
 *
 * A pager adapter over a list of image addresses. It tells its OnItemChangeListener which page
 * has become the shown one; subclasses build the pages and pass taps to the OnItemTapListener.
 */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class BasePagerAdapter extends PagerAdapter {

	public interface OnItemChangeListener {
		void onItemChange(int currentPosition);
	}

	public interface OnItemTapListener {
		void onItemTap(View view);
	}

	protected final Context context;
	protected final List<String> resources;
	protected OnItemChangeListener itemChangeListener;
	protected OnItemTapListener itemTapListener;
	private int currentPosition = -1;

	public BasePagerAdapter(Context context, List<String> resources) {
		this.context = context;
		this.resources = resources;
	}

	public void setOnItemChangeListener(OnItemChangeListener listener) {
		itemChangeListener = listener;
	}

	public void setOnItemTapListener(OnItemTapListener listener) {
		itemTapListener = listener;
	}

	@Override
	public int getCount() {
		return resources == null ? 0 : resources.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		if (position != currentPosition) {
			currentPosition = position;
			if (itemChangeListener != null) {
				itemChangeListener.onItemChange(position);
			}
		}
	}
}
