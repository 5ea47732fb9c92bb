/*
 * Stand-in for com.lee.pullrefresh.ui.PullToRefreshBase, the base view of the outside
 * pull-to-refresh library, which no package registry serves. Written from the app's calls only.
 *
 * A vertical LinearLayout: a header line, the refreshable view, a footer line. The header shows
 * while the owner says it is refreshing (setIsRefreshing), the footer while it is loading more
 * (setIsRefreshingPullMore); stopRefreshing hides both. doPullRefreshing and a downward pull at
 * the top call onPullDownToRefresh; an upward pull at the end (or, in subclasses, scrolling to the
 * end) calls onPullUpToRefresh, unless loading more is off or the owner said it is on the last page.
 */
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final int STATE_IDLE = 0;
	private static final int STATE_REFRESHING = 1;
	private static final int STATE_LOADING_MORE = 2;

	private T refreshableView;
	private TextView headerView;
	private TextView footerView;
	private OnRefreshListener<T> refreshListener;
	private boolean pullRefreshEnabled;
	private boolean pullLoadEnabled;
	private boolean scrollLoadEnabled;
	private boolean lastPage;
	private int state;
	private int pullDistance;
	private float downY;
	private boolean downAtStart;
	private boolean downAtEnd;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		// Pull-down and loading more are on until the owner turns them off; several list screens
		// page through onPullUpToRefresh without ever calling setPullLoadEnabled.
		pullRefreshEnabled = true;
		pullLoadEnabled = true;
		pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
		headerView = createLine(context, "正在刷新...");
		footerView = createLine(context, "正在加载...");
		refreshableView = createRefreshableView(context);
		addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private TextView createLine(Context context, String text) {
		TextView line = new TextView(context);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		line.setPadding(pad, pad, pad, pad);
		line.setGravity(Gravity.CENTER);
		line.setText(text);
		line.setVisibility(View.GONE);
		return line;
	}

	/** Builds the view that is refreshed; called once, while this view is constructed. */
	protected abstract T createRefreshableView(Context context);

	/** True when the refreshable view shows its very beginning. */
	protected abstract boolean isReadyForPullDown();

	/** True when the refreshable view shows its very end. */
	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		refreshListener = listener;
	}

	public void setPullRefreshEnabled(boolean enabled) {
		pullRefreshEnabled = enabled;
	}

	public void setPullLoadEnabled(boolean enabled) {
		pullLoadEnabled = enabled;
	}

	public void setScrollLoadEnabled(boolean enabled) {
		scrollLoadEnabled = enabled;
	}

	public void setIsLastPage(boolean isLastPage) {
		lastPage = isLastPage;
	}

	public void setIsRefreshing() {
		state = STATE_REFRESHING;
		headerView.setVisibility(View.VISIBLE);
		footerView.setVisibility(View.GONE);
	}

	public void setIsRefreshingPullMore() {
		state = STATE_LOADING_MORE;
		headerView.setVisibility(View.GONE);
		footerView.setVisibility(View.VISIBLE);
	}

	public void stopRefreshing() {
		state = STATE_IDLE;
		headerView.setVisibility(View.GONE);
		footerView.setVisibility(View.GONE);
	}

	/**
	 * Runs a pull-down refresh after delayMillis: the listener's onPullDownToRefresh is called
	 * whether or not the user may pull down, as the screens load their first page this way.
	 * smoothScroll is accepted; the header here has no animation.
	 */
	public void doPullRefreshing(boolean smoothScroll, long delayMillis) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (refreshListener != null) {
					onPullDownStarted();
					refreshListener.onPullDownToRefresh(PullToRefreshBase.this);
				}
			}
		}, delayMillis);
	}

	/** Hook for subclasses: a pull-down refresh is starting. */
	protected void onPullDownStarted() {
	}

	/** True when pulling up may load more now. */
	protected boolean canLoadMore() {
		return refreshListener != null && (pullLoadEnabled || scrollLoadEnabled) && !lastPage
				&& state == STATE_IDLE;
	}

	/** Calls onPullUpToRefresh when loading more is allowed; returns whether it was called. */
	protected boolean pullUp() {
		if (!canLoadMore()) {
			return false;
		}
		refreshListener.onPullUpToRefresh(this);
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			downAtStart = isReadyForPullDown();
			downAtEnd = isReadyForPullUp();
			break;
		case MotionEvent.ACTION_UP:
			float dy = ev.getY() - downY;
			if (dy > pullDistance && downAtStart && isReadyForPullDown()) {
				if (pullRefreshEnabled && refreshListener != null && state != STATE_REFRESHING) {
					onPullDownStarted();
					refreshListener.onPullDownToRefresh(this);
				}
			} else if (-dy > pullDistance && downAtEnd && isReadyForPullUp()) {
				pullUp();
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
