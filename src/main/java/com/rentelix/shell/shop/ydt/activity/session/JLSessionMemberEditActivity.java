/*
 * Shows the signed-in member's profile and saves edits to it. On start it fills the avatar, phone
 * or email, sex and name from the cached user info. The avatar row and the sex row open a bottom
 * picker. Its result comes back through onActivityResult, which either starts a photo capture or
 * pick, or sets the sex label. A picked image is uploaded, and its returned path goes into
 * photoImageUrl. The nav-bar button runs submitMember and then updateMember, which posts the
 * fields and, on status 1, reloads the cached user data.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.activity.base.AppsRootActivity;
import apps.common.AppsApplication;
import apps.common.AppsFilter;
import apps.common.AppsSessionCenter;
import apps.filter.AppsBottomFilterActivity;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.views.AppsCacheImageView;
import apps.views.AppsToast;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.HashMap;
import java.util.Map;

public class JLSessionMemberEditActivity extends AppsRootActivity{

	private LinearLayout layout1;
	private LinearLayout layout2;
	private LinearLayout layout3;
	private RelativeLayout memberImageLayout;
	private AppsCacheImageView memberImageView;
	private TextView acountTextView;
	private TextView sexTextView;
	private EditText memberNameEditText;

	/**
	 * Cached user record for the current member; the form fields are loaded from it, and its pic
	 * is the fallback avatar when nothing new was uploaded.
	 */
	private AppsArticle memberArticle;
	
	/**
	 * Chooses which photo branch onActivityResult takes; while it is 0, that branch sets
	 * isForUserPhoto to true.
	 */
	private int uploadType = 0;
	/**
	 * Set before each capture or pick so that uploadDidSuccess knows whether the uploaded path is
	 * the member avatar.
	 */
	private boolean isForUserPhoto = false;
	protected String currentFilePath = "";
	/**
	 * URL of the newly uploaded avatar, or empty when none has been uploaded; submitMember prefers
	 * it over the cached pic.
	 */
	private String photoImageUrl = "";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_session_member_edit);
		setNavigationBarTitle("我的资料");
		// The three init steps run in order: views must be bound before listeners are attached to
		// them, and before initDate writes into them.
		initBackListener(false);

		initView();
		initListener();
		initDate();
		
	}
	
	private void initView() {
		layout1 = AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.layout1);
		layout2 = AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.layout2);
		layout3 = AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.layout3);
		memberImageLayout = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.memberImageLayout);
		memberImageView = (AppsCacheImageView)AppsUIFactory.defaultFactory().findViewById(this,R.id.memberImageView);
		acountTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.accountTextView);
		sexTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.sexTextView);
		memberNameEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.memberNameEditText);
	}
	
	private void initListener(){
		
		AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.nav_rightButton_layout, new View.OnClickListener() {
			
			public void onClick(View v) {
				submitMember();
			}
		});
		
		// One listener serves both rows; it compares the clicked view by identity, and the request
		// code sent to the picker matches the filter id, 13 for photo and 2 for sex.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			
			public void onClick(View v) {
				if( v == memberImageLayout){
					Intent intent = new Intent(JLSessionMemberEditActivity.this, AppsBottomFilterActivity.class);
					intent.putExtra("filter", 13);
					intent.putExtra("radio",false);
					startActivityForResult(intent, 13);
					overridePendingTransition(R.anim.dialog_enter, 0);
				}else if (v == layout3) {
					Intent intent = new Intent(JLSessionMemberEditActivity.this, AppsBottomFilterActivity.class);
					intent.putExtra("filter", 2);
					intent.putExtra("radio",false);
					startActivityForResult(intent, 2);
					overridePendingTransition(R.anim.dialog_enter, 0);
				}
			}
		};
		memberImageLayout.setOnClickListener(onClickListener);
		layout3.setOnClickListener(onClickListener);
		
	}
	
	private void initDate(){
		// If no cached article exists for the member id, updateUI dereferences null, so this
		// screen expects user info to be loaded already.
		memberArticle = AppsApplication.getInstance(this).getUserInfo(AppsSessionCenter.getCurrentMemberId(this));
		updateUI();
	}
	
	private void updateUI(){
		memberImageView.startLoadImage(memberArticle.getPic(), 0, true, true);
		// The account label shows the phone number, falling back to the email when the phone is
		// empty.
		acountTextView.setText(AppsCommonUtil.stringIsEmpty(memberArticle.getPhone()) ? memberArticle.getEmail() : memberArticle.getPhone());
		// The sex field holds display text made by filterSex; updateMember turns it back with
		// unfilterSex before sending.
		sexTextView.setText(AppsFilter.filterSex(memberArticle.getSex()));
		memberNameEditText.setText(memberArticle.getName());
	}
	
	/**
	 * Validates in order: an avatar must exist, either already cached or just uploaded, and then
	 * the trimmed name must not be empty. Only then is the update sent, with the uploaded URL
	 * taking priority over the cached pic.
	 */
	public void submitMember() {
		String name = memberNameEditText.getText().toString().trim();
		String sex = sexTextView.getText().toString().trim();

		if (AppsCommonUtil.stringIsEmpty(memberArticle.getPic()) && AppsCommonUtil.stringIsEmpty(photoImageUrl)) {
			AppsToast.toast(this, Toast.LENGTH_SHORT, "请上传头像");
		} else if (AppsCommonUtil.stringIsEmpty(name)) {
			AppsToast.toast(this, Toast.LENGTH_SHORT, " 请填写昵称");
		} else {
			updateMember(name, sex,AppsCommonUtil.stringIsEmpty(photoImageUrl)?memberArticle.getPic():photoImageUrl);
		}
	}
	
	public void updateMember(final String name, final String sex,final String image){
		// If a request is already in flight the call does nothing, so repeated taps on save do not
		// send duplicate updates.
		if (!httpRequest.isLoading()) {
			showLoading2(this, "保存中...");
			
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("id", AppsSessionCenter.getCurrentMemberId(this)); 
			parameters.put("pic", image); 
			parameters.put("name", name); 
			parameters.put("sex", AppsFilter.unfilterSex(sex)); 
			
			httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
				
				@Override
				public void httpRequestDidFinish(AppsHttpRequest request, String action, String json,String key) {
					// The JSON is parsed in the background callback and the result is handled in
					// the foreground callback. Only status 1 gives feedback; any other status or a
					// parse failure ends silently.
					AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
						
						@Override
						public Object callback() {
							AppsArticle responseObject = AppsArticle.toAppsArticle(json);
							return responseObject;
						}
					}, new AppsSynCallback.ForegroundCallback() {
						
						@Override
						public void callback(Object object) {
							if (object != null) {
								try {
									AppsArticle article = (AppsArticle) object;
									int status  = AppsCommonUtil.objToInt(article.getStatus());
									if(status == 1){
										AppsToast.toast(JLSessionMemberEditActivity.this, Toast.LENGTH_SHORT, "保存成功");
										// Reloads the cached user info, passing true, so that
										// later screens calling getUserInfo see the saved name,
										// sex and pic.
										AppsApplication.getInstance(JLSessionMemberEditActivity.this).initUserData(AppsSessionCenter.getCurrentMemberId(JLSessionMemberEditActivity.this), true, null);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} 
						}
					});// end call
					
					// Called as soon as the parse has been handed to AppsSynCallback.call, not
					// from inside the foreground callback.
					stopLoading2();
				}
				
				@Override
				public void httpRequestDidFail(AppsHttpRequest request, String action, String key) {
					stopLoading2();
				}
			}, "muser/mupdate.action", parameters, "muser/mupdate.action");
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers are ignored. On RESULT_OK, data is read without a null check.
		if (resultCode == RESULT_OK) {
			if (requestCode == 13) {
				// The picker returns the chosen row as "index": 0 calls doTakePhoto and 1 calls
				// doSelectPhoto, each with 160 and 160. Any other index does nothing.
				Integer index = (Integer) data.getExtras().get("index");
				if (index == 0) {
					if (uploadType == 0) {
						isForUserPhoto = true;
						super.doTakePhoto(160, 160);
					} else {
						isForUserPhoto = false;
						doTakePhoto(160, 160);
					}

				} else if (index == 1) {
					if (uploadType == 0) {
						isForUserPhoto = true;
						super.doSelectPhoto(160, 160);
					} else {
						isForUserPhoto = false;
						doSelectPhoto(160, 160);
					}
				}
			} else if (requestCode == 2) {
				// The sex picker returns its display text under "key", and it is shown as-is.
				String key = data.getExtras().getString("key");
				sexTextView.setText(key);
			} 
		}
	}
	
	@Override
	public void didSelectImage(Bitmap image, String filepath) {
		// Every selected image is uploaded with type "0"; the outcome arrives in uploadDidSuccess.
		uploadFile(filepath, "0");
	}

	@Override
	public void uploadDidSuccess(String uploadPath, String type) {
		// Only the path is stored here; the avatar is saved to the profile only when the user
		// submits.
		if (isForUserPhoto) {
			photoImageUrl = uploadPath;
			memberImageView.startLoadImageByRoundWidth(photoImageUrl, 0, true, 27.0f, AppsSessionCenter.getCurrentMemberId(this));
		} 
	}
	
}
