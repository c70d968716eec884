/*
 * Small helpers that handle null and empty strings for display text.
 */
package com.elvotia.catalogair.utils;

import android.content.Context;
import android.text.TextUtils;

public class StringUtils {

    public static String getStringOrDefault(Context context, String string, int defaultStringId) {
        String result = string;

        // Null and empty strings both fall back to the resource; with a null context the input is
        // returned unchanged, even if it is null.
        if (context != null && TextUtils.isEmpty(result)) {
            result = context.getString(defaultStringId);
        }

        return result;
    }

    /**
     * Maps null to an empty string so callers can use the result directly.
     */
    public static String safe(String string) {
        String result = string;

        if (result == null) {
            result = "";
        }

        return result;
    }
}
