/*
 * Holds static helpers that compare, format and parse java.util.Calendar values. The
 * between-methods return 0 whenever the first calendar is after the second, and otherwise count
 * calendar fields rather than dividing elapsed milliseconds. Each format and parse call builds its
 * own formatter, so no formatter state is shared between calls. parseDateTimeParts joins a date
 * and a time and hands them to parseDateTime, which reports bad input by returning null.
 */
package com.melderio.yingxia.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期及时间操作工具类
 */
public class DateUtils {

	/**
	 * Counts month boundaries from year and month fields only, ignoring days: month index 11 of
	 * one year to month index 0 of the next gives 12*1 + 0 - 11 = 1.
	 */
	public static int monthsBetween(Calendar dt1, Calendar dt2) {
		int months = 0;
		if (dt1.after(dt2)) {
		} else {
			int y1 = dt1.get(Calendar.YEAR);
			int m1 = dt1.get(Calendar.MONTH);
			int y2 = dt2.get(Calendar.YEAR);
			int m2 = dt2.get(Calendar.MONTH);

			months = (y2 - y1) * 12 + m2 - m1;
		}
		return months;
	}

	public static int minutesBetween(Calendar dt1, Calendar dt2) {
		int minutes = 0;
		if (dt1.after(dt2)) {
		} else {
			// The day-of-year difference can be negative across years; the loop then adds the full
			// length of each year from dt1's year up to y2, so day 365 of a 365-day year to day 1
			// of the next gives 1 - 365 + 365 = 1.
			int days = dt2.get(Calendar.DAY_OF_YEAR) - dt1.get(Calendar.DAY_OF_YEAR);
			int y2 = dt2.get(Calendar.YEAR);

			// dt stays dt1 within one year; across years a clone is advanced so dt1 itself is not
			// modified, and its hour and minute are read below.
			Calendar dt = dt1;
			if (dt1.get(Calendar.YEAR) != y2) {
				dt = (Calendar) dt1.clone();
				do {
					days += dt.getActualMaximum(Calendar.DAY_OF_YEAR);
					dt.add(Calendar.YEAR, 1);
				} while (dt.get(Calendar.YEAR) != y2);
			}

			// Seconds are ignored, and hours and minutes may be negative before the addition, e.g.
			// 23:50 to 00:10 one day later gives (24 + 0 - 23) * 60 + 10 - 50 = 20.
			minutes = days * 24 + dt2.get(Calendar.HOUR_OF_DAY) - dt.get(Calendar.HOUR_OF_DAY);
			minutes *= 60;
			minutes = minutes + dt2.get(Calendar.MINUTE) - dt.get(Calendar.MINUTE);
		}
		return minutes;
	}
	
	/**
	 * Uses the same year-spanning day count as minutesBetween but returns whole calendar days,
	 * ignoring the time of day.
	 */
	public static int daysBetween(Calendar dt1, Calendar dt2) {
		int days = 0;
		if (dt1.after(dt2)) {
		} else {
			days += dt2.get(Calendar.DAY_OF_YEAR) - dt1.get(Calendar.DAY_OF_YEAR);
			int y2 = dt2.get(Calendar.YEAR);

			if (dt1.get(Calendar.YEAR) != y2) {
				Calendar dt = (Calendar) dt1.clone();
				do {
					days += dt.getActualMaximum(Calendar.DAY_OF_YEAR);
					dt.add(Calendar.YEAR, 1);
				} while (dt.get(Calendar.YEAR) != y2);
			}
		}
		return days;
	}

	public static boolean isSameDay(Calendar dt1, Calendar dt2) {
		boolean bool = false;
		// Compares the field values, so the time of day and milliseconds play no part.
		if (dt1.get(Calendar.YEAR) == dt2.get(Calendar.YEAR) &&
				dt1.get(Calendar.MONTH) == dt2.get(Calendar.MONTH) &&
		    dt1.get(Calendar.DATE) == dt2.get(Calendar.DATE)) {
			bool = true;
		}
		
		return bool;
	}

	public static boolean isSameMonth(Calendar dt1, Calendar dt2) {
		boolean bool = false;
		if (dt1.get(Calendar.YEAR) == dt2.get(Calendar.YEAR)  &&
		    dt1.get(Calendar.MONTH) == dt2.get(Calendar.MONTH)) {
			bool = true;
		}

		return bool;
	}
	
	/**
	 * On the same day only hour and minute count, so an equal hour and minute gives false even if
	 * dt1 has more seconds; on different days the full instants are compared.
	 */
	public static boolean isLaterTimeOfDay(Calendar dt1, Calendar dt2) {
		boolean bool = true;

		int h1 = dt1.get(Calendar.HOUR_OF_DAY);
		int m1 = dt1.get(Calendar.MINUTE);
		int h2 = dt2.get(Calendar.HOUR_OF_DAY);
		int m2 = dt2.get(Calendar.MINUTE);
		if (isSameDay(dt1, dt2)) {
			if (h1 > h2 || (h1 == h2 && m1 > m2)) {
				bool = true;
			} else {
				bool = false;
			}
		} else {
			bool = dt1.after(dt2);
		}

		return bool;
	}
	
	public static String formatDateTime(Calendar dt) {
		// default pattern
		DateFormat format = (SimpleDateFormat) DateFormat.getInstance();
		// String pattern
		((SimpleDateFormat) format).applyPattern("yyyy-MM-dd HH:mm:ss");
		// The pattern yields zero-padded 24-hour text in the calendar's default time zone
		// formatter, e.g. "2024-01-05 09:03:07" for that instant.
		return format.format(dt.getTime());
	}
	
	public static String formatDate(Calendar dt) {
		// default pattern
		DateFormat format = (SimpleDateFormat) DateFormat.getInstance();
		// String pattern
		((SimpleDateFormat) format).applyPattern("yyyy-MM-dd");
		return format.format(dt.getTime());
	}
	
	public static String formatTime(Calendar dt) {
		// default pattern
		DateFormat format = (SimpleDateFormat) DateFormat.getInstance();
		// String pattern
		((SimpleDateFormat) format).applyPattern("HH:mm:ss");
		return format.format(dt.getTime());
	}

	/**
	 * Multiplies into a long before the conversion, so the result is a Calendar in the default
	 * zone and locale at that epoch second.
	 */
	public static Calendar calendarFromSeconds(long seconds) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(seconds * 1000);

		return c;
	}
	
	public static Calendar parseDateTime(String s) {
		// default pattern
		DateFormat format = (SimpleDateFormat) DateFormat.getInstance();
		// String pattern
		((SimpleDateFormat) format).applyPattern("yyyy-MM-dd HH:mm:ss");

		Calendar calendar = null;
		try {
			Date date = format.parse(s);
			calendar = Calendar.getInstance();
			calendar.setTime(date);
		} catch (ParseException e) {
			// A string that does not fit "yyyy-MM-dd HH:mm:ss" is logged and yields null, so
			// callers must check for null.
			e.printStackTrace();
			calendar = null;
		}
		return calendar;
	}
	
	public static Calendar parseDateTimeParts(String date, String time) {
		if (date == null || time == null) {
			return null;
		}

		// Joins with one space to fit the pattern in parseDateTime; a null part returns null
		// without parsing.
		return parseDateTime(date + " " + time);
	}
}
