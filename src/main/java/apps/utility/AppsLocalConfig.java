/*
 * Reads and writes typed key-value settings in Android SharedPreferences, held either in the app's
 * default store or in a named private file. Each public method picks the store and hands off to
 * read or save. Both switch on the same type code, so a value saved as type 1 must be read back as
 * type 1. clear works only on the default store.
 */
package apps.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * 本地配置：默认存储或指定文件（如 "ydt.data"）中的键值。
 * type: 1 Integer, 2 Boolean, 3 Float, 5 String；读取结果即为该类型。
 */
public class AppsLocalConfig {

	/**
	 * The server address ("ip", read by AppsHttpRequest) is a setting, not cached data, so clear
	 * keeps it.
	 */
	private static final String KEY_SERVER = "ip";

	/**
	 * Reads from the default store; read decides what a missing key or an unknown type code gives.
	 */
	public static Object readConfig(Context context, String key, Object defaultValue, int type) {
		return read(PreferenceManager.getDefaultSharedPreferences(context), key, defaultValue, type);
	}

	public static Object readConfig(Context context, String fileName, String key, Object defaultValue, int type) {
		return read(context.getSharedPreferences(fileName, Context.MODE_PRIVATE), key, defaultValue, type);
	}

	/**
	 * Always commits synchronously to the default store.
	 */
	public static void saveConfig(Context context, String key, Object value, int type) {
		save(PreferenceManager.getDefaultSharedPreferences(context).edit(), key, value, type, true);
	}

	/**
	 * commit true writes to disk before returning; false writes in the background. Either way a
	 * read right after sees the new value.
	 */
	public static void saveConfig(Context context, String fileName, String key, Object value, int type, boolean commit) {
		save(context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit(), key, value, type, commit);
	}

	/**
	 * 清空缓存：wipes the default store except the server address. Named files such as
	 * "ydt.data" (session, login) are kept.
	 */
	public static void clear(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// Removals are only staged in the editor, so the map being iterated is not changed inside
		// the loop; an empty store leaves nothing to remove.
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
			if (!KEY_SERVER.equals(entry.getKey())) {
				editor.remove(entry.getKey());
			}
		}
		// commit writes before clear returns, so a read right after sees the wiped store.
		editor.commit();
	}

	private static Object read(SharedPreferences preferences, String key, Object defaultValue, int type) {
		// An absent key returns defaultValue as given, so the 0, false and 0f fallbacks below are
		// never used for an absent key.
		if (!preferences.contains(key)) {
			return defaultValue;
		}
		switch (type) {
		case 1:
			return preferences.getInt(key, 0);
		case 2:
			return preferences.getBoolean(key, false);
		case 3:
			return preferences.getFloat(key, 0f);
		case 5:
			return preferences.getString(key, (String) defaultValue);
		default:
			// Type codes other than 1, 2, 3 and 5 return defaultValue even when the key exists.
			return defaultValue;
		}
	}

	private static void save(SharedPreferences.Editor editor, String key, Object value, int type, boolean commit) {
		switch (type) {
		case 1:
			// Any Number is accepted; intValue truncates, so a Double 2.9 is stored as 2.
			editor.putInt(key, ((Number) value).intValue());
			break;
		case 2:
			editor.putBoolean(key, (Boolean) value);
			break;
		case 3:
			editor.putFloat(key, ((Number) value).floatValue());
			break;
		case 5:
			// A null String removes the key, so the next read gives the caller's default.
			editor.putString(key, value == null ? null : String.valueOf(value));
			break;
		default:
			// An unknown type code stores nothing and writes nothing to disk.
			return;
		}
		if (commit) {
			editor.commit();
		} else {
			editor.apply();
		}
	}
}
