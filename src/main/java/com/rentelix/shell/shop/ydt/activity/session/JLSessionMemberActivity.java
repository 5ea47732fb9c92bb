/*
 * Shows the membership screen for the signed-in user, where a non-member can enter or scan a bind
 * code and a member can view and share a grade QR code. onCreate loads the user's record from the
 * application, looks up the views, wires one shared click listener, then calls updateUI(-1) to
 * pick the start state from the user type. The scanner and picker screens report back through
 * onActivityResult, which fills the code field, switches to a grade's QR view, or shares the
 * current grade. submit posts the code to the bind action and redraws the member state on success.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.activity.base.AppsRootActivity;
import apps.common.AppsApplication;
import apps.common.AppsSessionCenter;
import apps.constants.AppsConfig;
import apps.filter.AppsBottomFilterActivity;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.views.AppsCacheImageView;
import apps.views.AppsToast;
import apps.vo.AppsArticle;

import cn.hugo.android.scanner.CaptureActivity;

import com.rentelix.shell.shop.ydt.R;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class JLSessionMemberActivity extends AppsRootActivity {

	private LinearLayout layout1,layout2,layout3;
	private AppsCacheImageView qrImageView;
	private TextView descTextView,codeTextView,descTextView3;
	private LinearLayout operLayout,rightLayout;
	private Button nav_rightButton,nav_rightButton2;
	private Button verifyButton,serviceButton,submitButton;
	private Button shareButton;
	private EditText codeEditText;
	
	/**
	 * Read once in onCreate and not reassigned here; every updateUI branch and the share branch
	 * read the user type, codes, pictures and share link from it.
	 */
	private AppsArticle userArticle = null;
	
	/**
	 * Code and picture of the grade last shown by updateUI. They stay empty until a grade is
	 * chosen, and the share branch builds its text and link from them.
	 */
	private String currentCode = "";
	private String currentImage = "";
	private int currentGrade = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_member);
		
		setNavigationBarTitle("会员");
		
		// Must be set before updateUI(-1), which reads the user type from it.
		userArticle = AppsApplication.getInstance(this).getUserInfo(AppsSessionCenter.getCurrentMemberId(this));
		
		initBackListener(false);
		
		// initView runs first because initListener and updateUI use the views it looks up.
		initView();
		initListener();
		updateUI(-1);
	}

	private void initView(){
		layout1 = AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.layout1);
		layout2 = AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.layout2);
		layout3 = AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.layout3);
		
		qrImageView = (AppsCacheImageView)AppsUIFactory.defaultFactory().findViewById(this, R.id.qrImageView);
		descTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.descTextView);
		
		operLayout = AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.operLayout);
		rightLayout = AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.nav_rightButton_layout);
		nav_rightButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.nav_rightButton);
		nav_rightButton2 = AppsUIFactory.defaultFactory().findButtonById(this, R.id.nav_rightButton2);
		
		codeTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.codeTextView);
		descTextView3 = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.descTextView3);
		verifyButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.verifyButton);
		serviceButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.serviceButton);
		submitButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.submitButton);
		
		codeEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.codeEditText);
		
		shareButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.shareButton);
		
		// Hidden at start; updateUI(-1) or the verify button shows it again when there is an
		// action to offer.
		rightLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Grade -1 picks the start screen from the user type. Grades 1 to 4 show layout3 with the QR
	 * code and picture read from the getter numbered one higher, e.g. updateUI(3) shows getQrcode4
	 * and loads getQrCodePic4 with 3 as its second argument. Any other grade changes nothing.
	 */
	private void updateUI(int grade){
		
		if(grade == -1){
			// Type 0 keeps the entry screen with operLayout and descTextView as laid out, so the
			// user can start verification.
			if(AppsCommonUtil.objToInt(userArticle.getUserType()) == 0){
				layout1.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.GONE);
				layout3.setVisibility(View.GONE);
			}else if(AppsCommonUtil.objToInt(userArticle.getUserType()) <= 0 || AppsCommonUtil.objToInt(userArticle.getUserType()) >= 5){
				
				// Reached only for negative types or types of 5 and up, since 0 is caught above;
				// these show the member message with no right-hand action.
				layout1.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.GONE);
				layout3.setVisibility(View.GONE);
				operLayout.setVisibility(View.GONE);
				descTextView.setText("恭喜你，您已是会员！");
				nav_rightButton.setVisibility(View.GONE);
				nav_rightButton2.setVisibility(View.GONE);
				
				rightLayout.setVisibility(View.GONE);
			}else{
				// Types 1 to 4 show the member message and the right-hand button, whose click
				// opens the grade picker or that type's own grade.
				layout1.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.GONE);
				layout3.setVisibility(View.GONE);
				operLayout.setVisibility(View.GONE);
				descTextView.setText("恭喜你，您已是会员！");
				nav_rightButton.setVisibility(View.GONE);
				nav_rightButton2.setVisibility(View.VISIBLE);
				
				rightLayout.setVisibility(View.VISIBLE);
			}
		}
		else if(grade == 1){
			currentGrade = 1;
			
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.GONE);
			layout3.setVisibility(View.VISIBLE);
			
			codeTextView.setText(userArticle.getQrcode2());
			
			currentCode = userArticle.getQrcode2();
			currentImage = userArticle.getQrCodePic2();
		
			qrImageView.startLoadImage(userArticle.getQrCodePic2(), 1, true);
		}
		else if(grade == 2){
			currentGrade = 2;
			
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.GONE);
			layout3.setVisibility(View.VISIBLE);
			
			codeTextView.setText(userArticle.getQrcode3());
			
			currentCode = userArticle.getQrcode3();
			currentImage = userArticle.getQrCodePic3();
			
			qrImageView.startLoadImage(userArticle.getQrCodePic3(), 2, true);
		}
		else if(grade == 3){
			currentGrade = 3;
			
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.GONE);
			layout3.setVisibility(View.VISIBLE);
			
			codeTextView.setText(userArticle.getQrcode4());
			
			currentCode = userArticle.getQrcode4();
			currentImage = userArticle.getQrCodePic4();
			
			qrImageView.startLoadImage(userArticle.getQrCodePic4(), 3, true);
		}
		else if(grade == 4){
			currentGrade = 4;
			
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.GONE);
			layout3.setVisibility(View.VISIBLE);
			
			codeTextView.setText(userArticle.getQrcode5());
			
			currentCode = userArticle.getQrcode5();
			currentImage = userArticle.getQrCodePic5();
			
			qrImageView.startLoadImage(userArticle.getQrCodePic5(), 4, true);
		}
	}
	
	
	
	
	
	/**
	 * One listener serves all five clickable views and tells them apart by identity.
	 */
	private void initListener(){
		
		View.OnClickListener listener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(v == rightLayout)
				{
					// The action depends on user type: type 0, once verifyButton has shown the
					// layout, opens the scanner; type 1 opens picker 23 to choose among four
					// grades; types 2 to 4 jump straight to their own grade and hide the button.
					if(AppsCommonUtil.objToInt(userArticle.getUserType()) == 0){
						Intent intent = new Intent(JLSessionMemberActivity.this, CaptureActivity.class);
					    startActivityForResult(intent,1000);
					}
					else if(AppsCommonUtil.objToInt(userArticle.getUserType()) == 1){
						Intent intent = new Intent(JLSessionMemberActivity.this,AppsBottomFilterActivity.class);
						intent.putExtra("filter", 23);
						intent.putExtra("radio", false);
						startActivityForResult(intent,23);
						overridePendingTransition(R.anim.dialog_enter, 0);
					}
					else if(AppsCommonUtil.objToInt(userArticle.getUserType()) == 2){
						
						updateUI(2);
						nav_rightButton2.setVisibility(View.GONE);
					}
					else if(AppsCommonUtil.objToInt(userArticle.getUserType()) == 3){

						updateUI(3);
						nav_rightButton2.setVisibility(View.GONE);
					}
					else if(AppsCommonUtil.objToInt(userArticle.getUserType()) == 4){
						
						updateUI(4);
						nav_rightButton2.setVisibility(View.GONE);
					}
				}
				else if(v == verifyButton){
					// Swaps the entry screen for the code form and shows nav_rightButton, so for
					// type 0 the right-hand layout now launches the scanner.
					layout1.setVisibility(View.GONE);
					layout2.setVisibility(View.VISIBLE);
					rightLayout.setVisibility(View.VISIBLE);
					nav_rightButton.setVisibility(View.VISIBLE);
					nav_rightButton2.setVisibility(View.GONE);
				}else if(v == serviceButton){
					// Uses the number in the service_pone string resource; ACTION_DIAL opens the
					// dialer without placing the call.
					Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+getResources().getString(R.string.service_pone)));
			        startActivity(intent);
				}
				else if(v == submitButton)
				{
					// Empty input stops here with a prompt, so no request is sent.
					String code = codeEditText.getText().toString();
					if(AppsCommonUtil.stringIsEmpty(code)){
						AppsToast.toast(JLSessionMemberActivity.this,Toast.LENGTH_SHORT, "请输入会员验证码");
						return;
					}
					submit(code);
				}
				else if(v == shareButton)
				{
					// Picker 24 lists the share targets; the chosen index is handled in
					// onActivityResult.
					Intent intent = new Intent(JLSessionMemberActivity.this,AppsBottomFilterActivity.class);
					intent.putExtra("filter", 24);
					intent.putExtra("radio", false);
					startActivityForResult(intent,24);
					overridePendingTransition(R.anim.dialog_enter, 0);
				}
			}
		};
		
		rightLayout.setOnClickListener(listener);
		verifyButton.setOnClickListener(listener);
		serviceButton.setOnClickListener(listener);
		submitButton.setOnClickListener(listener);
		shareButton.setOnClickListener(listener);
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled screens are ignored; only RESULT_OK results change anything.
		if(resultCode == RESULT_OK){
			if(requestCode == 1000){
				// The scanned code only fills the field; the user still has to press submit.
				String code = (String) data.getExtras().get("code");
				codeEditText.setText(code);
			}else if(requestCode == 23){
				// The picker index maps to grade index + 1, e.g. index 0 shows grade 1 and index 3
				// shows grade 4; other indexes do nothing.
				Integer index = (Integer) data.getExtras().get("index");
				
				if(index == 0){
					updateUI(1);
				}else if(index == 1){
					updateUI(2);
				}else if(index == 2){
					updateUI(3);
				}else if(index == 3){
					updateUI(4);
				}
			}else if(requestCode == 24){
				Integer index = (Integer) data.getExtras().get("index");
				
				// The share-link value from the user record is passed as the image argument to
				// each share call below.
				String image = userArticle.getShareAndroidLink();
				String link = "";
				try {
					// The share link carries currentImage as Base64 of its UTF-8 bytes, on one line
					// and URL-encoded for the query. If encoding throws, link stays empty and sharing
					// still goes ahead.
					byte[] imageBytes = currentImage.getBytes("UTF-8");
					link = URLEncoder.encode(new String(Base64.encode(imageBytes, 0, imageBytes.length, Base64.NO_WRAP),"UTF-8"), "UTF-8");
				} catch (Exception e) {
					try {
						e.printStackTrace();
					} catch (Exception e1) {
					}
				}
				// Every branch builds the same text, with XXXX in SHARE_CONTENT replaced by
				// currentCode, and the same target URL carrying currentCode and the encoded link.
				// Indexes 0 to 3 differ only in calling shareToQQ, shareToQzone, shareToWX or
				// shareToWXQ, and the last two take the image argument last.
				if(index == 0){
					String title = "";
					String content = AppsConfig.SHARE_CONTENT.replace("XXXX", currentCode);
					
					String targeturl = "http://203.0.113.10/winebar/qrcode.jsp?qrcode="+currentCode+"&url="+link;
					
					shareToQQ(image, title, content, "", targeturl);
				}
				else if(index == 1){
					String title = "";
					String content = AppsConfig.SHARE_CONTENT.replace("XXXX", currentCode);
					
					String targeturl = "http://203.0.113.10/winebar/qrcode.jsp?qrcode="+currentCode+"&url="+link;
					
					shareToQzone(image, title, content, "", targeturl);
				}
				else if(index == 2){
					String title = "";
					String content = AppsConfig.SHARE_CONTENT.replace("XXXX", currentCode);
					
					String targeturl = "http://203.0.113.10/winebar/qrcode.jsp?qrcode="+currentCode+"&url="+link;
					
					shareToWX(title, content, "", targeturl, image);
				}
				else if(index == 3){
					String title = "";
					String content = AppsConfig.SHARE_CONTENT.replace("XXXX", currentCode);
					
					String targeturl = "http://203.0.113.10/winebar/qrcode.jsp?qrcode="+currentCode+"&url="+link;
					
					shareToWXQ(title, content, "", targeturl, image);
				}
			}
		}
	}
	
	private void submit(String code){
		
		// While a request is already in flight the tap does nothing, which keeps repeated taps
		// from posting the code twice.
		if(!httpRequest.isLoading()){
			
			showLoading2(JLSessionMemberActivity.this, "验证中...");
			
			// The server binds bindCode to the signed-in member's id.
			Map<String, String> params = new HashMap<String,String>();
			params.put("userId", AppsSessionCenter.getCurrentMemberId(JLSessionMemberActivity.this));
			params.put("bindCode", code);
			
			httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener(){

				@Override
				public void httpRequestDidFinish(
						AppsHttpRequest appsHttpRequest, final String action, final String json, String url) {
				
					// The JSON is parsed off the UI thread, and the result is handed to the
					// foreground callback, which touches views.
					AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
						
						@Override
						public Object callback() {
							
							AppsArticle article = AppsArticle.toAppsArticle(json);
							return article;
						}
					}, new AppsSynCallback.ForegroundCallback() {
						
						@Override
						public void callback(Object object) {
				
							try {
								if(object != null){
									AppsArticle article = (AppsArticle) object;
									
									// Status 1 is success and 2 means the user was not found. Any
									// other status, or a reply that did not parse, counts as
									// failure; each of these paths stops the loading dialog.
									int status = AppsCommonUtil.objToInt(article.getStatus());
									if(status == 1){
										//成功
										stopLoading2();
										
										// Redraws the same member state that updateUI(-1) shows
										// for types below 0 or above 4, with the right-hand button
										// hidden.
										layout1.setVisibility(View.VISIBLE);
										layout2.setVisibility(View.GONE);
										layout3.setVisibility(View.GONE);
										operLayout.setVisibility(View.GONE);
										descTextView.setText("恭喜你，您已是会员！");
										nav_rightButton.setVisibility(View.GONE);
										nav_rightButton2.setVisibility(View.GONE);
										
										rightLayout.setVisibility(View.GONE);
										
										showAlert("验证成功，恭喜您成为会员！");
										
										//重新加载
										AppsApplication.getInstance(JLSessionMemberActivity.this).initUserData(AppsSessionCenter.getCurrentMemberId(JLSessionMemberActivity.this),true,null);
										
									}else if(status == 2){
										//用户不存在
										stopLoading2();
										
										AppsToast.toast(JLSessionMemberActivity.this,Toast.LENGTH_SHORT, "验证失败，对应的用户不存在");
									}
									else{
										//失败
										stopLoading2();
										
										AppsToast.toast(JLSessionMemberActivity.this,Toast.LENGTH_SHORT, "验证失败，请重试");
									}
								}
								else{
									//失败
									stopLoading2();
									
									AppsToast.toast(JLSessionMemberActivity.this,Toast.LENGTH_SHORT, "验证失败，请重试");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}

				@Override
				public void httpRequestDidFail(AppsHttpRequest appsHttpRequest,final String action,String url) {
					stopLoading2();
					
					AppsToast.toast(JLSessionMemberActivity.this,Toast.LENGTH_SHORT, "操作失败，请检查网络");
				}
				
				
			}, "muser/mbindUser.action", params, "muser/mbindUser.action");
			
		}
	}

}
