// Stand-in for the host chat app's broadcast action names.
package com.quaviro.sled;

public class CommonStatic {
    public static final String ACTION_REFRESH_ONE_MSG = AppGlobal.packageName + ".action.REFRESH_ONE_MSG";
    public static final String ACTION_RECEIVE_ONE_MSG = AppGlobal.packageName + ".action.RECEIVE_ONE_MSG";
    public static final String ACTION_RTC_SESSION_REJOIN_CHANGED = AppGlobal.packageName + ".action.RTC_SESSION_REJOIN_CHANGED";
}
