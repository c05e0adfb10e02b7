/*
 * Covers the caller's screen for a private video call to u2. Each call first clears the outbox and
 * waits for the invite to be sent, so outbox index 0 is always that call's invite. An agree from
 * u2 hands the still-live session to the talking screen. A reject, a 60 s timeout and a close by
 * the caller each end it, which assertEnded checks.
 */
package com.quaviro.sled.call.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import b.com.linkstub.R;

import com.quaviro.sled.call.RealTimeChatSessionAbstract;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class VideoCallPrivateFragmentTest extends CallScreenTestBase {

    private Activity call() throws Exception {
        // Cleared first so the invite is at index 0 when several calls run in one test.
        ModuleApiManager.getMsgCenterApi().clearOutbox();
        api.prepareSessionInit("", 1, "u2", "李娜", "[{\"id\":\"u2\",\"name\":\"李娜\"}]");
        Activity screen = open(VideoCallPrivateFragment.class);
        await("invite sent", () -> !outbox().isEmpty());
        return screen;
    }

    @Test
    public void inviteThenAgreeOpensTalkingScreen() throws Exception {
        Activity screen = call();
        RealTimeChatSessionAbstract session = RealTimeChatSessionAbstract.currentRealTimeChatSession;
        DMessageModel invite = outbox().get(0);
        assertEquals(0, cmd(invite));
        assertEquals(session.getRoomId(), sessionId(invite));
        assertEquals(15, invite.getMsgType());
        assertEquals("u2", invite.getTalkWithId());
        assertEquals("李娜", text(screen, R.id.other_name_view));
        assertEquals("正在发起视频会议…", text(screen, R.id.begin_launched_tip_view));

        // The agree carries u2's uid as a decimal string, read from the session's own entry for
        // u2.
        api.receiveVideoCallRepAgree(session.getRoomId(), invite.getMsgId(), "u2",
                String.valueOf(session.getUserInfoByUserId("u2").getAcUserId()));
        idle(100);
        assertEquals(ChatVideoActivity.class.getName(), nextStarted());
        assertTrue(screen.isFinishing());
        // The same session object stays current, so the talking screen keeps the room and users
        // that the invite set up.
        assertSame("the session goes on in the talking screen", session, RealTimeChatSessionAbstract.currentRealTimeChatSession);
    }

    @Test
    public void rejectTimeoutAndCancelEndTheCall() throws Exception {
        Activity screen = call();
        DMessageModel invite = outbox().get(0);
        api.receiveVideoCallRepReject(sessionId(invite), invite.getMsgId(), "u2", true);
        idle(100);
        // A reject shows the busy toast and ends the call.
        assertEquals("对方忙，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEnded(screen, invite);
        closeScreens();

        screen = call();
        invite = outbox().get(0);
        // 59 s leave the call ringing and 2 s more end it, so the timeout lies between 59 and 61 s
        // after the invite.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEnded(screen, invite);
        closeScreens();

        screen = call();
        invite = outbox().get(0);
        // Closing sends cmd 10 with the invite's session id before the screen ends.
        screen.findViewById(R.id.close_view).performClick();
        idle(50);
        DMessageModel cancel = lastSent();
        assertEquals(10, cmd(cancel));
        assertEquals(sessionId(invite), sessionId(cancel));
        assertEnded(screen, invite);
    }

    /**
     * An ended call has a finishing screen, the not-connected brief on its invite and no current
     * session.
     */
    private static void assertEnded(Activity screen, DMessageModel invite) throws Exception {
        assertTrue(screen.isFinishing());
        assertEquals("视频通话未接通", brief(invite));
        assertNull(RealTimeChatSessionAbstract.currentRealTimeChatSession);
    }
}
