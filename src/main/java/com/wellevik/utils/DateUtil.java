/*
 * Converts between epoch milliseconds and calendar fields or text in the device's default time
 * zone. Each call builds its own Calendar or SimpleDateFormat, so no formatter state is shared
 * between calls.
 */
package com.wellevik.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates as the server's testDate writes them: "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd".
 */
public class DateUtil {
	private static final String TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String DAY = "yyyy-MM-dd";

	/**
	 * {year, month 1-12, day, hour, minute, second}
	 */
	public static int[] getDetail(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// Calendar months count from 0, so March gives 3 after the +1.
		return new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), c.get(Calendar.SECOND) };
	}

	/**
	 * Today plus dayOffset days, at hour:00:00.000.
	 */
	public static long getTimeOfPerHour(int dayOffset, int hour) {
		Calendar c = Calendar.getInstance();
		// add carries across months, e.g. Jan 31 plus 1 day becomes Feb 1; so (-1, 8) gives
		// yesterday at 08:00:00.000.
		c.add(Calendar.DAY_OF_MONTH, dayOffset);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static String getDateStr(long time) {
		// Locale.US keeps the digits and text fixed whatever the device language.
		return new SimpleDateFormat(TIME, Locale.US).format(time);
	}

	public static long parseStr2Time(String str) throws ParseException {
		// Throws ParseException when the text does not start with the pattern.
		return new SimpleDateFormat(TIME, Locale.US).parse(str).getTime();
	}

	public static long parseStr2DayTime(String str) throws ParseException {
		return new SimpleDateFormat(DAY, Locale.US).parse(str).getTime();
	}
}
