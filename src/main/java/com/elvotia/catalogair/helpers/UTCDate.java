/*
 * Wraps a millisecond instant and formats it in two ways: as day.month.year time in UTC, or in the
 * device's default time zone with its offset appended.
 */
package com.elvotia.catalogair.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UTCDate {

    private final long timeInMillis;

    public static final String SUBMISSION_DATE = "dd.MM.yyyy HH:mm:ss";
    public static final String SUBMISSION_DATE_TZ = "dd.MM.yyyy HH:mm:ss Z";

    private static final SimpleDateFormat SUBMISSION_DATE_FORMAT = new SimpleDateFormat(SUBMISSION_DATE);
    static {
        // Runs after the field is built, so toString always prints UTC; for example, 0 ms gives
        // 01.01.1970 00:00:00.
        SUBMISSION_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * No zone is set, so this format uses the default zone and Z appends its offset, giving
     * 01.01.1970 01:00:00 +0100 at UTC+1.
     */
    private static final SimpleDateFormat SUBMISSION_DATE_FORMAT_WITH_TIMEZONE = new SimpleDateFormat(SUBMISSION_DATE_TZ);

    public UTCDate(long utcTimeInMillis) {
        timeInMillis = utcTimeInMillis;
    }

    public long getUTCTimeInMillis() {
        return timeInMillis;
    }

    public Date getUTCDate() {
        return new Date(getUTCTimeInMillis());
    }

    private String toString(SimpleDateFormat format) {
        return format.format(getUTCDate());
    }

    @Override
    public String toString() {
        return toString(SUBMISSION_DATE_FORMAT);
    }

    public String toStringTZ() {
        return toString(SUBMISSION_DATE_FORMAT_WITH_TIMEZONE);
    }

}
