/*
 * Checks the ChatRtcApi binder through the base class's api, session(), user(), idle, incoming,
 * controllers and nextStarted. startCall follows the host's path: prepareSessionInit, then a
 * NormalFragmentActivity naming a call fragment, then waiting until the session has sent its
 * invite. The tests check user states, started screens, the RTC engine's mute flags and channel,
 * call states, and when the stored in-time session info is cleared. Commands carrying a session id
 * other than the open session's are expected to change nothing.
 */
package caht.rtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quaviro.sled.call.CallTestBase;
import com.quaviro.sled.call.ChatCallContract;
import com.quaviro.sled.call.RealTimeChatSessionAbstract;
import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.call.service.RoomServiceApi;
import com.quaviro.sled.call.service.ServiceRoomInfo;
import com.quaviro.sled.call.video.ChatVideoActivity;
import com.quaviro.sled.call.video.VideoCallGroupFragment;
import com.quaviro.sled.call.video.VideoCallPrivateFragment;
import com.quaviro.sled.call.video.VideoCallReceiveFragment;
import com.quaviro.sled.call.voice.ChatVoiceActivity;
import com.quaviro.sled.call.voice.VoiceCallGroupFragment;
import com.quaviro.sled.call.voice.VoiceCallPrivateFragment;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.RtcSessionInfoModel;
import com.quaviro.sled.plugin.ChatRtcPlugin;
import com.quaviro.sled.plugin.NormalFragmentActivity;
import com.quaviro.sled.plugin.aidl.ChatRtcApi;
import com.qihoo360.replugin.RePlugin;

import io.agora.rtc.RtcEngine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The binder's session, reply, control, state and rejoin methods, as the host calls them. */
public class ChatRtcApiTest extends CallTestBase {
    /**
     * JSON member lists for a private call (one member) and a group call (two members). The
     * logged-in user u1 is not in them; the session adds it at the end.
     */
    static final String U2 = "[{\"id\":\"u2\",\"name\":\"李娜\"}]";
    static final String U2_U3 = "[{\"id\":\"u2\",\"name\":\"李娜\"},{\"id\":\"u3\",\"name\":\"王芳\"}]";

    /** prepareSessionInit, then the calling screen as the host opens it; returns once the invite is out. */
    private Activity startCall(Class<?> screen, int talkWithType, String talkWithId, String users) throws Exception {
        // talkWithType 1 gets a person's display name, any other value a group name. The
        // controller is kept in controllers so tests can tear its activity down.
        api.prepareSessionInit("", talkWithType, talkWithId, talkWithType == 1 ? "李娜" : "项目组", users);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NormalFragmentActivity.class);
        ActivityController<NormalFragmentActivity> c = Robolectric.buildActivity(NormalFragmentActivity.class,
                intent.putExtra("classString", screen.getName())).setup();
        controllers.add(c);
        // Polls up to 250 times at 20 ms, about 5 s, for the invite; the assert below reports a
        // call screen that never sent one.
        for (int i = 0; i < 250 && session().getInviteMsg() == null; i++)
            idle(20);
        assertNotNull("invite not sent", session().getInviteMsg());
        return c.get();
    }

    private static Intent next() {
        // Each call pops one recorded start request from the application, so a second call does
        // not see the same intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The restart broadcast must bring back the same call activity and fragment.
     * FLAG_ACTIVITY_NEW_TASK is expected because Android needs it to start an activity from a
     * non-activity context.
     */
    @Test
    public void pluginStartRegistersBinderAndRestartReceiver() throws Exception {
        ChatRtcApi fetched = ChatRtcApi.Stub.asInterface(RePlugin.fetchBinder("ChatRtcApi"));
        assertEquals(ChatRtcPlugin.STATE_IDLE, fetched.getCallState());

        Activity screen = startCall(VideoCallPrivateFragment.class, 1, "u2", U2);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ChatCallContract.ACTION_RESTART_CALL_ACTIVITY));
        idle(50);
        Intent again = next();
        assertNotNull("call screen not brought back", again);
        assertEquals(screen.getIntent().getComponent(), again.getComponent());
        assertEquals(VideoCallPrivateFragment.class.getName(), again.getStringExtra("classString"));
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * After a group init, members keep their list order and u1 is appended. Only u1 starts TALKING
     * with speaker and camera on; invitees start CALLING.
     */
    @Test
    public void prepareSessionInitAndRelease() throws Throwable {
        api.prepareSessionInit("", 2, "g1", "项目组", U2_U3);
        RealTimeChatSessionAbstract s = session();
        List<String> ids = new ArrayList<>();
        for (UserInfo u : s.getGroupUsers())
            ids.add(u.getUserId());
        assertEquals(List.of("u2", "u3", "u1"), ids);
        assertTrue(user("u1").isSpeakOpen() && user("u1").isCameraOpen());
        assertEquals(UserInfo.State.TALKING, user("u1").getState());
        assertEquals(UserInfo.State.CALLING, user("u2").getState());

        List<String> inRoom = new ArrayList<>();
        // The room service lists u1, u2, u3. Each participant's uid string must parse to that
        // user's acUserId, for example "1002" to 1002.
        for (ServiceRoomInfo.ServiceRoomUserInfo p : RoomServiceApi.getRoomInfo(s.getRoomId()).getParticipantsList()) {
            inRoom.add(p.getUserId());
            assertEquals(Integer.valueOf(p.getUid()), user(p.getUserId()).getAcUserId());
        }
        assertEquals(List.of("u1", "u2", "u3"), inRoom);
        // The engine joined the session's room as a channel, using u1's RTC id as the session's
        // video user id.
        RtcEngine engine = RtcEngine.current();
        assertEquals(s.getRoomId(), engine.getChannel());
        assertEquals(user("u1").getAcUserId(), s.getVideoUserId());

        // Release clears the session, marks it released, makes the engine leave its channel and
        // drops the current engine.
        api.prepareSessionRelease();
        assertNull(session());
        assertTrue(s.isReleased());
        assertNull(engine.getChannel());
        assertNull(RtcEngine.current());
    }

    @Test
    public void repliesChangeUserStateAndReachCallingScreen() throws Exception {
        // The first pass uses a video group call and the second a voice group call, each with its
        // own reply methods and talking activity.
        Class<?>[] screens = {VideoCallGroupFragment.class, VoiceCallGroupFragment.class};
        for (int i = 0; i < 2; i++) {
            startCall(screens[i], 2, "g1", U2_U3);
            String sid = session().getRoomId();
            String inviteId = session().getInviteMsg().getMsgId();
            // The reject flag picks the state: true gives REJECT, false gives TIMED_OUT.
            if (i == 0)
                api.receiveVideoCallRepReject(sid, inviteId, "u3", true);
            else
                api.receiveVoiceCallRepReject(sid, inviteId, "u3", false);
            idle(50);
            assertEquals(i == 0 ? UserInfo.State.REJECT : UserInfo.State.TIMED_OUT, user("u3").getState());
            // With one invitee rejected and one still open, no talking screen starts yet; it
            // starts once u2 agrees.
            assertNull("one of two rejected: still calling", nextStarted());
            if (i == 0)
                api.receiveVideoCallRepAgree(sid, inviteId, "u2", "1002");
            else
                api.receiveVoiceCallRepAgree(sid, inviteId, "u2", "1002");
            idle(50);
            assertEquals(UserInfo.State.TALKING, user("u2").getState());
            assertEquals((i == 0 ? ChatVideoActivity.class : ChatVoiceActivity.class).getName(), nextStarted());
        }
    }

    @Test
    public void agreeForAnInviteNotStoredHereStillCounts() throws Exception {
        // The invite id passed to the agree is not stored. The matching session id alone is enough
        // for u2 to become TALKING and the talking screen to start.
        startCall(VideoCallGroupFragment.class, 2, "g1", U2_U3);
        api.receiveVideoCallRepAgree(session().getRoomId(), "not-stored-here", "u2", "1002");
        idle(50);
        assertEquals(UserInfo.State.TALKING, user("u2").getState());
        assertEquals(ChatVideoActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void hostControlCommands() throws Exception {
        // Controls on u1, the local user, move the engine's mute flags; controls on u2 change only
        // that user's flags.
        startCall(VideoCallGroupFragment.class, 2, "g1", U2_U3);
        String sid = session().getRoomId();
        RtcEngine engine = RtcEngine.current();
        api.setSpeakOpen(sid, "u1", true);
        assertFalse(engine.isLocalAudioMuted());
        // A force mute both sets forceMute and mutes local audio again after it was opened.
        api.forceMuteSomeOne(sid, "u1", true);
        assertTrue(user("u1").isForceMute());
        assertTrue(engine.isLocalAudioMuted());
        api.setCameraOpen(sid, "u1", true);
        assertFalse(engine.isLocalVideoMuted());
        api.setCameraOpen(sid, "u2", true);
        assertTrue(user("u2").isCameraOpen());
        api.setSpeakOpen(sid, "u2", true);
        assertTrue(user("u2").isSpeakOpen());

        // Just-look is set to the same UserInfo instance as user("u2") and is cleared by false.
        api.forceJustLookSomeOne(sid, "u2", true);
        assertSame(user("u2"), session().getJustLookUserInfo());
        api.forceJustLookSomeOne(sid, "u2", false);
        assertNull(session().getJustLookUserInfo());

        // outRoom removes u3 from the session, so user("u3") finds nothing.
        api.outRoom(sid, session().getInviteMsg().getMsgId(), "u3");
        assertNull(user("u3"));

        // An incoming end message for the open session ends u2 and starts the video talking
        // activity.
        DMessageModel end = incoming("u2", "李娜", "g1", "项目组", 2, 15, endContent(sid), 0);
        api.endSession(sid, end.getMsgId());
        idle(50);
        assertEquals(ChatVideoActivity.class.getName(), nextStarted());
        assertEquals(UserInfo.State.END, user("u2").getState());
    }

    @Test
    public void commandsForAnotherSessionAreIgnored() throws Exception {
        // a session without an invite message matches no session id
        api.prepareSessionInit("", 2, "g1", "项目组", U2_U3);
        // Nothing was sent yet, so even the session's own room id matches no session and the mute
        // is dropped.
        api.forceMuteSomeOne(session().getRoomId(), "u1", true);
        assertFalse(user("u1").isForceMute());

        startCall(VideoCallGroupFragment.class, 2, "g1", U2_U3);
        String inviteId = session().getInviteMsg().getMsgId();
        String other = "other-session";
        // Every control, reply and end call uses a foreign session id; the asserts below expect
        // the call unchanged.
        api.forceMuteSomeOne(other, "u1", true);
        api.setSpeakOpen(other, "u1", true);
        api.setCameraOpen(other, "u1", true);
        api.forceJustLookSomeOne(other, "u2", true);
        api.outRoom(other, inviteId, "u3");
        api.receiveVideoCallRepAgree(other, inviteId, "u2", "1002");
        api.receiveVoiceCallRepReject(other, inviteId, "u3", true);
        api.endSession(other, incoming("u2", "李娜", "g1", "项目组", 2, 15, endContent(other), 0).getMsgId());
        idle(50);
        assertFalse(user("u1").isForceMute());
        // The engine starts a call with local audio and video muted, and the ignored commands
        // leave it so.
        assertTrue(RtcEngine.current().isLocalAudioMuted());
        assertTrue(RtcEngine.current().isLocalVideoMuted());
        assertNull(session().getJustLookUserInfo());
        assertEquals(UserInfo.State.CALLING, user("u2").getState());
        assertEquals(UserInfo.State.CALLING, user("u3").getState());
        assertNull(nextStarted());
    }

    @Test
    public void callStates() throws Exception {
        assertEquals(ChatRtcPlugin.STATE_IDLE, api.getCallState());
        api.prepareSessionInit("", 1, "u2", "李娜", U2);
        assertEquals("a session without a call screen is idle", ChatRtcPlugin.STATE_IDLE, api.getCallState());
        Class<?>[] screens = {VideoCallPrivateFragment.class, VoiceCallPrivateFragment.class};
        int[][] states = {{ChatRtcPlugin.STATE_VIDEO_CALLING, ChatRtcPlugin.STATE_VIDEO_TALKING},
                {ChatRtcPlugin.STATE_VOICE_CALLING, ChatRtcPlugin.STATE_VOICE_TALKING}};
        for (int i = 0; i < 2; i++) {
            startCall(screens[i], 1, "u2", U2);
            assertEquals(states[i][0], api.getCallState());
            String sid = session().getRoomId();
            if (i == 0)
                api.receiveVideoCallRepAgree(sid, session().getInviteMsg().getMsgId(), "u2", "1002");
            else
                api.receiveVoiceCallRepAgree(sid, session().getInviteMsg().getMsgId(), "u2", "1002");
            idle(50);
            startNextActivity();
            idle(50);
            assertEquals(states[i][1], api.getCallState());
            // Destroying the screens and releasing the session between passes lets the voice pass
            // start from idle.
            for (ActivityController<?> c : controllers)
                c.pause().stop().destroy();
            controllers.clear();
            api.prepareSessionRelease();
        }
    }

    @Test
    public void rejoinOpensReceiveScreenAsAgreedOrRestartsTheCall() throws Exception {
        // With no call open, rejoin opens the video receive screen as already agreed and passes
        // the invite id, session id and group users as extras.
        DMessageModel invite = incoming("u2", "李娜", "g1", "项目组", 2, 15,
                inviteContent("s1", "u1", "张伟", "u2", "李娜"), 120000);
        api.rejoin("s1", invite.getMsgId());
        Intent intent = next();
        assertEquals(VideoCallReceiveFragment.class.getName(), intent.getStringExtra("classString"));
        assertTrue(intent.getBooleanExtra("isAgree", false));
        assertEquals(invite.getMsgId(), intent.getStringExtra("inviteMsgId"));
        assertEquals("s1", intent.getStringExtra("videoSessionId"));
        assertNotNull(intent.getStringExtra("groupUsers"));

        // With a call open, rejoin starts no second screen and instead broadcasts the restart
        // action.
        startCall(VideoCallPrivateFragment.class, 1, "u2", U2);
        api.rejoin("s1", invite.getMsgId());
        assertNull("no second receive screen", next());
        boolean restart = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            restart |= ChatCallContract.ACTION_RESTART_CALL_ACTIVITY.equals(sent.getAction());
        assertTrue("restart broadcast sent", restart);
    }

    @Test
    public void rejoinInfoClearedOnlyWhenEveryCheckMatches() throws Exception {
        String end = endContent("s1");
        DMessageModel invite = incoming("u2", "李娜", "g1", "项目组", 2, 15, inviteContent("s1"), 0);
        DMessageModel elsewhere = incoming("u2", "李娜", "g9", "其他", 2, 15, inviteContent("s1"), 0);
        DMessageModel endMsg = incoming("u2", "李娜", "g1", "项目组", 2, 15, end, 0);
        // end of a session not open here: talk type, known conversation, session id, stored invite (present,
        // same conversation, same sender) must all match
        Object[][] keep = {{invite.getMsgId(), incoming("u2", "李娜", "u2", "李娜", 1, 15, end, 0), "s1"},
                {invite.getMsgId(), incoming("u2", "李娜", "g9", "其他", 2, 15, end, 0), "s1"},
                {invite.getMsgId(), endMsg, "s2"},
                {invite.getMsgId(), incoming("u3", "王芳", "g1", "项目组", 2, 15, end, 0), "s1"},
                {"missing", endMsg, "s1"},
                {elsewhere.getMsgId(), endMsg, "s1"}};
        // Each row breaks exactly one check. Before each end, store rewrites the info, and the
        // info must survive every row.
        for (Object[] k : keep) {
            store((String) k[0]);
            api.endSession((String) k[2], ((DMessageModel) k[1]).getMsgId());
            assertNotNull(RtcSessionInfoModel.getInTimeRtcSessionInfo());
        }
        // only the logged-in user's own exit clears
        store(invite.getMsgId());
        api.outRoom("s1", endMsg.getMsgId(), "u3");
        assertNotNull(RtcSessionInfoModel.getInTimeRtcSessionInfo());
        api.outRoom("s1", endMsg.getMsgId(), "u1");
        assertNull(RtcSessionInfoModel.getInTimeRtcSessionInfo());

        // an agree clears only for the logged-in user's own group invite with the stored session id
        DMessageModel mine = incoming("u1", "张伟", "g1", "项目组", 2, 15, end, 0);
        // Rows are someone else's invite, a private message, another group, and a foreign session
        // id; each must keep the info.
        Object[][] notMine = {{invite, "s1"}, {incoming("u1", "张伟", "u2", "李娜", 1, 15, end, 0), "s1"},
                {incoming("u1", "张伟", "g9", "其他", 2, 15, end, 0), "s1"}, {mine, "s2"}};
        for (Object[] n : notMine) {
            store(invite.getMsgId());
            api.receiveVoiceCallRepAgree((String) n[1], ((DMessageModel) n[0]).getMsgId(), "u2", "1002");
            assertNotNull(RtcSessionInfoModel.getInTimeRtcSessionInfo());
        }
        // Only u1's own group message with session s1 clears the stored info.
        api.receiveVideoCallRepAgree("s1", mine.getMsgId(), "u2", "1002");
        assertNull(RtcSessionInfoModel.getInTimeRtcSessionInfo());
    }

    /**
     * Replaces the in-time info with the given invite id and session s1; called before every check
     * so that each one starts from stored info.
     */
    private static void store(String inviteMsgId) {
        RtcSessionInfoModel info = new RtcSessionInfoModel();
        info.setInviteMsgId(inviteMsgId);
        info.setVideoSessionId("s1");
        RtcSessionInfoModel.setInTimeRtcSessionInfo(info);
    }
}
