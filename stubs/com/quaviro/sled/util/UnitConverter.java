// Stand-in for the host chat app's unit converter.
package com.quaviro.sled.util;

import com.quaviro.sled.BaseApplication;

public class UnitConverter {
    public static int dip2px(float dp) {
        return (int) (dp * BaseApplication.Instance.getResources().getDisplayMetrics().density + 0.5f);
    }
}
