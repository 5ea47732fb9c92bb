/*
 * Edits a cart item's quantity in a dialog and saves it to the server. The AppsArticle "param"
 * extra supplies the starting amount and the product id. The plus and minus layouts step the text
 * between 0 and 9999. Confirm accepts only 1 to 9999 and then posts to shopcart/mcreate.action.
 * The response is parsed on a background callback, and a status of 1 returns RESULT_OK.
 */
package apps.filter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
 * 修改数量
 */
@SuppressLint("NewApi")
public class AppsReviseNumActivity extends AppsRootActivity {
	
	private AppsArticle param;
	
	private Button jiaButton, jianButton;
	private EditText countEditView;
	private Button cancelButton, affirmButton;
	private LinearLayout jiaLayout, jianLayout;
	
	private AppsHttpRequest httpRequest;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView, which Android requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_revise_num);
		if(getIntent().getExtras() != null && getIntent().getExtras().get("param") != null) {
			param = (AppsArticle)getIntent().getExtras().get("param");
		}
		httpRequest = new AppsHttpRequest(AppsReviseNumActivity.this);
		jiaButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.jiaButton);
		jianButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.jianButton);
		countEditView = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.countEditView);
		cancelButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.cancelButton);
		affirmButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.affirmButton);
		jiaLayout = AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.jiaLayout);
		jianLayout = AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.jianLayout);
		// Requires the "param" extra from the caller, since its amount seeds the field and its
		// product id is sent on submit.
		countEditView.setText(param.getAmount());
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == jiaLayout) {
					int count = AppsCommonUtil.objToInt(countEditView.getText().toString().trim());
					// The plus step stops at 9999. For example, 5 becomes 6, and 9999 stays 9999.
					if (count < 9999) {
						count++;
					} else {
						count = 9999;
					}
					countEditView.setText(count+"");
				} else if (v == jianLayout) {
					int count = AppsCommonUtil.objToInt(countEditView.getText().toString().trim());
					// The minus step stops at 0, but countSubmit rejects 0, so the user must raise
					// it again before confirming.
					if (count > 0) {
						count--;
					} else {
						count = 0;
					}
					countEditView.setText(count+"");
				} else if (v == cancelButton) {
					finish();
				} else if (v == affirmButton) {
					countSubmit();
				}
			}
		};
		jiaLayout.setOnClickListener(listener);
		jianLayout.setOnClickListener(listener);
		cancelButton.setOnClickListener(listener);
		affirmButton.setOnClickListener(listener);
		try {
			setFinishOnTouchOutside(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void countSubmit() {
		String count = countEditView.getText().toString();
		// Typed text is not clamped by the buttons, so both bounds are checked again here. Only 1
		// to 9999 reaches submit.
		if(AppsCommonUtil.objToInt(count) <= 0) {
			showAlert("数量不能为0", "确定");
		} else if(AppsCommonUtil.objToInt(count) > 9999) {
			showAlert("数量最大为9999", "确定");
		} else {
			submit(count);
		}
	}
	
	public void submit(String count) {
		// While a request is in flight, further confirm taps are dropped.
		if(!httpRequest.isLoading()) {
			showLoading2(this, "修改中...");
			Map<String, String> params = new HashMap<String, String>();
			params.put("handleType", "1");
			params.put("amount", count); // 修改数量
			params.put("productId", param.getProductId()); // 商品id
			params.put("userId", AppsSessionCenter.getCurrentMemberId(this)); // 当前登录人
			// The action string is passed both as the URL path and as the callback key.
			httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
				@Override
				public void httpRequestDidFinish(AppsHttpRequest request, String action, String responseData, String key) {
					final String json = responseData;
					// JSON parsing runs in the background callback, and its result is handled in
					// the foreground callback.
					AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
						@Override
						public Object callback() {
							AppsArticle article = AppsArticle.toAppsArticle(json);
							return article;
						}
					},new AppsSynCallback.ForegroundCallback() {
						@Override
						public void callback(Object obj) {
							// If the parse result is null, the code skips straight to stopLoading2
							// and shows no toast.
							if(obj != null) {
								try {
									AppsArticle article = (AppsArticle)obj;
									if(AppsCommonUtil.objToInt(article.getStatus()) == 1) {
										// Returns the launching intent unchanged, so the caller
										// must reload the cart to see the new amount.
										setResult(RESULT_OK, getIntent());
										finish();
									} else {
										AppsToast.toast(AppsReviseNumActivity.this, Toast.LENGTH_SHORT, "修改失败");
									}
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}
							// Reached after both success and failure status, and after a caught
							// exception, so the loading indicator is always dismissed.
							stopLoading2();
						}
					});
				}
				@Override
				public void httpRequestDidFail(AppsHttpRequest request, String action, String key) {
					stopLoading2();
					AppsToast.toast(AppsReviseNumActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
				}
			}, "shopcart/mcreate.action", params, "shopcart/mcreate.action");
		}
	}
	
}
