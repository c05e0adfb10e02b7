// Stand-in for the host chat app's directory helper.
package com.quaviro.sled.util;

import android.os.Environment;

public class DirectoryUtil {
    public static String getSDCardDirectory() {
        return Environment.getExternalStorageDirectory().getPath();
    }
}
