/*
 * Checks DateUtils formatting and parsing against fixed timestamps.
 */
package com.elvotia.pictbase.ws;

import java.text.ParseException;
import java.util.Date;

public class DateUtilsTest extends PictBaseWSTestCase {

    public void testParseDateToString() throws ParseException {
        assertEquals("2012-09-13 09:51:24 +0200", DateUtils.toString(DateUtils.parseDate("2012-09-13 09:51:24 +0200")));
    }

    public void testToString() {
        // The pattern drops the milliseconds (373 here), and the output uses the JVM default time
        // zone, so this expects a zone at +0200 on that date.
        assertEquals("2012-09-13 13:57:45 +0200", DateUtils.toString(new Date(1347537465373l)));
    }

    public void testParseDate() throws ParseException {
        assertEquals(1347537465000l, DateUtils.parseDate("2012-09-13 13:57:45 +0200").getTime());

        assertEquals(1347537465000l, DateUtils.parseDate("2012-09-13 11:57:45 +0000").getTime());
    }

}
