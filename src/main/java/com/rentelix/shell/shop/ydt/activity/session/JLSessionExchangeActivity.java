/*
 * Lets a signed-in member top up a balance in two steps. When the submit button is clicked, the
 * code checks that an amount was typed; submit then posts an order-creation request carrying the
 * member id and that amount. The reply is parsed into an AppsArticle, and on status 1 the returned
 * order number and the same amount are handed to callAlipay, which starts payment through
 * AppsAlipayClient. The text the user entered travels unchanged through both steps. Failures at
 * the order step end in a toast, and payment results end in an alert.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import apps.activity.base.AppsRootActivity;
import apps.apliaykit.AppsAlipayClient;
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

public class JLSessionExchangeActivity extends AppsRootActivity implements View.OnClickListener {

    private Button submitButton;
    private EditText inputEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_charge_money);
        setNavigationBarTitle("充值");
        initBackListener(false);
        initView();
    }

    private void initView() {
        inputEditText = AppsUIFactory.defaultFactory().findEditTextById(this, R.id.inputEditText);
        submitButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.submitButton, this);
    }


    @Override
    public void onClick(View v) {
        AppsCommonUtil.disableViewForAWhile(v, 1000);
        // Only a click on submitButton does anything beyond the disable call above, which runs
        // first for any view routed here.
        if (v == submitButton) {
            // The raw text becomes both the price parameter and, later, the payment amount, so
            // whatever passes the emptiness check is sent exactly as typed.
            final String money = inputEditText.getText().toString();
            if (AppsCommonUtil.stringIsEmpty(money)) {
                AppsToast.toast(this, "请输入充值金额");
            } else {
                AppsCommonUtil.hideKeyboard(this, inputEditText.getApplicationWindowToken());
                submit(money);
            }

        }
    }

    public void submit(final String money) {
        // If httpRequest reports loading, the call returns without sending a request or showing
        // any message.
        if (!httpRequest.isLoading()) {
            showLoading2(this, "提交中...");
            String api = "order/mcreate.action";
            // The order type, payment type and payment status are sent as the fixed strings "1",
            // "0" and "0"; only userId and price change from call to call.
            Map<String, String> params = new HashMap<String, String>();
            params.put("userId", AppsSessionCenter.getCurrentMemberId(this));
            params.put("payOrderType", "1");
            params.put("payType", "0");
            params.put("payStatus", "0");
            params.put("price", money);
            httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {

                        @Override
                        public void httpRequestDidFinish(AppsHttpRequest request, final String action, final String responseData, final String key) {
                            // The reply text is parsed in the first callback, and the AppsArticle
                            // it returns is the object passed to the second callback, which
                            // updates the screen.
                            AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
                                @Override
                                public Object callback() {
                                    AppsArticle article = AppsArticle.toAppsArticle(responseData);
                                    return article;
                                }
                            }, new AppsSynCallback.ForegroundCallback() {
                                @Override
                                public void callback(Object object) {
                                    // The loading indicator is dismissed first, so it closes on
                                    // every outcome, including a null parse result or an exception
                                    // thrown below.
                                    stopLoading2();
                                    try {
                                        if (object != null) {
                                            AppsArticle article = (AppsArticle) object;
                                            int status = AppsCommonUtil.objToInt(article.getStatus());
                                            // Only status 1 continues to payment. Any other
                                            // status, or a null parse result, shows the same retry
                                            // toast. If getObjArticle() returns null, the
                                            // dereference throws, the catch prints the stack trace
                                            // and no message appears.
                                            if (status == 1) {
                                                callAlipay(article.getObjArticle().getOrderNo(), money);
                                            } else {
                                                AppsToast.toast(JLSessionExchangeActivity.this, Toast.LENGTH_SHORT, "提交失败，请重试");
                                            }
                                        } else {
                                            AppsToast.toast(JLSessionExchangeActivity.this, Toast.LENGTH_SHORT, "提交失败，请重试");
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void httpRequestDidFail(AppsHttpRequest request, final String action, String key) {
                            // A transport failure dismisses the loading indicator and shows a
                            // network-error toast; no retry is attempted.
                            stopLoading2();
                            AppsToast.toast(JLSessionExchangeActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
                        }
                    }

                    , api, params, api);
        }

    }

    /**
     * Builds the order map for AppsAlipayClient, registers the result callbacks, then starts
     * payment. The listener is set before payOrder so that the outcome reaches this activity.
     */
    public void callAlipay(String orderId, String payMoney) {
        String title = "在线充值";
        Map<String, String> orderInfo = new HashMap<String, String>();
        // The server's order number gets a "1_" prefix, so order 8812 is sent as "1_8812".
        orderInfo.put("orderNo", "1_" + orderId);
        orderInfo.put("orderTitle", title);
        orderInfo.put("orderDesc", title);
        orderInfo.put("orderPrice", payMoney + "");
        //回调地址：此处为固定
        orderInfo.put("notifyURL", "http://203.0.113.10/winebar/order/mpay.action");
        AppsAlipayClient.defaultClient(this).setAlipayClientListener(new AppsAlipayClient.AppsAlipayClientListener() {

            @Override
            public void alipayClientDidPaySuccess(AppsAlipayClient alipayClient, String info) {
                JLSessionExchangeActivity.this.showBackAlert("充值成功");
            }

            @Override
            public void alipayClientDidPayFail(AppsAlipayClient client, String info) {
                JLSessionExchangeActivity.this.showAlert("支付失败，请重试");
            }
        });
        AppsAlipayClient.defaultClient(this).payOrder(orderInfo);
    }
}
