/*
 * Shows a login screen for a phone number or email plus a password, and posts the credentials with
 * device and location details to muser/login.action. On status 1 it stores the member id, type,
 * account, password and push id in AppsSessionCenter. It then initializes user data, broadcasts
 * login and message-refresh notifications, and finishes with RESULT_OK after a short delay. The
 * navigation bar's right button opens a filter picker with request 14, whose choice opens
 * registration with request 1000. A successful registration result also closes this screen.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import apps.activity.base.AppsRootActivity;
import apps.common.AppsApplication;
import apps.common.AppsSessionCenter;
import apps.filter.AppsBottomFilterActivity;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsDeviceUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsLocalConfig;
import apps.utility.AppsLog;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.views.AppsToast;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.HashMap;
import java.util.Map;

public class JLSessionLoginActivity extends AppsRootActivity{
	private EditText accountEditText;
	private EditText passwordEditText;
	private Button loginButton;
	private Button forgetButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_login);

		setNavigationBarTitle("登陆");
		initBackListener(false);
		initView();
		initListener();
	}

	private void initView() {
		accountEditText= AppsUIFactory.defaultFactory().findEditTextById(this, R.id.accountEditText);
		passwordEditText= AppsUIFactory.defaultFactory().findEditTextById(this, R.id.passwordEditText);
		
		loginButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.loginButton);
		forgetButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.forgetButton);
		
		// Prefills the fields with the account and password that a previous successful login
		// stored through setCurrentUser and setRemember.
		accountEditText.setText(AppsSessionCenter.getCurrentUser(this));
		passwordEditText.setText(AppsSessionCenter.getRememberPassword(this));
	}

	private void initListener() {
		AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.nav_rightButton_layout, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(JLSessionLoginActivity.this,AppsBottomFilterActivity.class);
				// Request code 14 ties this picker to the branch in onActivityResult that opens
				// registration.
				intent.putExtra("filter", 14);
				intent.putExtra("radio", false);
				JLSessionLoginActivity.this.startActivityForResult(intent,14);
				JLSessionLoginActivity.this.overridePendingTransition(R.anim.dialog_enter, 0);
			}
		});
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disables the tapped view for 500 ms so quick repeated taps do not submit twice.
				AppsCommonUtil.disableViewForAWhile(v, 500);

				if(v == loginButton){
					loginSubmit();
				}else if(v == forgetButton){

					Intent intent = new Intent(JLSessionLoginActivity.this,JLSessionForgetStepActivity.class);
					JLSessionLoginActivity.this.startActivity(intent);
					
				}
			}
		};
		loginButton.setOnClickListener(listener);
		forgetButton.setOnClickListener(listener);
	}

	public void loginSubmit() {

		// Both fields are trimmed before they are checked. The account is checked before the
		// password, and only the first failing rule shows a toast.
		String account = accountEditText.getText().toString().trim();
		AppsLog.e("account", "|"+account);
		String password = passwordEditText.getText().toString().trim();
		if (AppsCommonUtil.stringIsEmpty(account)) {
			AppsToast.toast(this, "请填写手机号码/邮箱");
			return;
		}else if (!AppsCommonUtil.matchPhone(account) && !AppsCommonUtil.matchEmail(account)) {
			AppsToast.toast(this, "手机号码/邮箱格式不正确");
			return;
		}

		if (AppsCommonUtil.stringIsEmpty(password)) {
			AppsToast.toast(this, "请填写密码");
			return;
		}else if (!AppsCommonUtil.matchLength(password,6,16)) {
			AppsToast.toast(this, "密码应为6~16位");
			return;
		}
		
		AppsCommonUtil.hideKeyboard(this, accountEditText.getWindowToken());
		AppsCommonUtil.hideKeyboard(this, passwordEditText.getWindowToken());
		
		// A matching phone sends regType "1"; any other account is an email here and sends "5".
		// openId is empty for this password login.
		submit(account,password,"",AppsCommonUtil.matchPhone(account) ? "1" : "5");
	}
	
	public void submit(final String account,final String password,String openId,String resType) {

		// Ignores the call while a request is still in flight, which prevents duplicate logins.
		if(!httpRequest.isLoading()){
			
			showLoading2(this, "登陆中...");
			
			Map<String,String> params = new HashMap<String, String> ();
			params.put("regType",resType);
			params.put("type","2");
			// Phone is tested first, so an account matching both patterns is sent only as phone.
			if(AppsCommonUtil.matchPhone(account)){
				params.put("phone",account);
			}else if(AppsCommonUtil.matchEmail(account)){
				params.put("email",account);
			}
			params.put("password",password);
			params.put("userName","");
			params.put("openId",openId);
			
			// Both coordinates default to the string "0.0" when nothing has been saved.
			String latitude = (String) AppsLocalConfig.readConfig(getApplicationContext(), "UserLocationLatitude", "0.0", 5);
			String longitude = (String) AppsLocalConfig.readConfig(getApplicationContext(), "UserLocationLongitude", "0.0", 5);
			
			String model = "";
			String systemName = "";
			String system = "";
			// If an exception is thrown here, model, systemName and system stay empty strings and
			// are still sent.
			try {
	        	android.provider.Settings.Secure.getString(
	        			getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				model=android.os.Build.MODEL;  // 手机型号  
				systemName=android.os.Build.VERSION.RELEASE;  // 系统版本  
				system = android.os.Build.VERSION.SDK;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			params.put("version",AppsCommonUtil.getString(this, R.string.app_version));
			params.put("token","");
			params.put("platform",AppsDeviceUtil.getInstance().getPlatform());
			params.put("system",system);
			params.put("systemName",systemName);
			params.put("model",model);
			
			params.put("latitude",latitude);
			// latitude is always sent, but locationX and locationY are added only when both parse
			// to non-zero. For example, a saved latitude of "0.0" omits both of them.
			if(AppsCommonUtil.objToDouble(latitude,0.0) !=0.0&&AppsCommonUtil.objToDouble(longitude,0.0)!=0.0){
				params.put("locationX", latitude);
				params.put("locationY", longitude);
			}
			
			httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
				
				@Override
				public void httpRequestDidFinish(AppsHttpRequest request, String action, final String json, String url) {
					// Parses the JSON off the UI thread, then handles the result in the foreground
					// callback, where views and toasts can be touched.
					AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
						@Override
						public Object callback() {
							
							return AppsArticle.toAppsArticle(json);
						}
					}, new AppsSynCallback.ForegroundCallback() {
						
						@Override
						public void callback(Object result) {
							
							stopLoading2();
							try {

								if(result != null) {
									AppsArticle article = (AppsArticle) result;
									int status = AppsCommonUtil.objToInt(article.getStatus());
									// Status 1 means success, 0 means a wrong account or password,
									// and anything else, or a null parse result, shows a generic
									// failure.
									if(status == 1) {

										AppsArticle useInfo = article.getObjArticle();

										AppsSessionCenter.setCurrentMemberId(getApplicationContext(), useInfo.getId());
										AppsSessionCenter.setCurrentMemberType(getApplicationContext(),useInfo.getType());
										AppsSessionCenter.setRemember(getApplicationContext(), password, true);
										// The account must be stored before setIsLogin, because
										// that call reads it back through getCurrentUser.
										AppsSessionCenter.setCurrentUser(getApplicationContext(), account);

										AppsSessionCenter.setCurrentPushMemberId(getApplicationContext(), useInfo.getPushAccount());
										
										AppsSessionCenter.setIsLogin(getApplicationContext(), AppsSessionCenter.getCurrentUser(getApplicationContext()),true);
										loginDone();
									} else if(status == 0) {
										AppsToast.toast(JLSessionLoginActivity.this, Toast.LENGTH_SHORT, "用户名或密码不正确");
									} else {
										AppsToast.toast(JLSessionLoginActivity.this, Toast.LENGTH_SHORT, "登陆失败,请重试");
									}
								}else {
									AppsToast.toast(JLSessionLoginActivity.this, Toast.LENGTH_SHORT, "登陆失败,请重试");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
				
				@Override
				public void httpRequestDidFail(AppsHttpRequest request, String action, String url) {
					stopLoading2();
					AppsToast.toast(JLSessionLoginActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
				}
			},"muser/login.action",params,"muser/login.action");
		}
	}

	public void loginDone() {

		//重置用户头像
		AppsLocalConfig.saveConfig(getApplicationContext(), "PhotoUrl" + AppsSessionCenter.getCurrentMemberId(getApplicationContext()),"", 5);
		
		//初始化用户数据
		AppsApplication.getInstance(this).initUserData(AppsSessionCenter.getCurrentMemberId(this),true,null);
		
		// Finishing is delayed by 500 ms, while the two broadcasts below are sent immediately.
		// Receivers therefore hear about the login before this activity closes.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				setResult(RESULT_OK, getIntent());
				finish();
			}
		}, 500);
		
		//发送登录通知
        Intent intent = new Intent();
        intent.setAction("RECEIVE_LOGIN_NOTIFICATION");
        sendBroadcast(intent);
        
		//发送刷新未读通知
        Intent intent2 = new Intent();
        intent2.setAction("RECEIVE_REFRESH_MESSAGE_NOTIFICATION");
        sendBroadcast(intent2);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK) {

			if (requestCode == 14) {

				// Expects the picker to return an Integer extra "index". Index 0 maps to filter 1
				// and index 1 to filter 2; any other value opens registration without a filter
				// extra.
				Integer index = (Integer) data.getExtras().get("index");
				Intent intent = new Intent(this,JLSessionRegisterActivity.class);
				if(index == 0) {
					intent.putExtra("filter", 1);
				}else if(index == 1) {
					intent.putExtra("filter", 2);
				}
				startActivityForResult(intent, 1000);
			}else if (requestCode == 1000) {
				finish();
			}
		}
	}

}
