/*
 * Binds order rows. Each dataSource entry is a Map whose "article" holds the order and whose
 * "productList" holds that order's products. getView adds up the product quantities and shows the
 * first product. It writes the total, the shipment number, the order date and a status text
 * derived from the pay status and pay type, then shows or hides the confirm and query buttons.
 * Clicks on the row, the query button and the confirm button go to the listener registered through
 * setListener.
 */
package com.rentelix.shell.shop.ydt.activity.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import apps.adapter.AppsBaseAdapter;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsPxUtil;
import apps.views.AppsCacheImageView;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.List;
import java.util.Map;

/**
 * 类描述：Adapter
 */
public class JLOrderListViewAdapter extends AppsBaseAdapter {

	/**
	 * Replaced by the views of whichever row getView is binding. rootLayout is also used for that
	 * row's margin.
	 */
	private LinearLayout rootLayout;
	private AppsCacheImageView productImageView;
	private TextView titleTextView;
	private TextView priceTextView;
	private TextView countTextView;
	private TextView typeTextView;
	private TextView orderNumTextView;
	private TextView orderTimeTextView;
	private TextView orderStatusTextView;
	private Button queryButton;
	private Button affirmButton;
	private String payStatus;

	
	public void setPayStatus(String payStatus) {
		this.payStatus = payStatus;
	}
	
	/**
	 * Each constructor passes its arguments unchanged to AppsBaseAdapter.
	 */
	public JLOrderListViewAdapter(Context context,
			int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
	}
	
	public JLOrderListViewAdapter(Context context,
			int resource, int textViewResourceId, List objects) {
		super(context, resource, textViewResourceId, objects);
	}
	
	public JLOrderListViewAdapter(Context context,
			int resource, int textViewResourceId, List objects, View emptyView) {
		super(context, resource, textViewResourceId, objects, emptyView);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		JLOrderListViewAdapterHolder holder;
		// A row is inflated and its holder filled only when there is no view to reuse. Otherwise
		// the holder comes back from the tag.
		if (convertView == null) {
			holder = new JLOrderListViewAdapterHolder();
			LayoutInflater inflater = LayoutInflater
					.from(context);
			convertView = inflater.inflate(R.layout.adapter_order_list_cell, null);
			holder.productImageView = (AppsCacheImageView) convertView.findViewById(R.id.productImageView);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
			holder.priceTextView = (TextView) convertView.findViewById(R.id.priceTextView);
			holder.countTextView = (TextView) convertView.findViewById(R.id.countTextView);
			holder.typeTextView = (TextView) convertView.findViewById(R.id.typeTextView);
			holder.orderNumTextView = (TextView) convertView.findViewById(R.id.orderNumTextView);
			holder.orderTimeTextView = (TextView) convertView.findViewById(R.id.orderTimeTextView);
			holder.orderStatusTextView = (TextView) convertView.findViewById(R.id.orderStatusTextView);
			holder.queryButton = (Button) convertView.findViewById(R.id.queryButton);
			holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.rootLayout);
			holder.affirmButton = (Button) convertView.findViewById(R.id.affirmButton);
			convertView.setTag(holder);
		} else {
			holder = (JLOrderListViewAdapterHolder) convertView.getTag();
		}
		this.productImageView = holder.productImageView;
		this.titleTextView = holder.titleTextView;
		this.priceTextView = holder.priceTextView;
		this.countTextView = holder.countTextView;
		this.typeTextView = holder.typeTextView;
		this.orderNumTextView = holder.orderNumTextView;
		this.orderTimeTextView = holder.orderTimeTextView;
		this.orderStatusTextView = holder.orderStatusTextView;
		this.queryButton = holder.queryButton;
		this.affirmButton = holder.affirmButton;
		this.rootLayout = holder.rootLayout;
		
		// Each item must be a Map with an AppsArticle under "article" and a non-null List under
		// "productList". The loop below iterates that list directly, and any other type fails the
		// casts.
		final Map<String, Object> itemMap = (Map<String, Object>) dataSource.get(position);
		final AppsArticle article = (AppsArticle) itemMap.get("article");
		List<AppsArticle> productList = (List<AppsArticle>) itemMap.get("productList");
		// Adds up the quantities, with 0 passed to objToInt as the fallback. For example, amounts
		// "2" and "1" give 3, so the row reads 商品数量：3件 even though the list has two products.
		int productCount = 0;
		for(AppsArticle product : productList) {
			productCount += AppsCommonUtil.objToInt(product.getAmount(),0);
		}
		// Only the first product's picture and name are shown. With an empty list both are
		// cleared, so a recycled row never keeps what it showed before.
		if(productList.size() > 0) {
			AppsArticle firstProduct = productList.get(0);
			this.productImageView.startLoadImage(
					firstProduct.getPic(), position, true);
			this.titleTextView.setText(firstProduct.getProductName());
		} else {
			this.productImageView.startLoadImage("", position, true);
			this.titleTextView.setText("");
		}
		this.priceTextView.setText("订单总额：" + article.getPayMoney() + "元");
		this.countTextView.setText("商品数量：" + String.valueOf(productCount) + "件");
		// An empty shipment number shows the 正在处理中... placeholder instead.
		this.orderNumTextView.setText("货运编号：" + (AppsCommonUtil.stringIsEmpty(article.getAwbNumber()) ? "正在处理中..." : article.getAwbNumber()));
		this.orderTimeTextView.setText("下单时间：" + article.getCreateDate());
		String orderPayStatus = article.getPayStatus();
		String payType = article.getPayType();
		// The confirm-receipt button appears only when the status parses to 2. It is set in both
		// branches because rows are reused.
		if(AppsCommonUtil.objToInt(orderPayStatus) == 2) {
			this.affirmButton.setVisibility(View.VISIBLE);
		} else {
			this.affirmButton.setVisibility(View.GONE);
		}
		// Maps "0" to 待付款. "1" becomes 待发货, with the suffix chosen by whether payType is "1". "2"
		// maps to 待收货 and "3" to 已完成. "4" and every other string show 已取消. orderPayStatus must be
		// non-null, and payType too when the status is "1", because equals is called on them.
		String statusText = "";
		if(orderPayStatus.equals("0")) {
			statusText = "待付款";
		} else if(orderPayStatus.equals("1")) {
			if(payType.equals("1")) {
				statusText = "待发货，未付款";
			} else {
				statusText = "待发货，已付款";
			}
		} else if(orderPayStatus.equals("2")) {
			statusText = "待收货";
		} else if(orderPayStatus.equals("3")) {
			statusText = "已完成";
		} else if(orderPayStatus.equals("4")) {
			statusText = "已取消";
		} else {
			statusText = "已取消";
		}
		// Hides the query button only for "3" and "4". Every other status, unknown ones included,
		// shows it.
		if(orderPayStatus.equals("3") || orderPayStatus.equals("4")) {
			this.queryButton.setVisibility(View.GONE);
		} else {
			this.queryButton.setVisibility(View.VISIBLE);
		}
		this.orderStatusTextView.setText("订单状态：" + statusText);
		// A fresh listener is made on each bind and captures this position's article and item map,
		// so a reused row reports the item it shows now. It tells the three views apart by view
		// id.
		View.OnClickListener clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int viewId = v.getId();
				switch (viewId) {
				case R.id.queryButton: {
					// The listener is read at click time, so clicks before setListener do nothing.
					if(listener != null) {
						listener.didClickQueryTransport(JLOrderListViewAdapter.this, article);
					}
				}
					break;
				case R.id.rootLayout: {
					if(listener != null) {
						listener.didClickItem(JLOrderListViewAdapter.this, itemMap);
					}
				}
					break;
				case R.id.affirmButton: {
					if(listener != null) {
						listener.didClickAffirmTake(JLOrderListViewAdapter.this, itemMap);
					}
				}
					break;
				default:
					break;
				}
			}
		};
		this.queryButton.setOnClickListener(clickListener);
		this.affirmButton.setOnClickListener(clickListener);
		this.rootLayout.setOnClickListener(clickListener);
		// The cast requires rootLayout's parent to be a LinearLayout. Only the first row gets a
		// 10dp top margin. Other rows are reset to 0, so a reused first-row view does not carry
		// the gap further down.
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) rootLayout
				.getLayoutParams();
		if (position == 0) {
			p.topMargin = AppsPxUtil.dip2px(context, 10);
		} else {
			p.topMargin = 0;
		}
		this.rootLayout.setLayoutParams(p);
    	return convertView;
	}

	/**
	 * Stays null until setListener is called. Every click handler checks it before using it.
	 */
	private JLOrderListViewAdapterListener listener;
	
	/**
	 * didClickItem and didClickAffirmTake receive the whole item map, while
	 * didClickQueryTransport receives only the order article.
	 */
	public interface JLOrderListViewAdapterListener {
		void didClickItem(JLOrderListViewAdapter orderListViewAdapter, Map<String, Object> itemData);
		void didClickQueryTransport(JLOrderListViewAdapter orderListViewAdapter, AppsArticle article);
		void didClickAffirmTake(JLOrderListViewAdapter orderListViewAdapter, Map<String, Object> itemData);
	}
	
	public void setListener(JLOrderListViewAdapterListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Holds one row's views, found once when the row is inflated.
	 */
	static class JLOrderListViewAdapterHolder {
		AppsCacheImageView productImageView;
		TextView titleTextView;
		TextView priceTextView;
		TextView countTextView;
		TextView typeTextView;
		TextView orderNumTextView;
		TextView orderTimeTextView;
		TextView orderStatusTextView;
		Button queryButton;
		Button affirmButton;
		LinearLayout rootLayout;
	}
	
}
