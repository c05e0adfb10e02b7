// Stand-in for the host chat app's compile-time texts and switches.
package com.quaviro.sled.atcompile;

import com.quaviro.sled.util.UITools;

public class ATCompileUtil {

    public static String getString(String key) {
        return UITools.getString(key);
    }

    public static class ATGlobal {
        public static boolean STATUS_BAR_COLOR_ENABLED = false;
    }
}
