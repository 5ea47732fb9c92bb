/*
 * Renders the sales list rows from dataSource, using one cell layout for two roles. Position 0
 * shows a summary of the order count and total paid amount over all other rows. Every other
 * position shows one order's item count, creation time and total. Views are looked up once per new
 * cell and kept in a holder stored as the cell's tag.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import apps.adapter.AppsBaseAdapter;
import apps.utility.AppsCommonUtil;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class JLSessionSalesAdapter extends AppsBaseAdapter {
	/**
	 * These point to the views of the row being bound and are reassigned from the holder on each
	 * getView call.
	 */
	private LinearLayout layout1,layout2;
	private TextView totalCountTextView,totalPriceTextView,paramTextView,totalTextView,timeTextView;

	public JLSessionSalesAdapter(Context context, int textViewResourceId,
                                 List objects) {
		super(context, textViewResourceId, objects);
	}

	public JLSessionSalesAdapter(Context context, int resource,
                                 int textViewResourceId, List objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public JLSessionSalesAdapter(Context context, int resource,
                                 int textViewResourceId, List objects, View listHeaderView) {
		super(context, resource, textViewResourceId, objects, listHeaderView);
	}

	static class JLSessionSalesAdapterHolder {
		LinearLayout layout1,layout2;
		TextView totalCountTextView,totalPriceTextView,paramTextView,totalTextView,timeTextView;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JLSessionSalesAdapterHolder holder;
		if (convertView == null) {
			holder = new JLSessionSalesAdapterHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(
					R.layout.adapter_session_sales_list_cell, null);
			holder.layout1 = (LinearLayout) convertView.findViewById(R.id.layout1);
			holder.layout2 = (LinearLayout) convertView.findViewById(R.id.layout2);
			holder.totalCountTextView = (TextView) convertView.findViewById(R.id.totalCountTextView);
			holder.totalPriceTextView = (TextView) convertView.findViewById(R.id.totalPriceTextView);
			holder.totalTextView = (TextView) convertView.findViewById(R.id.totalTextView);
			holder.paramTextView = (TextView) convertView.findViewById(R.id.paramTextView);
			holder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
			convertView.setTag(holder);
		} else
			holder = (JLSessionSalesAdapterHolder) convertView.getTag();

		layout1 = holder.layout1;
		layout2 = holder.layout2;
		totalCountTextView = holder.totalCountTextView;
		totalPriceTextView = holder.totalPriceTextView;
		paramTextView = holder.paramTextView;
		totalTextView = holder.totalTextView;
		timeTextView = holder.timeTextView;
		// Always two decimals, e.g. 12.5 formats as "12.50" and 0 as "0.00".
		DecimalFormat df = new DecimalFormat("######0.00");
		Map<String, Object> itemMap = dataSource.get(position);
		AppsArticle article = (AppsArticle) itemMap.get("article");
		List<AppsArticle> productList =  (List<AppsArticle>) itemMap.get("productList");
		// Position 0 is the empty placeholder map inserted by the activity, so its article and
		// productList are not used here.
		if(position == 0){
			layout1.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.GONE);
			double totailMoney = 0;
			// Starts at 1 to skip the placeholder; a missing or unparsable payMoney adds 0.
			for(int i = 1;i < dataSource.size();i++){
				AppsArticle itemArticle = (AppsArticle) dataSource.get(i).get("article");
				totailMoney += AppsCommonUtil.objToDouble(itemArticle.getPayMoney(), 0);
			}
			// The placeholder is subtracted, e.g. 4 entries show "3单"; only pages loaded so far
			// are counted.
			totalCountTextView.setText((dataSource.size() - 1) + "单");
			totalPriceTextView.setText(df.format(totailMoney)+"元");
		}else{
			int count = 0;
			// Adds each product's amount, with unparsable amounts counted as 0, e.g. amounts 2 and
			// 3 show 5 items.
			for(AppsArticle productItem : productList){
				count += AppsCommonUtil.objToInt(productItem.getAmount(),0);
			}
			layout2.setVisibility(View.VISIBLE);
			layout1.setVisibility(View.GONE);
			paramTextView.setText("商品数量：" + count+"件");
			timeTextView.setText("下单时间：" + article.getCreateDate());
			totalTextView.setText("订单总额：￥" + article.getPayMoney() + "元");
		}
		return convertView;
	}
}
