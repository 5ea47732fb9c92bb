/*
 * Binds one list row per comment record. getView inflates the row layout, or reuses a recycled
 * row, and finds its five star images and two text views only once, keeping them in a holder
 * stored as the row's tag. It then fills in the date, a labelled product-and-content text and a
 * star count from the AppsArticle at that position. Every star case sets all five images, so no
 * visibility from a previous binding survives on a reused row.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import apps.adapter.AppsBaseAdapter;
import apps.utility.AppsCommonUtil;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.List;

/**
 * context and dataSource are inherited from AppsBaseAdapter; each item fetched from dataSource is
 * assigned to an AppsArticle.
 */
public class JLSessionCommentListViewAdapter extends AppsBaseAdapter {

    /**
     * These are overwritten from the current row's holder at the start of every getView call.
     * Between calls they point at the views of the last row bound and hold no per-row state of
     * their own.
     */
    private ImageView startImageView1;
    private ImageView startImageView2;
    private ImageView startImageView3;
    private ImageView startImageView4;
    private ImageView startImageView5;

    private TextView createTextView;
    private TextView contentTextView;

    /**
     * All three constructors only forward their arguments to AppsBaseAdapter. getView ignores the
     * resource ids and always inflates adapter_comment_list_cell.
     */
    public JLSessionCommentListViewAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
    }

    public JLSessionCommentListViewAdapter(Context context, int resource, int textViewResourceId, List objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public JLSessionCommentListViewAdapter(Context context, int resource, int textViewResourceId, List objects, View view) {
        super(context, resource, textViewResourceId, objects, view);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        JLCommentListViewAdapterHolder holder = null;
        // A null convertView means there is no row to recycle, so the layout is inflated and its
        // child views are looked up once. Otherwise the holder stored in the tag supplies them.
        if (convertView == null) {
            holder = new JLCommentListViewAdapterHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_comment_list_cell, null);
            holder.startImageView1 = (ImageView) convertView.findViewById(R.id.startImageView1);
            holder.startImageView2 = (ImageView) convertView.findViewById(R.id.startImageView2);
            holder.startImageView3 = (ImageView) convertView.findViewById(R.id.startImageView3);
            holder.startImageView4 = (ImageView) convertView.findViewById(R.id.startImageView4);
            holder.startImageView5 = (ImageView) convertView.findViewById(R.id.startImageView5);
            holder.createTextView = (TextView) convertView.findViewById(R.id.createTextView);
            holder.contentTextView = (TextView) convertView.findViewById(R.id.contentTextView);
            // Storing the holder as the tag is what lets the else branch recover the views when
            // this row comes back as convertView.
            convertView.setTag(holder);

        } else {
            holder = (JLCommentListViewAdapterHolder) convertView.getTag();
        }
        startImageView1 = holder.startImageView1;
        startImageView2 = holder.startImageView2;
        startImageView3 = holder.startImageView3;
        startImageView4 = holder.startImageView4;
        startImageView5 = holder.startImageView5;

        createTextView = holder.createTextView;
        contentTextView = holder.contentTextView;

        // Every item in dataSource must be an AppsArticle, or this line throws.
        AppsArticle article = dataSource.get(position);

        createTextView.setText(article.getCreateDate());
        // The text is a fixed label, the product name, a line break, then the comment body.
        // Through string concatenation, a null product name or content shows up as the word null.
        contentTextView.setText("评价：" + article.getProductName() + "\n" + article.getContent());
        int star = AppsCommonUtil.objToInt(article.getStar());

        // A star count of n shows the first n images and hides the rest. For example, star 3 makes
        // images 1 to 3 VISIBLE and images 4 and 5 GONE. Each case sets all five images because a
        // recycled row still carries the visibility from its previous item.
        switch (star) {
            case 1:
                startImageView1.setVisibility(View.VISIBLE);
                startImageView2.setVisibility(View.GONE);
                startImageView3.setVisibility(View.GONE);
                startImageView4.setVisibility(View.GONE);
                startImageView5.setVisibility(View.GONE);
                break;
            case 2:
                startImageView1.setVisibility(View.VISIBLE);
                startImageView2.setVisibility(View.VISIBLE);
                startImageView3.setVisibility(View.GONE);
                startImageView4.setVisibility(View.GONE);
                startImageView5.setVisibility(View.GONE);
                break;
            case 3:
                startImageView1.setVisibility(View.VISIBLE);
                startImageView2.setVisibility(View.VISIBLE);
                startImageView3.setVisibility(View.VISIBLE);
                startImageView4.setVisibility(View.GONE);
                startImageView5.setVisibility(View.GONE);
                break;
            case 4:
                startImageView1.setVisibility(View.VISIBLE);
                startImageView2.setVisibility(View.VISIBLE);
                startImageView3.setVisibility(View.VISIBLE);
                startImageView4.setVisibility(View.VISIBLE);
                startImageView5.setVisibility(View.GONE);
                break;
            case 5:
                startImageView1.setVisibility(View.VISIBLE);
                startImageView2.setVisibility(View.VISIBLE);
                startImageView3.setVisibility(View.VISIBLE);
                startImageView4.setVisibility(View.VISIBLE);
                startImageView5.setVisibility(View.VISIBLE);
                break;
            // Any value outside 1 to 5, such as 0, a negative number or 6, hides all five images.
            default:
                startImageView1.setVisibility(View.GONE);
                startImageView2.setVisibility(View.GONE);
                startImageView3.setVisibility(View.GONE);
                startImageView4.setVisibility(View.GONE);
                startImageView5.setVisibility(View.GONE);
                break;
        }
        return convertView;
    }

    /**
     * Holds the child views found in a freshly inflated row, so later bindings of that row skip
     * repeated findViewById lookups.
     */
    static class JLCommentListViewAdapterHolder {

        ImageView startImageView1;
        ImageView startImageView2;
        ImageView startImageView3;
        ImageView startImageView4;
        ImageView startImageView5;

        TextView createTextView;
        TextView contentTextView;
    }
}
