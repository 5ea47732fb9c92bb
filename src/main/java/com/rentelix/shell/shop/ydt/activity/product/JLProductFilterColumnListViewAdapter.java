/*
 * Backs the tag list. Each row shows a tag name and a button whose background marks whether that
 * tag's id is in selectedMap. The adapter only draws rows and reports taps. The toggle itself
 * lives in the registered listener, which changes selectedMap and asks for a redraw.
 */
package com.rentelix.shell.shop.ydt.activity.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import apps.adapter.AppsBaseAdapter;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JLProductFilterColumnListViewAdapter extends AppsBaseAdapter{


    /**
     * Callback for a tap on a row; it receives this adapter and the row's tag.
     */
    public interface JLProductFilterColumnListViewAdapterListener{
        public void didClickSelected(JLProductFilterColumnListViewAdapter adapter, AppsArticle dataArticle);
    }


    /**
     * These are reassigned on every getView call to the views of the row being bound, so they only
     * refer to the most recent row.
     */
    private TextView selectTextView;
    private Button selectButton;
    private LinearLayout selectLayout;


    private JLProductFilterColumnListViewAdapterListener listener;

    /**
     * Keyed by tag id; a tag counts as selected when its id maps to a non-null entry.
     */
    private Map<String,AppsArticle> selectedMap = new HashMap<String,AppsArticle>();


    /**
     * Returns the live map rather than a copy, so changes callers make show up on the next redraw.
     */
    public Map<String,AppsArticle> getSelectedMap(){
        return selectedMap;
    }

    /**
     * Each constructor passes its arguments straight to AppsBaseAdapter.
     */
    public JLProductFilterColumnListViewAdapter(Context context, int resource,
                                     int textViewResourceId, List objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public JLProductFilterColumnListViewAdapter(Context context, int resource,
                                     int textViewResourceId, List objects, View view) {
        super(context, resource, textViewResourceId, objects, view);
    }

    public JLProductFilterColumnListViewAdapter(Context context, int textViewResourceId,
                                     List objects) {
        super(context, textViewResourceId, objects);
    }


    public View getView(int position, View convertView, ViewGroup parent) {

        View contentView;
        JLProductFilterColumnListViewAdapterHolder holder;

        // Recycled rows reuse the holder stored in their tag, which avoids repeating the
        // findViewById lookups.
        if (convertView == null) {
            holder = new JLProductFilterColumnListViewAdapterHolder();
            contentView = LayoutInflater.from(context).inflate(R.layout.adapter_product_filter_column_list_cell, null);
            holder.selectTextView = (TextView) contentView.findViewById(R.id.selectTextView);
            holder.selectButton = (Button) contentView.findViewById(R.id.selectButton);
            holder.selectLayout = (LinearLayout) contentView.findViewById(R.id.selectLayout);

            contentView.setTag(holder);
        } else {
            contentView = convertView;
            holder = (JLProductFilterColumnListViewAdapterHolder) contentView.getTag();
        }

        // dataSource is inherited from AppsBaseAdapter.
        AppsArticle article = dataSource.get(position);
        selectButton = holder.selectButton;
        selectLayout = holder.selectLayout;
        selectTextView = holder.selectTextView;

        selectTextView.setText(article.getName());
        // The button background is chosen again on every bind, so a recycled row never keeps the
        // state of the tag it showed before.
        if(selectedMap.get(article.getId()) != null){
            selectButton.setBackgroundResource(R.drawable.apps_base_product_filer_column_yes_selector);
        }else{
            selectButton.setBackgroundResource(R.drawable.apps_base_product_filer_column_no_selector);

        };

        // A fresh listener is set on each bind so that a recycled row reports its current tag.
        // With no listener registered, taps do nothing.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.selectLayout) {
                    if(listener != null){
                        listener.didClickSelected(JLProductFilterColumnListViewAdapter.this,article);
                    }
                }
            }
        };

        selectLayout.setOnClickListener(clickListener);
        return contentView;

    }

    static class JLProductFilterColumnListViewAdapterHolder {
        TextView selectTextView;
        Button selectButton;
        LinearLayout selectLayout;
    }

    public void setListener(JLProductFilterColumnListViewAdapterListener listener) {
        this.listener = listener;
    }
}
