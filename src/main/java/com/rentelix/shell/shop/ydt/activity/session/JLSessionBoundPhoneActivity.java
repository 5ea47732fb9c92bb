/*
 * Binds a phone number to the current member in two steps. First the user asks for an SMS code;
 * only after the send succeeds does a 60-second countdown lock the code button. Then the user
 * submits phone and code, and the server checks them; on success a second request writes the phone
 * to the member record. After that the screen finishes with RESULT_OK. All three requests share
 * the inherited httpRequest, and each is skipped while that object reports it is loading. The
 * countdown state lives in count, is changed by doUpdate, and is shown by handler.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.util.HashMap;
import java.util.Map;

public class JLSessionBoundPhoneActivity extends AppsRootActivity {
	
	private EditText phoneEditText;
	private EditText codeEditText;
	private Button codeButton;
	private Button boundButton;
	
	// 倒计时剩余秒数
	private int count=60;
	// 定时器
	final Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	// The "Ns" text is always written first, and at zero it is replaced at once. For
	    	// example, count 1 becomes 0 in doUpdate, shows "0s", then becomes "发送验证码", and the
	    	// updates are stopped.
	    	codeButton.setText(count + "s");
	    	if (count == 0) {
	    		codeButton.setText("发送验证码");
	    		codeButton.setEnabled(true);
	    		codeButton.setClickable(true);
	    		startUpdate(false, 0, 0);
	    	}
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_bound_phone);
		setNavigationBarTitle("手机绑定");
		initBackListener(false);
		
		// Views must be looked up before initListener attaches click handlers to the two buttons.
		initView();
		initListener();
	}
	
	private void initView() {
		phoneEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.phoneEditText);
		codeEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.codeEditText);
		codeButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.codeButton);
		boundButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.boundButton);
	}
	
	private void initListener() {
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View view) {
				// Called on every tap of either button before the tap is dispatched.
				AppsCommonUtil.disableViewForAWhile(view, 500);
				
				if (view == codeButton) {
					codeSubmit();
				}
				else if (view == boundButton) {
					boundSubmit();
				}
			}
		};
		codeButton.setOnClickListener(listener);
		boundButton.setOnClickListener(listener);
	}
	
	/**
	 * Both failed checks only show a toast and send nothing.
	 */
	public void codeSubmit() {
		String phone = phoneEditText.getText().toString();
		if (AppsCommonUtil.stringIsEmpty(phone))
			AppsToast.toast(JLSessionBoundPhoneActivity.this, "请填写手机号码");
		else if (!AppsCommonUtil.matchPhone(phone))
			AppsToast.toast(JLSessionBoundPhoneActivity.this, "手机号码格式不正确"); 
		else {
			AppsCommonUtil.hideKeyboard(this, phoneEditText.getWindowToken());
			// Resets count and re-enables the button before sending. A new countdown starts only
			// once requestCode sees status 1.
			stopCount();
			requestCode(phone);
		}
	}
	
	/**
	 * The checks run in order and stop at the first failure, so at most one toast appears. Both
	 * values are trimmed first.
	 */
	public void boundSubmit() {
		String phone = phoneEditText.getText().toString().trim();
		String code = codeEditText.getText().toString().trim();
		
		if (AppsCommonUtil.stringIsEmpty(phone))
			AppsToast.toast(JLSessionBoundPhoneActivity.this, "请填写手机号码");
		else if (!AppsCommonUtil.matchPhone(phone))
			AppsToast.toast(JLSessionBoundPhoneActivity.this, "手机号码格式不正确"); 
		else if (AppsCommonUtil.stringIsEmpty(code))
			AppsToast.toast(JLSessionBoundPhoneActivity.this, "请填写短信验证码");
		else {
			AppsCommonUtil.hideKeyboard(this, phoneEditText.getWindowToken());
			AppsCommonUtil.hideKeyboard(this, codeEditText.getWindowToken());
			submit(phone,code);
		}
	}
	
	/**
	 * Verifies the code with type "2", the phone, the code and the member id. The loading shown
	 * here is deliberately left open on status 1, because updatePhone continues the same flow.
	 */
	private void submit(final String phone, String code) {
		if (!httpRequest.isLoading()) 
		{
			showLoading2(this, "注册中...");
			
			Map<String,String> params = new HashMap<String,String>();
			params.put("type", "2");
			params.put("sendUserName", phone);
			params.put("vaildCode", code);
			params.put("userId", AppsSessionCenter.getCurrentMemberId(this));

			httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
				
				@Override
				public void httpRequestDidFinish(AppsHttpRequest request, String action, String json, String key) {
					// The JSON is parsed in the background callback, and the parsed article
					// arrives as callbackData in the foreground callback, where the UI is updated.
					AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
						@Override
						public Object callback() {
							//解析Json
							AppsArticle retArticle = AppsArticle.toAppsArticle(json);
							return retArticle;
						}
					}, new AppsSynCallback.ForegroundCallback() {
						@Override
						public void callback(Object callbackData) {
							try {
								if (callbackData != null) {
									AppsArticle retArticle = (AppsArticle)callbackData;
									int status = AppsCommonUtil.objToInt(retArticle.getStatus());
									// 1 means verified and the flow goes on to updatePhone. 2 is a
									// wrong code and 3 is a phone already bound. Any other value,
									// or a null parse, is shown as a general failure.
									if (status == 1) {
										//验证通过，更新绑定手机
										updatePhone(phone);
									}
									else if (status == 2) {
										//验证码不正确
										stopLoading2();
										AppsToast.toast(JLSessionBoundPhoneActivity.this, Toast.LENGTH_SHORT, "验证码不正确");
									}
									else if (status == 3) {
										//手机号码已绑定
										stopLoading2();
										AppsToast.toast(JLSessionBoundPhoneActivity.this, Toast.LENGTH_SHORT, "该手机已被绑定");
									}
									else {
										stopLoading2();
										AppsToast.toast(JLSessionBoundPhoneActivity.this, Toast.LENGTH_SHORT, "绑定失败,请重试");
									}
								} else {
									stopLoading2();
									AppsToast.toast(JLSessionBoundPhoneActivity.this, Toast.LENGTH_SHORT, "绑定失败,请重试");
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
					AppsToast.toast(JLSessionBoundPhoneActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
				}	
			}, "muser/mvaildCode.action", params, "muser/mvaildCode.action");
		}
	}
	
	/**
	 * Asks the server to send an SMS code. The countdown starts only when the reply status is 1.
	 */
	public void requestCode(String phone) {
		if (!httpRequest.isLoading()) 
		{
			showLoading2(this, "发送中...");
			
			Map<String,String> params = new HashMap<String,String>();
			params.put("phone", phone);
			
			httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
				
				@Override
				public void httpRequestDidFinish(AppsHttpRequest request, String action, String json, String key) {
					AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
						@Override
						public Object callback() {
							//解析Json
							AppsArticle retArticle = AppsArticle.toAppsArticle(json);
							return retArticle;
						}
					}, new AppsSynCallback.ForegroundCallback() {
						@Override
						public void callback(Object callbackData) {
							// The loading is closed at both the start and the end of the callback.
							stopLoading2();
							try {
								if (callbackData != null) {
									AppsArticle retArticle = (AppsArticle)callbackData;
									int status = AppsCommonUtil.objToInt(retArticle.getStatus());
									if (status == 1) {
										//发送成功
										showAlert("发送成功，请留意手机收到的短信验证码","确定");
										startCount();
									}
									else {
										AppsToast.toast(JLSessionBoundPhoneActivity.this, Toast.LENGTH_SHORT, "发送失败,请重试");
									}
								} else {
									AppsToast.toast(JLSessionBoundPhoneActivity.this, Toast.LENGTH_SHORT, "发送失败,请重试");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							stopLoading2();
						}
					});
				}
				
				@Override
				public void httpRequestDidFail(AppsHttpRequest request, String action, String key) {
					stopLoading2(); 
					AppsToast.toast(JLSessionBoundPhoneActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
				}	
			}, "muser/sendVailCode.action", params, "muser/sendVailCode.action");
		}
	}
	
	/**
	 * Writes the verified phone to the member record. It opens no loading of its own; it closes
	 * the one submit opened, but only on failure.
	 */
	public void updatePhone(String phone) {
		if (!httpRequest.isLoading()) 
		{
			Map<String,String> params = new HashMap<String,String>();
			params.put("phone", phone);
			params.put("id", AppsSessionCenter.getCurrentMemberId(this));
			
			httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
				
				@Override
				public void httpRequestDidFinish(AppsHttpRequest request, String action, String json, String key) {
					AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
						@Override
						public Object callback() {
							//解析Json
							AppsArticle retArticle = AppsArticle.toAppsArticle(json);
							return retArticle;
						}
					}, new AppsSynCallback.ForegroundCallback() {
						@Override
						public void callback(Object callbackData) {
							try {
								if (callbackData != null) {
									AppsArticle retArticle = (AppsArticle)callbackData;
									int status = AppsCommonUtil.objToInt(retArticle.getStatus());
									if (status == 1) {
										//修改成功
										AppsToast.toast(JLSessionBoundPhoneActivity.this, Toast.LENGTH_SHORT, "绑定手机成功");
										
										// On success, the activity stays open 500 ms after the
										// toast, then returns RESULT_OK with its original intent.
										new Handler().postDelayed(new Runnable() {
							
											@Override
											public void run() {
												setResult(RESULT_OK, getIntent());
												finish();
											}
										}, 500);
									}
									else {
										stopLoading2();
										AppsToast.toast(JLSessionBoundPhoneActivity.this, Toast.LENGTH_SHORT, "绑定失败,请重试");
									}
								} else {
									stopLoading2();
									AppsToast.toast(JLSessionBoundPhoneActivity.this, Toast.LENGTH_SHORT, "绑定失败,请重试");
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
					AppsToast.toast(JLSessionBoundPhoneActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
				}	
			}, "muser/mupdate.action", params, "muser/mupdate.action");
		}
	}
	
	/**
	 * Each call lowers count by one and posts to handler.
	 */
	@Override
	public void doUpdate() {
		count--;
		handler.sendMessage(new Message());
	}
	
	/**
	 * The button is disabled and "60s" is shown at once, so the first label appears before the
	 * first 1000 ms tick.
	 */
	public void startCount(){
		codeButton.setEnabled(false);
		codeButton.setClickable(false);
		
		count = 60;
		startUpdate(true, 1000, 1000);
		codeButton.setText(count + "s");
	}
	
	/**
	 * Restores the idle state: count back to 60, original label, button enabled, and updates
	 * stopped.
	 */
	public void stopCount() {
		count = 60;
		codeButton.setText("发送验证码");
		codeButton.setEnabled(true);
		codeButton.setClickable(true);
		startUpdate(false, 0, 0);
	}
}
