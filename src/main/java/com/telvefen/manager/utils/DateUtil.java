package com.telvefen.manager.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats a Date by pattern with a new SimpleDateFormat for each call, in the default locale.
 */
public class DateUtil {

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
