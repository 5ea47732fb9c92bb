/*
 * Lets the user rate a product with five star buttons, write text and post it as a review. Each
 * star click sets both star (1 to 5) and appraise, the rating class sent as reportType: one star
 * gives 3, two or three stars give 2, and four or five stars give 1. The defaults are five stars
 * and class 1. Submit asks for confirmation, then commentSubmit checks the text and posts to
 * "comment/mcreate.action" through the shared httpRequest, parsing the reply in a background
 * callback. On status 1 it returns appraise as "reportType" with RESULT_OK after half a second.
 */
package com.rentelix.shell.shop.ydt.activity.comment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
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
import apps.views.CustomDialog;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>标题: JLCommentEditActivity.java</p>
 * <p>描述: 用户评论编辑界面</p>
 */
public class JLCommentEditActivity extends AppsRootActivity {

    private Button startButton1;
    private Button startButton2;
    private Button startButton3;
    private Button startButton4;
    private Button startButton5;
    private TextView appraiseTextView;
    private EditText contentEditText;
    private Button submitButton;

    /**
     * Rating class sent as reportType: 1 good, 2 medium, 3 bad. The same value is returned to the
     * caller on success.
     */
    private int appraise = 1;
    /**
     * Star count from 1 to 5, sent as "star". Its default of 5 pairs with appraise 1 for an
     * untouched form.
     */
    private int star = 5;
    private String productId = null;
    /**
     * Starts empty rather than null, so "orderNo" is posted as an empty string when no order
     * number was passed.
     */
    private String orderNum = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_edit);

        // Both extras are optional. JLCommentActivity passes only productId, so orderNum stays
        // empty on that path.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().get("productId") != null) {
                productId = (String) getIntent().getExtras().get("productId");
            }
            if (getIntent().getExtras().get("orderNum") != null) {
                orderNum = (String) getIntent().getExtras().get("orderNum");
            }
        }

        setNavigationBarTitle("发表评论");
        initBackListener(false);
        initView();
        initListener();
    }

    private void initView() {

        startButton1 = AppsUIFactory.defaultFactory().findButtonById(JLCommentEditActivity.this, R.id.startButton1);
        startButton2 = AppsUIFactory.defaultFactory().findButtonById(JLCommentEditActivity.this, R.id.startButton2);
        startButton3 = AppsUIFactory.defaultFactory().findButtonById(JLCommentEditActivity.this, R.id.startButton3);
        startButton4 = AppsUIFactory.defaultFactory().findButtonById(JLCommentEditActivity.this, R.id.startButton4);
        startButton5 = AppsUIFactory.defaultFactory().findButtonById(JLCommentEditActivity.this, R.id.startButton5);

        contentEditText =
                AppsUIFactory.defaultFactory().findEditTextById(JLCommentEditActivity.this, R.id.contentEditText);
        submitButton = AppsUIFactory.defaultFactory().findButtonById(JLCommentEditActivity.this, R.id.submitButton);

        appraiseTextView =
                AppsUIFactory.defaultFactory().findTextViewById(JLCommentEditActivity.this, R.id.appraiseTextView);
    }

    private void initListener() {
        // One listener serves all six buttons and branches on the clicked view.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each star lights itself and every star to its left. For example, the third star
                // selects buttons 1 to 3, sets star to 3 and sets appraise to 2.
                if (v == startButton1) {
                    startButton1.setBackgroundResource(R.drawable.apps_base_collect_button_selected_selector);
                    startButton2.setBackgroundResource(R.drawable.apps_base_collect_button_selector);
                    startButton3.setBackgroundResource(R.drawable.apps_base_collect_button_selector);
                    startButton4.setBackgroundResource(R.drawable.apps_base_collect_button_selector);
                    startButton5.setBackgroundResource(R.drawable.apps_base_collect_button_selector);
                    appraise = 3;
                    star = 1;
                    appraiseTextView.setText("差评");
                } else if (v == startButton2) {
                    startButton1.setBackgroundResource(R.drawable.apps_base_collect_button_selected_selector);
                    startButton2.setBackgroundResource(R.drawable.apps_base_collect_button_selected_selector);
                    startButton3.setBackgroundResource(R.drawable.apps_base_collect_button_selector);
                    startButton4.setBackgroundResource(R.drawable.apps_base_collect_button_selector);
                    startButton5.setBackgroundResource(R.drawable.apps_base_collect_button_selector);
                    appraise = 2;
                    star = 2;
                    appraiseTextView.setText("中评");
                } else if (v == startButton3) {
                    startButton1.setBackgroundResource(R.drawable.apps_base_collect_button_selected_selector);
                    startButton2.setBackgroundResource(R.drawable.apps_base_collect_button_selected_selector);
                    startButton3.setBackgroundResource(R.drawable.apps_base_collect_button_selected_selector);
                    startButton4.setBackgroundResource(R.drawable.apps_base_collect_button_selector);
                    startButton5.setBackgroundResource(R.drawable.apps_base_collect_button_selector);
                    appraise = 2;
                    star = 3;
                    appraiseTextView.setText("中评");
                } else if (v == startButton4) {
                    startButton1.setBackgroundResource(R.drawable.apps_base_collect_button_selected_selector);
                    startButton2.setBackgroundResource(R.drawable.apps_base_collect_button_selected_selector);
                    startButton3.setBackgroundResource(R.drawable.apps_base_collect_button_selected_selector);
                    startButton4.setBackgroundResource(R.drawable.apps_base_collect_button_selected_selector);
                    startButton5.setBackgroundResource(R.drawable.apps_base_collect_button_selector);
                    appraise = 1;
                    star = 4;
                    appraiseTextView.setText("好评");
                } else if (v == startButton5) {
                    startButton1.setBackgroundResource(R.drawable.apps_base_collect_button_selected_selector);
                    startButton2.setBackgroundResource(R.drawable.apps_base_collect_button_selected_selector);
                    startButton3.setBackgroundResource(R.drawable.apps_base_collect_button_selected_selector);
                    startButton4.setBackgroundResource(R.drawable.apps_base_collect_button_selected_selector);
                    startButton5.setBackgroundResource(R.drawable.apps_base_collect_button_selected_selector);
                    appraise = 1;
                    star = 5;
                    appraiseTextView.setText("好评");
                } else if (v == submitButton) {
                    // Submission waits for confirmation. Only the positive button calls
                    // commentSubmit, and both buttons close the dialog.
                    CustomDialog.Builder builder = new CustomDialog.Builder(JLCommentEditActivity.this);
                    builder.setTitle(R.string.prompt);
                    builder.setMessage("确认提交？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            commentSubmit();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        };
        startButton1.setOnClickListener(onClick);
        startButton2.setOnClickListener(onClick);
        startButton3.setOnClickListener(onClick);
        startButton4.setOnClickListener(onClick);
        startButton5.setOnClickListener(onClick);
        submitButton.setOnClickListener(onClick);
    }

    private void commentSubmit() {
        String comment = contentEditText.getText().toString();
        // When stringIsEmpty judges the text empty, only a toast is shown: no request is sent and
        // no loading indicator appears.
        if (AppsCommonUtil.stringIsEmpty(comment)) {
            AppsToast.toast(JLCommentEditActivity.this, Toast.LENGTH_SHORT, "请填写评论内容");
        } else {
            // Taps are ignored while the shared request is still running, so a second confirmation
            // cannot start another post.
            if (httpRequest.isLoading()) {
                return;
            }

            showLoading2(JLCommentEditActivity.this, "提交中...");

            Map<String, String> params = new HashMap<String, String>();
            params.put("productId", productId);
            // userId comes from the stored session for this context.
            params.put("userId", AppsSessionCenter.getCurrentMemberId(JLCommentEditActivity.this));
            // Numbers are sent as decimal strings, so appraise 2 becomes "2" and star 4 becomes
            // "4".
            params.put("reportType", appraise + "");
            params.put("content", comment);
            params.put("orderNo", orderNum);
            params.put("star", star + "");
            httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
                @Override
                public void httpRequestDidFinish(final AppsHttpRequest request, final String action,
                        final String responseData, final String key) {
                    // The reply is parsed into an AppsArticle in the background callback, and the
                    // result is handled in the foreground callback.
                    AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
                        @Override
                        public Object callback() {
                            return AppsArticle.toAppsArticle(responseData);
                        }
                    }, new AppsSynCallback.ForegroundCallback() {
                        @Override
                        public void callback(Object result) {
                            // A null parse result skips both toasts, but the loading indicator is
                            // still stopped below.
                            if (result != null) {
                                try {
                                    AppsArticle status = (AppsArticle) result;
                                    // Only status 1 counts as success. Any other value shows the
                                    // failure toast and leaves the form open for another try.
                                    if (AppsCommonUtil.objToInt(status.getStatus()) == 1) {
                                        AppsToast.toast(JLCommentEditActivity.this, Toast.LENGTH_SHORT, "提交成功");

                                        // Waits 500 ms so the success toast can be seen before the
                                        // screen finishes. The result travels on the launching
                                        // intent, and appraise is read when the delay ends.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = getIntent();
                                                // reportType is put as an int, which
                                                // JLCommentActivity unboxes to choose the count it
                                                // increments.
                                                intent.putExtra("reportType", appraise);
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            }
                                        }, 500);

                                    } else {
                                        AppsToast.toast(JLCommentEditActivity.this, Toast.LENGTH_SHORT, "操作失败");
                                    }
                                } catch (Exception e) {
                                    // An exception while reading the status is only printed.
                                    // Execution still reaches stopLoading2.
                                    e.printStackTrace();
                                }
                            }

                            stopLoading2();
                        }
                    });
                }

                @Override
                public void httpRequestDidFail(AppsHttpRequest request, String action, String key) {
                    // A failed request ends the loading state and clears nothing, so the text
                    // stays in the form for a retry.
                    stopLoading2();
                    AppsToast.toast(JLCommentEditActivity.this, Toast.LENGTH_SHORT, "操作失败，请检查网络");
                }
            }, "comment/mcreate.action", params, "comment/mcreate.action");
        }
    }
}
