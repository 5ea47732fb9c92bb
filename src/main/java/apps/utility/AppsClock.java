/*
 * A singleton that schedules one-shot wake-up alarms through AlarmManager, each delivered as a
 * broadcast to AlarmReceiver. reminderID serves both as the PendingIntent request code and inside
 * the intent action, so setting and cancelling with the same id refer to the same PendingIntent.
 * setAlarm always cancels first, which also saves a false flag for that id in local config. An
 * alarm time at or before now is dropped without any notice.
 */
package apps.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import apps.receiver.AlarmReceiver;

import java.util.Calendar;
import java.util.Date;

/**
 * @Description 一个闹钟（提醒）
 */
public class AppsClock {

	private static AppsClock instance = null;

	private AppsClock() {
	}

	public static AppsClock getInstance() {
		if (instance == null) instance = new AppsClock();
		return instance;
	}

	public void setAlarm(Context context, Date dateTime, int reminderID) {
		cancelAlarm(context, reminderID);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction("alarm.ydt." + reminderID);
		PendingIntent sender = PendingIntent.getBroadcast(context, reminderID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar calendar = AppsDateUtil.dateToCalendar(dateTime);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long currentMillis = System.currentTimeMillis();
		long alarmMillis = calendar.getTimeInMillis();
		boolean inFuture = alarmMillis > currentMillis;
		if (inFuture) {
			// currentMillis plus (alarmMillis minus currentMillis) equals alarmMillis, the
			// absolute wall-clock time that RTC_WAKEUP expects.
			am.set(AlarmManager.RTC_WAKEUP, currentMillis + (alarmMillis - currentMillis), sender);
		}
	}

	public void cancelAlarm(Context context, int reminderID) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction("alarm.ydt." + reminderID);
		PendingIntent sender = PendingIntent.getBroadcast(context, reminderID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		// 设置为没有提醒了
		AppsLocalConfig.saveConfig(context, "alarm.ydt." + reminderID, false, 2);
	}
}
