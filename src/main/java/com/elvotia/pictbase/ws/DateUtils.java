/*
 * Formats and parses dates in one shared pattern with a numeric zone offset; the methods are
 * synchronized because SimpleDateFormat is not safe for concurrent use.
 */
package com.elvotia.pictbase.ws;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

    public static synchronized String toString(Date date) {
	return DEFAULT_DATE_FORMAT.format(date);
    }

    public static synchronized Date parseDate(String date) throws ParseException {
	return DEFAULT_DATE_FORMAT.parse(date);
    }

}
