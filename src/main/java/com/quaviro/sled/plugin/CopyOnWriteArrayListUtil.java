/*
 * Sorts a CopyOnWriteArrayList in place, with List.sort on API 24 and above and, on older
 * releases, by replacing the contents with a sorted copy.
 */
package com.quaviro.sled.plugin;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CopyOnWriteArrayListUtil {
    public static void sort(CopyOnWriteArrayList copyOnWriteArrayList, Comparator comparator) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            copyOnWriteArrayList.sort(comparator);
        } else {
            List<Object> temp = new ArrayList<>(copyOnWriteArrayList);
            Collections.sort(temp, comparator);
            // temp holds every element, so removeAll empties the list and addAll then restores it
            // in sorted order.
            copyOnWriteArrayList.removeAll(temp);
            copyOnWriteArrayList.addAll(temp);
        }
    }
}
