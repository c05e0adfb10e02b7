// Stand-in for the host chat app's log helper.
package com.quaviro.sled.util;

import android.util.Log;

public class LogPrint {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
