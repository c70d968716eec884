package com.elvotia.catalogair.helpers;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates read from the documents and shown to the user.
 */
public class DateHelper {

    /**
     * Parses a date written by UTCDate.toStringTZ().
     *
     * @return the date, or null when the text is not such a date
     */
    public static Date fromTZStringToDate(String value) {
        Date date = null;
        if (value != null) {
            try {
                date = new SimpleDateFormat(UTCDate.SUBMISSION_DATE_TZ).parse(value);
            } catch (ParseException e) {
                // Not a date: null
            }
        }
        return date;
    }

    /**
     * @return the date in the user's locale
     */
    public static String toString(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }
}
