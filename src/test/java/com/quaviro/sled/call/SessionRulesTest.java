/*
 * Checks the session rules that run on timers or on room-service state. TalkTestBase's clock makes
 * RxJava timers fire when clock() advances Robolectric time. Each test prepares a group session
 * for g1 through the binder, drives it with state changes, calls to the room service server and
 * clock steps, then reads users back from the current session.
 */
package com.quaviro.sled.call;

import static org.junit.Assert.*;

import com.quaviro.sled.call.service.RoomServiceApi;
import com.quaviro.sled.call.service.ServiceRoomInfo;
import com.quaviro.sled.model.DMessageModel;

import io.reactivex.observers.TestObserver;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class SessionRulesTest extends TalkTestBase {
    /**
     * Callees in the shape prepareSessionInit takes, with id and name keys rather than the userId
     * and userName of invite content.
     */
    static final String U2_U3 = "[{\"id\":\"u2\",\"name\":\"李娜\"},{\"id\":\"u3\",\"name\":\"王芳\"}]";

    @Test
    public void callingTimeoutAndOfflineTimer() throws Exception {
        // Replacing the closing bracket appends u4, giving u2, u3 and u4 as callees.
        api.prepareSessionInit("", 2, "g1", "项目组", U2_U3.replace("]", ",{\"id\":\"u4\",\"name\":\"Tom\"}]"));
        clock(30);
        session().changeUserState("u2", UserInfo.State.TALKING);
        session().addUser(new UserInfo("u4", "Tom"));
        clock(31);
        assertEquals(UserInfo.State.TALKING, user("u2").getState());
        // After 61 s still calling, u3 is timed out, while u2, who answered at 30 s, is not.
        assertEquals(UserInfo.State.TIMED_OUT, user("u3").getState());
        // re-invited at 30 s, u4 is timed out by its own minute only
        assertEquals(UserInfo.State.CALLING, user("u4").getState());
        clock(30);
        assertEquals(UserInfo.State.TIMED_OUT, user("u4").getState());
        // u1, the caller, stays talking throughout.
        assertEquals(UserInfo.State.TALKING, user("u1").getState());

        session().changeUserState("u2", UserInfo.State.OFFLINE);
        clock(10);
        session().changeUserState("u2", UserInfo.State.TALKING);
        clock(15);
        // Going back to talking within 10 s cancels the offline timer: 25 s after u2 first went
        // offline, it is still talking.
        assertEquals(UserInfo.State.TALKING, user("u2").getState());
        session().changeUserState("u2", UserInfo.State.OFFLINE);
        clock(10);
        session().changeUserState("u2", UserInfo.State.OFFLINE);
        clock(11);
        // After the repeated OFFLINE, 11 more seconds (21 s since u2 went offline) end u2.
        assertEquals(UserInfo.State.END, user("u2").getState());
    }

    @Test
    public void bindServiceRoomTakesUidsSilentFlagsSpeakerAndNewMembers() throws Throwable {
        api.prepareSessionInit("", 2, "g1", "项目组", U2_U3);
        String roomId = session().getRoomId();
        for (ServiceRoomInfo.ServiceRoomUserInfo p : RoomServiceApi.getRoomInfo(roomId).getParticipantsList())
            assertEquals(Integer.parseInt(p.getUid()), (int) user(p.getUserId()).getAcUserId());
        // Changes are made on the server first; blockingFirst waits for each one, and
        // refreshServiceRoom then pulls all of them into the session.
        RoomServiceApi.setSilent(roomId, "u3", true).blockingFirst();
        RoomServiceApi.setJustLookUser(roomId, "u2").blockingFirst();
        RoomServiceApi.invite(roomId, Collections.singletonList(new UserInfo("u4", "Tom"))).blockingFirst();
        session().refreshServiceRoom();
        assertTrue(user("u3").isForceMute());
        assertFalse(user("u2").isForceMute());
        assertEquals("u2", session().getJustLookUserInfo().getUserId());
        // u4, invited through the server rather than through the session, appears as calling and
        // has a uid.
        assertEquals(UserInfo.State.CALLING, user("u4").getState());
        assertNotNull(user("u4").getAcUserId());
    }

    @Test
    public void speakerWhoLeavesTheCallersRoomIsClearedThere() throws Throwable {
        // no invite message yet: this device started the call and owns the room
        api.prepareSessionInit("", 2, "g1", "项目组", U2_U3);
        String roomId = session().getRoomId();
        RoomServiceApi.setJustLookUser(roomId, "u2").blockingFirst();
        session().refreshServiceRoom();
        session().changeUserState("u2", UserInfo.State.END);
        // Ending u2 clears the speaker in the session at once.
        assertNull(session().getJustLookUserInfo());
        // The server side is polled, because the clearing request there completes off the test
        // thread.
        until(() -> {
            try {
                return RoomServiceApi.getRoomInfo(roomId).getSpeakerUserId() == null;
            } catch (Throwable e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void outRoomNeverRemovesTheInviter() throws Exception {
        api.prepareSessionInit("", 2, "g1", "项目组", U2_U3);
        String roomId = session().getRoomId();
        DMessageModel invite = incoming("u2", "李娜", "g1", "项目组", 2, 15,
                "{\"cmd\":0,\"videoSessionId\":\"" + roomId + "\"}", 0);
        session().setInviteMsg(invite);
        session().setJustLookUser("u3");
        api.outRoom(roomId, invite.getMsgId(), "u2");
        assertNotNull(user("u2"));
        // u3 is also the speaker, so removing it clears the speaker as well.
        api.outRoom(roomId, invite.getMsgId(), "u3");
        assertNull(user("u3"));
        assertNull(session().getJustLookUserInfo());
        // Of u1, u2 and u3, only u3 was removed, which leaves two.
        assertEquals(2, session().getGroupUsers().size());
    }

    @Test
    public void timerTextCountsUpInMinutesAndSeconds() {
        // Each timer starts from the given number of seconds; map keeps the formatted text of each
        // emitted pair.
        TestObserver<String> from125 = TimerText.createTimerObservable(125L).map(p -> p.second).test();
        TestObserver<String> from3599 = TimerText.createTimerObservable(3599L).map(p -> p.second).test();
        clock(1);
        // One clock second gives the first value and one tick: 125 s shows 02:05, then 02:06.
        assertEquals(Arrays.asList("02:05", "02:06"), from125.values());
        // 3599 s shows 59:59, then 60:00: minutes go past 59 instead of rolling into hours.
        assertEquals(Arrays.asList("59:59", "60:00"), from3599.values());
        // Disposed so the intervals stop posting to the main looper.
        from125.dispose();
        from3599.dispose();
    }
}
