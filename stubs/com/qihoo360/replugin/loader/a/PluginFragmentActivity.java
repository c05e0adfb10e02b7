// Stand-in for the RePlugin plug-in library's PluginFragmentActivity: a plain androidx FragmentActivity.
package com.qihoo360.replugin.loader.a;

import androidx.fragment.app.FragmentActivity;

public class PluginFragmentActivity extends FragmentActivity {
}
