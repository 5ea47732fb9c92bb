/*
 * A settings screen for the signed-in member: seven menu rows and a push-notification toggle all
 * share one click listener, which branches on the clicked view. onCreate reads the cached user
 * record to seed currentPushState, and that field picks the toggle's on or off drawable. The rows
 * open other screens, clear caches, offer to dial a service number, or log out and broadcast the
 * logout. Tapping the toggle calls updatePushState, which posts the opposite state and changes
 * currentPushState and the drawable only when the server reply reports success.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import apps.activity.base.AppsRootActivity;
import apps.common.AppsApplication;
import apps.common.AppsCacheManager;
import apps.common.AppsSenderQueue;
import apps.common.AppsSessionCenter;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsDeviceUtil;
import apps.utility.AppsHttpRequest;
import apps.utility.AppsLocalConfig;
import apps.utility.AppsSynCallback;
import apps.utility.AppsUIFactory;
import apps.views.AppsToast;
import apps.views.CustomDialog;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置
 */
public class JLSessionSettingActivity extends AppsRootActivity {

	private RelativeLayout menuLayout1;
	private RelativeLayout menuLayout2;
	private RelativeLayout menuLayout3;
	private RelativeLayout menuLayout4;
	private RelativeLayout menuLayout5;
	private RelativeLayout menuLayout6;
	private RelativeLayout menuLayout7;

	private Button informButton;
	/**
	 * Holds "1" for on and "0" for off; the isEqual checks treat any other value as off.
	 */
	private String currentPushState = "0"; // 默认关闭推送;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		setNavigationBarTitle("设置");
		initBackListener(false);

		// initView must run before initListener, because initListener registers the listener on
		// the fields that initView fills; in the other order setOnClickListener would hit null
		// fields.
		initView();
		initListener();

		// With no cached record for the member, currentPushState keeps its default "0" and the
		// toggle shows off.
		AppsArticle appsArticle = AppsSenderQueue.getInstance().getUserInfo(AppsSessionCenter.getCurrentMemberId(this));
		if (null != appsArticle) {
			String isPush = appsArticle.getObjArticle().getIsPush();
			// Any isPush value other than "1" is normalised to "0", so the field only ever holds
			// one of the two values.
			if (AppsCommonUtil.isEqual(isPush, "1")) {
				currentPushState = "1";
			} else {
				currentPushState = "0";
			}
		}
		if (AppsCommonUtil.isEqual(currentPushState, "1")) {
			informButton.setBackgroundResource(R.drawable.hua_on);
		} else {
			informButton.setBackgroundResource(R.drawable.hua_off);
		}
	}

	private void initView() {
		menuLayout1 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout1);
		menuLayout2 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout2);
		menuLayout3 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout3);
		menuLayout4 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout4);
		menuLayout5 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout5);
		menuLayout6 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout6);
		menuLayout7 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.menuLayout7);
		informButton = AppsUIFactory.defaultFactory().findButtonById(this, R.id.informButton);
	}

	private void initListener() {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves all eight views, so the branch is chosen by comparing the
				// clicked view's identity against each field.
				if (v == menuLayout1) {
					Intent i = new Intent(JLSessionSettingActivity.this, JLSessionChangePasswordActivity.class);
					startActivity(i);
				} else if (v == menuLayout2) {
					Intent i = new Intent(JLSessionSettingActivity.this, JLSessionAboutActivity.class);
					startActivity(i);
				} else if (v == menuLayout3) {
					AppsCommonUtil.disableViewForAWhile(v, 1000);
					CustomDialog.Builder builder = new CustomDialog.Builder(JLSessionSettingActivity.this);
					builder.setTitle(R.string.prompt);
					builder.setMessage("清空缓存?");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The file caches under the two named folders go first, then the cache
							// manager and the local config, and a RECEIVE_UPDATE_MENU_BADGE
							// broadcast follows so that any registered receiver can refresh its
							// badge.
							AppsDeviceUtil.getInstance().clearAllCache(JLSessionSettingActivity.this, "ydt.data", "cachedImages");
							AppsCacheManager.defaultManager().clear(JLSessionSettingActivity.this);
							AppsLocalConfig.clear(JLSessionSettingActivity.this);
							Intent intent = new Intent();
							intent.setAction("RECEIVE_UPDATE_MENU_BADGE");
							sendBroadcast(intent);
							// The Handler posts to the current thread's looper, so the toast
							// appears 500 ms later, after this dialog has already been dismissed.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									AppsToast.toast(JLSessionSettingActivity.this, Toast.LENGTH_SHORT, "清除完毕");
								}
							}, 500);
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
				} else if (v == menuLayout4) {
					// 无操作
				} else if (v == menuLayout5) {
					Intent i = new Intent(JLSessionSettingActivity.this, JLSessionFreeBackActivity.class);
					startActivity(i);
				} else if (v == menuLayout6) {
					AppsCommonUtil.disableViewForAWhile(v, 1000);
					// The user record is read again at click time rather than kept from onCreate,
					// so the phone number reflects the cache as it is now.
					AppsArticle appsArticle = AppsSenderQueue.getInstance().getUserInfo(AppsSessionCenter.getCurrentMemberId(JLSessionSettingActivity.this));
					if (null != appsArticle) {
						// Declared final so that the anonymous dialog listener below can capture
						// it.
						final String serverPhone = appsArticle.getObjArticle().getServerPhone();
						if (!AppsCommonUtil.stringIsEmpty(serverPhone)) {
							CustomDialog.Builder builder = new CustomDialog.Builder(JLSessionSettingActivity.this);
							builder.setTitle(R.string.prompt);
							builder.setMessage("是否拨打电话：" + serverPhone + "？");
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// ACTION_DIAL only opens the dialer with the number filled in;
									// the user still places the call.
									Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + serverPhone));
									startActivity(intent);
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
						} else {
							// An empty number and a missing user record both show this same alert.
							showAlert("暂无客服热线");
						}
					} else {
						showAlert("暂无客服热线");
					}
				} else if (v == menuLayout7) {
					AppsCommonUtil.disableViewForAWhile(v, 1000);
					CustomDialog.Builder builder = new CustomDialog.Builder(JLSessionSettingActivity.this);
					builder.setTitle(R.string.prompt);
					builder.setMessage("确认退出登录？");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The order matters: the dialog closes, the session is logged out, and
							// RESULT_OK with the incoming intent tells the caller that a logout
							// happened before finish; the steps after finish still run because
							// finish only schedules teardown.
							dialog.dismiss();
							AppsSessionCenter.logout(getApplicationContext());
							setResult(RESULT_OK, getIntent());
							finish();
							// The application context is used here because this activity is
							// already finishing.
							AppsCommonUtil.cancelAllNotifications(getApplicationContext());
							// 广播退出登录通知
							Intent intent1 = new Intent();
							intent1.setAction("RECEIVE_LOGOUT_NOTIFICATION");
							sendBroadcast(intent1);
							// 注销后进入首页
							Intent intent2 = new Intent();
							// tabIndex 0 asks the receiver to select the first tab.
							intent2.putExtra("tabIndex", 0);
							intent2.setAction("RECEIVE_SELECT_TAB_NOTIFICATION");
							sendBroadcast(intent2);
							// 注销后直接进入登录页面
							AppsSessionCenter.checkDirectLogin(AppsApplication.applicationContext);
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				} else if (v == informButton) {
					// Nothing happens unless checkLogin returns true.
					if (AppsSessionCenter.checkLogin(getApplicationContext(), false, false)) {
						// The opposite of the current state is requested, but currentPushState is
						// not changed here; it only changes in the success callback, so a failed
						// request leaves the toggle as it was.
						if (AppsCommonUtil.isEqual(currentPushState, "1")) {
							updatePushState("0");
						} else {
							updatePushState("1");
						}
					}
				}
			}
		};
		menuLayout1.setOnClickListener(clickListener);
		menuLayout2.setOnClickListener(clickListener);
		menuLayout3.setOnClickListener(clickListener);
		menuLayout4.setOnClickListener(clickListener);
		menuLayout5.setOnClickListener(clickListener);
		menuLayout6.setOnClickListener(clickListener);
		menuLayout7.setOnClickListener(clickListener);
		informButton.setOnClickListener(clickListener);
	}

	/**
	 * 更新信息推送状态
	 */
	public void updatePushState(final String isPush) {
		// While a request is still loading, a tap is ignored, so two updates can never overlap.
		if (!httpRequest.isLoading()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("isPush", isPush);// 推送状态
			// The member id is read from the session when the request is built, so it goes with
			// the member signed in at tap time.
			params.put("id", AppsSessionCenter.getCurrentMemberId(this));// 用户ID
			httpRequest.post(new AppsHttpRequest.AppsHttpRequestListener() {
				@Override
				public void httpRequestDidFinish(AppsHttpRequest request, String action, String json, String requestKey) {
					AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
						@Override
						public Object callback() {
							// The JSON is parsed in the background callback, and its result is
							// passed as obj to the foreground callback below.
							return AppsArticle.toAppsArticle(json);
						}
					}, new AppsSynCallback.ForegroundCallback() {
						@Override
						public void callback(Object obj) {
							try {
								if (obj != null) {
									AppsArticle objArticle = (AppsArticle) obj;
									// Only status 1 counts as success; any other status, a null
									// result or an exception leaves the state and the drawable
									// unchanged.
									int status = AppsCommonUtil.objToInt(objArticle.getStatus());
									if (status == 1) {
										// The requested isPush captured from the call is used, not
										// a value from the response, so the new state is the one
										// that was asked for.
										if (AppsCommonUtil.isEqual(isPush, "1")) {
											currentPushState = "1";
											informButton.setBackgroundResource(R.drawable.hua_on);
										} else {
											currentPushState = "0";
											informButton.setBackgroundResource(R.drawable.hua_off);
										}
										// The cached user data is refreshed so that the next
										// onCreate reads the new isPush value.
										AppsSenderQueue.getInstance().initUserData(AppsSessionCenter.getCurrentMemberId(getApplicationContext()), true);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}

				// On failure nothing is done: the toggle keeps its old state and no message is
				// shown.
				@Override
				public void httpRequestDidFail(AppsHttpRequest request, String action, String requestKey) {

				}
			}, "muser/mupdate.action", params, "muser/mupdate.action");
		}
	}

}
