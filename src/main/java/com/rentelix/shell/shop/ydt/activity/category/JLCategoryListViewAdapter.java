/*
 * Binds the category list, where position 0 always shows a fixed hot-brands entry and every later
 * position shows the article at that index of the data source. Cells are inflated once and
 * recycled through a holder kept in the view tag. getView rewrites the title, description, text
 * colour and image on every bind.
 */
package com.rentelix.shell.shop.ydt.activity.category;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apps.adapter.AppsBaseAdapter;
import apps.utility.AppsImageFactory;
import apps.views.AppsCacheImageView;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.List;

/**
 * 分类listview的apdapter
 */
public class JLCategoryListViewAdapter extends AppsBaseAdapter {
    private AppsCacheImageView categoryImageView;
    private TextView titleTextView;
    private TextView descTextView;

    public JLCategoryListViewAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
    }

    public JLCategoryListViewAdapter(Context context, int resource, int textViewResourceId, List objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public JLCategoryListViewAdapter(Context context, int resource, int textViewResourceId, List objects, View view) {
        super(context, resource, textViewResourceId, objects, view);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JLCategoryListViewHolder holder;
        // Only a fresh cell is inflated and searched for its children; a recycled cell reuses the
        // holder stored in its tag.
        if (convertView == null) {
            holder = new JLCategoryListViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_category_list_cell, null);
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
        // Row 0 ignores its article and uses fixed text, a red description and a bundled drawable.
        // Other rows load the article's picture and use an orange description. The colour is set
        // in both branches so a recycled cell never keeps the other branch's colour.
        if (position==0){
            titleTextView.setText("热门品牌");
            descTextView.setText("热门品牌，总有你想要的");
            descTextView.setTextColor(Color.parseColor("#E81A1C"));
            categoryImageView.setImageViewBackgroundDrawable(new BitmapDrawable(AppsImageFactory.getInstance().getBitmap(context ,R.drawable.fenlei_img_remai)));
        }else{
            titleTextView.setText(article.getTitle());
            descTextView.setText(article.getDesc());
            descTextView.setTextColor(Color.parseColor("#FE8144"));
            categoryImageView.startLoadImage(article.getPic(), position,true);
        }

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
