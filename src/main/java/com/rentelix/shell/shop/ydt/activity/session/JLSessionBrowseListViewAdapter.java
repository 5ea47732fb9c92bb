/*
 * Binds each AppsArticle in the adapter's data source to a browse-list cell showing a cached
 * image, a title and a short description. Cells are recycled, and a holder kept in each view's tag
 * saves repeated view lookups.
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

public class JLSessionBrowseListViewAdapter  extends AppsBaseAdapter {
    /**
     * Overwritten on every getView call with the current row's views, so they carry nothing
     * between calls.
     */
    private TextView titleTextView;// 产品标题
    private TextView descTextView;// 产品描述
    private AppsCacheImageView productImageView;//产品图片
    
	public JLSessionBrowseListViewAdapter(Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
	}
	
	public JLSessionBrowseListViewAdapter(Context context, int resource, int textViewResourceId, List objects) {
		super(context, resource, textViewResourceId, objects);
	}
	
	public JLSessionBrowseListViewAdapter(Context context, int resource, int textViewResourceId, List objects, View view) {
		super(context, resource, textViewResourceId, objects, view);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		JLSessionBrowseListViewAdapterHolder holder = null;
		// A new cell is inflated and its child views are found once; recycled cells get them back
		// from the tag.
		if(convertView == null){
			holder = new JLSessionBrowseListViewAdapterHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_browse_list_cell, null);
			holder.productImageView = (AppsCacheImageView) convertView.findViewById(R.id.productImageView);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
			holder.descTextView = (TextView) convertView.findViewById(R.id.descTextView);
			convertView.setTag(holder);
		}else{
			holder = (JLSessionBrowseListViewAdapterHolder) convertView.getTag();
		}
		this.productImageView = holder.productImageView;
		this.titleTextView = holder.titleTextView;
		this.descTextView = holder.descTextView;
		// All three views are set on every call, so a recycled cell never keeps text or an image
		// from its previous row.
		AppsArticle article = this.dataSource.get(position);
		productImageView.startLoadImage(article.getPic(), position, true);
		titleTextView.setText(article.getTitle());
		descTextView.setText(article.getShortDesc());
		return convertView;
	}
	
    /**
     * Holds a cell's child views so findViewById runs only when the cell is first inflated.
     */
    static class JLSessionBrowseListViewAdapterHolder {
    	AppsCacheImageView productImageView;
    	TextView titleTextView;
    	TextView descTextView;
    }
    
}
