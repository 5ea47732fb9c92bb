/*
 * Redeems a product exchange code. A tap on submit first checks the code on the server. If the
 * server reports status 1, it fetches the products tied to that code. It then opens the order
 * confirmation screen with them as a one-each list. Both requests share the inherited httpRequest
 * and skip the call while it reports loading.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import apps.activity.base.AppsRootActivity;
import apps.common.AppsSessionCenter;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.views.AppsToast;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.order.JLOrderAffirmActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JLSessionRechargeActivity extends AppsRootActivity implements View.OnClickListener {

	private EditText inputEditText;
	private Button submitButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_recharge);
		setNavigationBarTitle("商品兑换");
		initBackListener(false);
		initView();
	}

	private void initView() {
		inputEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.inputEditText);
		submitButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.submitButton,this);
	}
	
	@Override
	public void onClick(View v) {
		// The button is disabled for 1000 ms after any tap to stop repeat submissions.
		AppsCommonUtil.disableViewForAWhile(v, 1000);
		if (v == submitButton) {
			String code = inputEditText.getText().toString();
			// The code is checked for emptiness without trimming, so a code of only spaces is sent
			// to the server.
			if (AppsCommonUtil.stringIsEmpty(code)) {
				AppsToast.toast(this, "请输入商品兑换码");
			}else {
				AppsCommonUtil.hideKeyboard(this, inputEditText.getApplicationWindowToken());
				checkCode(code);
			}
		}
	}
	
	/**
	 * Runs only after checkCode gets status 1. It reads the product list from
	 * result["list"]["pageList"]. A response missing either level throws inside the try, so
	 * nothing opens, but the loading indicator is still stopped.
	 */
	public void getProducts(final String code){
		if (!httpRequest.isLoading()) {
			showLoading2(this, "加载中...");
			
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("userId", AppsSessionCenter.getCurrentMemberId(this));
			parameters.put("goodCode", code);
			
			httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
				
				@Override
				public void httpRequestDidFinish(AppsHttpRequest request, String action, String json,String key) {
					
					AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
						
						@Override
						public Object callback() {
							Map<String, Object> responseObject = AppsArticle.toPageList(json);
							return responseObject;
						}
					}, new AppsSynCallback.ForegroundCallback() {
						
						@SuppressWarnings("unchecked")
						@Override
						public void callback(Object object) {
							try {
								if (object != null) {
									Map<String, Object> result = (Map<String, Object>) object;
									List<AppsArticle> articleList = (List<AppsArticle>) ((Map<String, Object>) result.get("list")).get("pageList");
									toOrder(articleList);
								}else {
									AppsToast.toast(JLSessionRechargeActivity.this, Toast.LENGTH_SHORT, "提交失败");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Placed after the try, so the loading indicator stops on success, on
							// a null parse and on a caught exception.
							stopLoading2();
						}
					});
					
				}
				
				@Override
				public void httpRequestDidFail(AppsHttpRequest request, String action, String key) {
					stopLoading2();
					AppsToast.toast(JLSessionRechargeActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
				}
			}, "product/mlist.action", parameters, "product/mlist.action");
		}
	}
	
	@SuppressWarnings("serial")
	public void toOrder(List<AppsArticle> articleList) {
		if (articleList !=null) {
			List<AppsArticle> listCar = new ArrayList<AppsArticle>();
			for (int i = 0; i < articleList.size(); i++) {
				AppsArticle productARticle = articleList.get(i);
				// This changes the article objects in the caller's list instead of copying them.
				productARticle.setProductId(productARticle.getId());
				productARticle.setProductName(productARticle.getTitle());
				productARticle.setProductPic(productARticle.getPic());
				productARticle.setAmount("1");
				listCar.add(productARticle);
			}
			Intent intent = new Intent(this, JLOrderAffirmActivity.class);
			// The cast is safe because listCar is an ArrayList; JLOrderAffirmActivity reads it
			// under the "exchange" key.
			intent.putExtra("exchange", (Serializable) listCar);
			startActivity(intent);
		}
	}

	public void checkCode(final String code){
		if (!httpRequest.isLoading()) {
			showLoading2(this, "加载中...");
			
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("userId", AppsSessionCenter.getCurrentMemberId(this));
			parameters.put("goodCode", code);
			
			httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
				
				@Override
				public void httpRequestDidFinish(AppsHttpRequest request, String action, String json,String key) {
					
					AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
						
						@Override
						public Object callback() {
							AppsArticle responseObject = AppsArticle.toAppsArticle(json);
							return responseObject;
						}
					}, new AppsSynCallback.ForegroundCallback() {
						
						@Override
						public void callback(Object object) {
							// Stopped before the status is handled, so the loading dialog is
							// closed when getProducts starts its own.
							stopLoading2();
							try {
								if (object != null) {
									AppsArticle article = (AppsArticle) object;
									int status = AppsCommonUtil.objToInt(article.getStatus());
									// Server statuses: 1 means the code is valid and goes on to
									// fetching products, 2 means the code does not exist, 3 means
									// it was already redeemed, and anything else shows a generic
									// retry message.
									if (status == 1) {
										getProducts(code);
									} else if (status == 2) {
										AppsToast.toast(JLSessionRechargeActivity.this, Toast.LENGTH_SHORT, "该兑换码不存在");
									} else if (status == 3) {
										AppsToast.toast(JLSessionRechargeActivity.this, Toast.LENGTH_SHORT, "该兑换码已被兑换");
									}else {
										AppsToast.toast(JLSessionRechargeActivity.this, Toast.LENGTH_SHORT, "提交失败，请重试");
									}
								}else {
									AppsToast.toast(JLSessionRechargeActivity.this, Toast.LENGTH_SHORT, "提交失败，请重试");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					
				}
				
				@Override
				public void httpRequestDidFail(AppsHttpRequest request, String action, String key) {
					stopLoading2();
					AppsToast.toast(JLSessionRechargeActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
				}
			}, "product/checkGoodCode.action", parameters, "product/checkGoodCode.action");
		}
	}
}
