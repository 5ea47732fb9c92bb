/*
 * Renders a home list in which row 0 is a self-advancing advert banner, row 1 a six-tile image
 * grid, row 2 a title strip and each later row a product cell. Every row inflates the same cell
 * layout and getView shows only the section for its position by toggling visibility. The banner
 * image views are built in setAdvDataSource and moved into whichever banner layout row 0 is drawn
 * into. Scroll-view callbacks track the current page, load images on demand and pause or resume a
 * Timer that moves the banner every 5 s through a Handler. setResult must be called before row 1
 * is drawn.
 */
package com.rentelix.shell.shop.ydt.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.adapter.AppsBaseAdapter;
import apps.utility.AppsCommonUtil;
import apps.views.AppsCacheImageView;
import apps.views.AppsHorizontalScrollView;
import apps.views.AppsImageView;
import apps.views.AppsPageControl;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class JLHomeListViewAdapter extends AppsBaseAdapter implements AppsHorizontalScrollView.AppsHorizontalScrollViewListener {
	/**
	 * Design sizes passed to AppsCommonUtil.fitSize; size[0] becomes the width of each banner
	 * image and size[1] the banner row height.
	 */
	private static final int ADV_WIDTH = 320;
	private static final int ADV_HEIGHT = 130;
	/**
	 * The wide tile size goes to image1 and image4 of the grid, and the square MENU size goes to
	 * the other four tiles.
	 */
	private static final int LONG_MENU_WIDHT = 150;
	private static final int LONG_MENU_HEIGHT = 80;
	private static final int MENU_WIDTH = 80;
	private static final int MENU_HEIGHT = 80;
	/**
	 * Each array holds fitSize output read as [width, height]; every constructor fills all three.
	 */
	private int size[] = null;
	private int LMSize[] = null;
	private int MSize[] = null;

	/**
	 * Banner page on screen; -1 means the banner has not started since the last setAdvDataSource,
	 * which makes the next draw of row 0 reset it and start autoplay. The TimerTask reads it from
	 * the timer thread.
	 */
	private int currentAdvPos = -1;
	//顶部的广告条
	private RelativeLayout main_adv_content_layout;
	private LinearLayout main_adv_layout;
	private AppsHorizontalScrollView main_adv_scroll_view;
	/**
	 * Banner layout the shared image views were last added to, so they can be detached before
	 * going into a new row view, as a view may have only one parent.
	 */
	private LinearLayout preAdvContentLayout = null;
    /**
     * One view per advert, index-aligned with advDataSource; the scroll callbacks use one position
     * to index both lists.
     */
    private List<AppsImageView> advImageViewList = new  ArrayList<AppsImageView>();
    private List<AppsArticle> advDataSource = new  ArrayList<AppsArticle>();
    private AppsPageControl main_advPageControl;
    //有6个图片的海报展示层
    private LinearLayout imagesLayout;
    /**
     * These view fields are copied from the holder on each getView call, so they refer to the row
     * being drawn at that moment.
     */
    private AppsCacheImageView image1;
    private AppsCacheImageView image2;
    private AppsCacheImageView image3;
    private AppsCacheImageView image4;
    private AppsCacheImageView image5;
    private AppsCacheImageView image6;
    //文字的title层
    private LinearLayout titleLayout;
    //图片与内容的列表
    private LinearLayout productLayout;
    private AppsCacheImageView categoryImageView;
    private TextView titleTextView;
    //产品描述
    private TextView descTextView;
    private TextView price1TextView;
    private TextView price2TextView;
    private TextView commentTextView;
    private TextView soldTextView;
    /**
     * Set by setResult; row 1 reads its "activityList" entry as a List<AppsArticle>.
     */
    private Map<String,Object> result;
    /**
     * Both timer and timerTask are null while autoplay is stopped.
     */
    private Timer timer;
    private TimerTask timerTask;
	/**
	 * ViewHolder相关
	 *
	 */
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
    	LinearLayout titleLayout;
    	LinearLayout productLayout;
    	AppsCacheImageView categoryImageView;
    	TextView titleTextView;
    	//产品描述
    	TextView descTextView;
    	TextView price1TextView;
    	TextView price2TextView;
    	TextView commentTextView;
    	TextView soldTextView;
		
    }
    /**
     * 点击项的监听器
     *
     */
    public interface JLHomeListViewAdapterListener	{
		/**
		 * 点击海报图片
		 */
		public void didClickAdvert1(AppsArticle article);
		/**
		 * 点击海报图片
		 */
		public void didClickAdvert2(AppsArticle article);
    }
    /**
     * Banner taps go to didClickAdvert1 and grid taps to didClickAdvert2. Both are skipped while
     * no listener is set, and a grid tap also when its image has no activity.
     */
    public JLHomeListViewAdapterListener advListener;
    
	/**
	 * Each constructor hands its arguments to AppsBaseAdapter and then fits the three design sizes
	 * to the screen.
	 */
	public JLHomeListViewAdapter(Context context, int textViewResourceId,List objects) {
		super(context, textViewResourceId, objects);
		 size = AppsCommonUtil.fitSize(context,ADV_WIDTH, ADV_HEIGHT);
		 LMSize = AppsCommonUtil.fitSize(context,LONG_MENU_WIDHT, LONG_MENU_HEIGHT);
		 MSize = AppsCommonUtil.fitSize(context,MENU_WIDTH, MENU_HEIGHT);
	}
	public JLHomeListViewAdapter(Context context, int layoutResourceId,int textViewResourceId, List objects) {
		super(context,layoutResourceId, textViewResourceId, objects);
		 size = AppsCommonUtil.fitSize(context,ADV_WIDTH, ADV_HEIGHT);
		 LMSize = AppsCommonUtil.fitSize(context,LONG_MENU_WIDHT, LONG_MENU_HEIGHT);
		 MSize = AppsCommonUtil.fitSize(context,MENU_WIDTH, MENU_HEIGHT);
	}
	public JLHomeListViewAdapter(Context context, int layoutResourceId,int textViewResourceId, List objects, View convertView) {
		super(context,layoutResourceId, textViewResourceId, objects,convertView);
		 size = AppsCommonUtil.fitSize(context,ADV_WIDTH, ADV_HEIGHT);
		 LMSize = AppsCommonUtil.fitSize(context,LONG_MENU_WIDHT, LONG_MENU_HEIGHT);
		 MSize = AppsCommonUtil.fitSize(context,MENU_WIDTH, MENU_HEIGHT);
	}
	/**
	 * Resets currentAdvPos to -1 and stops autoplay, so the next draw of row 0 starts the banner
	 * again from page 0. Images are not loaded here; they load when the scroll view reports a
	 * selected page. An empty list leaves the banner with no pages and the timer off.
	 */
	public void setAdvDataSource(List<AppsArticle> dataSource) {
		advImageViewList.clear();
		advDataSource.clear();
		advDataSource.addAll(dataSource);
        this.currentAdvPos = -1;
        this.stopAutoPlay();
        for (int i =0;i<dataSource.size();i++) {
			AppsImageView imageView = new AppsImageView(context);
			advImageViewList.add(imageView);
		}
	}
	/**
	 * notifyDataSetChanged makes the list redraw, so row 1 picks up the new activity list.
	 */
	public void setResult(Map<String,Object> result)	{
		this.result = result;
		this.notifyDataSetChanged();
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		JLHomeListViewAdapterHolder holder;
		if (convertView == null) {
			holder = new JLHomeListViewAdapterHolder();  
			// The cell is inflated once and reused for all four row kinds; visibility decides
			// which part shows.
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_main_list_cell, null);
			holder.main_adv_content_layout = (RelativeLayout) convertView.findViewById(R.id.main_adv_content_layout); 
			holder.main_adv_scroll_view = (AppsHorizontalScrollView) convertView.findViewById(R.id.main_adv_scroll_view); 
			holder.main_adv_layout = (LinearLayout) convertView.findViewById(R.id.main_adv_layout); 
			holder.main_advPageControl = (AppsPageControl) convertView.findViewById(R.id.main_advPageControl); 
			holder.imagesLayout = (LinearLayout) convertView.findViewById(R.id.imagesLayout); 
			holder.image1 = (AppsCacheImageView) convertView.findViewById(R.id.image1); 
			holder.image2 = (AppsCacheImageView) convertView.findViewById(R.id.image2); 
			holder.image3 = (AppsCacheImageView) convertView.findViewById(R.id.image3); 
			holder.image4 = (AppsCacheImageView) convertView.findViewById(R.id.image4); 
			holder.image5 = (AppsCacheImageView) convertView.findViewById(R.id.image5); 
			holder.image6 = (AppsCacheImageView) convertView.findViewById(R.id.image6); 
			holder.titleLayout = (LinearLayout) convertView.findViewById(R.id.titleLayout); 
			holder.productLayout = (LinearLayout) convertView.findViewById(R.id.productLayout); 
			holder.categoryImageView = (AppsCacheImageView) convertView.findViewById(R.id.categoryImageView); 
			holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView); 
			holder.descTextView = (TextView) convertView.findViewById(R.id.descTextView); 
			holder.price1TextView = (TextView) convertView.findViewById(R.id.price1TextView); 
			holder.price2TextView = (TextView) convertView.findViewById(R.id.price2TextView); 
			holder.commentTextView = (TextView) convertView.findViewById(R.id.commentTextView); 
			holder.soldTextView = (TextView) convertView.findViewById(R.id.soldTextView); 
			
			convertView.setTag(holder);  
        } else {  
        	holder = (JLHomeListViewAdapterHolder) convertView.getTag();  
        }  
		this.main_adv_content_layout = holder.main_adv_content_layout; 
		this.imagesLayout = holder.imagesLayout; 
		this.titleLayout = holder.titleLayout; 
		this.productLayout = holder.productLayout; 
		this.image1 = holder.image1;
		this.image2 = holder.image2;
		this.image3 = holder.image3;
		this.image4 = holder.image4;
		this.image5 = holder.image5;
		this.image6 = holder.image6;
		this.categoryImageView = holder.categoryImageView;
		this.titleTextView = holder.titleTextView;
		this.descTextView = holder.descTextView;
		this.price1TextView = holder.price1TextView;
		this.price2TextView = holder.price2TextView;
		this.commentTextView = holder.commentTextView;
		this.soldTextView = holder.soldTextView;
		
		// Row 0 is the banner; it returns early so none of the grid or product code runs for it.
		if(position == 0){
			holder.main_adv_content_layout.setVisibility(View.VISIBLE);
			holder.imagesLayout.setVisibility(View.GONE);
			holder.titleLayout.setVisibility(View.GONE);
			holder.productLayout.setVisibility(View.GONE);
			//海报图片区
			this.main_adv_scroll_view = holder.main_adv_scroll_view; 
			this.main_adv_layout = holder.main_adv_layout; 
			this.main_advPageControl = holder.main_advPageControl; 
			this.main_adv_content_layout.setVisibility(RelativeLayout.VISIBLE);
	        // The layout is cleared and refilled on every draw because the image views may still
	        // sit in a cell drawn earlier.
	        this.main_adv_layout.removeAllViews();
	        this.main_adv_scroll_view.setListener(this);
	        // The cast holds only while the banner container's parent in the cell layout is a
	        // LinearLayout.
	        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) this.main_adv_content_layout.getLayoutParams();
	        param.height = size[1];
	        this.main_adv_content_layout.setLayoutParams(param);
	        this.main_adv_scroll_view.setTotalSize(advImageViewList.size());
	        for (int i = 0; i < advImageViewList.size(); i++) {
	        	AppsImageView imageView = advImageViewList.get(i);
	        	// Each image is detached both from this layout and from the one it was last added
	        	// to before being added again.
	        	this.main_adv_layout.removeView(imageView);
	        	if (preAdvContentLayout != null) { 
	        		preAdvContentLayout.removeView(imageView);
	        	}
	        	//当前图片应该设为父容器的全部
	        	LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size[0],LinearLayout.LayoutParams.MATCH_PARENT);
	            this.main_adv_layout.addView(imageView,p);
	        }
	        //如要显示主要广告列表，必须要有数据课显示
	        
	        if (advImageViewList.size() > 0) {
	        	// Only the first draw after setAdvDataSource restarts the scroll view and timer;
	        	// later redraws keep the current page and running timer.
	        	if (currentAdvPos == -1) {
					currentAdvPos = 0;
	    			this.main_adv_scroll_view.reset();
	    			//这一步启动，非常重要
	    			this.main_adv_scroll_view.startShow();
	    			stopAutoPlay();
	    			startAutoPlay();
	        	}
	    		// The page indicator is refreshed on every draw, so a recycled cell shows the
	    		// right count and page.
	    		this.main_advPageControl.setPageSize(advImageViewList.size());
	    		main_advPageControl.setCurrentPage(currentAdvPos);
	    		preAdvContentLayout = this.main_adv_layout;
	        }
			return convertView;
		}
		// Row 1 is the grid; result must be non-null here, though its list may be missing or
		// shorter than six.
		if(position == 1){
			holder.main_adv_content_layout.setVisibility(View.GONE);
			holder.imagesLayout.setVisibility(View.VISIBLE);
			holder.titleLayout.setVisibility(View.GONE);
			holder.productLayout.setVisibility(View.GONE);
			final List<AppsArticle> activityList = (List<AppsArticle>) result.get("activityList");
			//调整图片大小

        	LinearLayout.LayoutParams lmp = (LinearLayout.LayoutParams) image1.getLayoutParams();
        	lmp.width = LMSize[0];
        	lmp.height = LMSize[1];
        	LinearLayout.LayoutParams mp = (LinearLayout.LayoutParams) image2.getLayoutParams();
        	mp.width = MSize[0];
        	mp.height = MSize[1];
        	this.image1.setLayoutParams(lmp);
        	this.image2.setLayoutParams(mp);
        	this.image3.setLayoutParams(mp);
        	this.image4.setLayoutParams(lmp);
        	this.image5.setLayoutParams(mp);
        	this.image6.setLayoutParams(mp);
        	//启动图片加载，按顺序渲染有数据的图片
        	if(activityList != null && activityList.size() > 0){
        		this.image1.startLoadImage(activityList.get(0).getPic(), 111,true);
        	}
        	if(activityList != null && activityList.size() > 1){
        		this.image2.startLoadImage(activityList.get(1).getPic(), 222,true);
        	}
        	if(activityList != null && activityList.size() > 2){
        		this.image3.startLoadImage(activityList.get(2).getPic(), 333,true);
        	}
        	if(activityList != null && activityList.size() > 3){
        		this.image4.startLoadImage(activityList.get(3).getPic(), 444,true);
        	}
        	if(activityList != null && activityList.size() > 4){
        		this.image5.startLoadImage(activityList.get(4).getPic(), 555,true);
        	}
        	if(activityList != null && activityList.size() > 5){
        		this.image6.startLoadImage(activityList.get(5).getPic(), 666,true);
        	}
			// One listener serves all six tiles and picks the activity by view id, using the list
			// captured in this draw; taps on tiles with no entry do nothing.
			View.OnClickListener listener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					int id = v.getId();
					if (id == R.id.image1) {
						if(advListener != null && activityList != null && activityList.size() > 0)	{
							advListener.didClickAdvert2(activityList.get(0));
						}
					} else if (id == R.id.image2) {
						if(advListener != null && activityList != null && activityList.size() > 1)	{
							advListener.didClickAdvert2(activityList.get(1));
						}
					} else if (id == R.id.image3) {
						if(advListener != null && activityList != null && activityList.size() > 2)	{
							advListener.didClickAdvert2(activityList.get(2));
						}
					} else if (id == R.id.image4) {
						if(advListener != null && activityList != null && activityList.size() > 3)	{
							advListener.didClickAdvert2(activityList.get(3));
						}
					} else if (id == R.id.image5) {
						if(advListener != null && activityList != null && activityList.size() > 4)	{
							advListener.didClickAdvert2(activityList.get(4));
						}
					} else if (id == R.id.image6) {
						if(advListener != null && activityList != null && activityList.size() > 5)	{
							advListener.didClickAdvert2(activityList.get(5));
						}
					}
				}
			};
			this.image1.setOnClickListener(listener);
			this.image2.setOnClickListener(listener);
			this.image3.setOnClickListener(listener);
			this.image4.setOnClickListener(listener);
			this.image5.setOnClickListener(listener);
			this.image6.setOnClickListener(listener);
			return convertView;
		}
		// Row 2 only toggles visibility; its content comes from the layout itself.
		if(position == 2){
			holder.main_adv_content_layout.setVisibility(View.GONE);
			holder.imagesLayout.setVisibility(View.GONE);
			holder.titleLayout.setVisibility(View.VISIBLE);
			holder.productLayout.setVisibility(View.GONE);
			return convertView;
		}
		holder.main_adv_content_layout.setVisibility(View.GONE);
		holder.imagesLayout.setVisibility(View.GONE);
		holder.titleLayout.setVisibility(View.GONE);
		holder.productLayout.setVisibility(View.VISIBLE);
		// The row position indexes dataSource directly, so position 3 shows dataSource.get(3) and
		// entries 0 to 2 are never drawn as products.
		final AppsArticle article = dataSource.get(position);
        this.titleTextView.setText(article.getTitle());
        this.descTextView.setText(article.getShortDesc());
        this.price1TextView.setText("￥" + article.getMarketPrice());
        this.price2TextView.setText("￥" + article.getBasePrice());
        // Marks the base price as struck through, keeping the paint's other flags.
        this.price2TextView.setPaintFlags(this.price2TextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        this.commentTextView.setText("评论" + article.getCommentCount());
        this.soldTextView.setText("已售" + article.getSalesCount());
		// The row position is passed as the load's integer argument, as the grid passes its fixed
		// numbers.
		categoryImageView.startLoadImage(article.getPic(), position,true);
	
		return convertView;
	}
    public void setAdvListener(JLHomeListViewAdapterListener advListener) {
		this.advListener = advListener;
	}
	@Override
	public void appsHorizontalScrollViewOnItemSelected(
			AppsHorizontalScrollView scrollView, int position) {
		// Also called by the scroll view when a page is selected, including pages reached by
		// autoplay through setSelection.
		currentAdvPos = position;
		if (main_advPageControl != null) {
			main_advPageControl.setCurrentPage(currentAdvPos);
		}
		// The loop stops at i == position and loads that image plus its neighbours; for position 2
		// of 5 it loads images 1, 2 and 3, for position 0 only 0 and 1, and a position outside the
		// list loads nothing.
		for (int i = 0; i < advDataSource.size(); i++) {
			AppsArticle article = advDataSource.get(i);	
			String imageLink = article.getPic();
			AppsImageView imageView = advImageViewList.get(i);
			
			if (i != position) {
				continue;
			}
			imageView.startLoadImage(imageLink, i,true);
			int left = i-1;
			int right = i+1;
			if(left >= 0 && left < advDataSource.size()){
				AppsArticle article1 = advDataSource.get(left);	
				String imageLink1 = article1.getPic();
				advImageViewList.get(left).startLoadImage(imageLink1, left,true);
				
			}
			if(right > 0 && right < advDataSource.size()){
				AppsArticle article2 = advDataSource.get(right);	
				String imageLink2 = article2.getPic();
				advImageViewList.get(right).startLoadImage(imageLink2, right,true);
			}
			break;
		}
	}
	@Override
	public void appsHorizontalScrollViewOnTap(
			AppsHorizontalScrollView scrollView, int position) {
		// position must be a valid advDataSource index; the listener is called only when one is
		// set.
		final AppsArticle article = advDataSource.get(position);
		if(advListener != null)	{
			advListener.didClickAdvert1(article);
		}
	}
	/*
	 * 在滚动的时候停止滚动
	 */
	@Override
	public void appsHorizontalScrollViewOnMove(
			AppsHorizontalScrollView scrollView, int position) {
		// A drag on the banner stops the timer so autoplay does not jump the page under the
		// finger.
		this.stopAutoPlay();
	}
	/*
	 * 在滚动停止的时候开始滚动
	 */
	@Override
	public void appsHorizontalScrollViewOnUp(
			AppsHorizontalScrollView scrollView, int position) {
		// Releasing the banner restarts the timer, which waits a full 5 s before the next page.
		this.startAutoPlay();
	}
	/**
	 * Needs the banner views stored by drawing row 0, since it uses main_adv_scroll_view and
	 * main_advPageControl directly.
	 */
	public void setSelection(int pos) {
		currentAdvPos = pos;
		main_adv_scroll_view.turnTo(pos);
		main_advPageControl.setCurrentPage(pos);
		main_adv_scroll_view.startShow();
	}
	public void startAutoPlay() {
		this.stopAutoPlay();
		// A Handler built with no Looper argument binds to the thread calling startAutoPlay, so
		// setSelection runs there; that thread must have a Looper, as the UI thread does.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					int pos = ((Integer) msg.obj).intValue();
					setSelection(pos);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		this.timer = new Timer();
		// Runs on the Timer's own thread and only posts the next page. With 3 adverts, page 0 goes
		// to 1 and page 2 wraps to 0; -1 goes to 0; an empty list sends nothing.
		this.timerTask = new TimerTask() {
			public void run() {
				int pos = currentAdvPos;
				boolean sendFlag = true;
				if (pos < advDataSource.size() - 1) {
					pos++;
				} else if (advDataSource.size() == 0) {
					sendFlag = false;
				} else {
					pos = 0;
				}
				if (sendFlag) {
					Message message = new Message();
					message.obj = new Integer(pos);
					handler.sendMessage(message);
				}
			}
		};
		// Fixed-rate scheduling fires first after 5000 ms and then every 5000 ms.
		this.timer.scheduleAtFixedRate(this.timerTask, 5000, 5000);
	}
	/**
	 * A cancelled Timer cannot be reused, which is why startAutoPlay creates a new one; calling
	 * this while stopped does nothing.
	 */
	public void stopAutoPlay() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		if (this.timerTask != null) {
			this.timerTask.cancel();
			this.timerTask = null;
		}
	}
	
}
