/*
 * Shows four tappable menu layouts and sends each tap to another screen. onCreate sets the layout,
 * then initView looks up the four RelativeLayouts by id, and initListener attaches one shared
 * click listener to all of them. The listener first requires a logged-in session. It then picks
 * the target activity by comparing the clicked view with the stored fields, adding title and
 * filter extras where it sets them.
 */
package com.rentelix.shell.shop.ydt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import apps.activity.base.AppsMainRootActivity;
import apps.common.AppsSessionCenter;
import apps.utility.AppsUIFactory;

import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.coupon.JLCouponListViewActivity;
import com.rentelix.shell.shop.ydt.activity.order.JLOrderActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductFlashSaleActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductListViewActivity;

/**
 * 发现页４个按钮
 */
public class JLFindActivity extends AppsMainRootActivity {

    private RelativeLayout menuLayout1;
    private RelativeLayout menuLayout2;
    private RelativeLayout menuLayout3;
    private RelativeLayout menuLayout4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
        super.setContentView(R.layout.activity_tab_find);
        // initView must run before initListener, because the listener is attached to the fields
        // that initView fills; in the other order setOnClickListener would be called on null
        // fields.
        this.initView();
        this.initListener();
    }

    private void initView() {
        menuLayout1 = AppsUIFactory.defaultFactory().findRelativeLayoutById(
                this, R.id.menuLayout1);
        menuLayout2 = AppsUIFactory.defaultFactory().findRelativeLayoutById(
                this, R.id.menuLayout2);
        menuLayout3 = AppsUIFactory.defaultFactory().findRelativeLayoutById(
                this, R.id.menuLayout3);
        menuLayout4 = AppsUIFactory.defaultFactory().findRelativeLayoutById(
                this, R.id.menuLayout4);
    }

    private void initListener() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkLogin with both flags false gates every menu. When it returns false the tap
                // is dropped and no screen opens.
                if (false == AppsSessionCenter.checkLogin(
                        JLFindActivity.this, false, false)) {
                    return;
                }
                // Views are matched by reference against the fields, so each branch fires only for
                // the exact layout the listener was attached to.
                if (v == menuLayout1) {
                    Intent intent = new Intent(JLFindActivity.this,
                            JLProductListViewActivity.class);
                    intent.putExtra("title", "排行榜");
                    intent.putExtra("filter", 4);
                    startActivity(intent);
                } else if (v == menuLayout2) {
                    // Unlike the other three targets, the coupon list is opened with no extras at
                    // all.
                    Intent couponIntent = new Intent(JLFindActivity.this, JLCouponListViewActivity.class);
                    startActivity(couponIntent);
                } else if (v == menuLayout3) {
                    Intent intent = new Intent(JLFindActivity.this, JLProductFlashSaleActivity.class);
                    intent.putExtra("title", "即时抢购");
                    startActivity(intent);
                } else if (v == menuLayout4) {
                    Intent intent = new Intent(JLFindActivity.this, JLOrderActivity.class);
                    intent.putExtra("title", "物流查询");
                    startActivity(intent);
                }
            }
        };
        menuLayout1.setOnClickListener(onClickListener);
        menuLayout2.setOnClickListener(onClickListener);
        menuLayout3.setOnClickListener(onClickListener);
        menuLayout4.setOnClickListener(onClickListener);
    }
}
