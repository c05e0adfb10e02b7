/*
 * Covers the caller's screen for a group video invite: sending the invite, showing the invited
 * users in rows of three, and the three ways the call ends. It ends once every invited user has
 * rejected, when a phone call is picked up, or when the caller closes the screen while login is
 * still pending. The shownNames helper reads the names out of the visible slots of each row.
 */
package com.quaviro.sled.call.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import b.com.linkstub.R;

import com.quaviro.sled.call.RealTimeChatSessionAbstract;
import com.quaviro.sled.model.DMessageModel;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoCallGroupFragmentTest extends CallScreenTestBase {
    /**
     * The users field as the invite carries it, with userId and userName keys; the tests rename
     * the keys to id and name for prepareSessionInit.
     */
    private static final String INVITED = "[{\"userId\":\"u2\",\"userName\":\"李娜\"},{\"userId\":\"u3\",\"userName\":\"王芳\"},"
            + "{\"userId\":\"u4\",\"userName\":\"Tom\"},{\"userId\":\"u5\",\"userName\":\"赵六\"}]";

    @Test
    public void invitedUsersShownInRowsAndAllRejectsEndTheCall() throws Exception {
        api.prepareSessionInit("", 2, "g1", "项目组", INVITED.replace("userId", "id").replace("userName", "name"));
        String roomId = RealTimeChatSessionAbstract.currentRealTimeChatSession.getRoomId();
        Activity screen = open(VideoCallGroupFragment.class);
        // The invite is sent in the background, so the test waits for the outbox to fill before
        // checking the screen.
        await("invite sent", () -> !outbox().isEmpty());
        assertEquals(Arrays.asList("李娜", "王芳", "Tom", "赵六"), shownNames(screen));

        DMessageModel invite = outbox().get(0);
        assertEquals(0, cmd(invite));
        assertEquals(roomId, sessionId(invite));
        assertEquals(INVITED, content(invite).get("users").getAsString());
        // Each invited user is a receiver, listed by user_id in invite order.
        assertEquals("[{\"user_id\":\"u2\"},{\"user_id\":\"u3\"},{\"user_id\":\"u4\"},{\"user_id\":\"u5\"}]",
                invite.getReceiveUsers().toString());

        // u4 rejects twice and the screen stays open, so a repeated reject is not counted as a
        // second user.
        for (String userId : Arrays.asList("u2", "u3", "u4", "u4")) {
            api.receiveVideoCallRepReject(roomId, invite.getMsgId(), userId, true);
            idle(50);
            assertFalse("open after " + userId + " rejected, u5 has not", screen.isFinishing());
        }
        // u5's reject is the last one outstanding and finishes the screen, whatever the flag
        // passed.
        api.receiveVideoCallRepReject(roomId, invite.getMsgId(), "u5", false);
        idle(50);
        assertTrue(screen.isFinishing());
        assertEquals("已取消视频会议", ShadowToast.getTextOfLatestToast());
        // The invite's brief becomes the not-connected text.
        assertEquals("视频通话未接通", brief(invite));
    }

    @Test
    public void aPhoneCallCancelsTheInvite() throws Exception {
        api.prepareSessionInit("", 2, "g1", "项目组", INVITED.replace("userId", "id").replace("userName", "name"));
        String roomId = RealTimeChatSessionAbstract.currentRealTimeChatSession.getRoomId();
        Activity screen = open(VideoCallGroupFragment.class);
        await("invite sent", () -> !outbox().isEmpty());
        TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        // Going off-hook on a phone call finishes the screen and sends cmd 10 for the room.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle(50);
        assertTrue(screen.isFinishing());
        assertEquals(10, cmd(lastSent()));
        assertEquals(roomId, sessionId(lastSent()));
    }

    @Test
    public void cancelWhileLoggingInSendsNoInvite() throws Exception {
        api.prepareSessionInit("", 2, "g1", "项目组", INVITED.replace("userId", "id").replace("userName", "name"));
        // With the io scheduler replaced by a TestScheduler, background work stays queued until
        // triggerActions runs.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
        try {
            Activity screen = open(VideoCallGroupFragment.class);
            // Closing happens before the queued work runs, so when it runs it must see the closed
            // screen and send nothing.
            screen.findViewById(R.id.close_view).performClick();
            io.triggerActions();
            idle(50);
            assertTrue(screen.isFinishing());
            assertTrue("neither an invite nor a cancel of it sent", outbox().isEmpty());
        } finally {
            // Restores RxJava's default schedulers so the replacement does not leak into other
            // tests.
            RxJavaPlugins.reset();
        }
    }

    /** The names in the visible slots of the rows of three, row by row. */
    private static List<String> shownNames(Activity screen) {
        // The slot and name ids are matched by index: slot i's name view is names[i].
        int[] slots = {R.id.user1_layout, R.id.user2_layout, R.id.user3_layout};
        int[] names = {R.id.name_view1, R.id.name_view2, R.id.name_view3};
        ViewGroup rows = screen.findViewById(R.id.other_users_layout);
        List<String> shown = new ArrayList<>();
        for (int row = 0; row < rows.getChildCount(); row++) {
            for (int i = 0; i < slots.length; i++) {
                View slot = rows.getChildAt(row).findViewById(slots[i]);
                // Only visible slots count, so a part-filled last row adds just its used slots.
                if (slot.getVisibility() == View.VISIBLE) {
                    shown.add(((TextView) slot.findViewById(names[i])).getText().toString());
                }
            }
        }
        return shown;
    }
}
