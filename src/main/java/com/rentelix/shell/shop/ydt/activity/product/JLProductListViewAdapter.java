/*
 * Binds each AppsArticle in dataSource to a product row showing its picture, title, short
 * description, market price, struck-through base price, comment count and sales count. The first
 * getView call for a row inflates the layout and stores a holder of its views in the view's tag;
 * later calls with a recycled view read the holder back and skip the findViewById lookups. The
 * instance fields are overwritten on every call with the current row's views.
 */
package com.rentelix.shell.shop.ydt.activity.product;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apps.adapter.AppsBaseAdapter;
import apps.views.AppsCacheImageView;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.List;

public class JLProductListViewAdapter extends AppsBaseAdapter {
	/**
	 * These fields hold only the views of the row most recently bound, and are valid only during
	 * that getView call.
	 */
	private AppsCacheImageView	categoryImageView;
	private TextView			titleTextView;
	private TextView			descTextView;
	private TextView			price1TextView;
	private TextView			price2TextView;
	private TextView			commentTextView;
	private TextView			soldTextView;

	static class JLProductListViewAdapterHolder {
		AppsCacheImageView	categoryImageView;
		TextView			titleTextView;
		TextView			descTextView;
		TextView			price1TextView;
		TextView			price2TextView;
		TextView			commentTextView;
		TextView			soldTextView;
	}

	public JLProductListViewAdapter(Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
	}

	public JLProductListViewAdapter(Context context,
			int resource, int textViewResourceId, List objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public JLProductListViewAdapter(Context context, int resource, int textViewResourceId, List objects,
			View layoutView) {
		super(context, resource, textViewResourceId, objects, layoutView);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		JLProductListViewAdapterHolder holder;
		// Any convertView passed back in must have been created by this method, because the else
		// branch casts its tag to the holder type.
		if (convertView == null) {
			holder = new JLProductListViewAdapterHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_product_list_cell, null);
			
			holder.categoryImageView = (AppsCacheImageView) convertView.findViewById(R.id.categoryImageView);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
			holder.descTextView = (TextView) convertView.findViewById(R.id.descTextView);
			holder.price1TextView = (TextView) convertView.findViewById(R.id.price1TextView);
			holder.price2TextView = (TextView) convertView.findViewById(R.id.price2TextView);
			holder.commentTextView = (TextView) convertView.findViewById(R.id.commentTextView);
			holder.soldTextView = (TextView) convertView.findViewById(R.id.soldTextView);

			convertView.setTag(holder);
		} else {
			holder = (JLProductListViewAdapterHolder) convertView.getTag();
		}
		
		categoryImageView = holder.categoryImageView;
		titleTextView = holder.titleTextView;
		descTextView = holder.descTextView;
		price1TextView = holder.price1TextView;
		price2TextView = holder.price2TextView;
		commentTextView = holder.commentTextView;
		soldTextView = holder.soldTextView;
		
		// position indexes dataSource directly, so it must match the list the adapter was built
		// with.
		AppsArticle article = dataSource.get(position);
		titleTextView.setText(article.getTitle());
		descTextView.setText(article.getShortDesc());
		// The market price goes in the first price view and the base price in the second, each
		// prefixed with a yuan sign.
		price1TextView.setText("￥"+ article.getMarketPrice());
		price2TextView.setText("￥"+ article.getBasePrice());
		// Strike-through is added to the paint's other flags (anti-aliasing among them); a recycled
		// view keeps it, as every row strikes its base price.
		price2TextView.setPaintFlags(price2TextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		// The comment and sales counts are each prefixed with a Chinese label, "评论" (comments) and
		// "已售" (sold).
		commentTextView.setText("评论"+article.getCommentCount());
		
		// The picture is loaded from the article's pic value, with the row position passed along
		// to the image view.
		categoryImageView.startLoadImage(article.getPic(), position, true);
		
		soldTextView.setText("已售"+article.getSalesCount());
		return convertView;
	}
}
