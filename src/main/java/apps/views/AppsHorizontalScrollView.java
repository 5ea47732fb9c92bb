/*
 * Pages its content one screen width at a time and reports touches to a listener. On down both
 * touch paths reset totalX and totalY and record the start point. Each move adds that event's step
 * to the totals and moves the start point. On up, onTouchEvent turns a page when the last step
 * exceeds 7 pixels or the total drag exceeds half the screen. Otherwise it snaps to the nearest
 * page, or reports a tap when both totals stay under 5 pixels. currentPage, previousPage and
 * totalSize are shared by the page methods, whose scrolls are posted to run after the current
 * event.
 */
package apps.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import apps.utility.AppsCommonUtil;
import apps.utility.AppsLog;

import java.lang.reflect.Method;

public class AppsHorizontalScrollView extends HorizontalScrollView {

	/**
	 * Each callback receives this view and the current page index.
	 */
	public  interface AppsHorizontalScrollViewListener  {

		public void appsHorizontalScrollViewOnTap 			  (AppsHorizontalScrollView view, int current);
		public void appsHorizontalScrollViewOnItemSelected 	  (AppsHorizontalScrollView view, int current);
		public void appsHorizontalScrollViewOnMove 			  (AppsHorizontalScrollView view, int current);
		public void appsHorizontalScrollViewOnUp 			  (AppsHorizontalScrollView view, int current);
		
	}
	
	/**
	 * The last touch point, replaced on every move so steps are measured event to event.
	 */
	private float  mTouchStartX;
	private float  mTouchStartY;
	
	  int 	  pageWidth       = 0;
	
	/**
	 * The x of the event before the last move, so mTouchStartX minus previousX is the last step.
	 */
	float previousX = 0;
	
	  /**
	   * Compound += with a float stores (int)(totalX + dx), truncating toward zero: 0 + 2.7 gives
	   * 2, then 2 + 2.7 gives 4.
	   */
	  int     totalX  = 0;
	  int     totalY  = 0;
	
	  boolean dragged = false;
	
	/**
	 * When false, onTouchEvent does nothing and returns false, so dragging does not scroll the
	 * view.
	 */
	private boolean isScroll=true;

	private AppsHorizontalScrollViewListener listener;
	
	int currentPage   = 0;
	int previousPage  = 0;
	/**
	 * Zero leaves turnPage with no upper limit on the page index.
	 */
	int totalSize     = 0;
	
	public AppsHorizontalScrollView(Context context) {
		super(context);
		
		// One page is one screen width. Page n starts at scrollX = n * pageWidth.
		pageWidth          =   AppsCommonUtil.getScreenWidth(context);
		
		// getMethod throws NoSuchMethodException instead of returning null; any failure is printed
		// and construction carries on.
		try {
	        Method method = this.getClass().getMethod("setOverScrollMode",Integer.TYPE);
	        if (method != null){
	        	method.invoke(this, OVER_SCROLL_NEVER);
	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		
	}

	public AppsHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		pageWidth          =   AppsCommonUtil.getScreenWidth(context);
		
		try {
	        Method method = this.getClass().getMethod("setOverScrollMode",Integer.TYPE);
	        if (method != null){
	        	method.invoke(this, OVER_SCROLL_NEVER);
	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		
	}

	public AppsHorizontalScrollView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		
		pageWidth          =   AppsCommonUtil.getScreenWidth(context);
		
		try {
	        Method method = this.getClass().getMethod("setOverScrollMode",Integer.TYPE);
	        if (method != null){
	        	method.invoke(this, OVER_SCROLL_NEVER);
	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		
	}
	
	public void setScroll(boolean scroll) {
		this.isScroll = scroll;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		screenScrollOntouch (ev);
		// Tracking runs on every event, but the result is super's, so interception itself is
		// unchanged.
		return super.onInterceptTouchEvent(ev);
	}
	
	private void screenScrollOntouch (MotionEvent ev ){
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			totalX = 0;totalY = 0;
			mTouchStartX = ev.getX();
			mTouchStartY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			float   dx   = ev.getX() - mTouchStartX;
			float   dy   = ev.getY() - mTouchStartY;
					totalX +=  dx;
					totalY +=  dy;
					// As in onTouchEvent, the start point moves on each event, so totalX sums per-event steps.
					previousX    = mTouchStartX;
					mTouchStartX = ev.getX();
					mTouchStartY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// On up this path snaps currentPage to the nearest page, then reports a tap if the
			// drag stayed under 5 pixels on both axes.
			resetPosition();
			AppsLog.e("UP", "UP" + totalX + " : " + totalY);
			if (Math.abs(totalX) < 5 && Math.abs(totalY) < 5) {
				//tap
				if (listener != null) {listener.appsHorizontalScrollViewOnTap(this, currentPage);}
			}
		}
	}
	
	public void reset(){
		currentPage      = 0;
		// Jumps to x 0 at once, without animation or a listener call.
		scrollTo(currentPage*pageWidth, 0);
	}
	
	public void startShow(){
		// Announces the current page without scrolling.
		if (listener != null) {listener.appsHorizontalScrollViewOnItemSelected(this, currentPage);}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;

		if (isScroll) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				totalX = 0;totalY = 0;
				mTouchStartX = ev.getX();
				mTouchStartY = ev.getY();
				previousX = mTouchStartX;
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				
				
				// Half of this width is the drag threshold; on a 1080-pixel screen a drag over 540
				// pixels turns a page.
				int  screenWidth = AppsCommonUtil.getScreenWidth(getContext());

				AppsLog.e("111111", (mTouchStartX - previousX) + " | " + totalX + " | " + (screenWidth/2));
	
				// This is the last ACTION_MOVE step (0 without a move), because previousX and
				// mTouchStartX start at the down point and are updated on every move. A positive
				// value means the finger was moving right.
				float lastStepX = mTouchStartX - previousX;
				
				// A last step of 10 pixels turns the page even on a short drag; turnPage(true)
				// moves to the page before the current one.
				if (lastStepX > 7 || totalX > (screenWidth/2)) {
					turnPage(true);//左
				}else if (lastStepX < -7 || totalX < -(screenWidth/2)) {
					turnPage(false);//右
				}else {
					
					// Sets currentPage to the nearest page before deciding between a tap and a
					// snap back.
					calPosition();
					
					if (Math.abs(totalX) < 5 && Math.abs(totalY) < 5) {
						//tap
						if (listener != null) {
							listener.appsHorizontalScrollViewOnTap(this, currentPage);
						}
					}else {
						//move
						resetPosition();
						// Animates back to the nearest page, which the listener is told about as
						// selected.
						turnTo(currentPage);
					}
				}
				
				// After a page turn this still reports the old page, since turnPage updates
				// currentPage only in its posted runnable.
				if (listener != null) {listener.appsHorizontalScrollViewOnUp(this, currentPage);}
				
			} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				
				float   dx   = ev.getX() - mTouchStartX;
				float   dy   = ev.getY() - mTouchStartY;
						totalX +=  dx;
						totalY +=  dy;
				
				previousX       = mTouchStartX;
				
				mTouchStartX = ev.getX();
				mTouchStartY = ev.getY();
				
				if (listener != null) {listener.appsHorizontalScrollViewOnMove(this, currentPage);}
			}
			
			// super performs the actual scrolling, and its result is returned.
			handled = super.onTouchEvent(ev);
		}
		
		return handled;
	}
	
	
	/**
	 * Also copies the result into previousPage, so both fields agree afterwards.
	 */
	public void resetPosition() {
		int scrollX   = getScrollX();
		// Adding half a page rounds to the nearest page. With pageWidth 1080 and scrollX 600, (600 +
		// 540) / 1080 = 1.
		currentPage   = (scrollX+pageWidth/2) / pageWidth  ;
		
		AppsLog.e("===currentPage===",currentPage+" |");
		
		if (currentPage <= previousPage) {
			
		}
		
		AppsLog.e("page", currentPage + " | " + previousPage );
		
		previousPage = currentPage;
	}
	
	/**
	 * Records the page and notifies the listener, without scrolling.
	 */
	public void resetScrollViewPosition(int page){
		currentPage = page;
		previousPage = currentPage;
		
		if (listener != null) {listener.appsHorizontalScrollViewOnItemSelected(this, currentPage);}
		
	}
	
	public void calPosition(){
		int scrollX         = getScrollX();
		currentPage         = (scrollX+pageWidth/2) / pageWidth  ;
		previousPage        = currentPage;
	}
	
	/**
	 * Notifies the listener, then animates to currentPage.
	 */
	public void turn(boolean next){
		int page=currentPage;

		if (listener != null) {listener.appsHorizontalScrollViewOnItemSelected(this, page);}
		// A new Handler binds to the calling thread's Looper, so this must run on such a thread;
		// delay 0 defers the scroll until after the current event.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				smoothScrollTo(page*pageWidth, 0);
			}
		}, 0);
	}
	
	public void turnPage(boolean next){
		int page=currentPage;
		
		if (next == true) {
			// true moves back one page with a floor of 0, so page 0 stays at 0.
			if (--page<=0) {
				page = 0 ;
			}
		}else {
			++page;
			// false moves forward one page, capped at totalSize - 1: with totalSize 5, page 4
			// becomes 5 and is cut back to 4.
			if (page > (totalSize - 1) && totalSize > 0) {
				page = totalSize - 1;
			}
		}
		
		// A final copy is needed for the anonymous Runnable to read the page.
		final int target = page;
		new Handler().postDelayed(new Runnable() {
			public void run() {
				smoothScrollTo(target*pageWidth, 0);
				// currentPage, previousPage and the item-selected callback change only here, after
				// the scroll has started.
				resetScrollViewPosition(target);
			}
		}, 0);
	}
	
	public void turnTo(int page){
		// currentPage changes at once, but the runnable reads the field when it runs, so a later
		// change before then moves the target.
		currentPage = page;
		
		if (listener != null) {listener.appsHorizontalScrollViewOnItemSelected(this, currentPage);}
		
		new Handler().postDelayed(new Runnable() {
			public void run() {
				
				smoothScrollTo(currentPage*pageWidth, 0);


			}
		}, 0);
	}
	
	/**
	 * Sets the page count that caps forward turns in turnPage.
	 */
	public void setTotalSize(int value){
		totalSize = value;
	}
	
	public void setListener(AppsHorizontalScrollViewListener listener) {
		this.listener = listener;
	}
	
}
