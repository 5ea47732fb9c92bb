/*
 * Keeps the signed-in member connected to a push server through AppsXmppManager and turns pushed
 * articles into notifications. onCreate starts a Timer that runs doUpdate after 5 seconds and then
 * every 15 seconds. Each run tries to log in while a user is signed in and has a push member ID.
 * The timer stops once the connection is authenticated, when login succeeds, when no user is
 * signed in, or after repeated failures. A broadcast receiver restarts the timer or logs out on
 * request. After login the service listens to the admin account and posts notifications only while
 * the app is in the background.
 */
package apps.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import apps.common.AppsSessionCenter;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsLog;
import apps.utility.AppsSynCallback;
import apps.vo.AppsArticle;
import apps.xmpp.client.util.AppsXmppManager;

import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.JLHomeTabContainerActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 反馈信息的Service
 */
public class AppsUpdateService extends Service implements AppsXmppManager.AppsXmppLoginCallBack,
		AppsXmppManager.AppsXmppChatManagerCallBack {

	private static final String TAG = "AppsUpdateService";

	public class IDBinder extends Binder {
		AppsUpdateService getService() {
			return AppsUpdateService.this;
		}
	}

	// 连接推送服务失败次数
	private int tryTime = 0;

	private IDBinder binder = new IDBinder();
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Whether the retry timer is scheduled; the refresh broadcast checks it so it does not restart
	 * a live timer.
	 */
	private boolean isRunning = false;

	private AppsXmppManager manager;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		AppsLog.e(TAG, "start onCreate~~~");
		super.onCreate();
		startUpdate(true);

		manager = new AppsXmppManager(AppsUpdateService.this);

		registerRefreshMessageBoradcastReceiver(true);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		AppsLog.e(TAG, "start onStart~~~");
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		AppsLog.e(TAG, "start onDestroy~~~");
		super.onDestroy();
		startUpdate(false);

		// Stops listening to the admin account before logging out, matching the
		// startMonitorMessage call made when login succeeds.
		manager.stopMonitorMessage("admin@203.0.113.10");
		manager.logout();

		registerRefreshMessageBoradcastReceiver(false);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		AppsLog.e(TAG, "start onUnbind~~~");
		return super.onUnbind(intent);
	}

	/**
	 * 启动updateService定时器
	 * 
	 * @param startOrStop
	 *            -启动或停止
	 */
	public void startUpdate(boolean startOrStop) {
		try {
			AppsLog.e("-=-=--=-=-==-", "|time：" + startOrStop);
			// A cancelled Timer cannot be scheduled again, so starting always cancels any old
			// timer and task and builds new ones.
			if (startOrStop) {
				isRunning = true;
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				if (timerTask != null) {
					timerTask.cancel();
					timerTask = null;
				}

				timer = new Timer();
				timerTask = new TimerTask() {
					@Override
					public void run() {
						doUpdate();
					}
				};

				// 推送间隔-每15秒一次
				timer.scheduleAtFixedRate(timerTask, 5 * 1000, 15 * 1000);
			} else {
				// Stopping cancels the timer and task but keeps the references; the next start
				// cancels them again, which has no effect, and then replaces them.
				isRunning = false;
				if (timer != null) {
					timer.cancel();
				}
				if (timerTask != null) {
					timerTask.cancel();
				}
			}
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	/**
	 * 启动updateService定时器
	 * 
	 * @param startOrStop
	 *            -启动或停止
	 */
	public void startUpdate(boolean startOrStop, int delayTime) {
		// Same as startUpdate(boolean), except the first run waits delayTime milliseconds instead
		// of 5000; the refresh broadcast passes 1000.
		try {
			if (startOrStop) {
				isRunning = true;
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				if (timerTask != null) {
					timerTask.cancel();
					timerTask = null;
				}

				timer = new Timer();
				timerTask = new TimerTask() {
					@Override
					public void run() {
						AppsLog.e("run", "run");
						doUpdate();
					}
				};

				// 推送间隔-每15秒一次
				timer.scheduleAtFixedRate(timerTask, delayTime, 15 * 1000);
			} else {
				isRunning = false;
				if (timer != null) {
					timer.cancel();
				}
				if (timerTask != null) {
					timerTask.cancel();
				}
			}
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	/**
	 * 更新
	 */
	public void doUpdate() {
		// Runs on the timer's thread every 15 seconds until something calls startUpdate(false);
		// the opening log lines only report the connection state.
		AppsLog.e("-=-=-=-=-=-=-=-", "正在尝试登陆");
		AppsLog.e("-=-=-=-manager.isConnected()=-=-=-=-", "|" + manager.isConnected());

		// 会员ID
		String pushMemberId = AppsSessionCenter.getCurrentPushMemberId(this);

		AppsLog.e("pushMemberId", "|" + pushMemberId);

		AppsLog.e("isOnline",
				"|" + manager.isOnline(pushMemberId + "@203.0.113.10"));

		AppsLog.e("isAuthenticated", "|" + manager.isAuthenticated());

		// 判断是否为登陆
		if (AppsSessionCenter.isLogin(getApplicationContext())
				&& !AppsCommonUtil.stringIsEmpty(pushMemberId)) {
			// 如果链接成功，配置成功，停止定时器
			if (manager.isConnected() && manager.isAuthenticated()) {
				startUpdate(false);
			} else if (AppsCommonUtil.isNetworkConnected(AppsUpdateService.this)) {
				// Logs in only when the network is up, using the member ID and a password made by
				// wrapping the ID in fixed text; the result arrives in XmppLoginSuccess or
				// XmppLoginFail.
				manager.login(pushMemberId, "ACK_" + pushMemberId + "_ACK", this);
			}
		} else {
			// Without a signed-in user or a push member ID there is no one to log in as, so
			// retrying stops until the refresh broadcast restarts it.
			startUpdate(false);
		}
	}

	/**
	 * 注册刷新反馈信息的广播接收者(以监听到推送或反馈状态异常时)
	 * 
	 * @param register
	 *            true注册 false 销毁
	 */
	public void registerRefreshMessageBoradcastReceiver(boolean register) {
		try {
			if (register) {
				// 注册刷新反馈列表广播接收者
				IntentFilter myIntentFilter = new IntentFilter();
				// Both actions go to the same receiver, and the single unregisterReceiver call
				// removes both registrations.
				myIntentFilter.addAction("RECEIVE_REFRESH_MESSAGE_NOTIFICATION");
				// 注册广播
				registerReceiver(messageBroadcastReceiver, myIntentFilter);

				// 注册退出广播接收者
				IntentFilter myIntentFilter2 = new IntentFilter();
				myIntentFilter2.addAction("RECEIVE_LOGOUT_NOTIFICATION");
				// 注册广播
				registerReceiver(messageBroadcastReceiver, myIntentFilter2);

			} else {
				// 销毁广播
				unregisterReceiver(messageBroadcastReceiver);
			}

		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	/**
	 * 刷新反馈列表广播接收者(以监听到推送或反馈状态异常时)
	 */
	private BroadcastReceiver messageBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("RECEIVE_REFRESH_MESSAGE_NOTIFICATION")) {
				// Ignored while the timer runs, so repeated broadcasts do not delay an attempt
				// already scheduled; otherwise retrying restarts after 1 second with the failure
				// count reset.
				if (!isRunning) {
					AppsLog.e("RECEIVE_REFRESH_MESSAGE_NOTIFICATION",
							"RECEIVE_REFRESH_MESSAGE_NOTIFICATION");

					// 启动事件
					startUpdate(false);
					startUpdate(true, 1000);

					tryTime = 0;
				}
			} else if (action.equals("RECEIVE_LOGOUT_NOTIFICATION")) {
				if (AppsCommonUtil.isNetworkConnected(context)) {
					manager.logout();
				}
			}
		}
	};

	/*
	 * 收消息，App在后台时发送通知，msgBody为JSON数据形式
	 */
	@Override
	public void XmppProcessMessage(AppsXmppManager xmppManager, String msgBody) {

		AppsLog.e("msgBody", "|" + msgBody);

		boolean isBackground = AppsCommonUtil.isApplicationBroughtToBackground(this);
		// While the app is in the foreground, pushed messages are only logged and then dropped.
		if (!isBackground) {
			AppsLog.e("App不是在后台", "不用收推送");
		} else {
			AppsLog.e("App在后台", "收推送");
			// 规划数据
			final String json = msgBody;
			// The JSON is parsed in the first callback, and its result, which may be null, goes to
			// the second callback, which builds the notification.
			AppsSynCallback.call(new AppsSynCallback.BackgroundCallback() {
				@Override
				public Object callback() {
					AppsArticle article = AppsArticle.toAppsArticle(json);
					return article;
				}
			}, new AppsSynCallback.ForegroundCallback() {
				@Override
				public void callback(Object obj) {
					if (obj != null) {
						AppsArticle article = (AppsArticle) obj;
						String itype = article.getType();
						String id = article.getId();
						String title = article.getTitle();

						Map<String, String> params = new HashMap<String, String>();
						params.put("itype", itype);
						params.put("itypeId", id);

						// 1、文章(三大类型：资讯、新手、服务)2、活动 （非链接的方式打开的活动）3、公告、4、特权专区
						if (AppsCommonUtil.isEqual(itype, "1")) {

							// Types 1 and 2 differ only in the extra flag passed to the opened
							// activity; any other type, such as 3 or 4 in the list above, posts
							// nothing.
							AppsCommonUtil.sendNotification(
									getApplicationContext(),
									"一点通",
									AppsCommonUtil.stringIsEmpty(title) ? "" : title,
									R.raw.msg,
									JLHomeTabContainerActivity.class,
									params,
									"fromNewActive", true);
						} else if (AppsCommonUtil.isEqual(itype, "2")) {
							AppsCommonUtil.sendNotification(
									getApplicationContext(),
									"一点通",
									AppsCommonUtil.stringIsEmpty(title) ? "" : title,
									R.raw.msg,
									JLHomeTabContainerActivity.class,
									params,
									"fromOpenAppActive", true);
						}
					}
				}
			});
		}
	}

	@Override
	public void XmppLoginFail(AppsXmppManager xmppManager) {
		AppsLog.e("-=-=-==-=", "fail");

		// The first five failures raise tryTime from 1 to 5; on the sixth, 5 > 4 is true, so the
		// timer stops and the count resets.
		if (tryTime > 4) {
			startUpdate(false);
			tryTime = 0;
			AppsLog.e("推送服务", "登陆失败，尝试连接停止");
		} else {
			tryTime++;
			AppsLog.e("推送服务", "登陆登陆次数" + tryTime);
		}
	}

	@Override
	public void XmppLoginSuccess(AppsXmppManager xmppManager) {

		// The timer exists only to get logged in, so it stops here before message monitoring
		// begins.
		startUpdate(false);

		AppsLog.e("-=-=-==-=", "success");
		manager.startMonitorMessage("admin@203.0.113.10",
				AppsUpdateService.this);
	}

}
