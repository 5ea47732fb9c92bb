/*
 * Calls doUpdate on a schedule for as long as the group exists: onCreate starts a timer that first
 * fires after 5 s and then every 15 s, and onDestroy stops it. startUpdate cancels any old timer
 * and task before anything else, so a second start replaces the schedule rather than adding one. A
 * stop with no timer does nothing.
 */
package apps.activity.base;

import android.app.ActivityGroup;
import android.os.Bundle;

import apps.utility.AppsLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 标签容器（ActivityGroup）的父类。The group hosts its tabs through getLocalActivityManager().
 * While it exists, doUpdate is called on a timer, so subclasses only override doUpdate.
 */
public class AppsRootActivityGroup extends ActivityGroup {

	private Timer timer;
	private TimerTask timerTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 每15秒调用一次 doUpdate，与推送服务的间隔一致
		startUpdate(true, 5 * 1000, 15 * 1000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		startUpdate(false, 0, 0);
	}

	/**
	 * 启动或停止定时调用 doUpdate. As in AppsRootActivity, doUpdate runs on the timer's own thread.
	 */
	private void startUpdate(boolean startOrStop, int delay, int refreshTime) {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (startOrStop) {
			// A daemon timer thread, so a timer that is still running does not on its own keep the
			// process alive.
			timer = new Timer(true);
			timerTask = new TimerTask() {
				@Override
				public void run() {
					AppsLog.e("run", "run");
					doUpdate();
				}
			};
			// Fixed-rate scheduling: if one doUpdate runs long, the missed runs follow each other
			// quickly to catch up.
			timer.scheduleAtFixedRate(timerTask, delay, refreshTime);
		}
	}

	/**
	 * 子类重载此方法，执行更新操作
	 */
	public void doUpdate() {

	}
}
