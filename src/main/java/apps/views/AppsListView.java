/*
 * Makes a ListView show every row inside a scrolling parent, in two independent ways. The flag
 * makes onMeasure use a near-unbounded AT_MOST height. resetListViewHeightBasedOnChildren instead
 * measures each adapter row and writes the total into the layout params.
 */
package apps.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that can sit inside another scrolling view (a home list row, the order-confirm page):
 * with setShouldResetHeight(true) it measures itself tall enough for all its rows, and
 * resetListViewHeightBasedOnChildren sets its height to the sum of the rows.
 */
public class AppsListView extends ListView {

	private boolean shouldResetHeight = false;

	public AppsListView(Context context) {
		super(context);
	}

	public AppsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setShouldResetHeight(boolean shouldResetHeight) {
		this.shouldResetHeight = shouldResetHeight;
		// requestLayout makes the new flag take effect on the next measure pass.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (shouldResetHeight) {
			// 展开全部行
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Measures every row and sets the height to the rows plus dividers, padding and extra (px).
	 * Call it after the adapter's notifyDataSetChanged().
	 */
	public void resetListViewHeightBasedOnChildren(int extra) {
		ListAdapter adapter = getAdapter();
		if (adapter == null) {
			return;
		}
		// Before the first layout the width is 0, so rows are measured with unlimited width, and
		// wrapped text may come out shorter than when shown.
		int widthSpec = getWidth() > 0
				? MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int count = adapter.getCount();
		int totalHeight = 0;
		for (int i = 0; i < count; i++) {
			// Passing no convertView asks the adapter for a new row view, which is only measured
			// here.
			View item = adapter.getView(i, null, this);
			item.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = getLayoutParams();
		// Dividers sit between rows only: 3 rows of 50px, a 2px divider, no padding and extra 10
		// give 150 + 4 + 10 = 164. An empty adapter gives just padding plus extra.
		params.height = totalHeight + getDividerHeight() * Math.max(count - 1, 0)
				+ getPaddingTop() + getPaddingBottom() + extra;
		setLayoutParams(params);
	}
}
