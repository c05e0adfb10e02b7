// Stand-in for the host chat app's activity base: the count of resumed activities.
package com.quaviro.sled.activity;

public class BaseActivity {
    private static int activeActivityNumber;

    public static synchronized void increaseActiveActivityNumber() {
        activeActivityNumber++;
    }

    public static synchronized void reduceActiveActivityNumber() {
        activeActivityNumber--;
    }

    public static synchronized int getActiveActivityNumber() {
        return activeActivityNumber;
    }
}
