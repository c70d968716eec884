/*
 * Reads a whole stream into a String with the platform default charset, and returns null after
 * logging the IOException to Crashlytics if reading fails.
 */
package com.elvotia.catalogair.utils;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;

public class StreamHelper {

    public static String getContent(InputStream inputStream) {
        String result = null;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));

            char[] buf = new char[1024];
            StringBuilder builder = new StringBuilder();
            int readLength = 0;
            // read returns -1 at the end of the stream, which ends the loop; characters are copied
            // up to 1024 at a time.
            while ((readLength = reader.read(buf, 0, buf.length)) > 0) {
                builder.append(buf, 0, readLength);
            }

            result = builder.toString();
        } catch (IOException e) {
            Crashlytics.logException(e);
        } finally {
            // Closing the reader also closes the given stream; closeQuietly ignores a null reader
            // or an error on close.
            IOUtils.closeQuietly(reader);
        }

        return result;
    }
}
