package com.elvotia.catalogair.helpers;

/**
 * Array utilities.
 */
public class ArrayUtils {

    /**
     * @return a new array holding the elements of a, then those of b
     */
    public static String[] addAll(String[] a, String[] b) {
        String[] result = new String[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
