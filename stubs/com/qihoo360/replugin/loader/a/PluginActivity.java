// Stand-in for the RePlugin plug-in library's PluginActivity: a plain Activity.
package com.qihoo360.replugin.loader.a;

import android.app.Activity;

public class PluginActivity extends Activity {
}
