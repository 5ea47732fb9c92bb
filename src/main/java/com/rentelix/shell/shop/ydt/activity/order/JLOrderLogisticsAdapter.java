/*
 * Binds each tracking entry to a row showing its content and time, drawing the first entry with
 * one layout and every later entry with a second one. Row views are reused through a holder stored
 * in the view's tag.
 */
package com.rentelix.shell.shop.ydt.activity.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.adapter.AppsBaseAdapter;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.List;

public class JLOrderLogisticsAdapter extends AppsBaseAdapter {
	
	/**
	 * These fields are assigned only in getView, from the holder, so they refer to the row bound
	 * last.
	 */
	private RelativeLayout layout1 = null;
	private TextView titleTextView1 = null;
	private TextView timeTextView1 = null;
	private RelativeLayout layout2 = null;
	private TextView titleTextView2 = null;
	private TextView timeTextView2 = null;
	
	/**
	 * All three constructors only forward to the base adapter; the logistics activity uses the
	 * four-argument one.
	 */
	public JLOrderLogisticsAdapter(Context context, int textViewResourceId, @SuppressWarnings("rawtypes") List objects) {
		super(context, textViewResourceId, objects);
	}

	public JLOrderLogisticsAdapter(Context context, int resource, int textViewResourceId, @SuppressWarnings("rawtypes") List objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public JLOrderLogisticsAdapter(Context context, int resource, int textViewResourceId, @SuppressWarnings("rawtypes") List objects, View parentView) {
		super(context, resource, textViewResourceId, objects, parentView);
	}
	
	/**
	 * View
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		//define view holder
		JLOrderLogisticsAdapterHolder holder = null;
		// A new row inflates the cell layout once and keeps its six views in a holder; a recycled
		// row takes them back from its tag, so lookups are not repeated.
		if(convertView == null) {
			holder = new JLOrderLogisticsAdapterHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_order_logistics_list_cell, null);
			//页面布局
			holder.layout1 = (RelativeLayout)convertView.findViewById(R.id.layout1);
			holder.layout2 = (RelativeLayout)convertView.findViewById(R.id.layout2);
			holder.titleTextView1 = (TextView)convertView.findViewById(R.id.titleTextView1);
			holder.titleTextView2 = (TextView)convertView.findViewById(R.id.titleTextView2);
			holder.timeTextView1 = (TextView)convertView.findViewById(R.id.timeTextView1);
			holder.timeTextView2 = (TextView)convertView.findViewById(R.id.timeTextView2);
			convertView.setTag(holder);
		}else{
			holder = (JLOrderLogisticsAdapterHolder)convertView.getTag();
		}
		
		//页面布局
		layout1 = holder.layout1;
		layout2 = holder.layout2;
		titleTextView1 = holder.titleTextView1;
		titleTextView2 = holder.titleTextView2;
		timeTextView1 = holder.timeTextView1;
		timeTextView2 = holder.timeTextView2;
		
		// dataSource and context come from the base adapter; position indexes straight into the
		// data.
		final AppsArticle logistic = dataSource.get(position);
		
		// Position 0 is the top entry and gets layout1; e.g. with three entries, rows 1 and 2 show
		// layout2. Both visibilities are set on every bind because a recycled view may have been
		// used for the other case.
		if(position == 0){
			layout1.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.GONE);
			titleTextView1.setText(logistic.getContent());
			timeTextView1.setText(logistic.getTime());
		}else{
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.VISIBLE);
			titleTextView2.setText(logistic.getContent());
			timeTextView2.setText(logistic.getTime());
		}
		
		return convertView;
	}

	/**
	 * Static, so holders keep no reference to the adapter.
	 */
	static class JLOrderLogisticsAdapterHolder{
		RelativeLayout layout1;
		RelativeLayout layout2;
		//页面布局
		TextView titleTextView1;
		TextView titleTextView2;
		TextView timeTextView1;
		TextView timeTextView2;
	}
}
