/*
 * Each AppsArticle in the list becomes one address row: the row shows receiver name, phone and
 * address, and an icon_on/icon_off marker tells whether the article's id equals the session's
 * current receive-address id. Taps on the select, edit, delete and whole-row areas go to a single
 * listener set through setListener. While no listener is set, those taps are ignored. getView
 * reuses recycled rows through a holder kept in the view tag.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.adapter.AppsBaseAdapter;
import apps.common.AppsSessionCenter;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.List;

public class JLSessionAddressListViewAdapter extends AppsBaseAdapter{
	/**
	 * These fields are overwritten from the holder on every getView call, so they only ever point
	 * at the views of the row bound most recently.
	 */
	private TextView recevierNameTextView;
	private TextView recevierPhoneTextView;
	private TextView receviceAddressTextView;
	private RelativeLayout selectLayout; 
	private RelativeLayout editLayout;
	private RelativeLayout deleteLayout;
	private ImageView selectDefaultImageView;
	private LinearLayout rootLayout;
	/**
	 * Null until setListener is called. Every click branch checks it, so taps before then are
	 * dropped.
	 */
	private JLSessionAddressListViewAdapterListener listener;
	
	public JLSessionAddressListViewAdapter(Context context, int textViewResourceId,
			List objects) {
		super(context, textViewResourceId, objects);
	}
	
	public JLSessionAddressListViewAdapter(Context context, int resource,
			int textViewResourceId, List objects) {
		super(context, resource, textViewResourceId, objects);
	}
	
	public JLSessionAddressListViewAdapter(Context context, int resource,
			int textViewResourceId, List objects, View headerView) {
		super(context, resource, textViewResourceId, objects, headerView);
	}
	
	/**
	 * Any convertView passed back in must be a row this adapter inflated, because its tag is cast
	 * to the holder type.
	 */
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) {

		JLSessionAddressListViewAdapterHolder holder;
		// Rows are inflated and searched with findViewById only when there is no recycled view.
		// The holder stored with setTag lets later binds skip the lookups.
		if (convertView == null) {  
			holder = new JLSessionAddressListViewAdapterHolder();  
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_session_address_list_cell, null);  
			holder.recevierNameTextView = (TextView)convertView.findViewById(R.id.recevierNameTextView);
			holder.recevierPhoneTextView = (TextView)convertView.findViewById(R.id.recevierPhoneTextView);
			holder.receviceAddressTextView = (TextView)convertView.findViewById(R.id.receviceAddressTextView);
			holder.selectLayout = (RelativeLayout)convertView.findViewById(R.id.selectLayout);
			holder.editLayout = (RelativeLayout)convertView.findViewById(R.id.editLayout);
			holder.deleteLayout =(RelativeLayout)convertView.findViewById(R.id.deleteLayout);
			holder.selectDefaultImageView = (ImageView)convertView.findViewById(R.id.selectDefaultImageView);
			holder.rootLayout = (LinearLayout)convertView.findViewById(R.id.rootLayout);
			convertView.setTag(holder);  
		} else {  
			holder = (JLSessionAddressListViewAdapterHolder)convertView.getTag(); 
		}  
			
		recevierNameTextView = holder.recevierNameTextView;
		recevierPhoneTextView = holder.recevierPhoneTextView;
		receviceAddressTextView =  holder.receviceAddressTextView;
		selectLayout = holder.selectLayout;
		editLayout = holder.editLayout;
		deleteLayout = holder.deleteLayout;
		selectDefaultImageView = holder.selectDefaultImageView;
		rootLayout = holder.rootLayout;
		
		// The row is filled from the inherited dataSource by position, so position must lie within
		// that list.
		final AppsArticle article = dataSource.get(position);
		recevierNameTextView.setText(article.getUserName());
		recevierPhoneTextView.setText(article.getPhone());
		receviceAddressTextView.setText(article.getAddress());
		
		// Both branches set a background so that a recycled row never keeps the previous article's
		// marker. Only the row whose id equals the stored id gets icon_on.
		if (AppsSessionCenter.getCurrentReceiveAddressId(context).equals(article.getId())) {
			selectDefaultImageView.setBackgroundResource(R.drawable.icon_on);
		}
		else {
			selectDefaultImageView.setBackgroundResource(R.drawable.icon_off);
		}
		
		// A new listener is made for each bind and captures this call's final article. A recycled
		// row therefore reports the article it shows now, not the one it was first inflated for.
		// The switch on view id picks which callback runs.
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.selectLayout:
				if (listener != null) {
					listener.didClickSelect(JLSessionAddressListViewAdapter.this, article);
				}
					break;
				case R.id.editLayout:
					if (listener != null) {
						listener.didClickEdit(JLSessionAddressListViewAdapter.this, article);
					}
					break;
				case R.id.deleteLayout:
					if (listener != null) {
						listener.didClickDelete(JLSessionAddressListViewAdapter.this, article);
					}
					break;
				case R.id.rootLayout:
					if (listener != null) {  
						listener.didClickItem(JLSessionAddressListViewAdapter.this, article);
					}
					break;
				}
			}  
		};  
		// All four areas are reassigned on every bind, replacing the listener left by the row's
		// earlier article.
		selectLayout.setOnClickListener(clickListener);  
		editLayout.setOnClickListener(clickListener);  
		deleteLayout.setOnClickListener(clickListener); 
		rootLayout.setOnClickListener(clickListener); 
		
		return convertView; 
	}
	
	public void setListener(JLSessionAddressListViewAdapterListener listener) {
		this.listener = listener;
	}
	
	
	/**
	 * Each callback receives this adapter and the article of the tapped row.
	 */
	public interface JLSessionAddressListViewAdapterListener {
		public void didClickSelect(JLSessionAddressListViewAdapter adapter, AppsArticle article);
		public void didClickEdit(JLSessionAddressListViewAdapter adapter, AppsArticle article);
		public void didClickDelete(JLSessionAddressListViewAdapter adapter, AppsArticle article);
		public void didClickItem(JLSessionAddressListViewAdapter adapter, AppsArticle article);
	}
	
	/**
	 * Caches one row's child views so a recycled row needs no new findViewById calls.
	 */
	static class JLSessionAddressListViewAdapterHolder{  
		TextView recevierNameTextView;
		TextView recevierPhoneTextView;
		TextView receviceAddressTextView;
		RelativeLayout selectLayout ;
		RelativeLayout editLayout;
		RelativeLayout deleteLayout;
		ImageView selectDefaultImageView;
		LinearLayout rootLayout;
	} 
}
