/*
 * Builds one list cell for a home screen: a swipeable banner of article images with a page
 * indicator, a block of six promo images, and a nested product list. Callers supply banner
 * articles through setAdvDataSource, the promo data through setResult's "activityList" entry, and
 * products through setProductList. getView fills the banner and promo images only once result is
 * non-null. The adapter listens to its own horizontal scroll view: a selected page loads its image
 * and its neighbours, dragging stops auto-play and releasing restarts it. Auto-play runs on a
 * Timer thread and posts the next index to a Handler, whose handleMessage calls setSelection on
 * the cell views that getView last stored in fields.
 */
package com.rentelix.shell.shop.ydt.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import apps.adapter.AppsBaseAdapter;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsPxUtil;
import apps.views.AppsCacheImageView;
import apps.views.AppsHorizontalScrollView;
import apps.views.AppsImageView;
import apps.views.AppsListView;
import apps.views.AppsPageControl;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.product.JLProductListViewAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class JLHomeListViewAdapter2 extends AppsBaseAdapter implements AppsHorizontalScrollView.AppsHorizontalScrollViewListener {

	static class JLHomeListViewAdapterHolder {
		RelativeLayout main_adv_content_layout;
		AppsHorizontalScrollView main_adv_scroll_view;
		LinearLayout main_adv_layout;
		AppsPageControl main_advPageControl;
		
		LinearLayout imagesLayout;
		AppsCacheImageView image1;
		AppsCacheImageView image2;
		AppsCacheImageView image3;
		AppsCacheImageView image4;
		AppsCacheImageView image5;
		AppsCacheImageView image6;
	}

	private JLProductListViewAdapter productAdapter;
	
	private final static int ADV_WIDTH	= 320;		//广告图宽高
	private final static int ADV_HEIGHT	= 130;
	
	private final static int LONG_MENU_WIDHT	= 150;	//第一张图的宽度
	private final static int LONG_MENU_HEIGHT	= 80;	//第一张图的高度
	
	private final static int MENU_WIDTH			= 80;  //第二张图的宽度
	private final static int MENU_HEIGHT		= 80;  //第二张图的高度

	/**
	 * Fitted pixel sizes from fitSize, read as index 0 for width and index 1 for height: size for
	 * banner pages, LMSize for the wide promo images and MSize for the square ones.
	 */
	private int[] size = null;
	private int[] LMSize = null;
	private int[] MSize = null;
	
	private AppsCacheImageView image1;
	private AppsCacheImageView image2;
	private AppsCacheImageView image3;
	private AppsCacheImageView image4;
	private AppsCacheImageView image5;
	private AppsCacheImageView image6;

	private AppsListView productListView;
	private AppsHorizontalScrollView main_adv_scroll_view;
	private RelativeLayout main_adv_content_layout;
	private LinearLayout main_adv_layout;
	private AppsPageControl main_advPageControl;
	private LinearLayout imagesLayout;

	private Map<String, Object> result;
	
	/**
	 * -1 means the banner has not started. The next getView with at least one banner view sets it
	 * to 0 and starts auto-play. The timer thread reads it to pick the next page.
	 */
	private int currentAdvPos = -1;
	/**
	 * Container the banner views were last added to, so getView can detach them from it when a
	 * different convertView is bound.
	 */
	private LinearLayout preAdvContentLayout	= null;

	/**
	 * One image view per banner article, at the same index as advDataSource. The selection
	 * listener relies on the two lists having equal size.
	 */
	private List<AppsImageView> advImageViewList	= new ArrayList<AppsImageView>();
	private List<AppsArticle> advDataSource			= new ArrayList<AppsArticle>();
	private List<AppsArticle> productList			= new ArrayList<AppsArticle>();

	
	public JLHomeListViewAdapter2(Context context, int resource, int textViewResourceId, List objects) {
		super(context, resource, textViewResourceId, objects);
		size = AppsCommonUtil.fitSize(context, ADV_WIDTH, ADV_HEIGHT);
		LMSize = AppsCommonUtil.fitSize(context, LONG_MENU_WIDHT, LONG_MENU_HEIGHT);
		MSize = AppsCommonUtil.fitSize(context, MENU_WIDTH, MENU_HEIGHT);
		
	}

	public JLHomeListViewAdapter2(Context context, int resource, int textViewResourceId, List objects, View tagertView) {
		super(context, resource, textViewResourceId, objects, tagertView);
		size = AppsCommonUtil.fitSize(context, ADV_WIDTH, ADV_HEIGHT);
		LMSize = AppsCommonUtil.fitSize(context, LONG_MENU_WIDHT, LONG_MENU_HEIGHT);
		MSize = AppsCommonUtil.fitSize(context, MENU_WIDTH, MENU_HEIGHT);
	}

	public JLHomeListViewAdapter2(Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
		size = AppsCommonUtil.fitSize(context, ADV_WIDTH, ADV_HEIGHT);
		LMSize = AppsCommonUtil.fitSize(context, LONG_MENU_WIDHT, LONG_MENU_HEIGHT);
		MSize = AppsCommonUtil.fitSize(context, MENU_WIDTH, MENU_HEIGHT);
	}
	
	/**
	 * Replaces the articles and creates fresh, still-empty image views; images load only when a
	 * page is selected. Resetting currentAdvPos to -1 makes the next getView restart the banner
	 * from page 0. The method does not call notifyDataSetChanged, so nothing shows until the next
	 * getView, for example after setResult.
	 */
	public void setAdvDataSource(List<AppsArticle> dataSource) {
		advImageViewList.clear();
		advDataSource.clear();
		advDataSource.addAll(dataSource);
		
		currentAdvPos = -1;
		stopAutoPlay();
		
		for(int i = 0; i < dataSource.size(); i++) {
			AppsImageView imageView	= new AppsImageView(context);
			advImageViewList.add(imageView);
		}
	}

	public void setResult(Map<String, Object> result) {		
		this.result = result;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Appends to the product list, or replaces it when clear is true. productAdapter wraps this
	 * same list instance, so notifying it is enough. Before the first getView productAdapter is
	 * null, and only the list is updated.
	 */
	public void setProductList(List<AppsArticle> productList, boolean clear) {
		if(clear){
			this.productList.clear();
		}
		this.productList.addAll(productList);
		if(productAdapter != null){
			productAdapter.notifyDataSetChanged();
			productListView.resetListViewHeightBasedOnChildren(AppsPxUtil.dip2px(this.context, 0)); 
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated without a parent; when result is null this bare cell is returned with its
			// banner and promo images left unfilled.
			convertView = inflater.inflate(R.layout.adapter_main_list_cell, null);
		} 
		
		if(productAdapter == null) {
			// Created once and handed the productList field itself, so later setProductList
			// changes reach it without rebinding.
			productAdapter = new JLProductListViewAdapter(context, 0, 0, productList);
		}
		
		
		// 最新商城
		main_adv_content_layout	= (RelativeLayout)convertView.findViewById(R.id.main_adv_content_layout);
		main_adv_scroll_view	= (AppsHorizontalScrollView)convertView.findViewById(R.id.main_adv_scroll_view);
		main_adv_layout 		= (LinearLayout)convertView.findViewById(R.id.main_adv_layout);
		main_advPageControl 	= (AppsPageControl) convertView.findViewById(R.id.main_advPageControl);

		//热销单品
		imagesLayout        = (LinearLayout)convertView.findViewById(R.id.imagesLayout);
		image1              = (AppsCacheImageView)convertView.findViewById(R.id.image1);
		image2              = (AppsCacheImageView)convertView.findViewById(R.id.image2);
		image3              = (AppsCacheImageView)convertView.findViewById(R.id.image3);
		image4              = (AppsCacheImageView)convertView.findViewById(R.id.image4);
		image5              = (AppsCacheImageView)convertView.findViewById(R.id.image5);
		image6              = (AppsCacheImageView)convertView.findViewById(R.id.image6);
		
		productListView = (AppsListView)convertView.findViewById(R.id.productListView);
		productListView.setShouldResetHeight(true);
		productListView.setCacheColorHint(Color.parseColor("#000000"));
		productListView.setDivider(null);
		productListView.setDividerHeight(0);
		productListView.setAdapter(productAdapter);
		productListView.setFadingEdgeLength(0);
		productListView.setFocusable(false);
            
		
        if(result != null){
        	// 初始化广告广告
        	main_adv_layout.removeAllViews();
        	
        	main_adv_scroll_view.setListener(this);
        	
        	// The cast needs the content layout's parent to be a LinearLayout. Only the height is
        	// changed, to the fitted banner height.
        	LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)main_adv_content_layout.getLayoutParams();
        	param.height = size[1];
        	main_adv_content_layout.setLayoutParams(param);
        	// Page count for the scroll view; it must match the number of views added below.
        	main_adv_scroll_view.setTotalSize(advImageViewList.size());
        	
        	for(int i = 0; i < advImageViewList.size(); i++){
        		AppsImageView i_imageView = advImageViewList.get(i);
        		// A view can have only one parent and addView throws if it still has one, so each
        		// cached image view is detached from the current and the previously used container
        		// before being added again.
        		main_adv_layout.removeView(i_imageView);
        		if (preAdvContentLayout != null) {
        			preAdvContentLayout.removeView(i_imageView);
        		}
        		
    			// Every page gets the same fitted banner width, so page n starts at n times
    			// size[0].
    			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size[0], LinearLayout.LayoutParams.MATCH_PARENT);
    			main_adv_layout.addView(i_imageView, p);
        	}
    		
        	if(advImageViewList.size() > 0){
            	
    			// Only the first bind after setAdvDataSource resets the scroll view and starts the
    			// timer. Later binds keep the current page and leave the running timer alone.
    			if(currentAdvPos == -1){
    				currentAdvPos = 0;
    				
    				main_adv_scroll_view.reset();
    				main_adv_scroll_view.startShow();
    				
    				stopAutoPlay();
    				startAutoPlay();
    			}
    			
    			main_advPageControl.setPageSize(advImageViewList.size());
    			main_advPageControl.setCurrentPage(currentAdvPos);
    			
    			// Recorded only when at least one banner view was added.
    			preAdvContentLayout = main_adv_layout;
        	}

        	// Images beyond the articles in activityList (fewer than six, or none) are left as they are.
        	List<AppsArticle> activityList = (List<AppsArticle>)result.get("activityList");
        	
			// image1 and image4 share one LayoutParams object with the wide size, and the other
			// four share image2's object with the square size. Changing either object later
			// resizes every image that uses it.
			LinearLayout.LayoutParams lmp = (LinearLayout.LayoutParams) image1.getLayoutParams();
			lmp.width = LMSize[0];
			lmp.height = LMSize[1];

			LinearLayout.LayoutParams mp = (LinearLayout.LayoutParams) image2.getLayoutParams();
			mp.width = MSize[0];
			mp.height = MSize[1];

			image1.setLayoutParams(lmp);
			image2.setLayoutParams(mp);
			image3.setLayoutParams(mp);
			image4.setLayoutParams(lmp);
			image5.setLayoutParams(mp);
			image6.setLayoutParams(mp);

			if(activityList != null && activityList.size() > 0)
				image1.startLoadImage(activityList.get(0).getPic(), 111, true);
			if(activityList != null && activityList.size() > 1)
				image2.startLoadImage(activityList.get(1).getPic(), 222, true);
			if(activityList != null && activityList.size() > 2)
				image3.startLoadImage(activityList.get(2).getPic(), 333, true);
			if(activityList != null && activityList.size() > 3)
				image4.startLoadImage(activityList.get(3).getPic(), 444, true);
			if(activityList != null && activityList.size() > 4)
				image5.startLoadImage(activityList.get(4).getPic(), 555, true);
			if(activityList != null && activityList.size() > 5)
				image6.startLoadImage(activityList.get(5).getPic(), 666, true);
			
			// Rebinding the cell also refreshes the nested list and recomputes its height from its
			// children, with no extra padding.
			productAdapter.notifyDataSetChanged();
			productListView.resetListViewHeightBasedOnChildren(AppsPxUtil.dip2px(this.context, 0));
			
	    	return convertView;
        }
        
        return convertView;
	}

	@Override
	public void appsHorizontalScrollViewOnItemSelected( AppsHorizontalScrollView scrollView, int position) {
		// Loads at most three images: the selected page and the pages on each side. For example,
		// with four articles and position 3 it loads 3 and 2, since 4 is out of range. With
		// position 0 it loads 0 and 1. If position is outside the list, nothing loads, but the
		// page indicator still moves.
		currentAdvPos	= position;
		
		if(main_advPageControl != null)
			main_advPageControl.setCurrentPage(currentAdvPos);
		
		// load the selected image and its neighbours
		for(int i = 0; i < advDataSource.size(); i++) {
			AppsArticle article	= advDataSource.get(i);
			String imageLink	= article.getPic();
			
			AppsImageView imageView	= advImageViewList.get(i);
			
			if(i == position) {
				imageView.startLoadImage(imageLink, i, true);
				
				int left	= i-1;
				int right	= i+1;
				
				if(left >= 0 && left < advDataSource.size()) {
					AppsArticle article1	= advDataSource.get(left);
					String imageLink1		= article1.getPic();
					
					advImageViewList.get(left).startLoadImage(imageLink1, left, true);
				}
				
				if(right > 0 && right < advDataSource.size()) {
					AppsArticle article1	= advDataSource.get(right);
					String imageLink1		= article1.getPic();
					advImageViewList.get(right).startLoadImage(imageLink1, right, true);
				}
				break;
			}
		}
		
	}
	
	@Override
	public void appsHorizontalScrollViewOnTap(AppsHorizontalScrollView scrollView, int position) {
		
	}
	

	/**
	 * Stopping the timer while a finger drags keeps auto-advance from jumping the banner
	 * mid-gesture.
	 */
	@Override
	public void appsHorizontalScrollViewOnMove(AppsHorizontalScrollView scrollView, int position) {
		stopAutoPlay();
	}
	
	@Override
	public void appsHorizontalScrollViewOnUp(AppsHorizontalScrollView scrollView, int position) {
		// Restarting schedules a new timer, so the next automatic turn comes a full five seconds
		// after release.
		startAutoPlay();
	}

	
	/**
	 * Acts on the views stored by the last getView. Called before any bind, those fields are null
	 * and this throws, which handleMessage catches when the call comes from auto-play.
	 */
	public void setSelection(int pos) {
		currentAdvPos = pos;
		main_adv_scroll_view.turnTo(pos);
		main_advPageControl.setCurrentPage(pos);
		main_adv_scroll_view.startShow();
	}

	private Timer timer;
	private TimerTask timerTask;
	
	/**
	 * Cancels any existing timer first, so only one ever runs. The Handler binds to the calling
	 * thread's Looper, so this must be called on a thread that has one. It does setSelection there
	 * rather than on the Timer thread.
	 */
	public void startAutoPlay() {
		stopAutoPlay();
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int pos	= (Integer)msg.obj;
					setSelection(pos);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		
		timer = new Timer();
		timerTask =  new TimerTask() {
			@Override
			public void run() {
				boolean valid	= true;
				
				// The next index wraps to the start. With three articles it steps 0→1→2→0, and a
				// starting -1 becomes 0. With no articles nothing is sent.
				int pos	= currentAdvPos;
				if(pos < advDataSource.size() -1) {
					pos++;
				}else {
					if(advDataSource.size() != 0) {
						pos = 0;
					}else {
						valid	= false;
					}
				}
				
				if(valid) {
					Message message	= new Message();
					message.obj		= new Integer(pos);
					handler.sendMessage(message);
				}
			}
        };
			
		// First tick after 5000 ms, then every 5000 ms.
		timer.scheduleAtFixedRate(timerTask, 5000, 5000);
	}
	
	/**
	 * Calling this when nothing is scheduled does nothing. A message already posted to the Handler
	 * is still delivered.
	 */
	public void stopAutoPlay() {
		if(timer != null) {
			timer.cancel();
			timer	= null;
		}
		if(timerTask != null) {
			timerTask.cancel();
			timerTask	= null;
		}
	}	
}
