/*
 * Renders the rows of a session income list, where row 0 is a summary and every other row is one
 * member's sales. getView either inflates a new cell or reuses a recycled one. It then fetches the
 * child views from a holder, and switches between two layouts depending on the position. The
 * summary row adds up the order counts and pay amounts of every item in dataSource, while the
 * other rows read only their own article.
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

public class JLSessionIncomeAdapter extends AppsBaseAdapter {
	

	public JLSessionIncomeAdapter(Context context, int textViewResourceId,
			List objects) {
		super(context, textViewResourceId, objects);
	}

	public JLSessionIncomeAdapter(Context context, int androidLayoutId, int textViewResourceId, List objects){
		super(context, androidLayoutId, textViewResourceId,objects);
	}

	public JLSessionIncomeAdapter(Context context, int androidLayoutId, int textViewResourceId, List objects, View footerView){
		super(context, androidLayoutId, textViewResourceId,objects,footerView);
	}


	/**
	 * Caches the child views of one inflated cell. It is attached with setTag, so findViewById
	 * runs only when a cell is first inflated and not each time it is recycled.
	 */
	static class JLSessionIncomeAdapterHolder{
		LinearLayout layout1;
		LinearLayout layout2;
		TextView totalCountTextView;
		TextView totalPriceTextView;
		
		TextView accountTextView;
		TextView paramTextView;
	}

	private LinearLayout layout1;
	private LinearLayout layout2;
	private TextView totalCountTextView;
	private TextView totalPriceTextView;
	private TextView accountTextView;
	private TextView paramTextView;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
        JLSessionIncomeAdapterHolder holder;
        // A null convertView means there is no recycled cell, so a new one is inflated and its
        // holder is built. Otherwise the holder stored in the tag is reused.
        if (convertView == null) {
            holder=new JLSessionIncomeAdapterHolder();
        	LayoutInflater inflater = LayoutInflater.from(context);

            convertView = inflater.inflate(R.layout.adapter_session_income_list_cell, null);
            
            holder.layout1 = (LinearLayout) convertView.findViewById(R.id.layout1);
            holder.layout2 = (LinearLayout) convertView.findViewById(R.id.layout2);
            
            holder.totalCountTextView = (TextView) convertView.findViewById(R.id.totalCountTextView);
            holder.totalPriceTextView = (TextView) convertView.findViewById(R.id.totalPriceTextView);

            holder.accountTextView = (TextView) convertView.findViewById(R.id.accountTextView);
            holder.paramTextView = (TextView) convertView.findViewById(R.id.paramTextView);
            
            convertView.setTag(holder);
        }else{
        	holder = (JLSessionIncomeAdapterHolder) convertView.getTag();
        }
        
        layout1 = holder.layout1; 

        layout2 = holder.layout2;
        
        totalCountTextView = holder.totalCountTextView; 
        totalPriceTextView = holder.totalPriceTextView; 
        
        accountTextView = holder.accountTextView; 
        paramTextView = holder.paramTextView; 
        
        // Always prints two decimals and at least one integer digit, e.g. 0 becomes "0.00" and
        // 1234.5 becomes "1234.50".
        DecimalFormat df = new DecimalFormat("######0.00");
        
        AppsArticle article = dataSource.get(position);
        
        // The first row shows the totals over all items
        if(position == 0){
        	layout1.setVisibility(View.VISIBLE);
        	layout2.setVisibility(View.GONE);
        	// The loop includes the item at index 0, so that item's own data is never shown as a
        	// separate row. Values that cannot be parsed count as 0, e.g. pay amounts "12.5", "7"
        	// and null give "19.50元".
        	double totailMoney = 0.00;
        	int totailCount = 0;
        	for (int i = 0; i < dataSource.size(); i++) {
				AppsArticle item = dataSource.get(i);
    			totailMoney += AppsCommonUtil.objToDouble(item.getPayMoneyCount(),0.00);
    			totailCount += AppsCommonUtil.objToInt(item.getOrderCount(),0);
			}
        	totalCountTextView.setText(totailCount + "单");
        	totalPriceTextView.setText(df.format(totailMoney) + "元");
        	
        	// The summary row returns early, so the single-member branch below never runs for
        	// position 0.
        	return convertView;
        }else{
            
            layout2.setVisibility(View.VISIBLE);
            layout1.setVisibility(View.GONE);

        	StringBuilder accountBui = new StringBuilder();
        	// Shows the phone number when it is non-empty and falls back to the email otherwise.
        	accountBui.append("会员：").append(AppsCommonUtil.stringIsEmpty(article.getPhone()) ? article.getEmail() : article.getPhone() );
        	accountTextView.setText(accountBui.toString());
        	
        	// The order count is inserted as the raw object, while the amount is parsed and
        	// formatted, defaulting to 0.00.
        	paramTextView.setText("销售量：" + article.getOrderCount() + "单" + "          销售额：" + df.format(AppsCommonUtil.objToDouble(article.getPayMoneyCount(),0.00)) + "元");
        	
        	
        }
		

        return convertView;
    }


}
