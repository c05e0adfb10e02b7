// Stand-in for the host chat app's collection helper.
package com.quaviro.sled.util;

import java.util.Collection;

public class ArrayUtil {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
