package com.elvotia.catalogair.helpers;

import android.util.Log;

/**
 * Texts describing exceptions, for the logs and crash reports.
 */
public class ExceptionHelper {

    /**
     * @return the stack trace of the calling thread
     */
    public static String buildStackTrace() {
        // The exception is never thrown; it is built only to capture the current stack.
        return Log.getStackTraceString(new Exception("Stack trace"));
    }

    /**
     * @return the class and message of the throwable, never null
     */
    public static String getMessage(Throwable throwable) {
        // A null throwable gives the text "null".
        return String.valueOf(throwable);
    }
}
