/*
 * Two-press exit guard: doExitInOneSecond sets isExit and reposts the reset, so every press starts
 * a fresh one-second window.
 */
package apps.utility;

import android.os.Handler;
import android.os.Looper;

/**
 * 再按一次退出：doExitInOneSecond 之后约1秒内 isExit 为 true
 */
public class AppsExit {

	private boolean isExit = false;

	private Handler handler = new Handler(Looper.getMainLooper());

	private Runnable resetTask = new Runnable() {
		public void run() {
			isExit = false;
		}
	};

	public boolean isExit() {
		return isExit;
	}

	public void doExitInOneSecond() {
		isExit = true;
		handler.removeCallbacks(resetTask);
		handler.postDelayed(resetTask, 1000);
	}
}
