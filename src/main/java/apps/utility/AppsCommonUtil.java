/*
 * Stateless static helpers, grouped by use: converting and checking strings and numbers, screen
 * sizes and resources, keyboard and view timing, bitmap scaling and saving to the gallery, network
 * and foreground checks, and posting notifications. The converters never throw on bad text; they
 * return a default. saveBitmapToAlbum writes through AppsImageFactory.writeJpeg and names the file
 * with AppsDateUtil.timeStampString, and stringToDateTime parses through AppsDateUtil.
 */
package apps.utility;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import apps.vo.AppsBaseDTO;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 常用工具
 */
public class AppsCommonUtil {

	/**
	 * Channel id for the push notifications. From Android O on, a channel keeps the sound and
	 * importance it was first created with.
	 */
	private static final String NOTIFICATION_CHANNEL = "ydt_push";

	// ============================== strings and numbers

	public static boolean stringIsEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * The int in the value's string form; -1 for null or text that is not an int.
	 */
	public static Integer objToInt(Object value) {
		return AppsBaseDTO.toInt(value);
	}

	/**
	 * The int in the value's string form; defaultValue for null or text that is not an int.
	 */
	public static int objToInt(Object value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			// Trimmed first, so " 12 " gives 12, while "12.5" is not an int and gives
			// defaultValue.
			return Integer.parseInt(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static double objToDouble(Object value) {
		return objToDouble(value, 0);
	}

	public static double objToDouble(Object value, double defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			// "3.5" gives 3.5 and "abc" gives defaultValue. objToDouble(value) uses 0 as that
			// default.
			return Double.parseDouble(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * null gives "".
	 */
	public static String objToString(Object value) {
		return value == null ? "" : String.valueOf(value);
	}

	/**
	 * Null-safe: two nulls are equal, null and text are not.
	 */
	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Characters typed, each counting one.
	 */
	public static int getWordCount(String s) {
		return s == null ? 0 : s.length();
	}

	/**
	 * 11-digit mainland mobile number starting 13..19.
	 */
	public static boolean matchPhone(String s) {
		// matches() needs the whole string to fit, so a leading +86, spaces or dashes make it
		// fail.
		return s != null && s.matches("1[3-9]\\d{9}");
	}

	public static boolean matchEmail(String s) {
		return s != null && s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	public static boolean matchLength(String s, int min, int max) {
		// Both bounds are inclusive: min 6 and max 16 accept lengths 6 through 16.
		return s != null && s.length() >= min && s.length() <= max;
	}

	/**
	 * Drops a JSONP wrapper name(...) or name(...); and returns plain JSON unchanged.
	 */
	public static String replaceCallback(String response, String name) {
		if (response == null || name == null) {
			return response;
		}
		// Trimmed only for detection. With name "cb", "cb({\"a\":1});" loses the ";", still ends
		// in ")", and substring(3, length-1) gives {"a":1}.
		String s = response.trim();
		if (s.startsWith(name + "(")) {
			if (s.endsWith(";")) {
				s = s.substring(0, s.length() - 1);
			}
			if (s.endsWith(")")) {
				return s.substring(name.length() + 1, s.length() - 1);
			}
		}
		// No wrapper, or a wrapper that does not end in ")", returns the input untrimmed.
		return response;
	}

	/**
	 * 校正城市: null gives "", surrounding blanks are removed.
	 */
	public static String filterCity(String city) {
		return city == null ? "" : city.trim();
	}

	/**
	 * "yyyy-MM-dd HH:mm"; null if the text does not have that form.
	 */
	public static Date stringToDateTime(String s) {
		return AppsDateUtil.getDateFromString(s, "yyyy-MM-dd HH:mm");
	}

	/**
	 * Lower-case extension of the url's file name without the dot ("a/b.JPG?x=1" gives "jpg"), or
	 * "" when it has none.
	 */
	public static String getSuffix(String url) {
		if (url == null) {
			return "";
		}
		String path = url;
		int end = path.indexOf('?');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		end = path.indexOf('#');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		// Only the last path segment is searched, so "dir.v2/file" gives "" rather than "v2/file".
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
	}

	/**
	 * For a suffix as getSuffix gives it.
	 */
	public static boolean suffixIsImage(String suffix) {
		if (suffix == null) {
			return false;
		}
		String s = suffix.toLowerCase();
		// Compared in lower case, so "PNG" also counts.
		return s.equals("jpg") || s.equals("jpeg") || s.equals("png") || s.equals("gif") || s.equals("bmp") || s.equals("webp");
	}

	// ============================== screen, views, resources

	public static String getString(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * A size from the 320-wide design scaled to the screen width: {width, height} in px.
	 */
	public static int[] fitSize(Context context, float designWidth, float designHeight) {
		// Example: on a 720 px wide screen the scale is 2.25, so design 100 x 50 gives {225, 112};
		// 112.5 is cut, not rounded.
		float scale = getScreenWidth(context) / 320f;
		return new int[] { (int) (designWidth * scale), (int) (designHeight * scale) };
	}

	/**
	 * R.<type>.<name>, or -1 when there is none (also for a null name).
	 */
	public static int getResourceIDByName(Context context, String type, String name) {
		if (stringIsEmpty(name)) {
			return -1;
		}
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		// getIdentifier returns 0 for a name it cannot find, which is mapped to -1.
		return id == 0 ? -1 : id;
	}

	public static void hideKeyboard(Context context, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// With no window token there is nothing to hide, so the call is skipped.
		if (imm != null && windowToken != null) {
			imm.hideSoftInputFromWindow(windowToken, 0);
		}
	}

	/**
	 * Disables the view and enables it again after milliseconds, against double taps.
	 */
	public static void disableViewForAWhile(final View view, long milliseconds) {
		view.setEnabled(false);
		// Runs on the main looper, so re-enabling happens on the UI thread. With overlapping
		// calls, the earliest pending run enables the view first.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				view.setEnabled(true);
			}
		}, milliseconds);
	}

	// ============================== images

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		// The filter flag smooths the scaled result. The source bitmap is left as it is and not
		// recycled.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Saves a JPEG into the public Pictures folder and asks the media scanner to add it to the
	 * gallery. Done when it returns, so the caller may recycle the bitmap.
	 */
	@SuppressWarnings("deprecation")
	public static boolean saveBitmapToAlbum(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			return false;
		}
		try {
			File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			// An existing folder is used as it is. A folder that cannot be created gives false.
			if (!folder.exists() && !folder.mkdirs()) {
				return false;
			}
			File file = new File(folder, AppsDateUtil.timeStampString() + ".jpg");
			if (!AppsImageFactory.writeJpeg(bitmap, file)) {
				return false;
			}
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// ============================== system

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is not connected yet, gives false.
		return info != null && info.isConnected();
	}

	/**
	 * True unless this app's process is the foreground one.
	 */
	public static boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return true;
		}
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// The process list may be null. Not finding this package counts as background.
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (context.getPackageName().equals(process.processName)) {
					// Anything below foreground importance, such as visible or service, counts as
					// background.
					return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return true;
	}

	/**
	 * Posts a notification that opens target. Each extras entry becomes a String extra and
	 * flagKey a boolean extra; soundRawRes is played with it.
	 */
	@SuppressWarnings("deprecation")
	public static void sendNotification(Context context, String title, String text, int soundRawRes, Class<?> target,
			Map<String, String> extras, String flagKey, boolean flagValue) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, target);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (extras != null) {
			for (Map.Entry<String, String> entry : extras.entrySet()) {
				intent.putExtra(entry.getKey(), entry.getValue());
			}
		}
		if (flagKey != null) {
			intent.putExtra(flagKey, flagValue);
		}
		// A new id per post, so each notification keeps its own extras.
		int id = (int) (System.currentTimeMillis() & 0x7fffffff);
		// FLAG_IMMUTABLE exists from M on; it fixes the intent's extras once the notification is
		// posted.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);
		Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundRawRes);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists leaves its earlier sound and importance in
			// place.
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, "推送消息", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
			nm.createNotificationChannel(channel);
			builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(context);
			// Before O the sound is set on each notification instead of on a channel.
			builder.setSound(sound);
		}
		builder.setSmallIcon(com.rentelix.shell.shop.ydt.R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(text)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		nm.notify(id, builder.build());
	}

	public static void cancelAllNotifications(Context context) {
		// Cancels every notification this app has posted, not only the push ones.
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancelAll();
		}
	}
}
