// Stand-in for the me.touko core utils' MainThreadPostUtils: posts a task to the main Looper.
package me.touko.core.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThreadPostUtils {
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
