/*
 * Extends Gallery only to watch flings. onFling checks whether the last item is selected and the
 * fling heads onward, tells the listener if so, then lets Gallery handle the fling as usual.
 */
package apps.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery of the splash guide pages. Its listener hears when the user flings on past the last page.
 */
public class AppsGallery extends Gallery {

	public interface AppsGalleryListener {
		public void appsGalleryWillDisappear(AppsGallery gallery);
	}

	/**
	 * Optional; with none set, flings behave exactly as in Gallery.
	 */
	private AppsGalleryListener listener;

	public AppsGallery(Context context) {
		super(context);
	}

	public AppsGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppsGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setListener(AppsGalleryListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling towards the next page (velocityX < 0) while the last page is selected
		if (listener != null && velocityX < 0 && getCount() > 0 && getSelectedItemPosition() == getCount() - 1) {
			listener.appsGalleryWillDisappear(this);
		}
		// The listener runs before the fling, and the fling still goes to Gallery either way.
		return super.onFling(e1, e2, velocityX, velocityY);
	}
}
