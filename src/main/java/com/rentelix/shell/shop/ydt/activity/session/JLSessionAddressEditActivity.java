/*
 * Form for adding a delivery address or changing an existing one, chosen by whether a "detail"
 * AppsArticle extra was passed. onCreate reads the title and that article, initView fills the
 * three fields and labels the button, and the button calls submit. submit requires all three
 * fields, posts them with the member id, plus the address id when editing, and on status 1 updates
 * the session's current receiver if the edited address is the current one. It then shows an alert
 * whose confirmation finishes with RESULT_OK so the list screen reloads.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.os.Bundle;
import android.os.Handler;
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

public class JLSessionAddressEditActivity extends AppsRootActivity
{
	/**
	 * Set only in submit once an address id is sent; it picks the wording of the success and
	 * failure messages.
	 */
	private boolean isEditing = false;
	private String title = "";
	private EditText nameEditText;
	private EditText phoneEditText;
	private EditText addressEditText;
	private Button submitButton;
	/**
	 * Null means add mode; otherwise its fields fill the form and its id is sent with the
	 * submission.
	 */
	private AppsArticle addressArticle;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_address_edit);
		if(getIntent().getExtras()!=null)
		{
			if(getIntent().getExtras().get("title")!=null )
			{
				title =(String)getIntent().getExtras().get("title");
			}
			if(getIntent().getExtras().get("detail")!=null )
			{
				addressArticle = (AppsArticle)getIntent().getExtras().get("detail");
			}
		}
		setNavigationBarTitle(title);
		initBackListener(false);
		initView();
		initListener();
	}
	
	private void initView()
	{
		nameEditText = AppsUIFactory.defaultFactory().findEditTextById(this,R.id.nameEditText);
		phoneEditText = AppsUIFactory.defaultFactory().findEditTextById(this,R.id.phoneEditText);
		addressEditText = AppsUIFactory.defaultFactory().findEditTextById(this,R.id.addressEditText);
		submitButton = AppsUIFactory.defaultFactory().findButtonById(this,R.id.submitButton);
		if(addressArticle!=null)
		{
			nameEditText.setText(addressArticle.getUserName());
			phoneEditText.setText(addressArticle.getPhone());
			addressEditText.setText(addressArticle.getAddress());
			submitButton.setText("修改");
		}
		else
		{
			submitButton.setText("添加");
		}
	}
	
	private void initListener()
	{
		submitButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The button is disabled for 1000 ms to absorb double taps; submit's loading check
				// also drops repeats while a request is running.
				AppsCommonUtil.disableViewForAWhile(v, 1000);
				submit();
			}
		});
   }
	
	public void submit()
	{
		final String name = nameEditText.getText().toString();
		final String phone = phoneEditText.getText().toString();
		final String address = addressEditText.getText().toString();
		// Checks name, then phone, then address; the first empty one shows its own toast and no
		// request is sent.
		if(AppsCommonUtil.stringIsEmpty(name))
		{
			AppsToast.toast(this, "请填写收货人");
			return;
		}
		else if(AppsCommonUtil.stringIsEmpty(phone))
		{
			AppsToast.toast(this, "请填写联系电话");
			return;
		}
		else if(AppsCommonUtil.stringIsEmpty(address))
		{
			AppsToast.toast(this, "请填写收货地址");
			return;
		}
		if (httpRequest.isLoading())
		{
			return;
		}
		showLoading2(this,"提交中...");
		Map<String,String> params = new HashMap<String,String>();
		params.put("userName", name);
		params.put("phone", phone);
		params.put("address", address);
		params.put("userId", AppsSessionCenter.getCurrentMemberId(this));
		if(addressArticle!=null)
		{
			// The id is what distinguishes an edit from a new address in the same create request.
			params.put("id", addressArticle.getId());
			isEditing = true;
		}
		httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener()
		{
			@Override
			public void httpRequestDidFinish(AppsHttpRequest request, String action, final String json, String key)
			{
				AppsSynCallback.call(new AppsSynCallback.BackgroundCallback()
				{
					@Override
					public Object callback()
					{
						return AppsArticle.toAppsArticle(json);
					}

				}, new AppsSynCallback.ForegroundCallback()
				{
					@Override
					public void callback(Object obj)
					{
						// Stopped before anything else so every outcome below, including an
						// exception, clears the loading indicator.
						stopLoading2();
						try
						{
							if(obj!=null)
							{
								AppsArticle article = (AppsArticle) obj;
								int status = AppsCommonUtil.objToInt(article.getStatus());
								if(status==1)
								{
									// Only an edit of the address that is currently selected
									// touches the session; its id is unchanged, so only name,
									// phone and address are rewritten, and adding never changes
									// the session.
									if(isEditing && AppsSessionCenter.getCurrentReceiveAddressId(JLSessionAddressEditActivity.this).equals(addressArticle.getId()))
									{
										AppsSessionCenter.setCurrentReceiverName(JLSessionAddressEditActivity.this, name);
										AppsSessionCenter.setCurrentReceiverPhone(JLSessionAddressEditActivity.this, phone);
										AppsSessionCenter.setCurrentReceiveAddress(JLSessionAddressEditActivity.this, address); 
									}
									showAlert(isEditing?"修改成功":"添加成功", "确定",new DialogCallback()
									{
										@Override
										public void callback()
										{
											// Finishing is posted to the main thread's queue, so
											// it runs after the alert's callback has returned
											// rather than inside it.
											new Handler().post(new Runnable()
											{
												@Override
												public void run()
												{
													// The launching intent is returned with RESULT_OK,
													// which the address list screen answers with an
													// immediate reload.
													setResult(RESULT_OK,getIntent());
											        finish();
												}
											});
										}
									});
								}
								else
								{
									AppsToast.toast(JLSessionAddressEditActivity.this,Toast.LENGTH_SHORT,isEditing?"编辑失败，请重试":"添加失败,请重试");
								}
							}
							else
							{
								// A reply that failed to parse is reported the same way as a
								// status other than 1.
								AppsToast.toast(JLSessionAddressEditActivity.this,Toast.LENGTH_SHORT,isEditing?"编辑失败，请重试":"添加失败,请重试");
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
			}

			@Override
			public void httpRequestDidFail(AppsHttpRequest request, String action, String key)
			{
				stopLoading2();
				AppsToast.toast(JLSessionAddressEditActivity.this,Toast.LENGTH_SHORT,"操作失败，请检查网络");
			}
		}, "address/mcreate.action", params, "address/mcreate.action");
	}

}
