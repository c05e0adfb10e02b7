/*
 * After NormalFragmentActivity is recreated, it must hold exactly one fragment, the one
 * getFragment returns. This shows that restoring state does not add a second copy of the page.
 */
package com.quaviro.sled.plugin;

import static org.junit.Assert.*;

import androidx.fragment.app.Fragment;

import com.quaviro.sled.call.CallTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class NormalFragmentActivityTest extends CallTestBase {
    /**
     * The fragment is public and static so that the fragment manager can re-create it by
     * reflection after recreate.
     */
    public static class Page extends Fragment {
    }

    @Test
    public void recreatedScreenKeepsOneFragment() {
        ActivityController<NormalFragmentActivity> screen = Robolectric.buildActivity(NormalFragmentActivity.class,
                NormalFragmentActivity.makeIntent(RuntimeEnvironment.getApplication(), Page.class)).setup();
        controllers.add(screen);
        screen.recreate();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
        assertSame(screen.get().getSupportFragmentManager().getFragments().get(0), screen.get().getFragment());
    }
}
