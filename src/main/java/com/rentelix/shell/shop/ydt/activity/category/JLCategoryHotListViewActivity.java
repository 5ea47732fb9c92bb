/*
 * Shows the hot category list handed over in the intent, with pull-to-refresh and scroll loading
 * both turned off. The list arrives in the "hotList" extra and is added in onCreate to hotList,
 * the list the adapter is built with in initView. Tapping an entry opens the product list for it,
 * except for entries flagged as parent columns, which ignore taps.
 */
package com.rentelix.shell.shop.ydt.activity.category;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import apps.activity.base.AppsRootActivity;
import apps.utility.AppsLog;
import apps.utility.AppsUIFactory;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.product.JLProductListViewActivity;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class JLCategoryHotListViewActivity extends AppsRootActivity {

    private PullToRefreshListView categoryListView;
    private JLCategoryHotListViewAdapter adapter;
    
    private List<AppsArticle> hotList = new ArrayList<AppsArticle>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_category_hot_list);
        setNavigationBarTitle("热门品牌");
        
        // Without the extra, hotList stays empty and the list shows no rows.
        if(getIntent().getExtras() != null && getIntent().getExtras().get("hotList") != null){
        	
        	hotList.addAll((List<AppsArticle>)getIntent().getExtras().getSerializable("hotList"));
        }
        
        initBackListener(false);
        
        initView();
        initListener();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initView() {
    	
    	if(adapter == null){
    		
            adapter = new JLCategoryHotListViewAdapter(this,0,0,hotList);
		}
    	
        categoryListView = (PullToRefreshListView)AppsUIFactory.defaultFactory().findViewById(this, R.id.category_list_view);
        categoryListView.setScrollLoadEnabled(false);
        categoryListView.setPullRefreshEnabled(false);
        categoryListView.getRefreshableView().setCacheColorHint(Color.parseColor("#F2F2F2"));
        categoryListView.getRefreshableView().setDivider(null);
        categoryListView.getRefreshableView().setDividerHeight(0);
        categoryListView.getRefreshableView().setAdapter(adapter);
        categoryListView.getRefreshableView().setFadingEdgeLength(0);
        categoryListView.setIsLastPage(isLastPage());
        AppsLog.e("hotList", "|"+hotList.toString());
        adapter.notifyDataSetChanged();
    }

    private void initListener() {
        
        categoryListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Positions index hotList directly; entries that the category tab flagged as hot
				// top-level categories do nothing, while the rest open the product list with
				// filter set to 1.
				AppsArticle article = hotList.get(position);
				
				if(!article.isParentColumn()){
					
					Intent intent = new Intent(JLCategoryHotListViewActivity.this, JLProductListViewActivity.class);
					intent.putExtra("filter", 1);
					intent.putExtra("parentArticle", article);
					startActivity(intent);
				}
			}
        });
    }
}
