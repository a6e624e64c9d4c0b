/*
 * Holds one static string helper that treats null and the empty string alike.
 */
package com.torvatix.utils;

public class StringUtils {

    /**
     * True for null or "", like TextUtils.isEmpty. Callers use it as a null guard before equals.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
