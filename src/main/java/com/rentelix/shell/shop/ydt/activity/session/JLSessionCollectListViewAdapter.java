/*
 * Binds AppsArticle rows to cells inflated from the collect-list cell layout, showing the product
 * picture, name and short description. Each cell's views are found once and kept in a holder set
 * as the view's tag. When the list recycles a cell, the holder is read back instead of searching
 * the views again.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apps.adapter.AppsBaseAdapter;
import apps.views.AppsCacheImageView;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.List;

public class JLSessionCollectListViewAdapter extends AppsBaseAdapter {

	/**
	 * These point at the views of the most recently bound cell and are overwritten on every
	 * getView call.
	 */
	private AppsCacheImageView productImageView;

	private TextView titleTextView, descTextView;

	public JLSessionCollectListViewAdapter(Context context, int textViewResourceId,
			List objects) {
		super(context, textViewResourceId, objects);
	}

	public JLSessionCollectListViewAdapter(Context context, int resource, int textViewResourceId,
			List objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public JLSessionCollectListViewAdapter(Context context, int resource, int textViewResourceId,
			List objects, View emptyView) {
		super(context, resource, textViewResourceId, objects, emptyView);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JLSessionCollectListViewAdapterHolder holder;
		if (convertView == null) {
			holder = new JLSessionCollectListViewAdapterHolder();
			// Inflated with a null parent, so the cell is not attached here; the list attaches the
			// returned view itself.
			convertView = LayoutInflater.from(this.context).inflate(R.layout.adapter_collect_list_cell, null);
			holder.productImageView = (AppsCacheImageView) convertView.findViewById(R.id.productImageView);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
			holder.descTextView = (TextView) convertView.findViewById(R.id.descTextView);
			convertView.setTag(holder);
		} else {
			holder = (JLSessionCollectListViewAdapterHolder) convertView
					.getTag();
		}
		this.productImageView = holder.productImageView;
		this.titleTextView = holder.titleTextView;
		this.descTextView = holder.descTextView;

		// dataSource is built from the list given to the constructor, and the activities pass in
		// their own list, so position follows that list's order.
		AppsArticle article = this.dataSource.get(position);
		// Called on every bind, including for recycled cells, so a reused cell starts loading the
		// picture for its new position.
		this.productImageView.startLoadImage(article.getProductPic(), position, true);
		this.titleTextView.setText(article.getProductName());
		this.descTextView.setText(article.getShortDesc());
		
		return convertView;
	}

	static class JLSessionCollectListViewAdapterHolder {
		AppsCacheImageView productImageView;
		TextView titleTextView, descTextView;
	}
}
