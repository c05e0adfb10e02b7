/*
 * The app's launch intent must resolve to MainActivity, and that activity must start without
 * finishing. Using it as the host, PluginLoadingDialog must show its "加载中…" (loading) text with a
 * BGLoadingView beside it, and dismiss must hide the dialog.
 */
package com.quaviro.sled.view;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import b.com.linkstub.R;

import chat.rtc.MainActivity;

import com.quaviro.sled.call.CallTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class PluginLoadingDialogTest extends CallTestBase {

    @Test
    public void launcherStartsAndLoadingDialogShowsTextAndAnimation() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controllers.add(Robolectric.buildActivity(MainActivity.class, launch).setup());
        // The launcher is the first controller because it is the only one this test adds.
        Activity launcher = controllers.get(0).get();
        assertFalse(launcher.isFinishing());

        // show returns the PluginLoadingDialog itself, and the shown Android dialog is then
        // fetched through ShadowDialog.
        PluginLoadingDialog loading = new PluginLoadingDialog(launcher).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("加载中…", ((TextView) dialog.findViewById(R.id.loading_text_view)).getText().toString());
        // The animation is found as the first child of the text view's parent, so this check
        // depends on that order in the layout.
        View animation = ((ViewGroup) dialog.findViewById(R.id.loading_text_view).getParent()).getChildAt(0);
        assertTrue(animation instanceof BGLoadingView);
        loading.dismiss();
        assertFalse(dialog.isShowing());
    }
}
