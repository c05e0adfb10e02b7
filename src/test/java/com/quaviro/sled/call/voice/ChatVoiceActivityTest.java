/*
 * Each test opens a voice call through the base class's talk helper, then checks the screen, the
 * RtcEngine state and the message sent for the call. The static helpers below serve all of them:
 * text reads a label, touch builds a drag with a chosen screen point, and tile lays out the member
 * grid so that its tiles exist.
 */
package com.quaviro.sled.call.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import b.com.linkstub.R;

import com.quaviro.sled.call.TalkTestBase;

import io.agora.rtc.RtcEngine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

public class ChatVoiceActivityTest extends TalkTestBase {

    @Test
    public void privateTalkMuteAndHangUp() throws Exception {
        // The talk-with type here is 1, while the group test passes 2 with a group id and more id
        // and name pairs.
        Activity a = talk(false, 1, "u2", "李娜", "u2", "李娜");
        assertTrue(a instanceof ChatVoiceActivity);
        RtcEngine engine = RtcEngine.current();
        String sid = session().getRoomId();
        assertEquals("李娜", text(a.findViewById(R.id.name_view)));
        assertFalse(engine.isVideoEnabled());
        // Three seconds on the test clock must show as "00:03", minutes and seconds.
        clock(3);
        assertEquals("00:03", text(a.findViewById(R.id.time_view)));
        assertFalse(engine.isLocalAudioMuted());
        a.findViewById(R.id.change_mute_view).performClick();
        assertTrue(engine.isLocalAudioMuted());
        // After the click both the engine and the label show the microphone as muted.
        assertEquals("静音", text(a.findViewById(R.id.change_mute_text_view)));

        a.findViewById(R.id.hang_up_layout).performClick();
        // Hanging up first asks for confirmation; nothing is sent until the dialog's OK button is
        // clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        idle(50);
        // Hanging up sends message type 22 with cmd 10 and the room id as videoSessionId, and then
        // clears the current session.
        assertEquals(22, lastSent().getMsgType());
        assertEquals(10, content(lastSent()).get("cmd").getAsInt());
        assertEquals(sid, content(lastSent()).get("videoSessionId").getAsString());
        assertTrue(a.isFinishing());
        assertNull(session());
    }

    @Test
    public void backgroundCallShowsFloatingVoiceAndATapReopensIt() throws Exception {
        // Overlay permission is granted here so that the service is able to add its floating
        // window.
        ShadowSettings.setCanDrawOverlays(true);
        talk(false, 1, "u2", "李娜", "u2", "李娜");
        // Pausing and stopping the call screen puts the call in the background, which must start
        // FloatVoiceWindowService.
        controllers.get(controllers.size() - 1).pause().stop();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FloatVoiceWindowService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a started service, so it is built and started by hand from the
        // captured intent.
        ServiceController<FloatVoiceWindowService> service =
                Robolectric.buildService(FloatVoiceWindowService.class, started).create().startCommand(0, 1);
        View window = lastWindow();
        assertEquals("语音通话中", text(window.findViewById(R.id.voice_text_view)));
        // a drag: the window follows the finger, so the point under it stays (10, 10) in the view
        touch(window, MotionEvent.ACTION_DOWN, 100);
        touch(window, MotionEvent.ACTION_MOVE, 160);
        touch(window, MotionEvent.ACTION_UP, 160);
        idle(50);
        assertEquals(130, ((WindowManager.LayoutParams) window.getLayoutParams()).x);
        // A move between down and up must count as a drag and not as a tap.
        assertNull("a drag opens nothing", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        window.performClick();
        Intent reopen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatVoiceActivity.class.getName(), reopen.getComponent().getClassName());
        // Destroying the service must remove its window, so lastWindow no longer returns the same
        // view.
        service.destroy();
        assertNotSame(window, lastWindow());
        assertNoWindowWithoutOverlayPermission(FloatVoiceWindowService.class, started);
    }

    /** A touch at the screen point (raw, raw) that lands on (10, 10) of the view. */
    static void touch(View view, int action, int raw) {
        // obtain puts both the location and the raw point at (raw, raw); offsetLocation moves only
        // the location. For example, raw 160 is shifted by -150, so getX is 10 and getRawX is 160.
        MotionEvent event = MotionEvent.obtain(0, 0, action, raw, raw, 0);
        event.offsetLocation(10 - raw, 10 - raw);
        view.dispatchTouchEvent(event);
        // The event goes back to MotionEvent's pool once the view has handled it.
        event.recycle();
    }

    @Test
    public void groupTalkShowsMembersAndTheirStates() throws Exception {
        Activity a = talk(false, 2, "g1", "项目组", "u2", "李娜", "u3", "王芳");
        assertTrue(a instanceof ChatVoiceActivity);
        RecyclerView grid = a.findViewById(R.id.users_layout);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals("我", text(tile(grid, 1).findViewById(R.id.name_view)));
        // Position 2's state label is hidden, while u3 at position 3 still shows "连接中"
        // (connecting).
        assertEquals(View.INVISIBLE, tile(grid, 2).findViewById(R.id.state_text_view).getVisibility());
        assertEquals("王芳", text(tile(grid, 3).findViewById(R.id.name_view)));
        assertEquals("连接中", text(tile(grid, 3).findViewById(R.id.state_text_view)));
        // u3's agreement arrives with the room id, the invite's message id and u3's ac user id;
        // after that, u3's state label is hidden too.
        api.receiveVoiceCallRepAgree(session().getRoomId(), session().getInviteMsg().getMsgId(), "u3", String.valueOf(user("u3").getAcUserId()));
        idle(50);
        assertEquals(View.INVISIBLE, tile(grid, 3).findViewById(R.id.state_text_view).getVisibility());
    }

    static String text(View view) {
        // This throws ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    static View tile(RecyclerView grid, int position) {
        // RecyclerView has no child views until it is measured and laid out. Without this,
        // findViewHolderForAdapterPosition would return null; the tall exact size leaves room for
        // the tiles the tests read.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 4000);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }
}
