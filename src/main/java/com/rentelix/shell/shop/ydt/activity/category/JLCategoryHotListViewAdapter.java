/*
 * Binds the hot-category list, where each article becomes either a section header or an item row,
 * both drawn from the same cell layout. getView inflates a cell only when there is no view to
 * recycle, caches its six child views in a static holder kept as the view's tag, and on every bind
 * chooses which of the two sub-layouts is visible from isParentColumn. The private view fields
 * only copy the current row's holder and are overwritten on each call.
 */
package com.rentelix.shell.shop.ydt.activity.category;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.adapter.AppsBaseAdapter;
import apps.views.AppsCacheImageView;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.List;

/**
 * 分类热门商品的adapter
 */
public class JLCategoryHotListViewAdapter extends AppsBaseAdapter {
    /**
     * These point at the views of whichever row getView bound last; they are reassigned from the
     * holder on every call and are not read between calls.
     */
    private RelativeLayout titleLayout;
    private RelativeLayout itmeLayout;
    private AppsCacheImageView categoryImageView;
    private TextView titleTextView;
    private TextView descTextView;
    private TextView categoryTextView;

    public JLCategoryHotListViewAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
    }

    public JLCategoryHotListViewAdapter(Context context, int resource, int textViewResourceId, List objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public JLCategoryHotListViewAdapter(Context context, int resource, int textViewResourceId, List objects, View view) {
        super(context, resource, textViewResourceId, objects, view);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JLCategoryListViewHolder holder;
        // A null convertView means the list has no row to recycle, so the cell is inflated and its
        // children are looked up once; recycled rows skip findViewById by reading the holder back
        // from the tag.
        if (convertView == null) {
            holder = new JLCategoryListViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_category_hot_list_cell, null);
            holder.titleLayout = (RelativeLayout) convertView.findViewById(R.id.titleLayout);
            holder.itmeLayout = (RelativeLayout) convertView.findViewById(R.id.itmeLayout);
            holder.categoryImageView = (AppsCacheImageView) convertView.findViewById(R.id.categoryImageView);
            holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
            holder.descTextView = (TextView) convertView.findViewById(R.id.descTextView);
            holder.categoryTextView = (TextView) convertView.findViewById(R.id.categoryTextView);
            convertView.setTag(holder);
        } else {
            holder = (JLCategoryListViewHolder) convertView.getTag();
        }

        titleLayout = holder.titleLayout;
        itmeLayout = holder.itmeLayout;
        categoryImageView = holder.categoryImageView;
        titleTextView = holder.titleTextView;
        descTextView = holder.descTextView;
        categoryTextView = holder.categoryTextView;
        AppsArticle article = dataSource.get(position);
        // Both layouts are set on every bind because a recycled cell may last have shown the other
        // kind of row. A header row leaves the item's image, title and description unchanged but
        // hidden, and an item row leaves the header text unchanged but hidden.
        if (article.isParentColumn()) {
            titleLayout.setVisibility(View.VISIBLE);
            itmeLayout.setVisibility(View.GONE);
            categoryTextView.setText(article.getTitle());
        } else {
            titleLayout.setVisibility(View.GONE);
            itmeLayout.setVisibility(View.VISIBLE);
            titleTextView.setText(article.getTitle());
            descTextView.setText(article.getDesc());
            categoryImageView.startLoadImage(article.getPic(), position,true);
        }



        return convertView;
    }

    /**
     * Holds the child views found at inflation, so a recycled cell can be rebound without
     * searching its view tree again.
     */
    static class JLCategoryListViewHolder {
        RelativeLayout titleLayout;
        RelativeLayout itmeLayout;
        AppsCacheImageView categoryImageView;
        TextView titleTextView;
        TextView descTextView;
        TextView categoryTextView;
    }
}
