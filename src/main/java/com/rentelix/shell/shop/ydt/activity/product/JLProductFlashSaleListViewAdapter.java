/*
 * Renders one row per sale article in two looks chosen by setType. Type 1, a sale in progress,
 * shows the end time and the remaining count. Any other type, an upcoming sale, shows the start
 * time, a clock icon and a reminder button whose label comes from the stored reminder flag. Rows
 * are recycled through a view holder kept in the row's tag, and taps on the button area go to the
 * registered listener.
 */
package com.rentelix.shell.shop.ydt.activity.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apps.adapter.AppsBaseAdapter;
import apps.common.AppsSessionCenter;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsLog;
import apps.utility.AppsPxUtil;
import apps.views.AppsCacheImageView;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.List;

public class JLProductFlashSaleListViewAdapter extends AppsBaseAdapter {

	private LinearLayout rootLayout;
	private LinearLayout operaLayout;
	private AppsCacheImageView picImageView;
	private TextView descTextView;
	private TextView titleTextView;
	private TextView operateTextView;
	private ImageView clockImageView;
	
	/**
	 * Must be set before rows render; 1 selects the in-progress look, other values the upcoming
	 * look.
	 */
	private int type;
	
	public void setType(int type) {
		this.type = type;
	}
	
	public JLProductFlashSaleListViewAdapter(Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
	}

	public JLProductFlashSaleListViewAdapter(Context context, int resource, int textViewResourceId, List objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public JLProductFlashSaleListViewAdapter(Context context, int resource, int textViewResourceId, List objects, View scrollView) {
		super(context, resource, textViewResourceId, objects, scrollView);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		JLProductFlashSaleListViewAdapterHolder holder;
		// A row is inflated only when no recycled view is given; the holder then saves the view
		// lookups, and recycled rows read it back from the tag.
		if (convertView == null) {
			holder = new JLProductFlashSaleListViewAdapterHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_product_flash_sale_list_cell, null);
			holder.rootLayout = (LinearLayout)convertView.findViewById(R.id.rootLayout);
			holder.picImageView = (AppsCacheImageView)convertView.findViewById(R.id.picImageView);
			holder.descTextView = (TextView)convertView.findViewById(R.id.descTextView);
			holder.titleTextView = (TextView)convertView.findViewById(R.id.titleTextView);
			holder.operateTextView = (TextView)convertView.findViewById(R.id.operateTextView);
			holder.clockImageView = (ImageView) convertView.findViewById(R.id.clockImageView);
			holder.operaLayout = (LinearLayout) convertView.findViewById(R.id.operaLayout);
			convertView.setTag(holder);
		} else {
			holder = (JLProductFlashSaleListViewAdapterHolder) convertView.getTag();
		}
		
		final AppsArticle article = dataSource.get(position);
		
		// Missing or unparseable counts become 0 and show as sold out.
		int count = AppsCommonUtil.objToInt(article.getTimeLimitCount(), 0);
		
		// These fields are overwritten on every bind, so they refer only to the row being bound at
		// the moment.
		operaLayout = holder.operaLayout;
		rootLayout = holder.rootLayout;
		picImageView = holder.picImageView;
		descTextView = holder.descTextView;
		titleTextView = holder.titleTextView;
		operateTextView = holder.operateTextView;
		clockImageView = holder.clockImageView;
		
		picImageView.startLoadImage(article.getTimeLimitPic(), position, true);
		descTextView.setText(type == 1 ? "抢购进行中，结束时间："+article.getTimeLimitEnd() : "即将开始，抢购时间："+article.getTimeLimit());
		titleTextView.setText(article.getTitle());
		
		AppsLog.e("-=-===-=-=", "|"+AppsSessionCenter.getRemid(context, article.getId()));
		// For type 1 this label is replaced below by the count; otherwise it shows whether a
		// reminder is stored for the product id.
		operateTextView.setText(type == 1 ? "马上抢" : (AppsSessionCenter.getRemid(context, article.getId())?"已提醒":"提醒我"));
		clockImageView.setVisibility(type == 1 ? View.GONE : View.VISIBLE);
		
		// Each look sets both the text colour and the background, since a recycled row may still
		// carry the other look's settings.
		if(type == 1) {
			operateTextView.setTextColor(context.getResources().getColor(R.color.color_default_red));
			operateTextView.setBackgroundDrawable(null);
			
			// For example, a count of 3 shows "3", while 0 or less shows the sold-out text.
			if(count <= 0) {
				operateTextView.setText("已抢完");
			} else {
				operateTextView.setText(count+"");
			}
			
		}else{
			operateTextView.setTextColor(context.getResources().getColor(R.color.white));
			operateTextView.setBackgroundResource(R.drawable.apps_base_button_orange_bg_selector);
		}
		
		// A new listener is built on each bind so it captures this row's article; it fires in both
		// looks, and nothing happens while no listener is registered.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.operaLayout:
					if(listener != null) listener.didClickRemind(JLProductFlashSaleListViewAdapter.this, article);
					break;
				default:
					break;
				}
			}
		};
		operaLayout.setOnClickListener(clickListener);
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();
		// Only the first row gets a 10 dp top margin; other rows reset it to 0, because a recycled
		// first-row view would otherwise keep it.
		if(position == 0) {
			lp.topMargin = AppsPxUtil.dip2px(context, 10);
		} else {
			lp.topMargin = 0;
		}
		rootLayout.setLayoutParams(lp);
		
		return convertView;
	}
	
	static class JLProductFlashSaleListViewAdapterHolder {
		LinearLayout rootLayout;
		LinearLayout operaLayout;
		AppsCacheImageView picImageView;
		TextView descTextView;
		TextView titleTextView;
		TextView operateTextView;
		ImageView clockImageView;
	}
	
	// listener
	
	public JLProductFlashSaleListViewAdapterListener listener;
	public static interface JLProductFlashSaleListViewAdapterListener {
		public void didClickRemind(JLProductFlashSaleListViewAdapter adapter, AppsArticle article);
	}
	
	public void setListener(JLProductFlashSaleListViewAdapterListener listener) {
		this.listener = listener;
	}
	
}
