/*
 * Binds each order product to a row with its picture, name and a note on whether it has been
 * rated, reusing row views through a holder kept in the view's tag.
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

public class JLOrderProductListViewAdapter extends AppsBaseAdapter {
	/**
	 * Assigned only in getView, from the holder, so these refer to the row bound last.
	 */
	private TextView titleTextView = null;
	private AppsCacheImageView productImageView = null;
	private TextView descTextView = null;

	public JLOrderProductListViewAdapter(Context context, int textViewResourceId, @SuppressWarnings("rawtypes") List objects) {
		super(context, textViewResourceId, objects);
	}

	public JLOrderProductListViewAdapter(Context context, int resource, int textViewResourceId, @SuppressWarnings("rawtypes") List objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public JLOrderProductListViewAdapter(Context context, int resource, int textViewResourceId, @SuppressWarnings("rawtypes") List objects, View parentView) {
		super(context, resource, textViewResourceId, objects, parentView);
	}
	
	/**
	 * View
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		//define view holder
		JLOrderProductListViewAdapterHolder holder = null;
		// A new row is inflated and its three views looked up once; a recycled row takes them back
		// from its tag.
		if(convertView == null) {
			holder = new JLOrderProductListViewAdapterHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_order_product_list_cell, null);
			holder.productImageView = (AppsCacheImageView)convertView.findViewById(R.id.productImageView);
			holder.titleTextView = (TextView)convertView.findViewById(R.id.titleTextView);
			holder.descTextView = (TextView)convertView.findViewById(R.id.descTextView);
			convertView.setTag(holder);
		}else{
			holder = (JLOrderProductListViewAdapterHolder)convertView.getTag();
		}
		
		//页面布局
		productImageView = holder.productImageView;
		titleTextView = holder.titleTextView;
		descTextView = holder.descTextView;
		
		AppsArticle product = dataSource.get(position);
		
		// The picture address and the row position are passed to the image view on every bind.
		productImageView.startLoadImage(product.getPic(), position, true);
		titleTextView.setText(product.getProductName());
		// isComment 0 gives the prompt to rate; any other value, e.g. the "1" set after a
		// successful comment, gives the rated text.
		descTextView.setText(AppsCommonUtil.objToInt(product.getIsComment()) == 0 ? "未评价，快去评价下吧" : "已评价");
		
		return convertView;
	}

	/**
	 * Static, so holders keep no reference to the adapter.
	 */
	static class JLOrderProductListViewAdapterHolder{
		//页面布局
		AppsCacheImageView productImageView;
		TextView titleTextView;
		TextView descTextView;
	}
}
