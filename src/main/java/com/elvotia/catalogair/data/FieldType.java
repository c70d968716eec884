/*
 * Maps each field type string to a constant, through a lookup map that is built once when the
 * class loads. getEnum resolves a string, such as "datetime" to DATE_TIME, and returns null for an
 * unknown or null value after logging it and reporting a non-fatal exception to Crashlytics.
 * StructureFieldDAO stores these constants by ordinal, so the order of the constants is part of
 * the stored data.
 */
package com.elvotia.catalogair.data;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.elvotia.catalogair.utils.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum FieldType {
    BOOLEAN("bool"),
    STRING("string"),
    LOCATION("location"),
    DATE("date"),
    DATE_TIME("datetime"),
    NUMBER("number"),
    DURATION("duration"),
    IMAGE("image"),
    LIST_SINGLE("listvalue"),
    LIST_MULTIPLE("multiplevalue"),
    LABEL("label"),
    PAGE("page"),
    EMAIL("email"),
    LOGO("logo"),
    FORMULA("formula"),
    SIGNATURE("signature"),
    ATTACHED_FILE("attachedfile");


    private final static String TAG = "FieldType";

    private final String value;

    FieldType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Keyed by the exact string, so lookups are case-sensitive: "Date" finds nothing while "date"
     * gives DATE. Every value string here is distinct, so no entry overwrites another.
     */
    private static final Map<String,FieldType> cacheMap;

    static {
        // Build the map for caching
        Map<String,FieldType> tmpMap = new HashMap<>();
        for(FieldType fieldType : values()){
            tmpMap.put(fieldType.value, fieldType);
        }
        cacheMap = Collections.unmodifiableMap(tmpMap);
    }

    /**
     * Callers must handle a null result, because unknown input is reported rather than thrown.
     */
    public static FieldType getEnum(String value) {
        FieldType fieldType = null;
        if (value != null && cacheMap.containsKey(value)) {
            fieldType = cacheMap.get(value);
        } else {
            String message = "Invalid field type: " + StringUtils.safe(value);
            Log.e(TAG, message);
            Exception exception = new IllegalArgumentException(message + ".\nPlease contact the support");
            Crashlytics.logException(exception);
        }
        return fieldType;
    }
}
