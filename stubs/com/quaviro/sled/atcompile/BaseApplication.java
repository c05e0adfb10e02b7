// Stand-in for the host chat app's second application holder; set by com.quaviro.sled.BaseApplication.
package com.quaviro.sled.atcompile;

import android.content.Context;

public class BaseApplication {
    public static Context Instance;
}
