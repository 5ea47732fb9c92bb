/*
 * Renders each coupon row with its title, content, an expiry line built from the end date, and a
 * status label. getView reuses recycled rows through a tag holder. The label is the adapter-wide
 * status text when one is set; otherwise it shows claimed or claim-now, depending on the row's
 * isObtain.
 */
package com.rentelix.shell.shop.ydt.activity.coupon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.adapter.AppsBaseAdapter;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsPxUtil;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.List;

public class JLCouponListViewAdapter extends AppsBaseAdapter {

	private RelativeLayout rootLayout;
	private TextView titleTextView;
	private TextView contentTextView;
	private TextView createDateTextView;
	private TextView statusTextView;

	/**
	 * When non-empty, this text appears as the label on every row, in place of the per-row claimed
	 * state.
	 */
	private String status; // 换成状态描述

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public JLCouponListViewAdapter(Context context, int textViewResourceId,
			List objects) {
		super(context, textViewResourceId, objects);
	}

	public JLCouponListViewAdapter(Context context, int resource,
			int textViewResourceId, List objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public JLCouponListViewAdapter(Context context, int resource,
			int textViewResourceId, List objects, View view) {
		super(context, resource, textViewResourceId, objects, view);
	}

	/**
	 * Holder
	 * 
	 */
	static class JLCouponListViewAdapterHolder {
		RelativeLayout rootLayout;
		TextView titleTextView;
		TextView contentTextView;
		TextView createDateTextView;
		TextView statusTextView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JLCouponListViewAdapterHolder holder = null;
		if (convertView == null) {
			holder = new JLCouponListViewAdapterHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.adapter_coupon_list_cell, null);
			holder.rootLayout = (RelativeLayout) convertView
					.findViewById(R.id.rootLayout);
			holder.titleTextView = (TextView) convertView
					.findViewById(R.id.titleTextView);
			holder.contentTextView = (TextView) convertView
					.findViewById(R.id.contentTextView);
			holder.createDateTextView = (TextView) convertView
					.findViewById(R.id.createDateTextView);
			holder.statusTextView = (TextView) convertView
					.findViewById(R.id.statusTextView);
			// The holder is stored as the tag so that a recycled convertView skips the
			// findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (JLCouponListViewAdapterHolder) convertView.getTag();
		}
		// These instance fields only mirror the holder of the row being bound and are overwritten
		// on each call.
		rootLayout = holder.rootLayout;
		titleTextView = holder.titleTextView;
		contentTextView = holder.contentTextView;
		createDateTextView = holder.createDateTextView;
		statusTextView = holder.statusTextView;

		AppsArticle article = dataSource.get(position);
		titleTextView.setText(article.getTitle());
		contentTextView.setText(article.getContent());

		createDateTextView.setText("有效期：" + article.getEndDate() + "前使用有效");
		// Label choice: with status empty and isObtain parsing to 1 the label is 已领取; with any
		// other isObtain value it is 立即领取; with status set, every row shows status.
		String statusDesc = AppsCommonUtil.stringIsEmpty(status) ? AppsCommonUtil
				.objToInt(article.getIsObtain()) == 1 ? "已领取" : "立即领取"
				: status;

		statusTextView.setText(statusDesc);

		// The cast requires the cell's root layout to sit inside a LinearLayout in
		// adapter_coupon_list_cell.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootLayout
				.getLayoutParams();
		// Only the first row gets a 10dp top gap; the else branch resets it because a recycled
		// view may still carry the gap from position 0.
		if (position == 0) {
			layoutParams.topMargin = AppsPxUtil.dip2px(context, 10);
		} else {
			layoutParams.topMargin = 0;
		}
		rootLayout.setLayoutParams(layoutParams);

		return convertView;
	}

}
