/*
 * Parses, compares and formats dates for display, mostly as Chinese relative strings. Parsing goes
 * through SimpleDateFormat with fixed patterns and reports failures by printing the stack trace
 * and returning null, 0 or false. formatRelativeDateString and formatRelativeSeconds both feed
 * formatRelativeTime, which uses isSameYear and dayDifference to pick a wording. filterByInterval
 * thins an array of timestamps so that kept entries are at least a given gap apart.
 */
package com.melderio.yingxia.util;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils2 {

	/** 每分钟毫秒数 */
	public static final long MILLIS_PER_MINUTE = 60 * 1000;

	/** 每小时毫秒数 */
	public static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;

	/** 每天毫秒数 */
	public static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

	/**
	 * 获取当前时间秒数<br>
	 * 单位：秒
	 */
	public static long currentTimeSeconds() {
		Date date = new Date();
		// Integer division drops the milliseconds, so the result is truncated rather than rounded.
		return date.getTime() / 1000;
	}

	public static Date parseDate(String date, String timeOfDay) {
		Date d = null;
		if (date != null && timeOfDay != null) {
			// The parts are joined with a space to match the yyyy-MM-dd HH:mm:ss pattern of
			// parseDateTime; if either is null the result is null.
			String dateTime = date + " " + timeOfDay;
			d = parseDateTime(dateTime);
		}
		return d;
	}

	/**
	 * 将日期字符串转换为Date类型
	 * 
	 * @param datetime
	 *            日期字符串，格式为{@code yyyy-MM-dd HH:mm:ss}
	 */
	public static Date parseDateTime(String datetime) {
		Date date = null;
		// A new formatter is built on every call, so no SimpleDateFormat instance is shared
		// between callers.
		SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat
				.getInstance();
		format.applyPattern("yyyy-MM-dd HH:mm:ss");
		try {
			date = format.parse(datetime);
		} catch (ParseException e) {
			// On a parse error the method returns null instead of throwing.
			e.printStackTrace();
		}
		return date;
	}

	public static long parseTimeOfDay(String timeOfDay) {
		long time = 0;
		SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat
				.getInstance();
		format.applyPattern("HH:mm:ss");
		try {
			Date date = format.parse(timeOfDay);
			// The parsed time of day becomes milliseconds since midnight, e.g. 01:02:03 gives
			// 3600000 + 120000 + 3000 = 3723000; a parse failure returns 0, the same value as
			// 00:00:00.
			time = date.getHours() * MILLIS_PER_HOUR + date.getMinutes()
					* MILLIS_PER_MINUTE + date.getSeconds() * 1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	public static String formatRelativeDateString(String date) {
		String dateString = null;
		SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat
				.getInstance();
		format.applyPattern("yyyy-MM-dd HH:mm:ss");
		try {
			Date d = format.parse(date);
			dateString = formatRelativeTime(d);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateString;
	}

	public static String formatRelativeSeconds(long seconds) {
		Date date = new Date(seconds * 1000);
		return formatRelativeTime(date);
	}

	public static String formatRelativeTime(Date date) {
		String dateString = null;
		Date now = new Date();
		long between = now.getTime() - date.getTime();
		// Anything up to ten minutes old, and any future date with its negative difference, reads
		// as just now, so the minutes branch covers 10 to 59 minutes.
		if (between <= 600 * 1000) {
			dateString = "刚刚";
		} else if (between < MILLIS_PER_HOUR) {
			final long minute = between / (MILLIS_PER_MINUTE);
			dateString = minute + "分钟前";
		} else if (isSameYear(date, now)) {
			// Negative for past days in the same year: yesterday gives -1, -2 to -6 read as that
			// many days ago, and older dates fall back to month and day.
			int day = dayDifference(date, now);
			if (day == 0) {
				// Hours are truncated, so a time 90 minutes earlier today shows as 1.
				final long hour = between / (MILLIS_PER_HOUR);
				dateString = hour + "小时前";
			} else if (day == -1) {
				dateString = "昨天"
						+ DateFormat.format("kk:mm", date).toString();
			} else if (day > -7) {
				dateString = -day + "天前";
			} else {
				dateString = DateFormat.format("MM-dd", date).toString();
			}
		} else {
			// Dates in another year show only year and month.
			dateString = DateFormat.format("yyyy-MM", date).toString();
		}
		return dateString;
	}

	public static String formatDateShort(long seconds) {
		Date date = new Date(seconds * 1000);
		String dateString;
		Date now = new Date();
		if (isSameYear(date, now)) {
			dateString = DateFormat.format("MM-dd", date).toString();
		} else {
			dateString = DateFormat.format("yyyy-MM-dd", date).toString();
			// For another year the year moves to a second line: yyyy-MM-dd becomes MM-dd, a
			// newline, then yyyy.
			dateString = dateString.substring(5) + "\n"
					+ dateString.substring(0, 4);
		}
		return dateString;
	}

	public static String formatDateMinute(long milliseconds) {
		String date = null;
		SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat
				.getInstance();
		format.applyPattern("yyyy-MM-dd HH:mm");
		try {
			date = format.format(new Date(milliseconds));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * 某2个时间是否为同一年中
	 * 
	 * @param dateStart
	 *            开始时间
	 * @param dateEnd
	 *            结束时间
	 */
	public static boolean isSameYear(Date dateStart, Date dateEnd) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(dateStart);
		@SuppressWarnings("deprecation")
		int startYear = c1.get(Calendar.YEAR);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(dateEnd);
		@SuppressWarnings("deprecation")
		int endYear = c2.get(Calendar.YEAR);
		// Both years are read in the default time zone used by Calendar.getInstance().
		if (startYear == endYear) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取2个时间之间的天数差 dateStart-dateEnd
	 * 
	 * @param dateStart
	 *            开始时间
	 * @param dateEnd
	 *            结束时间
	 */
	public static int dayDifference(Date dateStart, Date dateEnd) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(dateStart);
		@SuppressWarnings("deprecation")
		int startDay = c1.get(Calendar.DAY_OF_YEAR);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(dateEnd);
		@SuppressWarnings("deprecation")
		int endDay = c2.get(Calendar.DAY_OF_YEAR);

		// Only day-of-year numbers are subtracted, so the year and the time of day play no part in
		// the result.
		return startDay - endDay;
	}

	public static boolean isBeforeNow(String date, String timeOfDay) {
		SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat
				.getInstance();
		format.applyPattern("yyyy-MM-dd HH:mm:ss");
		try {
			Date dateTime = format.parse(date + " " + timeOfDay);
			// Returns true only when strictly earlier than now; a parse failure or an equal or
			// later time returns false.
			if (dateTime.getTime() < Calendar.getInstance().getTimeInMillis()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static long[] filterByInterval(long[] originTimes, int msInterval) {
		if (originTimes != null && originTimes.length > 0) {
			// The result has the input's length; dropped entries become 0 and kept ones keep their
			// value.
			long[] maskTimes = new long[originTimes.length];
			maskTimes[0] = originTimes[0];
			int aIndex = 0;
			for (int i = 1, length = originTimes.length; i < length; i++) {
				// Each entry is compared with the last kept entry, not its neighbour. With
				// interval 500, times 1000, 1300, 1600, 2100 give 1000, 0, 1600, 2100: 1300 is
				// under 1500, while 1600 and 2100 reach their thresholds.
				if (originTimes[i] < maskTimes[aIndex] + msInterval) {
					maskTimes[i] = 0;
					continue;
				} else {
					maskTimes[i] = originTimes[i];
					aIndex = i;
				}
			}
			return maskTimes;
		}
		// Null or empty input returns null rather than an empty array.
		return null;
	}
}
