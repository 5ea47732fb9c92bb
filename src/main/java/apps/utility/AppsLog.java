/*
 * Wraps android.util.Log so that all output depends on the debug constant; while it is false every
 * call does nothing.
 */
package apps.utility;

import android.util.Log;

/**
 * 打印日志工具类
 *
 */

public class AppsLog {


	// 是否调试模式
	private static final boolean debug = false;

	public static void e(String tag, String log) {
		if(debug) {
			Log.e(tag, log);
		}
	}

	public static void d(String tag, String log) {
		if(debug) {
			Log.d(tag, log);
		}
	}

	public static void i(String tag, String log) {
		if(debug) {
			Log.i(tag, log);
		}
	}

	public static void v(String tag, String log) {
		if(debug) {
			Log.v(tag, log);
		}
	}

	public static void w(String tag, String log) {
		if(debug) {
			Log.w(tag, log);
		}
	}
}
