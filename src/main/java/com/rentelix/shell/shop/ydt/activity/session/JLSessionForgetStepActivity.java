/*
 * Runs a password reset for an account given as a phone number or an email, using two requests.
 * codeSubmit validates the account, and requestCode then asks the server for a verification code
 * from the phone or the email endpoint. pwdSubmit validates the account, new password and code,
 * and submit sends them to the reset endpoint. A successful code request starts a countdown from
 * 60 on the code button: doUpdate decrements count and the handler redraws the button until count
 * reaches zero. count is shared by doUpdate, the handler, startCount and stopCount, and the last
 * two both reset it to 60.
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
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.views.AppsToast;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.HashMap;
import java.util.Map;

public class JLSessionForgetStepActivity extends AppsRootActivity {

    private Button codeButton;
    private Button submitButton;

    private EditText accountEditText;
    private EditText passwordEditText;
    private EditText codeEditText;
    /**
     * Remaining countdown value shown on the code button. startCount and stopCount set it to 60,
     * only doUpdate lowers it, and the handler reads it.
     */
    private int count = 60;
    /**
     * Each message redraws the remaining count on the code button. When count is 0, the label is
     * replaced, the button is re-enabled and startUpdate(false, 0, 0) is called, the same call
     * stopCount makes. Messages carry no data, so the value shown is whatever count holds when the
     * message is handled.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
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
        setContentView(R.layout.activity_session_forget_step1);
        setNavigationBarTitle("忘记密码");
        initBackListener(false);
        initView();
        initListener();
    }

    /**
     * One listener serves both buttons and tells them apart by identity. It first passes the
     * clicked view to disableViewForAWhile with 500.
     */
    private void initListener() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppsCommonUtil.disableViewForAWhile(v, 500);
                if (v == codeButton) {
                    codeSubmit();
                } else if (v == submitButton) {
                    pwdSubmit();
                }
            }
        };
        codeButton.setOnClickListener(listener);
        submitButton.setOnClickListener(listener);
    }

    private void initView() {
        accountEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.accountEditText);
        passwordEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.passwordEditText);
        codeEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.codeEditText);

        codeButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.codeButton);
        submitButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.submitButton);
    }

    /**
     * The checks run in a fixed order, and the first failure shows its toast and stops: account
     * present, account matching the phone or email pattern, password present, password length 6 to
     * 16, code present. submit is called only when all of them pass. For example, a 5-character
     * password stops at the length check even if a valid code was entered.
     */
    private void pwdSubmit() {
        final String account = accountEditText.getText().toString();
        final String password = passwordEditText.getText().toString();
        final String validCode = codeEditText.getText().toString();
        if (AppsCommonUtil.stringIsEmpty(account)) {
            AppsToast.toast(this, "请填写手机号码或邮箱");
        } else if (!AppsCommonUtil.matchPhone(account) && !AppsCommonUtil.matchEmail(account)) {
            AppsToast.toast(this, "\t请输入正确的手机号或邮箱");
        } else if (AppsCommonUtil.stringIsEmpty(password)) {
            AppsToast.toast(this, "请填写密码");
        } else if (!AppsCommonUtil.matchLength(password, 6, 16)) {
            AppsToast.toast(this, "密码应为6~16位");
        } else if (AppsCommonUtil.stringIsEmpty(validCode)) {
            AppsToast.toast(this, "请填写验证码");
        } else {
            submit(account, password, validCode);
        }
    }

    /**
     * Validates the account the same way pwdSubmit does, then clears any running countdown before
     * asking for a new code. While the request is in flight, the button shows its idle label and
     * stays enabled.
     */
    public void codeSubmit() {
        final String account = accountEditText.getText().toString();
        if (AppsCommonUtil.stringIsEmpty(account)) {
            AppsToast.toast(this, "请填写手机号码或邮箱");
        } else if (!AppsCommonUtil.matchPhone(account) && !AppsCommonUtil.matchEmail(account)) {
            AppsToast.toast(this, "\t请输入正确的手机号或邮箱");
        } else {
            AppsCommonUtil.hideKeyboard(this, accountEditText.getWindowToken());
            stopCount();
            requestCode(account);
        }
    }

    public void requestCode(String acount) {
        if (!httpRequest.isLoading()) {
            showLoading2(this, "发送中...");
            String api;
            boolean isPhone;
            Map<String, String> params = new HashMap<String, String>();
            // The phone pattern is tested first. If the account matches it, the account goes to
            // the phone endpoint under "phone"; otherwise it goes to the email endpoint under
            // "email".
            if (AppsCommonUtil.matchPhone(acount)) {
                params.put("phone", acount);
                api = "muser/sendVailCode.action";
                isPhone = true;
            } else {
                params.put("email", acount);
                api = "muser/msendVailCodeByEmail.action";
                isPhone = false;
            }
            // fisPhone is a final copy because the anonymous callback can only capture a final
            // local variable.
            final boolean fisPhone = isPhone;
            httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {

                        @Override
                        public void httpRequestDidFinish(AppsHttpRequest request, final String action, final String responseData, final String key) {
                            AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
                                @Override
                                public Object callback() {
                                    AppsArticle article = AppsArticle.toAppsArticle(responseData);
                                    return article;
                                }
                            }, new AppsSynCallback.ForegroundCallback() {
                                @Override
                                public void callback(Object object) {
                                    stopLoading2();
                                    try {
                                        if (object != null) {
                                            AppsArticle article = (AppsArticle) object;
                                            // Only status 1 counts as sent. The alert text matches
                                            // the chosen channel, and startCount runs only after
                                            // this success, so a failed send leaves the button
                                            // enabled as stopCount left it.
                                            if (AppsCommonUtil.objToInt(article.getStatus()) == 1) {
                                                JLSessionForgetStepActivity.this.showAlert(fisPhone ? "发送成功，请留意手机收到的短信验证码" : "发送成功，请留意邮箱收到的验证码", "确定");
                                                JLSessionForgetStepActivity.this.startCount();
                                            } else {
                                                AppsToast.toast(JLSessionForgetStepActivity.this, Toast.LENGTH_SHORT, "发送失败,请重试");
                                            }
                                        } else {
                                            AppsToast.toast(JLSessionForgetStepActivity.this, Toast.LENGTH_SHORT, "发送失败,请重试");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void httpRequestDidFail(AppsHttpRequest request, final String action, String key) {
                            // On a transport failure no countdown starts, and the button stays in
                            // the state stopCount left it in.
                            stopLoading2();
                            AppsToast.toast(JLSessionForgetStepActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
                        }
                    }

                    , api, params, api);
        }

    }

    public void submit(String account, String password, String validCode) {
        if (!httpRequest.isLoading()) {
            showLoading2(this, "发送中...");
            String api = "muser/mfindPwd.action";
            Map<String, String> params = new HashMap<String, String>();
            // The same phone-first test as in requestCode picks the key, so an unchanged account
            // is sent under the same key it used when the code was requested.
            if (AppsCommonUtil.matchPhone(account)) {
                params.put("phone", account);
            } else {
                params.put("email", account);
            }
            params.put("vaildCode", validCode);
            params.put("password", password);

            httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {

                        @Override
                        public void httpRequestDidFinish(AppsHttpRequest request, final String action, final String responseData, final String key) {
                            AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
                                @Override
                                public Object callback() {
                                    AppsArticle article = AppsArticle.toAppsArticle(responseData);
                                    return article;
                                }
                            }, new AppsSynCallback.ForegroundCallback() {
                                @Override
                                public void callback(Object object) {
                                    stopLoading2();
                                    try {
                                        if (object != null) {
                                            AppsArticle article = (AppsArticle) object;
                                            int status = AppsCommonUtil.objToInt(article.getStatus());
                                            // Status 1 confirms the reset and uses showBackAlert.
                                            // Status 2 reports a wrong code. Any other status, or
                                            // a null parse result, falls through to the generic
                                            // retry toast.
                                            if (status == 1) {
                                                JLSessionForgetStepActivity.this.showBackAlert("修改成功，请牢记您的新密码！", "确定");
                                            } else if (status == 2) {
                                                JLSessionForgetStepActivity.this.showAlert("验证码不正确", "确定");
                                            } else {
                                                AppsToast.toast(JLSessionForgetStepActivity.this, Toast.LENGTH_SHORT, "发送失败,请重试");
                                            }
                                        } else {
                                            AppsToast.toast(JLSessionForgetStepActivity.this, Toast.LENGTH_SHORT, "发送失败,请重试");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void httpRequestDidFail(AppsHttpRequest request, final String action, String key) {
                            stopLoading2();
                            AppsToast.toast(JLSessionForgetStepActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
                        }
                    }

                    , api, params, api);
        }

    }

    /**
     * Overrides the base-class update hook. Each call lowers count by one and posts an empty
     * message so the handler updates the button. After startCount sets count to 60, sixty calls
     * bring it to 0, and the handler then resets the button.
     */
    @Override
    public void doUpdate() {
        count--;
        handler.sendMessage(new Message());
    }

    /**
     * Disables the button, then calls startUpdate with true, 1000 and 1000. It writes "60s" right
     * away so the label changes before the first doUpdate call.
     */
    public void startCount() {
        codeButton.setEnabled(false);
        codeButton.setClickable(false);
        count = 60;
        startUpdate(true, 1000, 1000);
        codeButton.setText(count + "s");
    }

    /**
     * Restores the idle state: count goes back to 60, the default label returns and the button is
     * enabled. It then passes false to startUpdate, as the handler does at zero. codeSubmit calls
     * this before every new code request.
     */
    public void stopCount() {
        count = 60;
        codeButton.setText("发送验证码");
        codeButton.setEnabled(true);
        codeButton.setClickable(true);
        startUpdate(false, 0, 0);
    }

}
