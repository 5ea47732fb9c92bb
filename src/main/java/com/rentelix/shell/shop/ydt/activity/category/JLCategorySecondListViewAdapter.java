/*
 * Binds one row per brand category for the second-level list. Each cell shows the article's title,
 * its description in a fixed orange and its picture. Cells are inflated once and reused through a
 * holder stored in the view's tag, and getView reads the article at the row's position from the
 * adapter's data source.
 */
package com.rentelix.shell.shop.ydt.activity.category;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apps.adapter.AppsBaseAdapter;
import apps.views.AppsCacheImageView;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.List;

/**
 * 分类listview的apdapter
 */
public class JLCategorySecondListViewAdapter extends AppsBaseAdapter {
    /**
     * These mirror the holder of the row bound last and are reassigned on every getView call.
     */
    private AppsCacheImageView categoryImageView;
    private TextView titleTextView;
    private TextView descTextView;

    public JLCategorySecondListViewAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
    }

    public JLCategorySecondListViewAdapter(Context context, int resource, int textViewResourceId, List objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public JLCategorySecondListViewAdapter(Context context, int resource, int textViewResourceId, List objects,
            View view) {
        super(context, resource, textViewResourceId, objects, view);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JLCategoryListViewHolder holder;
        // Only a fresh cell is inflated and searched for its children; a recycled cell returns its
        // holder from the tag.
        if (convertView == null) {
            holder = new JLCategoryListViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_category_secound_list_cell, null);
            holder.categoryImageView = (AppsCacheImageView) convertView.findViewById(R.id.categoryImageView);
            holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
            holder.descTextView = (TextView) convertView.findViewById(R.id.descTextView);
            convertView.setTag(holder);
        } else {
            holder = (JLCategoryListViewHolder) convertView.getTag();
        }
        AppsArticle article = dataSource.get(position);
        categoryImageView = holder.categoryImageView;
        titleTextView = holder.titleTextView;
        descTextView = holder.descTextView;
        titleTextView.setText(article.getTitle());
        descTextView.setText(article.getDesc());
        // Every row gets the same colour, so a recycled cell always shows it whatever it displayed
        // before.
        descTextView.setTextColor(Color.parseColor("#FE8144"));
        categoryImageView.startLoadImage(article.getPic(), position,true);
        return convertView;
    }

    /**
     * Caches the three child views so rebinding a recycled cell needs no view lookups.
     */
    static class JLCategoryListViewHolder {
        AppsCacheImageView categoryImageView;
        TextView titleTextView;
        TextView descTextView;
    }
}
