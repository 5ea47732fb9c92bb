/*
 * Binds product rows for a list of AppsArticle items held in the inherited dataSource. Each row is
 * inflated once and then reused through a holder stored in its tag. For each position, the adapter
 * picks the product image and the name, each with a fallback, then writes the market price and the
 * amount.
 */
package com.rentelix.shell.shop.ydt.activity.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apps.adapter.AppsBaseAdapter;
import apps.utility.AppsCommonUtil;
import apps.views.AppsCacheImageView;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.List;

/**
 * 类描述：收货提示页面商品列表 ＣＬＡＳＳ
 */
public class JLOrderAffirmProductListViewAdapter extends AppsBaseAdapter {

	/**
	 * These fields are overwritten on every getView call, so after a bind they point at the views
	 * of the last row bound, not at any fixed row.
	 */
	private AppsCacheImageView productImageView;
	private TextView titleTextView;
	private TextView priceTextView;
	private TextView countTextView;
	private boolean isFromDetail = false;
	
	/**
	 * Keeps a row's views after the first lookup, so a reused row skips the findViewById calls.
	 */
	static class JLOrderAffirmProductListViewAdapterHolder {
		AppsCacheImageView productImageView;
		TextView titleTextView;
		TextView priceTextView;
		TextView countTextView;
	}

	/**
	 * All three constructors pass their arguments unchanged to AppsBaseAdapter.
	 */
	public JLOrderAffirmProductListViewAdapter(Context context,
			int resource, int textViewResourceId, List objects) {
		super(context, resource, textViewResourceId, objects);
	}
	
	public JLOrderAffirmProductListViewAdapter(Context context,
			int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
	}
	
	public JLOrderAffirmProductListViewAdapter(Context context,
			int resource, int textViewResourceId, List objects, View emptyView) {
		super(context, resource, textViewResourceId, objects, emptyView);
	}
	
	public void setFromDetail(boolean isFromDetail) {
		this.isFromDetail = isFromDetail;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		JLOrderAffirmProductListViewAdapterHolder holder;
		// A null convertView means a new row: it is inflated without a parent and its holder is
		// filled and tagged. Otherwise the holder already in the tag is reused.
		if (convertView == null) {
			holder = new JLOrderAffirmProductListViewAdapterHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_order_affirm_product_list_cell, null);
			holder.productImageView = (AppsCacheImageView) convertView.findViewById(R.id.productImageView);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
			holder.priceTextView = (TextView) convertView.findViewById(R.id.priceTextView);
			holder.countTextView = (TextView) convertView.findViewById(R.id.countTextView);
			convertView.setTag(holder);
		} else {
			holder = (JLOrderAffirmProductListViewAdapterHolder) convertView.getTag();
		}
		this.productImageView = holder.productImageView;
		this.titleTextView = holder.titleTextView;
		this.priceTextView = holder.priceTextView;
		this.countTextView = holder.countTextView;
		AppsArticle article = dataSource.get(position);
		// Uses productPic unless it is empty, and then falls back to pic. For example, productPic
		// "" with pic "a.jpg" loads "a.jpg".
		this.productImageView.startLoadImage(AppsCommonUtil.stringIsEmpty(article.getProductPic()) ? article.getPic() : article.getProductPic(), position, true);
		// Applies the same fallback to the name: productName, or title when productName is empty.
		this.titleTextView.setText(AppsCommonUtil.stringIsEmpty(article.getProductName()) ? article.getTitle() : article.getProductName());
		// The market price is shown exactly as stored, with the ￥ sign in front and no formatting.
		this.priceTextView.setText("￥" + article.getMarketPrice());
		this.countTextView.setText(article.getAmount());
		return convertView;
	}

}
