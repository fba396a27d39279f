/*
 * Converts between millisecond times, "yyyy-MM-dd" text, yyyyMMdd numbers and day starts, using
 * the phone's default time zone for day boundaries. The "fixed" variants take their time from
 * Util, so they follow the server's clock once it is known.
 */
package com.torbedor.iReader.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as text ("yyyy-MM-dd"), day numbers and millisecond times; "fixed" times follow the
 * server's clock when it is known.
 */
public class DATE {

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms in a day.
	 */
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private static String format(String pattern, long time) {
		// A new formatter is built on each call because SimpleDateFormat instances are not
		// thread-safe; Locale.US keeps the digits ASCII.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
	}

	/** Today as "yyyy-MM-dd". */
	public static String getDateYMD() {
		return getDateYMD(System.currentTimeMillis());
	}

	public static String getDateYMD(long time) {
		return format("yyyy-MM-dd", time);
	}

	/** Today by the server's clock as "yyyy-MM-dd". */
	public static String getFixedDateYMD() {
		return getDateYMD(getFixedTimeStamp());
	}

	/** Now by the server's clock in ms, or by the phone's while the server's is unknown. */
	public static long getFixedTimeStamp() {
		return Util.getServerTimeOrPhoneTime();
	}

	/** The time as "HH:mm". */
	public static String getDateHM() {
		return format("HH:mm", System.currentTimeMillis());
	}

	/** Today as the number yyyyMMdd. */
	public static int currDate() {
		// The digits read as one number, so a later day always gives a larger int.
		return Integer.parseInt(format("yyyyMMdd", System.currentTimeMillis()));
	}

	public static long currDateLong() {
		return System.currentTimeMillis();
	}

	/** The ms time of "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; 0 when it is neither. */
	public static long getDateLong(String date) {
		String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
		for (String p : patterns) {
			try {
				// The full pattern must come first: parse accepts a matching prefix, so the
				// date-only pattern would also match a full string and drop its time.
				return new SimpleDateFormat(p, Locale.US).parse(date).getTime();
			} catch (ParseException e) {
				// try the next form
			}
		}
		return 0;
	}

	/** Below, equal to or above 0 as the first "yyyy-MM-dd" date is before, on or after the second. */
	public static int compareYMD(String date1, String date2) {
		if (date1 == null || date2 == null) {
			// Nulls sort before any date, and two nulls are equal.
			return date1 == date2 ? 0 : (date1 == null ? -1 : 1);
		}
		// Plain string order works because zero-padded fixed-width "yyyy-MM-dd" text sorts in date
		// order.
		return date1.compareTo(date2);
	}

	/** The start (00:00) of the day of the time, in ms. */
	public static long getDayBegin(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static boolean isSameDayOfMillis(long time1, long time2) {
		return getDayBegin(time1) == getDayBegin(time2);
	}

	/** Calendar days from the first date to the second. */
	public static int betweenDay(Date from, Date to) {
		// Rounding absorbs 23- or 25-hour days around daylight-saving changes: 23h / 24h = 0.96
		// rounds to 1. The result is negative when to is before from.
		return (int) Math.round((getDayBegin(to.getTime()) - getDayBegin(from.getTime())) / (double) DAY_MS);
	}
}
