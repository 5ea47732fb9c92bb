/*
 * Static helpers for converting between Date, Calendar and formatted strings. Each call builds its
 * own SimpleDateFormat with the default locale and time zone. A parse failure is printed and
 * turned into a null Date. getTimeIntervalFromString(String) and within call getTime on that
 * result, so an unparsable string throws there. The two-argument getTimeIntervalFromString and
 * isNotTimeout catch such errors and return 0 or false.
 */
package apps.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期处理工具获取 日期格式、日期、字符串转换 等
 */
public class AppsDateUtil {
	/**
	 * The default pattern for the one-argument conversions: zero-padded fields and a 24-hour
	 * clock.
	 */
	private static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** 日期转换成字符串 **/
	public static String getStringFromDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		String dateStr = sdf.format(date);
		return dateStr;
	}

	/** 字符串转换成日期 **/
	public static Date getDateFromString(String string) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		Date date = null;
		try {
			// parse reads from the start of the string and may ignore text after a valid date. On
			// failure, date stays null.
			date = sdf.parse(string);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/** Date 按指定格式转换成字符串 **/
	public static String getStringFromDate(Date date, String template) {
		SimpleDateFormat sdf = new SimpleDateFormat(template);
		String dateStr = sdf.format(date);
		return dateStr;
	}

	/** 不同格式字符串 转换成 日期 **/
	public static Date getDateFromString(String string, String template) {
		SimpleDateFormat sdf = new SimpleDateFormat(template);
		Date date = null;
		try {
			date = sdf.parse(string);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/** 将长字符串 ，去掉后面的，保留长度为leng的字符 **/
	public static String getStringFromDateString(String dateStr, int leng) {
		String date = "";
		try {
			// 保留前leng个字符 如 "2012-11-11 11:11:11" 返回 "2012-11-11"
			date = dateStr.substring(0, leng);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/** 通过 字符串转换成 Date 获取毫秒数，从1970-01-01 到 输入字符串构成的时间 **/
	public static long getTimeIntervalFromString(String string) {
		Date d = getDateFromString(string);
		return d.getTime();
	}

	public static long getTimeIntervalFromString(String string, String template) {
		long timeInterval = 0;
		try {
			Date d = getDateFromString(string, template);
			timeInterval = d.getTime();
		} catch (Exception e) {
		}
		// Returns 0 on any failure, including an unparsable string or a null Date.
		return timeInterval;
	}

	/** 判断时间是否在一个时间点以内 **/
	public static boolean within(String s, long timeGap) {
		Date d1 = new Date();
		Date d2 = getDateFromString(s, "yyyy-MM-dd");
		// Compares now with midnight of the given yyyy-MM-dd day. With timeGap 86400000 the result
		// is true for the whole of that day and for any future day (a negative difference), and
		// false from the next day on.
		if (d1.getTime() - d2.getTime() < timeGap)
			return true;
		return false;
	}

	/** 获取时间戳 **/
	public static String timeStampString() {
		String ts = getStringFromDate(new Date(), "yyyyMMddHHmmss");
		return ts;
	}

	/** 是否还没到超时时间 **/
	public static boolean isNotTimeout(String date1, String date2, long timeout, String template) {
		try {
			// Null or empty input returns false without parsing.
			if (!AppsCommonUtil.stringIsEmpty(date1) && !AppsCommonUtil.stringIsEmpty(date2)) {
				// 将时间字符串转化成 时间类型
				Date d1 = getDateFromString(date1, template);
				Date d2 = getDateFromString(date2, template);
				AppsLog.e("88888888", d1.getTime() + " > " + d2.getTime() + " = " + (d1.getTime() - d2.getTime()) + " ?"
						+ timeout);
				// The comparison is strict. With timeout 60000, d1 exactly sixty seconds after d2
				// gives false, while d1 earlier than d2 gives a negative difference and true.
				if (d1.getTime() - d2.getTime() < timeout) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isNightTime() {
		String hour = getStringFromDate(new Date(), "HH");
		AppsLog.e("------------hour---------", hour + " |");
		// Hours 00 through 07 count as night, which is midnight up to 07:59:59 local time.
		if (hour.equals("00") || hour.equals("01") || hour.equals("02") || hour.equals("03") || hour.equals("04")
				|| hour.equals("05") || hour.equals("06") || hour.equals("07")) {
			return true;
		}
		return false;
	}

	/** date to calendar **/
	public static Calendar dateToCalendar(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/** calendar to date **/
	public static Date calendarToDate(Calendar calendar) {
		// A null calendar gives the current time.
		Calendar cal = calendar != null ? calendar : Calendar.getInstance();
		Date date = cal.getTime();
		return date;
	}

}
