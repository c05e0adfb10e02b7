/*
 * Drives incoming call invites through the binder and checks what the host ends up with: the
 * receive screen and its intent extras, the chat-list line written on the invite message, saved
 * rejoin info for group calls, and reject messages in the outbox. Each test stores an invite with
 * incoming(), passes its session id and message id to receiveVideoCallInvite or
 * receiveVoiceCallInvite, then reads the stored message, the queue of started activities and the
 * outbox. Whenever a screen is expected, the call goes through receive(), because the binder call
 * waits for a screen that only this test thread can start.
 */
package caht.rtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import b.com.linkstub.R;

import com.google.gson.JsonObject;
import com.quaviro.sled.call.CallTestBase;
import com.quaviro.sled.call.RealTimeChatSessionAbstract;
import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.call.video.VideoCallReceiveFragment;
import com.quaviro.sled.call.voice.VoiceCallReceiveFragment;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.RtcSessionInfoModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.plugin.SerializeUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Incoming invites through the binder: the receive screens and MainApp's rules for stale, phone-busy and busy. */
public class InviteTest extends CallTestBase {
    /**
     * Robolectric's application for the current test; its shadow holds the granted permissions and
     * queues the activity intents that the plug-in starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grant() {
        // Microphone and camera are granted before each test, so every invite path below runs with
        // both permissions in place.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /** Calls the binder on a background thread (it waits for the screen) and starts the screen it launched. */
    private Activity receive(final boolean video, final String sid, final String msgId) throws Exception {
        // The binder call cannot run on the test thread: it waits for the receive screen, and that
        // screen only exists once this thread starts the activity below.
        Thread binderCall = new Thread(() -> {
            try {
                if (video) api.receiveVideoCallInvite(sid, msgId);
                else api.receiveVoiceCallInvite(sid, msgId);
            } catch (Exception e) {
                // Wraps checked exceptions from the binder; the exception ends that thread only,
                // so a failure there shows up here as a missing screen or a later failed
                // assertion.
                throw new RuntimeException(e);
            }
        });
        binderCall.start();
        // Polls every 10 ms for up to 5 s with peek, so the intent stays queued for
        // startNextActivity.
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end)
            Thread.sleep(10);
        Intent intent = shadowOf(app).peekNextStartedActivity();
        assertNotNull("no receive screen started", intent);
        // The screen is started from a non-activity context, and Android requires
        // FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Activity screen = startNextActivity();
        // Bounded join: once the screen is up the binder call can return, and 8 s keeps a hung
        // call from hanging the whole run.
        binderCall.join(8000);
        // Lets main-looper work posted by the binder thread run before the caller inspects the
        // screen.
        idle(100);
        return screen;
    }

    @Test
    public void videoInviteOpensReceiveScreen() throws Exception {
        String sid = "s1";
        // Group invite (talk type 2, message type 15) from u2 in g1, sent 1000 ms ago, listing u1,
        // u2 and u3.
        DMessageModel invite = incoming("u2", "李娜", "g1", "项目组", 2, 15,
                inviteContent(sid, "u1", "张伟", "u2", "李娜", "u3", "王芳"), 1000);
        Activity screen = receive(true, sid, invite.getMsgId());

        Intent intent = screen.getIntent();
        assertEquals(VideoCallReceiveFragment.class.getName(), intent.getStringExtra("classString"));
        assertEquals(invite.getMsgId(), intent.getStringExtra("inviteMsgId"));
        assertEquals(sid, intent.getStringExtra("videoSessionId"));
        // groupUsers is a Base64-serialized list; it holds three entries because the sender u2 is
        // already among the listed users, so no extra entry is appended.
        assertEquals(3, ((List<?>) SerializeUtil.objectFromBase64(intent.getStringExtra("groupUsers"))).size());
        assertEquals("李娜", text(screen, R.id.name_view));
        assertEquals("邀请你加入视频会议", text(screen, R.id.inviting_join_tip_view));
        assertEquals("邀请你加入视频会议", brief(invite));
        // The invite stays visible in the chat list while it rings.
        assertTrue(DMessageModel.getById(invite.getMsgId()).isVisible());
        // group talk: rejoin info saved
        assertEquals(invite.getMsgId(), RtcSessionInfoModel.getInTimeRtcSessionInfo().getInviteMsgId());
        assertEquals(sid, RtcSessionInfoModel.getInTimeRtcSessionInfo().getVideoSessionId());

        // u2 invites Tom into the same session: u1 is not among the users, so Tom joins the session
        DMessageModel more = incoming("u2", "李娜", "g1", "项目组", 2, 15, inviteContent(sid, "u4", "Tom"), 0);
        // Called on the test thread: adding a user to the running session starts no screen.
        api.receiveVideoCallInvite(sid, more.getMsgId());
        assertEquals(UserInfo.State.CALLING,
                RealTimeChatSessionAbstract.currentRealTimeChatSession.getUserInfoByUserId("u4").getState());
        // Adding a user to the existing session sends nothing from this device.
        assertTrue(outbox().isEmpty());
    }

    @Test
    public void voiceInviteOpensReceiveScreen() throws Exception {
        // One-to-one voice invite: talk type 1, talkWithId equal to the sender, message type 22.
        DMessageModel invite = incoming("u2", "李娜", "u2", "李娜", 1, 22, inviteContent("s1"), 1000);
        Activity screen = receive(false, "s1", invite.getMsgId());

        assertEquals(VoiceCallReceiveFragment.class.getName(), screen.getIntent().getStringExtra("classString"));
        assertEquals("邀请你加入语音会议", text(screen, R.id.inviting_join_tip_view));
        assertEquals("邀请你加入语音会议", brief(invite));
        // No rejoin info is saved for a one-to-one call, unlike the group case.
        assertNull(RtcSessionInfoModel.getInTimeRtcSessionInfo());
    }

    @Test
    public void staleAndPhoneBusyAndBusyInvites() throws Exception {
        // older than a minute: missed, nothing sent, no screen
        DMessageModel stale = incoming("u2", "李娜", "u2", "李娜", 1, 15, inviteContent("s-old"), 61000);
        // An age of 61000 ms is past the limit, so this call returns on the test thread without
        // waiting for a screen.
        api.receiveVideoCallInvite("s-old", stale.getMsgId());
        assertEquals("视频通话未接通", brief(stale));
        // The stale invite stays visible, carrying the missed-call line.
        assertTrue(DMessageModel.getById(stale.getMsgId()).isVisible());
        assertTrue(outbox().isEmpty());
        assertNull(shadowOf(app).peekNextStartedActivity());

        // a ringing phone call wins, in the private and the group branch: failed, alert, reject sent back
        int alerts = ModuleApiManager.getMsgCenterApi().getNotifyCount();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Robolectric's telephony shadow reports a ringing phone call to the code under test.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        for (DMessageModel m : privateAndGroup("u2", "李娜", "s-phone"))
            assertRejected(m, "s-phone");
        // Back to idle so the busy cases below are not taken for phone-busy ones.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Two rejections, private and group, raise the count by exactly two.
        assertEquals(alerts + 2, ModuleApiManager.getMsgCenterApi().getNotifyCount());
        assertNull(shadowOf(app).peekNextStartedActivity());
        // Clears the two rejects, so the busy checks below count from an empty outbox.
        ModuleApiManager.getMsgCenterApi().clearOutbox();

        // busy with group session s1 on the receive screen
        String sid = "s1";
        // u1's group session s1, opened on the receive screen; it stays the current session for
        // the rest of the test.
        DMessageModel first = incoming("u2", "李娜", "g1", "项目组", 2, 15,
                inviteContent(sid, "u1", "张伟", "u2", "李娜", "u3", "王芳"), 0);
        receive(true, sid, first.getMsgId());
        // the same session again: only hidden
        for (DMessageModel m : privateAndGroup("u3", "王芳", sid)) {
            api.receiveVideoCallInvite(sid, m.getMsgId());
            // Hidden, not rejected: nothing goes back for an invite to the session already in
            // progress.
            assertFalse(DMessageModel.getById(m.getMsgId()).isVisible());
        }
        assertTrue(outbox().isEmpty());
        // another session: failed, alert, reject
        for (DMessageModel m : privateAndGroup("u3", "王芳", "s-other"))
            assertRejected(m, "s-other");
        // Four alerts in all: two from the phone-busy pair and two from this pair.
        assertEquals(alerts + 4, ModuleApiManager.getMsgCenterApi().getNotifyCount());
        // Only the two rejects for s-other remain, because the outbox was cleared after the
        // phone-busy cases.
        assertEquals(2, outbox().size());
        assertNull(shadowOf(app).peekNextStartedActivity());
        // The busy rejections leave the saved rejoin info pointing at the first invite.
        assertEquals(first.getMsgId(), RtcSessionInfoModel.getInTimeRtcSessionInfo().getInviteMsgId());
    }

    /** The same invite in a one-to-one talk and in group g1 (where u1 is invited): the two branches of MainApp. */
    private static DMessageModel[] privateAndGroup(String fromId, String fromName, String sid) {
        // Both messages are fresh (age 0) and of message type 15, so only the branch they take
        // differs.
        return new DMessageModel[]{incoming(fromId, fromName, fromId, fromName, 1, 15, inviteContent(sid), 0),
                incoming(fromId, fromName, "g1", "项目组", 2, 15, inviteContent(sid, "u1", "张伟"), 0)};
    }

    private void assertRejected(DMessageModel invite, String sid) throws Exception {
        // The outbox size before the call, so the new reject is found by index whatever was sent
        // earlier.
        int sent = outbox().size();
        api.receiveVideoCallInvite(sid, invite.getMsgId());
        assertEquals("视频通话未接通", brief(invite));
        assertEquals(sent + 1, outbox().size());
        DMessageModel reject = outbox().get(sent);
        JsonObject c = content(reject);
        assertEquals(2, c.get("cmd").getAsInt());
        assertEquals(sid, c.get("videoSessionId").getAsString());
        assertTrue(c.get("isUserClick").getAsBoolean());
        // The reject goes back into the invite's conversation, with the same message type 15 as
        // the invite.
        assertEquals(15, reject.getMsgType());
        assertEquals(invite.getTalkWithId(), reject.getTalkWithId());
    }
}
