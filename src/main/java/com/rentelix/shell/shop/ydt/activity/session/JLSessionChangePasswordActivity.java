/*
 * Lets the current member change their password; the right-hand "提交" navigation button calls
 * submit through onClick. submit checks the three fields in order, hides the keyboard, and posts
 * the old and new passwords with the member id to muser/mupdatepwd.action behind a loading dialog.
 * The reply is turned into an AppsArticle in the background, and its status picks the message: 1
 * means success, 2 means a wrong old password, anything else means failure. On success, done
 * clears the fields and closes the screen after a delay.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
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

/**
 * 修改密码
 */
public class JLSessionChangePasswordActivity extends AppsRootActivity implements View.OnClickListener{
	private EditText oldPasswordEditText;// 旧密码
	private EditText newPasswordEditText;// 新密码
	private EditText confirmPasswordEditText;// 确认密码
	
	/**
	 * Kept only for the identity check in onClick.
	 */
	private View rightView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_change_password);
        super.initBackListener(false);
        super.setNavigationBarTitle("修改密码");
        // Registers this activity as the button's click listener and keeps the returned view.
        rightView = super.initRightListener(false, "提交", this);
        initView();
	}
    
    public void initView(){
    	oldPasswordEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.oldPasswordEditText);
    	newPasswordEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.newPasswordEditText);
    	confirmPasswordEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.confirmPasswordEditText);
    	
    	oldPasswordEditText.setHintTextColor(this.getResources().getColor(R.color.lightGray));
    	newPasswordEditText.setHintTextColor(this.getResources().getColor(R.color.lightGray));
    	confirmPasswordEditText.setHintTextColor(this.getResources().getColor(R.color.lightGray));
    	
    }
    
    public void submit(){
		// Values are trimmed, so spaces around them never count toward the length or the match
		// check.
		String oldPass = oldPasswordEditText.getText().toString().trim();
		String newPass = newPasswordEditText.getText().toString().trim();
		String confirmPass = confirmPasswordEditText.getText().toString().trim();
		
		// Checks stop at the first failure, which shows one toast; for example, new password
		// "abc12" fails matchLength(newPass, 6, 16) before the confirmation field is checked.
		if(AppsCommonUtil.stringIsEmpty(oldPass)){
			Toast.makeText(this, "请输入旧密码", Toast.LENGTH_SHORT).show();
		}else if(AppsCommonUtil.stringIsEmpty(newPass)){
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
		}else if(!AppsCommonUtil.matchLength(newPass, 6, 16)){
			AppsToast.toast(this, Toast.LENGTH_SHORT, "新密码应为6~16位");
		}else if(AppsCommonUtil.stringIsEmpty(confirmPass)){
			Toast.makeText(this, "请确认新密码", Toast.LENGTH_SHORT).show();
		}else if(!AppsCommonUtil.isEqual(newPass, confirmPass)){
			Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
		}else{
			// The keyboard is hidden for all three fields because any of them may hold focus.
			AppsCommonUtil.hideKeyboard(this.getApplicationContext(), oldPasswordEditText.getWindowToken());
			AppsCommonUtil.hideKeyboard(this.getApplicationContext(), newPasswordEditText.getWindowToken());
			AppsCommonUtil.hideKeyboard(this.getApplicationContext(), confirmPasswordEditText.getWindowToken());
			// If a request is already running, the tap does nothing, with no loading dialog and no
			// toast.
			if(!httpRequest.isLoading()){
				super.showLoading2(this, "提交中...");
				Map<String, String> params = new HashMap<String, String>();
				params.put("oldPwd", oldPass);
				params.put("pwd", newPass);
				params.put("id", AppsSessionCenter.getCurrentMemberId(this));
				httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener(){
					@Override
					public void httpRequestDidFinish(AppsHttpRequest httpRequest, String httpMethod, final String json, String actionId) {
						AppsSynCallback.call(new AppsSynCallback.BackgroundCallback(){
							@Override
							public Object callback() {
								return AppsArticle.toAppsArticle(json);
							}
						}, new AppsSynCallback.ForegroundCallback(){
							@Override
							public void callback(Object obj) {
								try{
									// A null result means the reply could not be turned into an
									// article, and it is reported as a failure.
									if(obj != null){
										AppsArticle article = (AppsArticle) obj;
										// For example, status 2 shows the wrong-old-password toast
										// and keeps the typed fields for correction.
										int status = AppsCommonUtil.objToInt(article.getStatus());
										if(status == 1){
											AppsToast.toast(JLSessionChangePasswordActivity.this, Toast.LENGTH_SHORT, "修改成功");
											done();
										}else if(status == 2){
											AppsToast.toast(JLSessionChangePasswordActivity.this, Toast.LENGTH_SHORT, "旧密码错误");
										}else{
											AppsToast.toast(JLSessionChangePasswordActivity.this, Toast.LENGTH_SHORT, "修改失败");
										}
									}else{
										AppsToast.toast(JLSessionChangePasswordActivity.this, Toast.LENGTH_SHORT, "修改失败");
									}
								}catch(Exception e){
									e.printStackTrace();
								}
								// Placed outside the try, so the loading dialog closes even if
								// handling the reply throws.
								stopLoading2();
							}
						});
						
					}
					@Override
					public void httpRequestDidFail(AppsHttpRequest httpRequest, String httpMethod, String statusCode) {
						// A network failure only closes the dialog and shows a toast; the typed
						// fields stay for a retry.
						stopLoading2();
						AppsToast.toast(JLSessionChangePasswordActivity.this, Toast.LENGTH_SHORT, "修改失败，请检查网络");
					}
				}, "muser/mupdatepwd.action", params, "muser/mupdatepwd.action");
			}
		}
	}
    
    public void done(){
		oldPasswordEditText.setText("");
		newPasswordEditText.setText("");
		confirmPasswordEditText.setText("");
		// finish runs 1000 ms later, so the success toast appears while the cleared form is still
		// on screen.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}

	@Override
	public void onClick(View v) {
		// The tapped view is disabled for 1000 ms before the check, so rapid repeat taps in that
		// window do not reach submit.
		AppsCommonUtil.disableViewForAWhile(v, 1000);
		if(v == rightView){
			submit();
		}
	}
}
