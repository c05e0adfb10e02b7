/*
 * Drives the Agora session only through the engine's event handler and checks how each event moves
 * a user's state, camera flag and presence in the group list. Joins make users TALKING. A dropped
 * remote user stays OFFLINE for about 20 s before turning END, while a user who quits turns END at
 * once. Unknown uids are ignored except for video, which adds a temporary placeholder user. A uid
 * that the room service knows is fetched on join. A last test swaps in an engine that answers the
 * join synchronously, to check that joinChannel does not wait for a success that has already
 * arrived.
 */
package com.quaviro.sled.call.agora;

import static org.junit.Assert.*;

import com.quaviro.sled.call.TalkTestBase;
import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.call.service.RoomServiceApi;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import org.junit.Test;

import java.util.Collections;

public class AgoraChatSessionTest extends TalkTestBase {

    @Test
    public void engineEventsDriveUserStates() throws Exception {
        // Group talk g1 with u2 and u3 besides the logged-in u1; the users array is JSON with id
        // and name keys.
        api.prepareSessionInit("", 2, "g1", "项目组", "[{\"id\":\"u2\",\"name\":\"李娜\"},{\"id\":\"u3\",\"name\":\"王芳\"}]");
        IRtcEngineEventHandler handler = RtcEngine.current().getEventHandler();
        int uid2 = user("u2").getAcUserId();
        int uid3 = user("u3").getAcUserId();
        handler.onUserJoined(uid2, 0);
        handler.onUserJoined(uid3, 0);
        // Join handling is posted rather than run inline, so the test lets queued work run before
        // checking states.
        idle(50);
        assertEquals(UserInfo.State.TALKING, user("u2").getState());
        assertEquals(UserInfo.State.TALKING, user("u3").getState());
        // A joined remote user's audio is left unmuted on the engine.
        assertFalse(RtcEngine.current().isRemoteAudioMuted(uid2));

        // Either video event opens the camera flag: enabling video for u2, or unmuting video for
        // u3.
        handler.onUserEnableVideo(uid2, true);
        assertTrue(user("u2").isCameraOpen());
        handler.onUserMuteVideo(uid3, false);
        assertTrue(user("u3").isCameraOpen());
        handler.onUserMuteVideo(uid3, true);
        assertFalse(user("u3").isCameraOpen());

        // Losing the connection marks the self user u1 OFFLINE.
        handler.onConnectionLost();
        assertEquals(UserInfo.State.OFFLINE, user("u1").getState());
        handler.onRejoinChannelSuccess(RtcEngine.current().getChannel(), user("u1").getAcUserId(), 0);
        // The clock is moved 21 s before self is expected back in TALKING after the rejoin.
        clock(21);
        assertEquals(UserInfo.State.TALKING, user("u1").getState());

        handler.onUserOffline(uid2, Constants.USER_OFFLINE_DROPPED);
        idle(50);
        assertEquals(UserInfo.State.OFFLINE, user("u2").getState());
        // Traced timing of a drop: still OFFLINE after 19 s, END after 21 s in total, so the grace
        // period ends between those two marks.
        clock(19);
        assertEquals(UserInfo.State.OFFLINE, user("u2").getState());
        clock(2);
        assertEquals(UserInfo.State.END, user("u2").getState());
        // A user who quits skips the OFFLINE wait and goes straight to END.
        handler.onUserOffline(uid3, Constants.USER_OFFLINE_QUIT);
        idle(50);
        assertEquals(UserInfo.State.END, user("u3").getState());
    }

    @Test
    public void unknownUidsOtherReasonsAndPlaceholderUsers() throws Throwable {
        api.prepareSessionInit("", 2, "g1", "项目组", "[{\"id\":\"u2\",\"name\":\"李娜\"}]");
        IRtcEngineEventHandler handler = RtcEngine.current().getEventHandler();
        int uid2 = user("u2").getAcUserId();
        handler.onUserJoined(uid2, 0);
        idle(50);
        // Offline reason 2 is neither drop nor quit here and leaves u2 TALKING, and a quit from an
        // unknown uid changes nothing.
        handler.onUserOffline(uid2, 2);
        handler.onUserOffline(999999, Constants.USER_OFFLINE_QUIT);
        idle(50);
        assertEquals(UserInfo.State.TALKING, user("u2").getState());
        // Two group users, u1 and u2: the unknown uid's quit added no entry.
        assertEquals(2, session().getGroupUsers().size());

        // a uid that turns video on before the room knows it gets a placeholder until it turns it off
        handler.onUserMuteVideo(999999, false);
        UserInfo placeholder = session().getUserInfoByAcUserId(999999);
        // The placeholder's id starts with the agora_ prefix and it is TALKING with the camera
        // open.
        assertTrue(placeholder.getUserId().startsWith("agora_"));
        assertEquals(UserInfo.State.TALKING, placeholder.getState());
        assertTrue(placeholder.isCameraOpen());
        // Turning video off through the enable event leaves the placeholder's camera open; only
        // the mute event with true removes the placeholder.
        handler.onUserEnableVideo(999999, false);
        assertTrue(placeholder.isCameraOpen());
        handler.onUserMuteVideo(999999, true);
        assertNull(session().getUserInfoByAcUserId(999999));

        // a uid joining that the room service knows (invited by another member) is fetched from it
        RoomServiceApi.invite(session().getRoomId(), Collections.singletonList(new UserInfo("u4", "Tom"))).blockingFirst();
        // Participants are read in order u1, u2, u4, so index 2 holds u4's uid as a decimal
        // string.
        int uid4 = Integer.parseInt(RoomServiceApi.getRoomInfo(session().getRoomId()).getParticipantsList().get(2).getUid());
        handler.onUserJoined(uid4, 0);
        idle(50);
        // The join of u4's uid makes the session look up u4 on the room service, add it as TALKING
        // and record the same uid.
        assertEquals(UserInfo.State.TALKING, user("u4").getState());
        assertEquals(uid4, (int) user("u4").getAcUserId());

        // a member not yet in the room has no uid to subscribe to
        UserInfo tom = new UserInfo("u5", "Tom");
        session().addUser(tom);
        // u5 was added but never joined, so no uid exists to subscribe to; the camera flag is
        // still set.
        session().setCameraControlEnable(tom, true);
        assertTrue(tom.isCameraOpen());
    }

    @Test
    public void joinAnsweredBeforeTheWaitReturns() throws Throwable {
        // Private talk with u2; the constructor arguments mirror the group case with type 1.
        api.prepareSessionInit("", 1, "u2", "李娜", "[{\"id\":\"u2\",\"name\":\"李娜\"}]");
        AgoraChatSession s = (AgoraChatSession) session();
        // an engine that answers the join at once, before the joining thread waits
        s.rtcEngine = new RtcEngine(s.eventHandler) {
            @Override
            public void joinChannel(String token, String channelName, String optionalInfo, int uid) {
                getEventHandler().onJoinChannelSuccess(channelName, uid, 0);
            }
        };
        Thread join = new Thread(s::joinChannel);
        join.start();
        // Waits at most 5 s; a thread still alive after that means joinChannel kept waiting.
        join.join(5000);
        boolean waiting = join.isAlive();
        // Released before the assertion so a failing check still frees the engine and session.
        s.release();
        assertFalse("joinChannel still waits for the answer it had", waiting);
    }
}
