/*
 * Shows a full-screen bottom sheet of tappable text rows and returns the tapped row to the caller.
 * The integer "filter" extra picks the row labels. onCreate reads the extras and builds the option
 * array. It may prepend a blank row that shows the hint "全部", then adds one row per entry with a
 * separator between neighbours. A single listener serves every row, the cancel button and the
 * background: the last two close without a result, while a row puts its text as "key" and its
 * position as "index" into the launching intent and finishes with RESULT_OK.
 */
package apps.filter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.utility.AppsImageFactory;
import apps.utility.AppsPxUtil;
import apps.utility.AppsUIFactory;

import com.rentelix.shell.shop.ydt.R;

@SuppressLint("NewApi")
public class AppsBottomFilterActivity extends Activity {
	
    private RelativeLayout rootLayout;
    private LinearLayout contentLayout;
    private Button cancelButton;
    private static int screenHeight;
    /**
     * Selects the option set from the "filter" extra; -1 or any unmatched value leaves the option
     * array empty, so with radio on only the blank row appears.
     */
    int type = -1;
    /**
     * When true, which is the default, a blank first row is inserted and every option shifts down
     * one position.
     */
    boolean radio = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.filter_bottom_single);    
		rootLayout = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.rootLayout);
		contentLayout = AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.contentLayout);
		cancelButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.cancelButton);
        screenHeight=getWindow().getWindowManager().getDefaultDisplay().getHeight();
		// Adjusts the window attribute object so the sheet spans the full width and sits at the
		// bottom of the screen.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.gravity = Gravity.BOTTOM;
		// The casts assume "filter" holds an Integer and "radio" a Boolean; any other type throws
		// ClassCastException.
		if (this.getIntent().getExtras() != null) {
			if (this.getIntent().getExtras().get("filter") != null) {
				type = (Integer) this.getIntent().getExtras().get("filter");
			}
			if (this.getIntent().getExtras().get("radio") != null) {
				radio = (Boolean) this.getIntent().getExtras().get("radio");
			}
		}
		
		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				// Cancel and background taps finish without setResult, so the caller gets
				// RESULT_CANCELED.
				if (v == cancelButton || v == rootLayout) {
					finish();
				} else {
					TextView button = (TextView)v;
					// The tag is the row's position in tempStrs, not in strs: with the blank row
					// present, type 15 returns index 1 for "在线支付", and the blank row returns index
					// 0 with an empty key.
					Integer index = (Integer) button.getTag();
					// Reuses the launching intent, so its "filter" and "radio" extras go back to
					// the caller beside the choice.
					Intent intent = AppsBottomFilterActivity.this.getIntent();
					intent.putExtra("key",button.getText().toString());
					intent.putExtra("index",index);
					AppsBottomFilterActivity.this.setResult(RESULT_OK,intent);
					finish();
				}
			}
		};
		cancelButton.setOnClickListener(listener);
		rootLayout.setOnClickListener(listener);
		
		String strs[] = new String[] {};
		if (type == 1) {
			strs = this.getResources().getStringArray(R.array.city);
		} else if (type == 2) {
			strs = this.getResources().getStringArray(R.array.gender);
		} else if (type == 3) {
			strs = new String[] {"分享", "举报"};
		} else if (type == 4) { // 举报原因
			strs = new String[] {"与频道不相关", "虚假广告信息", "违反国家法律"};
		} else if (type == 5) { // 收藏的项目、资讯和沙龙
			strs = new String[] {"我收藏的项目", "我收藏的资讯", "我收藏的沙龙"};
		} else if (type == 6) {
			strs = new String[] {"新浪微博","腾讯微博"};
		} else if (type == 7) { // 保存图片为...
			strs = new String[] {"分享","保存到相册"};
		} else if (type == 8) { // 举报原因
			strs = new String[] {"广告骚扰","欺诈骗钱","色情暴力","违法信息"};
		} else if (type == 9) {
			strs = new String[] {"分享"};
		} else if (type == 10) {
			strs = new String[] {"开启","关闭"};
		} else if (type == 11) {
			strs = new String[] {"开启","关闭"};
		} else if (type == 12) { // 正在创业
			strs = new String[] {"正在创业","准备创业"};
		} else if (type == 13) {
			strs = new String[] {"拍照","从相册中选择"};
		} else if (type == 14) {
			strs = new String[] {"手机号码注册","邮箱注册"};
		} else if (type == 15) {
			strs = new String[] {"在线支付","货到付款"};
		} else if (type == 16) {
			strs = new String[] {"快递"};
		} else if (type == 17) { // 是否需要发票
			strs = new String[] {"不需要发票","个人","单位"};
		} else if (type == 18) {
			strs = new String[] {"酒水","明细"};
		} else if (type == 19) {
			strs = new String[] {"不使用","使用"};
		} else if (type == 20) { // 以待支付
			strs = new String[] {"查询物流","继续付款","取消订单"};
		} else if (type == 21) {
			strs = new String[] {"查询物流","取消订单"};
		} else if (type == 22) {
			strs = new String[] {"查询物流"};
		} else if (type == 23) { // 验证码
			strs = new String[] {"二级会员验证码","三级会员验证码","四级会员验证码","五级会员验证码"};
		} else if (type == 24) { // 分享到
			strs = new String[] {"分享给QQ好友","分享到QQ空间","分享给微信朋友","分享到微信朋友圈"};
		} else if (type == 25) {
			strs = new String[] {"全部会员","二级会员","三级会员","四级会员","五级会员"};
		} else if (type == 26) {
			strs = new String[] {"查看全部","查看当天销量","查看时间段销量"};
		} else if (type == 27) {
			strs = new String[] {"评论商品"};
		} else if (type == 28) {
			strs = new String[] {"全部会员","三级会员","四级会员","五级会员"};
		} else if (type == 29) {
			strs = new String[] {"全部会员","四级会员","五级会员"};
		} else if (type == 30) {
			strs = new String[] {"全部会员","五级会员"};
		} else if (type == 31) { // 支付方式
			strs = new String[] {"支付宝支付"};
		} else if (type == 32) {
			strs = new String[] {"确认收货","查询物流"};
		}
		
		int length = strs.length;
        // Reserves one extra slot for the blank row only when radio is on and noNeedSelectNone is
        // false; type 17 with radio gives 3 + 1 = 4 slots, and without radio 3.
        String[] tempStrs = new String[length + (noNeedSelectNone() ? 0 : (radio ? 1 : 0))];
        for (int i = 0; i < strs.length; i++) {
        	// Uses the same condition as the size above, so options land at i + 1 exactly when
        	// slot 0 is reserved.
        	if (radio && !noNeedSelectNone()) {
        		tempStrs[i + 1] = strs[i];
        	} else {
        		tempStrs[i] = strs[i];
        	}
        }
        if (radio && !noNeedSelectNone()) {
        	tempStrs[0] = "";
        }
        
        for (int i = 0; i < tempStrs.length; i++) {
			TextView button = new TextView(this);
			button.setTag(i);
			button.setPadding(0,0,0,0);
			// The hint is visible only because slot 0 holds empty text.
			if (radio && i == 0 && !noNeedSelectNone()) {
				button.setHint("全部");
			} 
			button.setGravity(Gravity.CENTER);
			button.setTextSize(16);
	        button.setHintTextColor(getResources().getColor(R.color.blue));
			button.setTextColor(getResources().getColor(R.color.blue));
			button.setText(tempStrs[i]);
			LayoutParams buttonParams = new LayoutParams(LayoutParams.FILL_PARENT, AppsPxUtil.dip2px(this,44));
			contentLayout.addView(button, buttonParams);
			button.setOnClickListener(listener);
			// Separators go only between rows, so n rows get n - 1 lines; separators get no
			// listener, which keeps the TextView cast in onClick limited to option rows.
			if (i != tempStrs.length - 1) {
				TextView line = new TextView(this);
				LayoutParams lineParams = new LayoutParams(LayoutParams.FILL_PARENT, AppsPxUtil.dip2px(this,1));
				line.setBackgroundDrawable(AppsImageFactory.getInstance().getDrawable(this, R.drawable.apps_base_edit_text_border_shape));
				contentLayout.addView(line, lineParams);
			}
		}
        
        // A failure here only logs and does not abort onCreate; the rootLayout listener already
        // closes the sheet on background taps.
        try {
			setFinishOnTouchOutside(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Always false here; a subclass returning true drops the blank row even when radio is on.
	 */
	public boolean noNeedSelectNone() {
		return false;
	}
	
    /**
     * Every close path passes through here, so the exit animation plays for both cancel and
     * selection.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.dialog_exit);
    }
}
