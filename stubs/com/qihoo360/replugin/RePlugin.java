// Stand-in for the RePlugin plug-in library's RePlugin API: binders in a map, the plug-in's own class loader,
// activities started directly on the given context.
package com.qihoo360.replugin;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RePlugin {
    private static final Map<String, IBinder> binders = new ConcurrentHashMap<>();

    public static void registerPluginBinder(String name, IBinder binder) {
        binders.put(name, binder);
    }

    /**
     * How the host side reaches a binder that a plug-in registered.
     */
    public static IBinder fetchBinder(String name) {
        return binders.get(name);
    }

    public static ClassLoader fetchClassLoader(String pluginName) {
        return RePlugin.class.getClassLoader();
    }

    public static boolean startActivity(Context context, Intent intent) {
        context.startActivity(intent);
        return true;
    }
}
