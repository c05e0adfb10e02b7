// Stand-in for the host chat app's global values.
package com.quaviro.sled;

public class AppGlobal {
    // The host's package name, the prefix of its broadcast actions.
    public static String packageName = "com.quaviro.sled";
}
