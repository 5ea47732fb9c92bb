/*
 * Registers a new account either by phone number with an SMS code or by email, depending on the
 * integer "filter" extra (1 or 2). Button clicks lead to codeSubmit or registerSubmit, which
 * validate the visible fields and then post through the inherited httpRequest; both requests parse
 * the reply off the UI thread and act on the returned status. A successful registration stores the
 * member id, type, password, account and push id in AppsSessionCenter, then registerDone
 * broadcasts login notices and closes the screen. After a code is sent, a 60-second countdown on
 * the code button is driven by the inherited startUpdate timer calling doUpdate, which hands each
 * tick to handler.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import apps.activity.base.AppsRootActivity;
import apps.common.AppsApplication;
import apps.common.AppsSessionCenter;
import apps.utility.AppsCommonUtil;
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

public class JLSessionRegisterActivity extends AppsRootActivity {
	
	private EditText phoneEditText;		//手机号
	private EditText emailEditText;		//邮箱
	private EditText passwordEditText;	//密码
	private EditText sedPasswordEditText;//密码确认
	private EditText codeEditText;		//验证码
	private RelativeLayout codeLayout;	//验证码查看
	private Button codeButton;			//发送验证码
	
	private Button rigisterButton;		//注册
	
	/**
	 * Seconds left in the code countdown; startCount and stopCount reset it to 60 and doUpdate
	 * lowers it by one per tick.
	 */
	private int count = 60;
	/**
	 * Stays 0 when the extra is missing, and then no filter branch runs in initView,
	 * registerSubmit, codeSubmit or submit.
	 */
	private int filter;					//1手机号注册 2邮箱注册
	
	/**
	 * Created while the activity is constructed, so it runs on the main thread and can touch
	 * codeButton even when doUpdate is called from the timer. After startCount, the first tick
	 * shows "59s" and the 60th shows "0s", then at once restores the button text and stops the
	 * timer.
	 */
	final Handler  handler = new Handler(){
		public void handleMessage(Message msg){
			codeButton.setText(count + "s");
			if(count == 0){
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
		setContentView(R.layout.activity_session_register);
		// The extra must be an Integer, or the cast throws.
		if(getIntent().getExtras() != null && getIntent().getExtras().get("filter") != null){
			filter = (Integer)getIntent().getExtras().get("filter");
		}
		
		setNavigationBarTitle("注册");
		initBackListener(false);
		initView();
		initListener();
	}
	
	private void initView(){
		phoneEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.phoneEditText);
		emailEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.emailEditText);
		passwordEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.passwordEditText);
		sedPasswordEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.sedPasswordEditText);
		codeEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.codeEditText);
		codeLayout = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.codeLayout);
		codeButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.codeButton);
		rigisterButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.rigisterButton);
		
		// Phone mode shows the code row, while email mode hides both the phone field and the code
		// row.
		if(filter == 1){
			phoneEditText.setVisibility(View.VISIBLE);
			emailEditText.setVisibility(View.GONE);
			
			codeLayout.setVisibility(View.VISIBLE);
			codeEditText.setHint("请填写短信验证码");
		}else if(filter == 2){
			phoneEditText.setVisibility(View.GONE);
			emailEditText.setVisibility(View.VISIBLE);
			
			codeLayout.setVisibility(View.GONE);
			codeEditText.setHint("请填写邮箱验证码");
		}
	}
	
	private void initListener(){
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Briefly disables the tapped view so a double tap cannot start two sends or
				// registrations.
				AppsCommonUtil.disableViewForAWhile(v, 500);
				if(v == codeButton){
					codeSubmit();
				}else if(v == rigisterButton){
					registerSubmit();
				}
			}
		};
		codeButton.setOnClickListener(listener);
		rigisterButton.setOnClickListener(listener);
	}
	
	/**
	 * Checks run in order and stop at the first failure with a toast. The password must be 6 to 16
	 * characters after trimming. Only phone mode requires a code.
	 */
	public void registerSubmit(){
		String phone = phoneEditText.getText().toString().trim();
		String email = emailEditText.getText().toString().trim();
		String password = passwordEditText.getText().toString().trim();
		String confirmPassword = sedPasswordEditText.getText().toString().trim();

		String code = codeEditText.getText().toString().trim();
		if(filter == 1){
			if(AppsCommonUtil.stringIsEmpty(phone)){
				AppsToast.toast(this, "请填写手机号码");
				return;
			}
			if(!AppsCommonUtil.matchPhone(phone)){
				AppsToast.toast(this, "手机号码格式不正确");
				return;
			}
			if(AppsCommonUtil.stringIsEmpty(password)){
				AppsToast.toast(this, "请填写密码");
				return;
			}
			if(!AppsCommonUtil.matchLength(password, 6, 16)){
				AppsToast.toast(this, "密码应为6~16位");
				return;
			}
			if(AppsCommonUtil.stringIsEmpty(confirmPassword)){
				AppsToast.toast(this, "请确认密码");
				return;
			}
			if(!AppsCommonUtil.isEqual(password, confirmPassword)){
				AppsToast.toast(this, "两次密码输入不一致");
				return;
			}
			if(AppsCommonUtil.stringIsEmpty(code)){
				AppsToast.toast(this, "请填写验证码");
				return;
			}
		}else if(filter == 2){
			if(AppsCommonUtil.stringIsEmpty(email)){
				AppsToast.toast(this, "请填写邮箱");
				return;
			}
			if(!AppsCommonUtil.matchEmail(email)){
				AppsToast.toast(this, "邮箱格式不正确");
				return;
			}
			if(AppsCommonUtil.stringIsEmpty(password)){
				AppsToast.toast(this, "请填写密码");
				return;
			}
			if(!AppsCommonUtil.matchLength(password, 6, 16)){
				AppsToast.toast(this, "密码应为6~16位");
				return;
			}
			if(AppsCommonUtil.stringIsEmpty(confirmPassword)){
				AppsToast.toast(this, "请确认密码");
				return;
			}
			if(!AppsCommonUtil.isEqual(password, confirmPassword)){
				AppsToast.toast(this, "两次密码输入不一致");
				return;
			}
		}
		// Every field may hold focus, so the keyboard is hidden against each window token before
		// submitting.
		AppsCommonUtil.hideKeyboard(this, phoneEditText.getWindowToken());
		AppsCommonUtil.hideKeyboard(this, emailEditText.getWindowToken());
		AppsCommonUtil.hideKeyboard(this, passwordEditText.getWindowToken());
		AppsCommonUtil.hideKeyboard(this, sedPasswordEditText.getWindowToken());
		AppsCommonUtil.hideKeyboard(this, codeEditText.getWindowToken());
		
		submit(phone, email, password, code);
	}
	
	/**
	 * Unlike registerSubmit, the account is read without trimming before it is checked.
	 */
	public void codeSubmit(){
		String account = "";
		if(filter == 1){
			account = phoneEditText.getText().toString();
			if(AppsCommonUtil.stringIsEmpty(account)){
				AppsToast.toast(this, "请填写手机号码");
				return;
			}
			if(!AppsCommonUtil.matchPhone(account)){
				AppsToast.toast(this, "手机号码格式不正确");
				return;
			}
		}else if(filter == 2){
			account = emailEditText.getText().toString();
			if(AppsCommonUtil.stringIsEmpty(account)){
				AppsToast.toast(this, "请填写邮箱地址");
				return;
			}
			if(!AppsCommonUtil.matchEmail(account)){
				AppsToast.toast(this, "邮箱格式不正确");
				return;
			}
		}
		AppsCommonUtil.hideKeyboard(this, phoneEditText.getWindowToken());
		
		// Resets any running countdown and re-enables the button before the request. The countdown
		// restarts only when the server reports success.
		stopCount();
		requestCode(account);
	}
	
	/**
	 * The parameter name and endpoint are chosen by the account's format: a phone number is sent
	 * as "phone", an email as "email". Callers pass only an account that has passed the matching
	 * check.
	 */
	public void requestCode(final String account){
		// While another request on the shared httpRequest is loading, the call does nothing and
		// shows no message.
		if(!httpRequest.isLoading()){
			showLoading2(this, "发送中...");
			String api = "";
			Map<String, String> params = new HashMap<String, String>();
			if(AppsCommonUtil.matchPhone(account)){
				params.put("phone", account);
				api = "muser/sendVailCode.action";
			}else if(AppsCommonUtil.matchEmail(account)){
				params.put("email", account);
				api = "muser/msendVailCodeByEmail.action";
			}
			httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
				
				@Override
				public void httpRequestDidFinish(AppsHttpRequest request, String action, final String responseData, String key) {
					// Parsing happens in the background callback, and the result is passed to the
					// foreground callback for UI work.
					AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
						
						@Override
						public Object callback() {
							return AppsArticle.toAppsArticle(responseData);
						}
					}, new AppsSynCallback.ForegroundCallback() {
						
						@Override
						public void callback(Object object) {
							stopLoading2();
							try {
								if(object != null){
									AppsArticle article = (AppsArticle)object;
									// Only status 1 counts as sent. Any other status, or a null
									// parse result, shows the retry toast.
									int status = AppsCommonUtil.objToInt(article.getStatus());
									if(status == 1){
										if(AppsCommonUtil.matchPhone(account)){
											showAlert("发送成功，请留意手机收到的短信验证码", "确定");
										}else if(AppsCommonUtil.matchEmail(account)){
											showAlert("发送成功，请留意邮箱收到的验证码", "确定");
										}
										startCount();
									}else{
										AppsToast.toast(JLSessionRegisterActivity.this, Toast.LENGTH_SHORT, "发送失败,请重试");
									}
								}else{
									AppsToast.toast(JLSessionRegisterActivity.this, Toast.LENGTH_SHORT, "发送失败,请重试");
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
					AppsToast.toast(JLSessionRegisterActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
				}
			}, api, params, api);
		}
	}
	
	
	
	/**
	 * "type" is always "2". Phone mode sends regType "1" with the code under "vaildCode"; email
	 * mode sends regType "5" with no code.
	 */
	private void submit(final String phone, final String email, final String password, String code){
		if(!httpRequest.isLoading()){
			showLoading2(this, "注册中...");
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "2");
			if(filter == 1){
				params.put("phone", phone);
				params.put("vaildCode", code);
				params.put("regType", "1");
			}else if(filter == 2){
				params.put("email", email);
				params.put("regType", "5");
			}
			params.put("password", password);
			
			httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
				
				@Override
				public void httpRequestDidFinish(AppsHttpRequest request, String action, final String responseData, String key) {
					AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
						
						@Override
						public Object callback() {
							return AppsArticle.toAppsArticle(responseData);
						}
					}, new AppsSynCallback.ForegroundCallback() {
						
						@Override
						public void callback(Object object) {
							stopLoading2();
							try {
								if(object != null){
									AppsArticle article = (AppsArticle)object;
									int status = AppsCommonUtil.objToInt(article.getStatus());
									if(status == 1){
										// The user record is nested inside the reply article. Its
										// id, type and push account feed the session.
										AppsArticle useInfo = article.getObjArticle();
										AppsLog.e("useInfo", useInfo.getId());
										AppsSessionCenter.setCurrentMemberId(getApplicationContext(), useInfo.getId());
										AppsSessionCenter.setCurrentMemberType(getApplicationContext(), useInfo.getType());
										AppsSessionCenter.setRemember(getApplicationContext(), password, true);
										// The stored account is the phone if it is non-empty,
										// otherwise the email, otherwise "". In email mode the
										// hidden phone field is normally empty, so the email is
										// stored.
										AppsSessionCenter.setCurrentUser(getApplicationContext(), AppsCommonUtil.stringIsEmpty(phone) ? 
												(AppsCommonUtil.stringIsEmpty(email) ? "" : email): phone);
										// Reads back the user that was just stored, so it must
										// come after setCurrentUser.
										AppsSessionCenter.setIsLogin(getApplicationContext(), AppsSessionCenter.getCurrentUser(getApplicationContext()), true);
										AppsSessionCenter.setCurrentPushMemberId(getApplicationContext(), useInfo.getPushAccount());
										
										AppsToast.toast(JLSessionRegisterActivity.this, Toast.LENGTH_SHORT, "注册成功");
										registerDone();
									}else if(status == 2){
										AppsToast.toast(JLSessionRegisterActivity.this, Toast.LENGTH_SHORT, "用户已存在");
									}else if(status == 3){
										AppsToast.toast(JLSessionRegisterActivity.this, Toast.LENGTH_SHORT, "验证码不正确");
									}else{
										AppsToast.toast(JLSessionRegisterActivity.this, Toast.LENGTH_SHORT, "注册失败,请重试");
									}
								}else{
									AppsToast.toast(JLSessionRegisterActivity.this, Toast.LENGTH_SHORT, "注册失败,请重试");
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
					AppsToast.toast(JLSessionRegisterActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
				}
			}, "muser/create.action", params, "muser/create.action");
		}
	}
	
	/**
	 * Saves an empty "PhotoUrl" entry keyed by the new member id, then starts user-data
	 * initialization. The two broadcasts below are sent right away and do not wait for that
	 * callback.
	 */
	public void registerDone(){
		AppsLocalConfig.saveConfig(getApplicationContext(),
				"PhotoUrl"+AppsSessionCenter.getCurrentMemberId(
						getApplicationContext()), "", 5);
		AppsApplication.getInstance(this).initUserData(AppsSessionCenter.getCurrentMemberId(this), true, new AppsApplication.AppsSenderQueueCallback() {
			@Override
			public void callback(AppsArticle object) {
				// 用户数据初始化后延迟关闭页面
  				new Handler().postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					// Returns RESULT_OK with the launching intent one second after user data
    					// is initialized.
    					setResult(Activity.RESULT_OK, getIntent());
    					finish();
    				}
    			}, 1000);
  			}
		});
		
		// 发送登录的消息
		Intent intent = new Intent();
		// Separate intents carry the login and refresh-message actions to any registered
		// receivers.
		intent.setAction("RECEIVE_LOGIN_NOTIFICATION");
		sendBroadcast(intent);
		intent = new Intent();
		intent.setAction("RECEIVE_REFRESH_MESSAGE_NOTIFICATION");
		sendBroadcast(intent);
	}
	
	@Override
	public void doUpdate() {
		count--;
		handler.sendMessage(new Message());
	}
	
	/**
	 * Disables the button and shows "60s" at once, because the first tick arrives only after one
	 * second.
	 */
	public void startCount(){
		codeButton.setEnabled(false);
		codeButton.setClickable(false);
		count = 60;
		startUpdate(true, 1000, 1000);
		codeButton.setText(count + "s");
	}
	
	/**
	 * Resets the count and the button, and passes false to startUpdate to stop the timer.
	 */
	public void stopCount(){
		count = 60;
		codeButton.setText("发送验证码");
		codeButton.setEnabled(true);
		codeButton.setClickable(true);
		startUpdate(false, 0, 0);
	}
	
}
