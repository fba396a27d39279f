/*
 * Stateless string predicates and small formatters; every check accepts null without throwing.
 */
package com.torbedor.iReader.tools;

import java.util.regex.Pattern;

/**
 * String checks and small formatting helpers.
 */
public class StringUtil {

	private static final Pattern IPV4 = Pattern.compile(
			"^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	/** null or "" */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** null, "" or only whitespace */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** null, "" or the text "null" (as it comes from JSON) */
	public static boolean isEmptyNull(String str) {
		return isEmpty(str) || "null".equalsIgnoreCase(str);
	}

	/** null becomes "" */
	public static String safeString(String str) {
		return str == null ? "" : str;
	}

	public static boolean isIpAddress(String str) {
		return str != null && IPV4.matcher(str.trim()).matches();
	}

	/** A non-empty run of the digits 0-9. */
	public static boolean isNumeric(String str) {
		if (isEmpty(str)) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			// Only ASCII digits count, so "-1", "1.5" and full-width digits fail. The length is
			// not limited, so a passing string may still overflow when parsed as an int.
			if (str.charAt(i) < '0' || str.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	/** Number of the letters a-z and A-Z. */
	public static int countEnglishChars(String str) {
		int count = 0;
		if (str != null) {
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
					count++;
				}
			}
		}
		return count;
	}

	/** value as a whole percent of total, 0 when total is not positive. */
	public static String formatPercent(int total, int value) {
		if (total <= 0) {
			return "0";
		}
		// Float division, then rounding: total 3 and value 2 gives 66.67, so "67". A value above
		// total gives more than 100.
		return String.valueOf(Math.round(value * 100f / total));
	}
}
