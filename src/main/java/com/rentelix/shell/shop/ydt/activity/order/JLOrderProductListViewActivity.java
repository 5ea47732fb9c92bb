/*
 * Lists the products of one order and lets the user rate any product not yet rated. The product
 * list and order number arrive as intent extras. Tapping an unrated product starts
 * JLCommentEditActivity for a result, and a successful result marks that product rated, redraws
 * the rows and broadcasts its product id. commentProduct links the tap to that result, so it is
 * saved as a row index across recreation.
 */
package com.rentelix.shell.shop.ydt.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import apps.activity.base.AppsRootActivity;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsUIFactory;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.comment.JLCommentEditActivity;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class JLOrderProductListViewActivity extends AppsRootActivity {

	private PullToRefreshListView productListView = null;
	private JLOrderProductListViewAdapter adapter = null;
	private List<AppsArticle> productList = new ArrayList<AppsArticle>();
	/**
	 * The product last tapped; it is the one marked rated when the comment screen returns.
	 */
	private AppsArticle commentProduct = null;
	private String orderNum = "";
	
	/**
	 * 生命周期
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_product_list);
		
		if(getIntent().getExtras() != null) {
			//获取传递过来的商品列表
			if(getIntent().getExtras().get("productList") != null) {
				// The rows come only from this extra, cast to a list of articles; nothing is
				// fetched from the network.
				productList.addAll((List<AppsArticle>) getIntent().getExtras().get("productList"));			
			}
			//获取传递过来的订单编号
			if(getIntent().getExtras().get("orderNum") != null) {
				orderNum = (String) getIntent().getExtras().get("orderNum");
			}
		}
		// After a recreation the product being rated is found again by its row.
		if(savedInstanceState != null && savedInstanceState.getInt("commentIndex", -1) >= 0) {
			// The list was just rebuilt from the same intent extras, so the saved index picks the
			// same row as before.
			commentProduct = productList.get(savedInstanceState.getInt("commentIndex"));
		}
		
		//头部
		setNavigationBarTitle("订单产品");	
		initBackListener(false);
		
		//初始化界面
		initView();
		//监听事件
		initListener();
		
	}
	
	/**
	 * 生命周期
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// indexOf gives -1 when commentProduct is null and the list holds no null entry; onCreate
		// skips restoring for any negative index.
		outState.putInt("commentIndex", productList.indexOf(commentProduct));
	}
	
	/**
	 * 界面元素
	 */
	private void initView() {
		if(adapter == null) adapter = new JLOrderProductListViewAdapter(this, 0, 0, productList);
		
		productListView = (PullToRefreshListView) AppsUIFactory.defaultFactory().findViewById(this, R.id.productListView);
		productListView.setPullLoadEnabled(true);
		// Pull-down is off and pull-up is on, but both listener methods below are empty, so a pull
		// loads nothing.
		productListView.setPullRefreshEnabled(false);
		productListView.setScrollLoadEnabled(false);
		productListView.getRefreshableView().setCacheColorHint(Color.parseColor("#F2F2F2"));
		productListView.getRefreshableView().setDivider(null);
		productListView.getRefreshableView().setDividerHeight(0);
		productListView.getRefreshableView().setAdapter(adapter);
		//禁用渐变滚动效果
		productListView.getRefreshableView().setFadingEdgeLength(0);
		//设置尾页
		productListView.setIsLastPage(isLastPage());
		//适配器通知
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 监听事件
	 */
	private void initListener(){
		//产品列表
		productListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		//列表事件
		productListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tap position is used directly as the index into productList.
				AppsArticle product = productList.get(position);
				commentProduct = product;
				// isComment 0 means not yet rated; 1111 is the request code onActivityResult
				// checks for.
				if(AppsCommonUtil.objToInt(product.getIsComment()) == 0) {
					Intent intent = new Intent(JLOrderProductListViewActivity.this, JLCommentEditActivity.class);
					intent.putExtra("productId", product.getProductId());
					intent.putExtra("orderNum", orderNum);
					startActivityForResult(intent, 1111);
				}else {
					showAlert("您已评论过此商品", "确定");
				}
			}
		});
	}
	
	/**
	 * 评论返回结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Both checks are needed: a cancelled comment screen returns another result code and
		// leaves the product unrated.
		if(resultCode == Activity.RESULT_OK && requestCode == 1111){
			//修改数据
			commentProduct.setIsComment("1");
			// The redraw switches the row to the rated text because the adapter reads isComment on
			// every bind; a later tap on this product shows the alert.
			adapter.notifyDataSetChanged();
			//发布广播刷新我的评论列表页面
			Intent intent = new Intent("RECEIVE_COMMENT_PRODUCT_SUCCESS_NOTIFICATION");
			intent.putExtra("productId", commentProduct.getProductId());
			// The broadcast carries the rated product's id to any receiver registered for this
			// action.
			sendBroadcast(intent);
		}
	}
}
