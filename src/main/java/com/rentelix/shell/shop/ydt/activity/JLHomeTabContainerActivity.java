/*
 * Hosts five tab screens inside one body layout and switches between them from a bottom bar. Each
 * tab's activity is started once through the local activity manager under an id from "one" to
 * "five". Its window's decor view is kept, and later switches only change visibility and restyle
 * the bar. currentTab and previousCurrentTab name the tab that receives onActivityResume and the
 * tab that receives onActivityPause on every switch, pause and resume. On create it reads
 * notification extras, builds the bar, starts or stops the update service per a stored setting,
 * checks the version and listens for tab-select broadcasts. Each onResume, handlePush opens the
 * screen a tapped notification points to.
 */
package com.rentelix.shell.shop.ydt.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apps.activity.base.AppsMainRootActivity;
import apps.activity.base.AppsRootActivityGroup;
import apps.activity.base.AppsRootFragmentActivity;
import apps.common.AppsActivityManager;
import apps.common.AppsApplication;
import apps.common.AppsSenderQueue;
import apps.common.AppsSessionCenter;
import apps.service.AppsLocationService;
import apps.service.AppsUpdateService;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsLocalConfig;
import apps.utility.AppsLog;
import apps.utility.AppsPushBand;
import apps.utility.AppsSynCallback;
import apps.views.CustomDialog;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.article.JLNewsActivity;
import com.rentelix.shell.shop.ydt.activity.cart.JLCartActivity;
import com.rentelix.shell.shop.ydt.activity.category.JLCategoryActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductDetailActivity;
import com.rentelix.shell.shop.ydt.activity.product.JLProductListViewActivity;
import com.rentelix.shell.shop.ydt.activity.session.JLSessionMeActivity;

import java.util.Map;

public class JLHomeTabContainerActivity extends AppsRootActivityGroup {

	private LinearLayout bodyView;
	private LinearLayout one, two, three, four, five;
	private ImageView oneImageView, twoImageView, threeImageView, fourImageView, fiveImageView;
	private TextView textView1, textView2, textView3, textView4, textView5;
	private View view1, view2, view3, view4, view5;
	/**
	 * Index of the shown tab, 0 to 4, as passed to showView; each bar listener sets it before
	 * calling showView.
	 */
	private int flag = 0;
	private int previousFlag = 0;
	/**
	 * Id under which the shown tab's activity was started; dispatchActivityResumeEvent looks the
	 * activity up by it. Starts as "one" to match flag 0.
	 */
	private String currentTab = "one";
	/**
	 * Id of the tab to send a pause to; while empty, dispatchActivityPauseEvent does nothing, so
	 * the first showView from onCreate only sends a resume.
	 */
	private String previousCurrentTab = "";
	protected AppsHttpRequest httpRequest = null;

	private boolean fromProductActive = false; // 记录是否从推送过来

	private boolean fromOpenAppActive = false;// 记录是否从推送过来

	/**
	 * Like the two flags above, set from the intent and read by handlePush, whose runnable sets it
	 * back to false once acted on.
	 */
	private boolean fromActivityActive = false;

	private boolean fromNewActive = false;

	/**
	 * Notification payload: itypeId becomes a product id or article id in handlePush and title
	 * becomes an article title; keeps the empty string when the extra is absent.
	 */
	private String itypeId = "";
	private String itype = "";
	private String title = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		httpRequest = new AppsHttpRequest(getApplicationContext());

		// 读取推送传入的参数
		if (getIntent().getExtras() != null) {
			// Each extra is read only when present, so absent keys leave the false or empty
			// defaults; the boolean casts unbox the stored Boolean.
			if (getIntent().getExtras().get("fromProductActive") != null) {
				fromProductActive = (boolean) getIntent().getExtras().get(
						"fromProductActive");
			}
			if (getIntent().getExtras().get("fromOpenAppActive") != null) {
				fromOpenAppActive = (boolean) getIntent().getExtras().get(
						"fromOpenAppActive");
			}
			if (getIntent().getExtras().get("fromActivityActive") != null) {
				fromActivityActive = (boolean) getIntent().getExtras().get(
						"fromActivityActive");
			}

			if (getIntent().getExtras().get("fromNewActive") != null) {
				fromNewActive = (boolean) getIntent().getExtras().get(
						"fromNewActive");
			}
			if (getIntent().getExtras().get("itype") != null) {
				itype = (String) getIntent().getExtras().get("itype");
			}
			if (getIntent().getExtras().get("itypeId") != null) {
				itypeId = (String) getIntent().getExtras().get("itypeId");
			}
			if (getIntent().getExtras().get("title") != null) {
				title = (String) getIntent().getExtras().get("title");
			}
		}
		// Must follow setContentView, since initMainView finds the bar views in that layout and
		// shows tab one.
		initMainView();
		// Reads the "NoticeIsOn" setting with true as its default; when it is on the update
		// service is started, otherwise a stopService call halts any running instance.
		Boolean noticeIsOn = (Boolean) AppsLocalConfig.readConfig(this, "NoticeIsOn", true, 2);
		if (noticeIsOn) {
			Intent intent = new Intent();
			intent.setClass(this, AppsUpdateService.class);
			startService(intent);
		} else {
			Intent intent = new Intent();
			intent.setClass(this, AppsUpdateService.class);
			stopService(intent);
		}
		// Started on every create, independent of the setting above.
		startService(new Intent(this, AppsLocationService.class));
		// Asynchronous; its callback may later open the update dialog in download.
		checkVersion();
		AppsSessionCenter.isFirstInstalled(this);
		// Hands this activity to the shared sender queue as its context.
		AppsSenderQueue.getInstance().setContext(this);
		// 登记接口
		registerSelectTabBoradcastReceiver(true);

		AppsApplication.getInstance(this).initUserData(AppsSessionCenter.getCurrentMemberId(this),false,null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// An unregister failure, such as when registration had not happened, is caught inside
		// registerSelectTabBoradcastReceiver.
		registerSelectTabBoradcastReceiver(false);
	}

	/*
	 * 推送消息的时候，如果应用还在后台回调的这个方法
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so getIntent() in handlePush's runnables refers to this one
		// when they write the flags back to false.
		setIntent(intent);
		// A tapped notification (push or reminder) brings its extras here; onResume then acts on them.
		fromProductActive = intent.getBooleanExtra("fromProductActive", false);
		fromOpenAppActive = intent.getBooleanExtra("fromOpenAppActive", false);
		fromActivityActive = intent.getBooleanExtra("fromActivityActive", false);
		fromNewActive = intent.getBooleanExtra("fromNewActive", false);
		if (intent.getStringExtra("itypeId") != null) {
			itypeId = intent.getStringExtra("itypeId");
		}
		if (intent.getStringExtra("title") != null) {
			title = intent.getStringExtra("title");
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Registers this instance as the home activity on every resume.
		AppsActivityManager.getInstance().setHomeActivity(JLHomeTabContainerActivity.this);
		AppsSenderQueue.getInstance().initUserData(AppsSessionCenter.getCurrentMemberId(this),true);
		// 聊天广播推送通知
		AppsLog.e("=-=-==--=-=-=-=-=-=", "|推送服务识别");
		// Sent on every resume, with no extras.
		Intent intent = new Intent("RECEIVE_REFRESH_MESSAGE_NOTIFICATION");
		sendBroadcast(intent);

		// Resumes the tab named by currentTab, pairing with the pause sent to the same tab in
		// onPause.
		dispatchActivityResumeEvent();

		// 处理接受到推送之后的处理
		handlePush();
	}

	/**
	 * 处理从推送过来的跳转
	 */
	public void handlePush() {
		// The else-if chain handles at most one flag per call, in the order product, open-app,
		// activity, news. Each branch posts a runnable 200 ms later on a Handler of the current
		// thread. The runnable clears the flag and writes false into the intent, so a later resume
		// does not repeat the jump.
		if (fromProductActive) {// 之前退到后台
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// The product screen opens only for a logged-in user; notifications are
					// cancelled and the flag cleared either way.
					if (AppsSessionCenter.isLogin(JLHomeTabContainerActivity.this)) {
						Intent intent = new Intent(JLHomeTabContainerActivity.this,
								JLProductDetailActivity.class);
						intent.putExtra("productId", itypeId);
						startActivity(intent);
					}
					AppsCommonUtil.cancelAllNotifications(JLHomeTabContainerActivity.this);
					fromProductActive = false;
					getIntent().putExtra("fromProductActive", false);
				}
			}, 200);
		} else if (fromOpenAppActive) {
			// Opening the app needs no target screen, so this branch only cancels notifications
			// and clears the flag.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					AppsCommonUtil.cancelAllNotifications(JLHomeTabContainerActivity.this);
					fromOpenAppActive = false;
					getIntent().putExtra("fromOpenAppActive", false);

				}
			}, 200);
		} else if (fromActivityActive) {// 之前退到后台
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// Example: itypeId "12" and title "Sale" build an article with id "12" and
					// title "Sale", passed as parentArticle with filter 2 to the product list.
					AppsArticle article = new AppsArticle();
					article.setId(itypeId);
					article.setTitle(title);
					Intent intent = new Intent(JLHomeTabContainerActivity.this,
							JLProductListViewActivity.class);
					intent.putExtra("filter", 2);
					intent.putExtra("parentArticle", article);
					startActivity(intent);

					AppsCommonUtil.cancelAllNotifications(JLHomeTabContainerActivity.this);
					fromActivityActive = false;
					getIntent().putExtra("fromActivityActive", false);

				}
			}, 200);

		}  else if (fromNewActive) {// 跳转到新闻详情页
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// Same article shape as the branch above, passed as "params" to the news
					// screen instead.
					AppsArticle article = new AppsArticle();
					article.setId(itypeId);
					article.setTitle(title);
					Intent intent = new Intent(JLHomeTabContainerActivity.this,
							JLNewsActivity.class);
					intent.putExtra("params", article);
					startActivity(intent);

					AppsCommonUtil.cancelAllNotifications(JLHomeTabContainerActivity.this);
					fromNewActive = false;
					getIntent().putExtra("fromNewActive", false);

				}
			}, 200);

		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// The pause goes to the tab shown now.
		previousCurrentTab = currentTab;
		// Must follow the assignment above, because dispatchActivityPauseEvent reads
		// previousCurrentTab.
		dispatchActivityPauseEvent();
	}

	public void initMainView() {
		bodyView = (LinearLayout) findViewById(R.id.body);
		one = (LinearLayout) findViewById(R.id.one);
		two = (LinearLayout) findViewById(R.id.two);
		three = (LinearLayout) findViewById(R.id.three);
		four = (LinearLayout) findViewById(R.id.four);
		five = (LinearLayout) findViewById(R.id.five);

		oneImageView = (ImageView) findViewById(R.id.oneImageView);
		twoImageView = (ImageView) findViewById(R.id.twoImageView);
		threeImageView = (ImageView) findViewById(R.id.threeImageView);
		fourImageView = (ImageView) findViewById(R.id.fourImageView);
		fiveImageView = (ImageView) findViewById(R.id.fiveImageView);

		textView1 = (TextView) findViewById(R.id.textView1);
		textView2 = (TextView) findViewById(R.id.textView2);
		textView3 = (TextView) findViewById(R.id.textView3);
		textView4 = (TextView) findViewById(R.id.textView4);
		textView5 = (TextView) findViewById(R.id.textView5);

		// Shows tab one before any listener is attached, which also starts the home tab's
		// activity.
		flag = 0;
		showView(flag, false);

		// Every listener copies currentTab into previousCurrentTab before setting the new id,
		// because showView pauses the former and resumes the latter. Example: on tab one, tapping
		// three gives previousCurrentTab "one" and currentTab "three", so "one" is paused and
		// "three" resumed.
		one.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				previousFlag = flag;
				flag = 0;
				previousCurrentTab = currentTab;
				currentTab = "one";
				showView(flag, true);
			}
		});
		two.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				previousFlag = flag;
				flag = 1;
				previousCurrentTab = currentTab;
				currentTab = "two";
				showView(flag, true);
			}
		});
		three.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				previousFlag = flag;
				flag = 2;
				previousCurrentTab = currentTab;
				currentTab = "three";
				showView(flag, true);
			}
		});
		four.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The cart tab switches only when checkLogin returns true; otherwise flag and both
				// tab ids stay as they were.
				if (AppsSessionCenter.checkLogin(JLHomeTabContainerActivity.this, false,
						false)) {
					previousFlag = flag;
					flag = 3;
					previousCurrentTab = currentTab;
					currentTab = "four";
					showView(flag, true);
				}
			}
		});
		five.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				previousFlag = flag;
				flag = 4;
				previousCurrentTab = currentTab;
				currentTab = "five";
				showView(flag, true);
			}
		});
	}

	/**
	 * Switches on the flag parameter, which shadows the field. Each case starts its tab's activity
	 * once, under the id its listener stores in currentTab, and adds that decor view to the body.
	 * It then shows that view and hides the others. The selected tab gets its "_down" icon, white
	 * text and red background and is made non-clickable. Values outside 0 to 4 match no case and
	 * change nothing.
	 */
	public void showView(int flag, boolean isClick) {
		// 从一个activity移动另一个切换面板 onStart onStop方法失效
		switch (flag) {
		case 0:
			// The view is created only while null, so each tab's activity is started at most once
			// and keeps its state across switches.
			if (view1 == null) {
				view1 = getLocalActivityManager()
						.startActivity(
								"one",
								new Intent(this, JLHomeActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
						.getDecorView();
				// Fills the body: a home list measured to wrap its rows binds row 0 into a spare cell,
				// which takes the banner pictures away from the row shown.
				bodyView.addView(view1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
				bodyView.bringChildToFront(view1);
			}
			if (view1 != null) {
				view1.setVisibility(View.VISIBLE);
			}
			if (view2 != null) {
				view2.setVisibility(View.GONE);
			}
			if (view3 != null) {
				view3.setVisibility(View.GONE);
			}
			if (view4 != null) {
				view4.setVisibility(View.GONE);
			}
			if (view5 != null) {
				view5.setVisibility(View.GONE);
			}

			oneImageView.setBackgroundResource(R.drawable.menu_icon1_down);
			twoImageView.setBackgroundResource(R.drawable.menu_icon2);
			threeImageView.setBackgroundResource(R.drawable.menu_icon3);
			fourImageView.setBackgroundResource(R.drawable.menu_icon4);
			fiveImageView.setBackgroundResource(R.drawable.menu_icon5);

			textView1.setTextColor(Color.parseColor("#FFFFFFFF"));
			textView2.setTextColor(Color.parseColor("#FF595959"));
			textView3.setTextColor(Color.parseColor("#FF595959"));
			textView4.setTextColor(Color.parseColor("#FF595959"));
			textView5.setTextColor(Color.parseColor("#FF595959"));

			one.setBackgroundResource(R.color.red);
			two.setBackgroundResource(R.color.white);
			three.setBackgroundResource(R.color.white);
			four.setBackgroundResource(R.color.white);
			five.setBackgroundResource(R.color.white);

			// A selected tab can't be tapped again, so a repeat tap can't overwrite
			// previousCurrentTab with the current id.
			one.setClickable(false);
			two.setClickable(true);
			three.setClickable(true);
			four.setClickable(true);
			five.setClickable(true);

			// 调用面板切换暂停和恢复事件
			dispatchActivityPauseEvent();

			dispatchActivityResumeEvent();

			break;
		case 1:
			if (view2 == null) {
				view2 = getLocalActivityManager()
						.startActivity(
								"two",
								new Intent(this, JLCategoryActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
						.getDecorView();
				// Unlike the home view, the other tab views are added with the body's default
				// layout params.
				bodyView.addView(view2);
				bodyView.bringChildToFront(view2);
			}
			if (view2 != null) {
				view2.setVisibility(View.VISIBLE);
			}
			if (view1 != null) {
				view1.setVisibility(View.GONE);
			}
			if (view3 != null) {
				view3.setVisibility(View.GONE);
			}
			if (view4 != null) {
				view4.setVisibility(View.GONE);
			}
			if (view5 != null) {
				view5.setVisibility(View.GONE);
			}

			oneImageView.setBackgroundResource(R.drawable.menu_icon1);
			twoImageView.setBackgroundResource(R.drawable.menu_icon2_down);
			threeImageView.setBackgroundResource(R.drawable.menu_icon3);
			fourImageView.setBackgroundResource(R.drawable.menu_icon4);
			fiveImageView.setBackgroundResource(R.drawable.menu_icon5);

			textView2.setTextColor(Color.parseColor("#FFFFFFFF"));
			textView1.setTextColor(Color.parseColor("#FF595959"));
			textView3.setTextColor(Color.parseColor("#FF595959"));
			textView4.setTextColor(Color.parseColor("#FF595959"));
			textView5.setTextColor(Color.parseColor("#FF595959"));

			one.setBackgroundResource(R.color.white);
			two.setBackgroundResource(R.color.red);
			three.setBackgroundResource(R.color.white);
			four.setBackgroundResource(R.color.white);
			five.setBackgroundResource(R.color.white);

			one.setClickable(true);
			two.setClickable(false);
			three.setClickable(true);
			four.setClickable(true);
			five.setClickable(true);

			dispatchActivityPauseEvent();

			dispatchActivityResumeEvent();

			break;
		case 2:
			if (view3 == null) {
				view3 = getLocalActivityManager()
						.startActivity(
								"three",
								new Intent(this, JLFindActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
						.getDecorView();
				bodyView.addView(view3);
				bodyView.bringChildToFront(view3);
			}
			if (view3 != null) {
				view3.setVisibility(View.VISIBLE);
			}
			if (view1 != null) {
				view1.setVisibility(View.GONE);
			}
			if (view2 != null) {
				view2.setVisibility(View.GONE);
			}
			if (view4 != null) {
				view4.setVisibility(View.GONE);
			}
			if (view5 != null) {
				view5.setVisibility(View.GONE);
			}

			oneImageView.setBackgroundResource(R.drawable.menu_icon1);
			twoImageView.setBackgroundResource(R.drawable.menu_icon2);
			threeImageView.setBackgroundResource(R.drawable.menu_icon3_down);
			fourImageView.setBackgroundResource(R.drawable.menu_icon4);
			fiveImageView.setBackgroundResource(R.drawable.menu_icon5);

			textView3.setTextColor(Color.parseColor("#FFFFFFFF"));
			textView1.setTextColor(Color.parseColor("#FF595959"));
			textView2.setTextColor(Color.parseColor("#FF595959"));
			textView4.setTextColor(Color.parseColor("#FF595959"));
			textView5.setTextColor(Color.parseColor("#FF595959"));

			one.setBackgroundResource(R.color.white);
			two.setBackgroundResource(R.color.white);
			three.setBackgroundResource(R.color.red);
			four.setBackgroundResource(R.color.white);
			five.setBackgroundResource(R.color.white);

			one.setClickable(true);
			two.setClickable(true);
			three.setClickable(false);
			four.setClickable(true);
			five.setClickable(true);

			dispatchActivityPauseEvent();

			dispatchActivityResumeEvent();

			break;

		case 3:
			if (view4 == null) {
				view4 = getLocalActivityManager()
						.startActivity(
								"four",
								new Intent(this, JLCartActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
						.getDecorView();
				bodyView.addView(view4);
				bodyView.bringChildToFront(view4);
			}
			if (view4 != null) {
				view4.setVisibility(View.VISIBLE);
			}
			if (view1 != null) {
				view1.setVisibility(View.GONE);
			}
			if (view2 != null) {
				view2.setVisibility(View.GONE);
			}
			if (view3 != null) {
				view3.setVisibility(View.GONE);
			}
			if (view5 != null) {
				view5.setVisibility(View.GONE);
			}

			oneImageView.setBackgroundResource(R.drawable.menu_icon1);
			twoImageView.setBackgroundResource(R.drawable.menu_icon2);
			threeImageView.setBackgroundResource(R.drawable.menu_icon3);
			fourImageView.setBackgroundResource(R.drawable.menu_icon4_down);
			fiveImageView.setBackgroundResource(R.drawable.menu_icon5);

			textView4.setTextColor(Color.parseColor("#FFFFFFFF"));
			textView1.setTextColor(Color.parseColor("#FF595959"));
			textView2.setTextColor(Color.parseColor("#FF595959"));
			textView3.setTextColor(Color.parseColor("#FF595959"));
			textView5.setTextColor(Color.parseColor("#FF595959"));

			one.setBackgroundResource(R.color.white);
			two.setBackgroundResource(R.color.white);
			three.setBackgroundResource(R.color.white);
			four.setBackgroundResource(R.color.red);
			five.setBackgroundResource(R.color.white);

			one.setClickable(true);
			two.setClickable(true);
			three.setClickable(true);
			four.setClickable(false);
			five.setClickable(true);

			dispatchActivityPauseEvent();

			dispatchActivityResumeEvent();

			break;
		case 4:
			if (view5 == null) {
				view5 = getLocalActivityManager()
						.startActivity(
								"five",
								new Intent(this, JLSessionMeActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
						.getDecorView();
				bodyView.addView(view5);
				bodyView.bringChildToFront(view5);
			}
			if (view5 != null) {
				view5.setVisibility(View.VISIBLE);
			}
			if (view2 != null) {
				view2.setVisibility(View.GONE);
			}
			if (view3 != null) {
				view3.setVisibility(View.GONE);
			}
			if (view1 != null) {
				view1.setVisibility(View.GONE);
			}
			if (view4 != null) {
				view4.setVisibility(View.GONE);
			}

			oneImageView.setBackgroundResource(R.drawable.menu_icon1);
			twoImageView.setBackgroundResource(R.drawable.menu_icon2);
			threeImageView.setBackgroundResource(R.drawable.menu_icon3);
			fourImageView.setBackgroundResource(R.drawable.menu_icon4);
			fiveImageView.setBackgroundResource(R.drawable.menu_icon5_down);

			textView5.setTextColor(Color.parseColor("#FFFFFFFF"));
			textView1.setTextColor(Color.parseColor("#FF595959"));
			textView2.setTextColor(Color.parseColor("#FF595959"));
			textView3.setTextColor(Color.parseColor("#FF595959"));
			textView4.setTextColor(Color.parseColor("#FF595959"));

			one.setBackgroundResource(R.color.white);
			two.setBackgroundResource(R.color.white);
			three.setBackgroundResource(R.color.white);
			four.setBackgroundResource(R.color.white);
			five.setBackgroundResource(R.color.red);

			one.setClickable(true);
			two.setClickable(true);
			three.setClickable(true);
			four.setClickable(true);
			five.setClickable(false);

			dispatchActivityPauseEvent();

			dispatchActivityResumeEvent();

			break;
		}
	}

	/**
	 * 调用面板切换事件
	 */
	public void dispatchActivityPauseEvent() {
		// 通知之前的面板已被切走
		if (!previousCurrentTab.equals("")) {

			// getActivity returns null for an id never started, and instanceof is false for null,
			// so such a tab gets no event; activities of neither base type are skipped too.
			Activity a = getLocalActivityManager().getActivity(
					previousCurrentTab);

			if (a instanceof AppsMainRootActivity) {
				AppsMainRootActivity activity = (AppsMainRootActivity) getLocalActivityManager()
						.getActivity(previousCurrentTab);

				if (activity != null) {
					activity.onActivityPause();
				}

			} else if (a instanceof AppsRootFragmentActivity) {
				AppsRootFragmentActivity activity = (AppsRootFragmentActivity) getLocalActivityManager()
						.getActivity(previousCurrentTab);

				if (activity != null) {
					activity.onActivityPause();
				}
			}
		}
	}

	/**
	 * 调用面板切换恢复事件
	 */
	public void dispatchActivityResumeEvent() {
		// Same lookup as the pause path, but keyed by currentTab and with no empty-id check; an
		// unknown id finds no activity and sends nothing.
		Activity a = getLocalActivityManager().getActivity(currentTab);

		if (a instanceof AppsMainRootActivity) {
			AppsMainRootActivity activity = (AppsMainRootActivity) getLocalActivityManager()
					.getActivity(currentTab);

			if (activity != null) {
				activity.onActivityResume();
			}

		} else if (a instanceof AppsRootFragmentActivity) {
			AppsRootFragmentActivity activity = (AppsRootFragmentActivity) getLocalActivityManager()
					.getActivity(currentTab);

			if (activity != null) {
				activity.onActivityResume();
			}
		}
	}

	/**
	 * 增加和减少面板通知
	 * 
	 * @param register
	 */
	public void registerSelectTabBoradcastReceiver(boolean register) {
		// Catching here keeps a repeated register or an unregister of a receiver not registered
		// from escaping to onCreate or onDestroy.
		try {
			if (register) {
				IntentFilter myIntentFilter = new IntentFilter();
				myIntentFilter.addAction("RECEIVE_SELECT_TAB_NOTIFICATION");
				registerReceiver(badgeReceiver, myIntentFilter);
			} else {
				unregisterReceiver(badgeReceiver);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * 接收切换面板的通知
	 */
	private BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Indices 0 to 3 click tabs one to four through their listeners, so the cart's login
			// check still applies; any other index does nothing.
			if (intent.getAction().equals(
					"RECEIVE_SELECT_TAB_NOTIFICATION")) {
				Object object = intent.getExtras().get("tabIndex");

				int tabIndex = (int) object;

				if (tabIndex == 0) {
					one.performClick();
				} else if (tabIndex == 1) {
					two.performClick();
				} else if (tabIndex == 2) {
					three.performClick();
				} else if (tabIndex == 3) {
					four.performClick();
				}
			}
		}
	};

	@Override
	public void doUpdate() {
		// Only while the app is in the background is the chat refresh told to stop; in the
		// foreground nothing is sent.
		boolean isBackground = AppsCommonUtil.isApplicationBroughtToBackground(this);
		if (isBackground) {
			Intent intent = new Intent();
			intent.setAction("RECEIVE_STOP_REFRESH_CHAT");
			sendBroadcast(intent);
		}
	}
	public void checkVersion(){
		// The callback receives a map; download is called only when it holds a "version" entry,
		// and an empty "url" then shows nothing.
		AppsPushBand.getInstance(this).checkVersion(new AppsSynCallback.ForegroundCallback(){
			@Override
			public void callback(Object obj) {
				if(obj!=null){
					Map<String,Object> result = (Map<String,Object>)obj;
					if(result.get("version")!=null){
						String version = AppsCommonUtil.objToString(result.get("version"));
						String url = AppsCommonUtil.objToString(result.get("url"));
						download(url,version);
					}
				}
			}
		});
	}
	public void download(String url,String version) {
		// The dialog appears only for a non-empty url; the url is captured as final for the button
		// listener.
		if (!AppsCommonUtil.stringIsEmpty(url)) {
			final String updateUrl = url;
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(R.string.prompt);
			builder.setMessage("检测到新版本，是否更新?");
			builder.setPositiveButton("更新版本",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								android.content.DialogInterface dialog,
								int which) {

							Uri uri = Uri
									.parse(updateUrl);
							// Opens the url with whatever app handles ACTION_VIEW for it, then
							// closes the dialog.
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(it);

							dialog.dismiss();

						}
					});
			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								android.content.DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});

			builder.create().show();
		}

	}
	@Override
	public void onBackPressed(){
		 // Delegates to the base group's back handling without change.
		 super.onBackPressed();
	}

}
