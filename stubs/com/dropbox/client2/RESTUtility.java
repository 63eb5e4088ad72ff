package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stands in for the Dropbox Core API v1 SDK: the date format of Entry.modified
 * ("Sat, 21 Aug 2010 22:31:20 +0000").
 */
public class RESTUtility {
	private static SimpleDateFormat format() {
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf;
	}

	/**
	 * Null when the text is no such date.
	 */
	public static Date parseDate(String date) {
		try {
			return format().parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	static String formatDate(long time) {
		return format().format(new Date(time));
	}
}
