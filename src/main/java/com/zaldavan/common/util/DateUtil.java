/*
 * Converts between Date and String in two ways: through the default locale's SHORT date or time
 * style, or through a SimpleDateFormat pattern passed in by the caller. Each call builds a new
 * formatter, so calls share no formatter state.
 */
package com.zaldavan.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Dates as the default locale shows them in short form, or by an explicit pattern. */
public class DateUtil {
	public static String formatDateShort(Date date) {
		return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
	}

	public static String formatTimeShort(Date date) {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
	}

	/**
	 * Throws ParseException when the text does not begin with a date in the locale's SHORT style.
	 */
	public static Date parseDateShort(String date) throws ParseException {
		return DateFormat.getDateInstance(DateFormat.SHORT).parse(date);
	}

	public static Date parseTimeShort(String time) throws ParseException {
		return DateFormat.getTimeInstance(DateFormat.SHORT).parse(time);
	}

	public static Date parseDateByFormat(String date, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(date);
	}

	public static String formatDateByFormat(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
