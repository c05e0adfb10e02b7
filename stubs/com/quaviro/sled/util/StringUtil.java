// Stand-in for the host chat app's string helper.
package com.quaviro.sled.util;

public class StringUtil {
    /**
     * Case-insensitive equality in which null and "" are equal.
     */
    public static boolean isEqualsNoCaseEmptyOrNull(String a, String b) {
        return (a == null ? "" : a).equalsIgnoreCase(b == null ? "" : b);
    }
}
