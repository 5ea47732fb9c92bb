/*
 * Collects free-text feedback, shows a running count of it, and posts it with the current member
 * id to feedback/mcreate.action. The text watcher trims any input that pushes the count over
 * MAX_NUM. The navigation bar's right button checks the text and then calls submit. The reply is
 * parsed off the main thread, and a status of 1 brings up a dialog whose confirm button closes the
 * screen after a short delay.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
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

public class JLSessionFreeBackActivity extends AppsRootActivity {

	private EditText contentEditText;
	private TextView countTextView;
    
	/**
	 * Upper bound on getWordCount of the content. It is enforced while typing and again when the
	 * button is tapped, so a count of 201 or more is never submitted.
	 */
	private static final int MAX_NUM = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_user_center_setting_feedback);
		super.initBackListener(false);
		setNavigationBarTitle("意见反馈");
		initView();
		initListener();
	}

	public void initView() {
		contentEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.contentEditText);
		countTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.countTextView);
		contentEditText.setHintTextColor(getResources().getColor(R.color.lightGray));
	}

	public void initListener() {
		AppsUIFactory.defaultFactory().findButtonById(this, R.id.nav_rightButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disables the button for 1000 ms so a quick double tap runs the checks only once.
				// submit also refuses to post while a request is still in flight.
				AppsCommonUtil.disableViewForAWhile(v, 1000);
				String content = contentEditText.getText().toString();
				// Emptiness is checked before length, so an empty field always gets the "fill in"
				// alert rather than the length alert.
				if (AppsCommonUtil.stringIsEmpty(content)) {
					showAlert("请填写您的反馈内容", "确定");
				} else if (AppsCommonUtil.getWordCount(content) > MAX_NUM) {
					showAlert("内容不能超过" + MAX_NUM + "个字哦", "确定");
				} else {
					submit();
				}
			}
		}); // 提交事件监听；

		contentEditText.addTextChangedListener(new TextWatcher() {

			// Cursor positions read after each edit, used to cut back the character that was just
			// typed.
			private int selectionStart;

			private int selectionEnd;

			// Full text as of the latest onTextChanged. afterTextChanged counts it, and restores
			// the field to it after a stack overflow.
			private CharSequence temp;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				temp = s;

			}

			@Override
			public void afterTextChanged(Editable s) {
				try {

					/** 得到光标开始和结束位置 ,超过最大数后记录刚输入的位置 */
					selectionStart = contentEditText.getSelectionStart();
					selectionEnd = contentEditText.getSelectionEnd();

					if (AppsCommonUtil.getWordCount(temp.toString()) > MAX_NUM) {
						// Once over MAX_NUM, this removes from one before the cursor start to the
						// selection end. That drops the character just typed, and the cursor goes
						// back to where that character was.
						s.delete(selectionStart - 1, selectionEnd);
						int tempSelection = selectionStart - 1;
						// setText gives the trimmed text back to the field, which fires this
						// watcher again and moves the cursor. That is why the selection is set
						// explicitly afterwards.
						contentEditText.setText(s);
						contentEditText.setSelection(tempSelection);
					}

					// Counts the field's current text, not temp, so the label shows the length
					// after any trimming above.
					int count = AppsCommonUtil.getWordCount(contentEditText.getText().toString());
					countTextView.setText("已输入" + count + "字");
				} catch (Exception ex) {
					ex.printStackTrace();
				} catch (StackOverflowError error) {
					error.printStackTrace();
					contentEditText.setText(temp);
				}
			}
		});
	}

	/*********************** 提交与完成 ****************************/
	/*
	 * 提交后完成
	 */
	public void done() {
		// Waits 500 ms before closing the screen; done is reached only from the success dialog's
		// callback.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				JLSessionFreeBackActivity.this.finish();
			}
		}, 500);
	}

	// 提交方法;
	public void submit() {
		// Does nothing while an earlier post is still loading, so repeated taps send a single
		// request.
		if (!httpRequest.isLoading()) {
			AppsCommonUtil.hideKeyboard(this, contentEditText.getWindowToken());

			String content = contentEditText.getText().toString();
			if (AppsCommonUtil.stringIsEmpty(content)) {
				showAlert("请填写您的反馈内容", "确定");
			} else {
				// The loading indicator is cleared in both the finish listener and the fail
				// listener.
				showLoading2(this, "提交中...");
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", AppsSessionCenter.getCurrentMemberId(this));
				params.put("content", content);
				httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
					@Override
					public void httpRequestDidFinish(AppsHttpRequest request, String action, final String responseData, String type) {
						AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
							@Override
							public Object callback() {
								// Parses the reply on a background thread. The foreground callback
								// receives the parsed article, or null.
								return AppsArticle.toAppsArticle(responseData);
							}
						}, new AppsSynCallback.ForegroundCallback() {
							@Override
							public void callback(Object data) {
								try {
									if (data != null) {
										AppsArticle article = (AppsArticle) data;
										// Only a status of 1 counts as success. Any other status,
										// or a null parse, shows the failure toast.
										if (AppsCommonUtil.objToInt(article.getStatus()) == 1) {
											showAlert("提交成功，感谢你的反馈", "确定", new DialogCallback() {
												@Override
												public void callback() {
													done();
												}
											});

										} else {
											AppsToast.toast(JLSessionFreeBackActivity.this, Toast.LENGTH_SHORT, "提交失败");
										}
									} else {
										AppsToast.toast(JLSessionFreeBackActivity.this, Toast.LENGTH_SHORT, "提交失败");
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								// Sits after the try block, so the loader stops even if handling
								// the reply threw.
								stopLoading2();
							}
						});
					}

					@Override
					public void httpRequestDidFail(AppsHttpRequest request, String action, String type) {
						stopLoading2();
						AppsToast.toast(JLSessionFreeBackActivity.this, Toast.LENGTH_SHORT, "提交失败");
					}
				}, "feedback/mcreate.action", params, "feedback/mcreate.action");	
			}
		}
	}
}
