/*
 * Runs a piece of work on a shared background pool and delivers its result to the main thread.
 * call hands the BackgroundCallback to the executor. The worker then posts the ForegroundCallback
 * through a Handler bound to the main looper, so the foreground part always runs on the UI thread,
 * after the background part has finished.
 */
package apps.utility;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 后台执行 BackgroundCallback，完成后在UI线程把结果交给 ForegroundCallback（可为null）
 */
public class AppsSynCallback {

	public interface BackgroundCallback {
		Object callback();
	}

	public interface ForegroundCallback {
		void callback(Object result);
	}

	/**
	 * A cached pool creates threads as needed and reuses idle ones; daemon threads do not keep the
	 * process from exiting.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "AppsSynCallback");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Returns at once. An exception thrown by the background part is printed and the foreground
	 * part then gets null, as it does for a null result.
	 */
	public static void call(final BackgroundCallback background, final ForegroundCallback foreground) {
		final Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			public void run() {
				Object result = null;
				try {
					result = background.callback();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (foreground != null) {
					final Object data = result;
					handler.post(new Runnable() {
						public void run() {
							foreground.callback(data);
						}
					});
				}
			}
		});
	}
}
