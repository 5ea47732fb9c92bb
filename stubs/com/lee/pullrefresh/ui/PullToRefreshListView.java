/*
 * Stand-in for com.lee.pullrefresh.ui.PullToRefreshListView of the outside pull-to-refresh
 * library, which no package registry serves. Written from the app's calls only.
 *
 * The refreshable view is a plain ListView (no header rows are added to it, so item positions are
 * the adapter's). Scrolling the list to its last row counts as pulling up and loads more once per
 * list length; see PullToRefreshBase for the rest.
 */
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	// No initialisers: createRefreshableView runs inside the super constructor.
	private AbsListView.OnScrollListener scrollListener;
	/** Row count at which scrolling to the end last loaded more; 0 for none. */
	private int pulledUpAtCount;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		scrollListener = listener;
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView listView = new ListView(context);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					final int totalItemCount) {
				if (scrollListener != null) {
					scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				// firstVisibleItem > 0: the list was scrolled down to its end, not only laid out.
				if (firstVisibleItem > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& totalItemCount != pulledUpAtCount) {
					// Posted: onScroll runs inside layout, and the listener changes views.
					post(new Runnable() {
						@Override
						public void run() {
							if (pullUp()) {
								pulledUpAtCount = totalItemCount;
							}
						}
					});
				}
			}
		});
		return listView;
	}

	@Override
	protected void onPullDownStarted() {
		pulledUpAtCount = 0;
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView listView = getRefreshableView();
		if (listView.getChildCount() == 0) {
			return true;
		}
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView listView = getRefreshableView();
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty() || listView.getChildCount() == 0) {
			return false;
		}
		View last = listView.getChildAt(listView.getChildCount() - 1);
		return listView.getLastVisiblePosition() == adapter.getCount() - 1
				&& last.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}
}
