/*
 * Binds every row of a shopping cart list from one layout that holds three sections: the header
 * section at position 0, the footer section at the last position and an item section everywhere
 * else. Selection lives in selectMap, keyed by product id; the adapter only reads it, and the
 * owner fills it through the map returned by getSelectMap. Each header or footer bind recomputes
 * its piece count or money total from the whole dataSource and selectMap, so the owner must call
 * notifyDataSetChanged after changing either. Taps reach the JLCartListViewItemListener set with
 * setListener through a click listener built on each bind.
 */
package com.rentelix.shell.shop.ydt.activity.cart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.adapter.AppsBaseAdapter;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsLog;
import apps.views.AppsCacheImageView;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JLCartListViewAdapter extends AppsBaseAdapter {
	
    /**
     * Caches the views found in a freshly inflated row, so a recycled row read back through its
     * tag skips the findViewById lookups.
     */
    static class JLCartListViewAdapterHolder {
    	
        RelativeLayout itemLayout;
        RelativeLayout topLayout;
        RelativeLayout bottomLayout;
        
        Button allSelectButton;
        Button itemSelectButton;
        Button deleteButton;
        Button settleButton;
        
        AppsCacheImageView productImageView;
        TextView titleTextView;
        TextView priceTextView;
        TextView countTextView;
        LinearLayout countLayout;
        
        TextView amountTextView;
        TextView totalTextView;
    }
    
    //-------------------------------dataModel and Listener----------------------------------------
    private JLCartListViewItemListener listener;
    
    public void setListener(JLCartListViewItemListener listener) {
		this.listener = listener;
	}
    
    /**
     * Receives every tap from the rows; the per-entry callbacks get the entry bound to the tapped
     * row, while select-all and settle only get the adapter.
     */
    public static interface JLCartListViewItemListener {
    	
    	public void didClickSelectAll(JLCartListViewAdapter adapter);
    	public void didClickSelect(JLCartListViewAdapter adapter,AppsArticle item);
    	public void didClickDelete(JLCartListViewAdapter adapter,AppsArticle item);
    	public void didClickChangeCount(JLCartListViewAdapter adapter,AppsArticle item);
    	public void didClickItemt(JLCartListViewAdapter adapter,AppsArticle item);
    	public void didClickSettle(JLCartListViewAdapter adapter);
    }
    
    public JLCartListViewAdapter(Context context, int resource,int textViewResourceId, List dataSource) {
		super(context, resource, textViewResourceId, dataSource);
    }

    public JLCartListViewAdapter(Context context, int resource,int textViewResourceId, List dataSource, View defaultView) {
        super(context, resource, textViewResourceId, dataSource, defaultView);
    }

    public JLCartListViewAdapter(Context context, int textViewResourceId, List dataSource) {
        super(context, textViewResourceId, dataSource);
    }
    
    /**
     * An entry counts as selected whenever its product id maps to a non-null value here; this map
     * is the only selection state the rows are drawn from.
     */
    private Map<String,AppsArticle> selectMap = new HashMap<String, AppsArticle>();
    
    /**
     * Recomputed while binding position 0: true when at least one entry in dataSource has its
     * product id in selectMap.
     */
    private boolean hasSelect = false;
    
    /**
     * Summed from scratch while position 0 or the last position is bound, so the footer's total is
     * right even when the header row is scrolled away and not rebound.
     */
    private double totalMoney = 0;
    
    /**
     * The adapter only ever clears this, while binding position 0 when any entry is missing from
     * selectMap; setting it back to true is left to setSelectAll.
     */
    private boolean selectAll = false;
    
    public Map<String, AppsArticle> getSelectMap() {
		return selectMap;
	}

	public boolean isHasSelect() {
		return hasSelect;
	}

	public void setHasSelect(boolean hasSelect) {
		this.hasSelect = hasSelect;
	}

	public boolean isSelectAll() {
		return selectAll;
	}

	public void setSelectAll(boolean selectAll) {
		this.selectAll = selectAll;
	}

	//-------------------------------getView and OnClick-------------------------------------------
	private RelativeLayout topLayout;
	/**
	 * Together with topLayout, these point at the views of the row currently being bound; every
	 * getView call overwrites them from the holder, so they only hold meaning inside that call.
	 */
	private RelativeLayout itemLayout;
	private RelativeLayout bottomLayout;
	
    private Button allSelectButton;
    private Button itemSelectButton;
    private Button deleteButton;
    private Button settleButton;
    
    private AppsCacheImageView productImageView;
    private TextView titleTextView;
    private TextView priceTextView;
    private TextView countTextView;
    private LinearLayout countLayout;
    
    private TextView amountTextView;
    private TextView totalTextView;
    
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final JLCartListViewAdapterHolder holder;
		
		// A null convertView means there is no row to recycle: inflate one, look up its views once
		// and store the holder as the tag that the else branch reads back.
		if (convertView == null) {
			
    		holder = new JLCartListViewAdapterHolder();
    		
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.adapter_cart_list_cell, null);
			
			holder.topLayout = (RelativeLayout) convertView.findViewById(R.id.topLayout);
			holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.itemLayout);
			holder.bottomLayout = (RelativeLayout) convertView.findViewById(R.id.bottomLayout);
			
			holder.allSelectButton = (Button) convertView.findViewById(R.id.allSelectButton);
            holder.itemSelectButton = (Button) convertView.findViewById(R.id.itemSelectButton);
            holder.settleButton = (Button) convertView.findViewById(R.id.settleButton);
            holder.deleteButton =  (Button) convertView.findViewById(R.id.deleteButton);
			
            holder.productImageView = (AppsCacheImageView)convertView.findViewById(R.id.productImageView);
            holder.countTextView = (TextView)convertView.findViewById(R.id.countTextView);
            holder.titleTextView = (TextView)convertView.findViewById(R.id.titleTextView);
            holder.priceTextView = (TextView)convertView.findViewById(R.id.priceTextView);
            holder.amountTextView = (TextView)convertView.findViewById(R.id.amountTextView);
            holder.countLayout = (LinearLayout)convertView.findViewById(R.id.countLayout);
            
            holder.totalTextView = (TextView)convertView.findViewById(R.id.totalTextView);
            
            convertView.setTag(holder);
		}else{
			
			holder = (JLCartListViewAdapterHolder) convertView.getTag();
		}
		
		// Read before the section is chosen so the click listener below captures this row's entry,
		// for the header and footer rows too.
		final AppsArticle article = dataSource.get(position);
		
		topLayout = holder.topLayout;
		itemLayout = holder.itemLayout;
		bottomLayout = holder.bottomLayout;
    	
        allSelectButton = holder.allSelectButton;
        itemSelectButton = holder.itemSelectButton;
        
        deleteButton = holder.deleteButton;
        settleButton = holder.settleButton;
        
        productImageView = holder.productImageView;
        countTextView = holder.countTextView;
        titleTextView = holder.titleTextView;
        priceTextView = holder.priceTextView;
        amountTextView = holder.amountTextView;
        countLayout = holder.countLayout;
        
        totalTextView = holder.totalTextView;
        
        //统显顶部数量布局
        if(position == 0){
        	
        	// Position 0 is tested first, so when dataSource holds a single entry the header wins
        	// and the footer is never shown.
        	topLayout.setVisibility(View.VISIBLE);
        	
        	itemLayout.setVisibility(View.GONE);
        	bottomLayout.setVisibility(View.GONE);
        	
        	// The count and both flags are rebuilt on every header bind: an entry missing from
        	// selectMap clears selectAll, while one present sets hasSelect and adds its amount to
        	// the count and amount times market price to totalMoney.
        	int amcount = 0;
        	totalMoney = 0;
        	hasSelect = false;
        	
        	for (Object object : dataSource) {
        		
				AppsArticle itemArticle = (AppsArticle)object;
				
				if(selectMap.get(itemArticle.getProductId()) == null){
					
					selectAll = false;
				}else{
					
					hasSelect = true;
					
	        		amcount = amcount + AppsCommonUtil.objToInt(itemArticle.getAmount());
	        		
	        		AppsLog.e("amcount", "|"+amcount);
	        		
	        		int count = AppsCommonUtil.objToInt(itemArticle.getAmount());
	        		double price = AppsCommonUtil.objToDouble(itemArticle.getMarketPrice());
	        		// For example, an amount of 3 at a market price of 4.5 adds 3 to amcount and
	        		// 13.5 to totalMoney.
	        		double money = count*price;
	        		totalMoney = totalMoney + money;
				}
			}
        	
        	amountTextView.setText("共"+amcount+"件");
        	
        	// The select-all button turns red as soon as any entry is selected and stays grey
        	// while none is.
        	if(hasSelect){
        		
        		allSelectButton.setBackgroundResource(R.drawable.apps_base_cart_button_red_selector);
        		
        	}else{
        		
        		allSelectButton.setBackgroundResource(R.drawable.apps_base_cart_button_gary_selector);
        	}
        	
			//统显底部结算布局
        }else if(position == dataSource.size()-1){
        	
	        // At least one integer digit and exactly two decimals: 19.8 prints as 19.80 and 0
	        // prints as 0.00.
	        DecimalFormat df = new DecimalFormat("######0.00");  
        	
        	topLayout.setVisibility(View.GONE);
        	
        	itemLayout.setVisibility(View.GONE);
        	bottomLayout.setVisibility(View.VISIBLE);
        	
        	// Two selected entries, amount 2 at price 9.9 and amount 1 at price 5, give 19.8 + 5 =
        	// 24.8, shown as ￥24.80.
        	totalMoney = 0;
        	for (Object object : dataSource) {
        		AppsArticle itemArticle = (AppsArticle)object;
        		if(selectMap.get(itemArticle.getProductId()) != null){
        			totalMoney = totalMoney + AppsCommonUtil.objToInt(itemArticle.getAmount())*AppsCommonUtil.objToDouble(itemArticle.getMarketPrice());
        		}
        	}
        	totalTextView.setText("￥"+df.format(totalMoney));
        	
			//统显中间列表布局
        }else {
        	
        	topLayout.setVisibility(View.GONE);
        	
        	itemLayout.setVisibility(View.VISIBLE);
        	bottomLayout.setVisibility(View.GONE);
        	
        	// Only middle rows show per-entry data; the select button is red or grey depending on
        	// whether this entry's product id is in selectMap.
        	if(selectMap.get(article.getProductId()) != null){
    			
				itemSelectButton.setBackgroundResource(R.drawable.apps_base_cart_button_red_selector);
			}else{
				
    			itemSelectButton.setBackgroundResource(R.drawable.apps_base_cart_button_gary_selector);
			}
        	
        	titleTextView.setText(article.getProductName());
        	priceTextView.setText("￥"+article.getMarketPrice());
        	countTextView.setText(article.getAmount());
        	
        	productImageView.startLoadImage(article.getProductPic(), position, true);
        }
        
        // Rebuilt on every bind so it holds this position's entry; it dispatches on the tapped
        // view's id, and every branch does nothing while no listener is set.
        View.OnClickListener clickListener = new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View view) {
    			
    			int viewId = view.getId();
    			
    			if(viewId == R.id.allSelectButton){
    				
    				if(listener != null){
    					
    					listener.didClickSelectAll(JLCartListViewAdapter.this);
    				}
    				
    			}else if(viewId == R.id.itemSelectButton){
    				
    				if(listener != null){
    					
    					listener.didClickSelect(JLCartListViewAdapter.this,article);
    				}
    				
    			}else if(viewId == R.id.deleteButton){
    				
    				if(listener != null){
    					
    					listener.didClickDelete(JLCartListViewAdapter.this,article);
    				}
    				
    			}else if(viewId == R.id.countLayout){
    				
    				if(listener != null){
    					
    					listener.didClickChangeCount(JLCartListViewAdapter.this, article);
    				}
    				
    			}else if(viewId == R.id.itemLayout){
    				
    				if(listener != null){
    					
    					listener.didClickItemt(JLCartListViewAdapter.this, article);
    				}
    				
    			}else if(viewId == R.id.settleButton){
    				
    				if(listener != null){
    					
    					listener.didClickSettle(JLCartListViewAdapter.this);
    				}
    			}
    		}
    	};
    	
    	// All six views get the new listener whichever section is visible, so a recycled row never
    	// keeps a listener holding an entry from an earlier position.
    	allSelectButton.setOnClickListener(clickListener);
    	itemSelectButton.setOnClickListener(clickListener);
    	deleteButton.setOnClickListener(clickListener);
    	countLayout.setOnClickListener(clickListener);
    	itemLayout.setOnClickListener(clickListener);
    	settleButton.setOnClickListener(clickListener);
		return convertView;
	}
}
