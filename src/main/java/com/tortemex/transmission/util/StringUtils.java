/*
 * A null-safe check that counts null, "" and whitespace-only text such as " \t" as blank.
 */
package com.tortemex.transmission.util;

public class StringUtils {
    /** null、空串或只含空白字符时为 true */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }
}
