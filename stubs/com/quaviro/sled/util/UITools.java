// Stand-in for the host chat app's text lookup: the plug-in's string resources by name.
package com.quaviro.sled.util;

import android.content.Context;

import com.quaviro.sled.BaseApplication;

public class UITools {
    /**
     * Formatted only when arguments are given, so a template asked for without any comes back raw.
     */
    public static String getString(String key, Object... args) {
        Context context = BaseApplication.Instance;
        String text = context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
        return args.length > 0 ? String.format(text, args) : text;
    }
}
