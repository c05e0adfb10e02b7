/*
 * Runs a private video talk on the talking screen: the tile layout, the call timer, the mute,
 * speaker, camera and switch buttons, and the exit flow. The exit flow sends the finish command,
 * clears the session and engine, writes the duration into the invite and ends the room on the room
 * service. A second test backgrounds the screen and follows the floating video service it starts,
 * through its window and back to the talking screen. A third test destroys the screen without
 * finishing it and checks that it leaves no receiver registered.
 */
package com.quaviro.sled.call.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import b.com.linkstub.R;

import com.quaviro.sled.call.TalkTestBase;
import com.quaviro.sled.call.service.RoomServiceApi;
import com.quaviro.sled.model.DMessageModel;

import io.agora.rtc.RtcEngine;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

public class ChatVideoFragmentTest extends TalkTestBase {

    @Test
    public void privateTalkControlsAndExit() throws Exception {
        // Opens the talking screen for a private video talk with u2 and keeps the invite id, since
        // the session is gone after exit.
        Activity a = talk(true, 1, "u2", "李娜", "u2", "李娜");
        assertTrue(a instanceof ChatVideoActivity);
        RtcEngine engine = RtcEngine.current();
        String sid = session().getRoomId();
        String inviteId = session().getInviteMsg().getMsgId();
        // the other side fills the screen, our own tile is the small one
        assertEquals("李娜", text(a, R.id.large_name_view));
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.large_layout)).getChildCount());
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.small_layout)).getChildCount());
        // Advancing the clock 5 s makes the timer read 00:05, and the same 5 s later shows up as
        // playDuration.
        clock(5);
        assertEquals("00:05", text(a, R.id.time_view));

        assertFalse(engine.isLocalAudioMuted());
        a.findViewById(R.id.change_mute_view).performClick();
        assertTrue(engine.isLocalAudioMuted());
        // The mute button toggles the engine's local audio and relabels itself.
        assertEquals("静音", text(a, R.id.change_mute_text_view));
        boolean speaker = engine.isSpeakerphoneEnabled();
        a.findViewById(R.id.change_speak_view).performClick();
        assertEquals(!speaker, engine.isSpeakerphoneEnabled());
        // Turning the camera off mutes local video and sends cmd 8 with isOpen false, so the other
        // side learns the camera state.
        a.findViewById(R.id.change_display_view).performClick();
        assertTrue(engine.isLocalVideoMuted());
        assertEquals("摄像头已关", text(a, R.id.change_display_text_view));
        assertEquals(8, content(lastSent()).get("cmd").getAsInt());
        assertFalse(content(lastSent()).get("isOpen").getAsBoolean());
        a.findViewById(R.id.change_camera_view).performClick();
        assertFalse(session().isFrontCamera());

        a.findViewById(R.id.exit_view).performClick();
        // Exit asks for confirmation first; only the dialog's OK button ends the talk.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        idle(100);
        // Ending sends cmd 10 tagged with the room id as videoSessionId.
        assertEquals(10, content(lastSent()).get("cmd").getAsInt());
        assertEquals(sid, content(lastSent()).get("videoSessionId").getAsString());
        assertTrue(a.isFinishing());
        assertNull(session());
        assertNull(RtcEngine.current());
        // The duration is stored in the invite message's local extra info: 5 seconds, and a
        // description carrying the same 00:05.
        JSONObject extra = DMessageModel.getById(inviteId).getLocalExtraInfo();
        assertEquals(5, extra.getLong("playDuration"));
        assertEquals("视频通话时长 00:05", extra.getString("desc"));
        // The room is ended on the room service in the background, so the test polls until the
        // room lookup throws.
        until(() -> {
            try {
                RoomServiceApi.getRoomInfo(sid);
                return false;
            } catch (Throwable ended) {
                return true;
            }
        });
    }

    @Test
    public void backgroundCallShowsFloatingVideoAndATapReopensIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        talk(true, 1, "u2", "李娜", "u2", "李娜");
        // The peer turns video on first, so the floating window has a remote surface to show.
        RtcEngine.current().getEventHandler().onUserMuteVideo(user("u2").getAcUserId(), false);
        // Pausing and stopping the screen without finishing it is what starts the floating
        // service, with the peer's id as extra.
        controllers.get(controllers.size() - 1).pause().stop();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FloatVideoWindowService.class.getName(), started.getComponent().getClassName());
        assertEquals("u2", started.getStringExtra("userId"));

        // The service is built from the intent the screen started, so it sees the same extras.
        ServiceController<FloatVideoWindowService> service =
                Robolectric.buildService(FloatVideoWindowService.class, started).create().startCommand(0, 1);
        View window = lastWindow();
        ViewGroup other = window.findViewById(R.id.other_surface_layout);
        assertEquals(View.VISIBLE, other.getVisibility());
        assertEquals(1, other.getChildCount());
        assertEquals(1, ((ViewGroup) window.findViewById(R.id.self_surface_layout)).getChildCount());
        // Tapping the floating window starts ChatVideoActivity again.
        window.performClick();
        Intent reopen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatVideoActivity.class.getName(), reopen.getComponent().getClassName());
        service.destroy();
        // Destroying the service removes its window, so the last window is no longer this one.
        assertNotSame(window, lastWindow());
        assertNoWindowWithoutOverlayPermission(FloatVideoWindowService.class, started);
    }

    @Test
    public void screenTornDownWithoutFinishLeavesNoReceivers() throws Exception {
        talk(true, 1, "u2", "李娜", "u2", "李娜");
        // The screen is destroyed without being finished, and its controller is dropped from the
        // list so shared teardown does not destroy it twice.
        controllers.get(controllers.size() - 1).pause().stop().destroy();
        controllers.remove(controllers.size() - 1);
        // No receiver for headset plug events stays registered once the screen is destroyed.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).isEmpty());
    }
}
