/*
 * Shows a dialog-style list of options, chosen by an integer "filter" extra, and hands the tapped
 * option back to the caller. onCreate reads the extras, builds one click listener that the cancel
 * button, the background root layout and every generated row share, then picks the option strings
 * by type. In radio mode an empty row with the hint 全部 is put first. Rows are added with a divider
 * between each pair. Tapping a row finishes with RESULT_OK and "key"/"index" extras, while cancel
 * or the background finishes with no result set.
 */
package apps.filter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import apps.utility.AppsImageFactory;
import apps.utility.AppsPxUtil;
import apps.utility.AppsUIFactory;

import com.rentelix.shell.shop.ydt.R;

/**
 * 条件 过滤
 */
@SuppressLint("NewApi")
public class AppsFilterActivity extends Activity {
	
	// 布局
	private LinearLayout rootLayout, contentLayout;
	private TextView titleTextView;
	// 取消
	private Button cancelButton;
	// 条件
	int type = -1;
	// 单选还是checkBox
	boolean radio = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_single);
		rootLayout = AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.rootLayout);
		contentLayout = AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.contentLayout);
		titleTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.titleTextView);
		cancelButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.cancelButton);
		// data
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().get("filter") != null) {
				// The extra has to be stored as an Integer, because another boxed type fails this
				// cast.
				type = (Integer) getIntent().getExtras().get("filter");
			}
			if (getIntent().getExtras().get("radio") != null) {
				radio = (Boolean) getIntent().getExtras().get("radio");
			}
			if(getIntent().getExtras().get("title") != null) {
				String title = (String) getIntent().getExtras().get("title");
				titleTextView.setText(title);
			}
		}
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Compared by identity, so any other view reaching this listener is a generated
				// row.
				if (v == cancelButton || v == rootLayout) {
					// dismiss
					finish();
				} else {
					// selected
					TextView button = (TextView) v;
					// The tag is the row's position in tempStrs, so in radio mode the 全部 row is
					// index 0 and strs[i] comes back as index i + 1.
					Integer index = (Integer) button.getTag();
					Intent intent = getIntent();
					// getText does not include the hint, so the 全部 row sends back its blank text
					// rather than 全部.
					intent.putExtra("key", button.getText().toString());
					intent.putExtra("index", index);
					// The launching intent is reused, so its original extras
					// return to the caller along with key and index.
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		};
		cancelButton.setOnClickListener(listener);
		rootLayout.setOnClickListener(listener);
		// data
		String[] strs = new String[] {};
		// Any unmatched type, including the default -1, leaves strs empty, so radio mode then
		// shows only the 全部 row.
		if (type == 1) {
			strs = getResources().getStringArray(R.array.city);
		} else if (type == 2) {
			strs = getResources().getStringArray(R.array.gender);
		} else if (type == 3) {
			strs = new String[] { "分享", "举报" };
		} else if (type == 4) {
			strs = new String[] { "与频道不相关", "虚假广告信息", "违反国家法律" };
		} else if (type == 5) {
			strs = new String[] { "我收藏的项目", "我收藏的资讯", "我收藏的沙龙" };
		} else if (type == 6) {
			strs = new String[] { "新浪微博", "腾讯微博" };
		} else if (type == 7) {
			strs = new String[] { "分享", "保存到相册" };
		} else if (type == 8) {
			strs = new String[] { "广告骚扰", "欺诈骗钱", "色情暴力", "违法信息" };
		} else if (type == 9) {
			strs = new String[] { "分享" };
		} else if (type == 10) {
			strs = new String[] { "开启", "关闭" };
		} else if (type == 11) {
			strs = new String[] { "开启", "关闭" };
		} else if (type == 12) {
			strs = new String[] { "正在创业", "准备创业" };
		} else if (type == 13) {
			strs = new String[] { "拍照", "从相册中选择" };
		} else if (type == 14) {
			strs = new String[] { "在线支付", "货到付款" };
		} else if (type == 15) {
			strs = new String[] { "快递" };
		} else if (type == 16) {
			strs = new String[] { "不需要发票", "个人", "单位" };
		} else if (type == 17) {
			strs = new String[] { "酒水", "明细" };
		} else if (type == 18) {
			strs = new String[] { "不适用", "使用" };
		}
		// With type 14 (two options) and radio true, this gives three slots, "" then 在线支付 then
		// 货到付款. With radio false it gives two slots. noNeedSelectNone returns false here, so only
		// radio decides the extra slot.
		String[] tempStrs = new String[strs.length + (noNeedSelectNone() ? 0 : radio ? 1 : 0)];
		for (int i = 0; i < strs.length; i++) {
			if (radio && !noNeedSelectNone()) {
				tempStrs[i + 1] = strs[i];
			} else {
				tempStrs[i] = strs[i];
			}
		}
		if (radio && !noNeedSelectNone()) {
			// Slot 0 stays blank so that its hint 全部 is what shows.
			tempStrs[0] = "";
		}
		for (int i = 0; i < tempStrs.length; i++) {
			TextView button = new TextView(this);
			button.setTag(i);
			button.setPadding(0, 0, 0, 0);
			if (radio && i == 0 && !noNeedSelectNone()) {
				button.setHint("全部");
			}
			button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			button.setTextSize(16);
			button.setHintTextColor(this.getResources().getColor(R.color.color_title_text));
			button.setTextColor(this.getResources().getColor(R.color.color_title_text));
			button.setText(tempStrs[i]);
			// Every row has a fixed size of 280dp by 44dp, with a 10dp left margin.
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(AppsPxUtil.dip2px(this, 280), AppsPxUtil
					.dip2px(this, 44));
			buttonParams.leftMargin = AppsPxUtil.dip2px(getApplicationContext(), 10);
			contentLayout.addView(button, buttonParams);
			button.setOnClickListener(listener);
			// A divider is added after every row but the last, so n rows get n - 1 lines.
			if (i != tempStrs.length - 1) {
				TextView line = new TextView(this);
				LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(AppsPxUtil.dip2px(this, 280), AppsPxUtil
						.dip2px(this, 1));
				line.setBackgroundDrawable(AppsImageFactory.getInstance().getDrawable(this,
						R.drawable.apps_base_edit_text_border_shape));
				contentLayout.addView(line, lineParams);
			}
		}
		// touch
		try {
			// Touching outside the dialog then finishes it like cancel. The catch only logs any
			// failure of this call.
			setFinishOnTouchOutside(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 不选择“全部”，全部条件都存在
	 */
	public boolean noNeedSelectNone() {
		// Returning true would drop the leading 全部 row, and indices would then start at 0 for the
		// first real option.
		return false;
	}
}
