package com.quaviro.sled.call.video;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import b.com.linkstub.R;

import com.quaviro.sled.call.RealTimeChatSessionAbstract;
import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.call.service.RoomServiceApi;
import com.quaviro.sled.call.service.ServiceRoomInfo;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.RtcSessionInfoModel;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** u1 calls from another device; these tests run on u2's device. */
public class VideoCallReceiveFragmentTest extends CallScreenTestBase {
    /**
     * Created on first use, so calls within one test reuse the same room and u2's uid in it.
     */
    private ServiceRoomInfo room;

    /**
     * ageMillis backdates the invite, which shortens the time left before it times out.
     */
    private Activity receiveFromU1(long ageMillis) throws Throwable {
        if (room == null) {
            room = createRoom(new UserInfo("u2", "李娜"));
            ModuleApiManager.getAuthApi().login("u2");
        }
        // A private invite from u1 to u2, message type 15, as this device stores it.
        DMessageModel invite = invite(room, "u1", "张伟", 1, 15, ageMillis, "u2", "李娜");
        return receive(invite, room.getRoomId(), RECORD_AUDIO, CAMERA);
    }

    private DMessageModel shownInvite() {
        return RealTimeChatSessionAbstract.currentRealTimeChatSession.getInviteMsg();
    }

    @Test
    public void agreeEntersRoomSendsAgreeAndOpensTalkingScreen() throws Throwable {
        Activity screen = receiveFromU1(0);
        assertEquals("张伟", text(screen, R.id.name_view));
        assertEquals("邀请你加入视频会议", text(screen, R.id.inviting_join_tip_view));
        // Back is ignored on this screen, so the user has to agree or reject.
        screen.onBackPressed();
        idle(50);
        assertFalse("back is swallowed", screen.isFinishing());

        screen.findViewById(R.id.agree_view).performClick();
        // Agreeing logs in and enters the room in the background; the test waits for cmd 1 to be
        // sent.
        await("agree sent", () -> lastSent() != null && cmd(lastSent()) == 1);
        DMessageModel agree = lastSent();
        assertEquals(room.getRoomId(), sessionId(agree));
        // The agree carries u2's uid in this room as videoUserId.
        assertEquals(uid(room, "u2"), content(agree).get("videoUserId").getAsString());
        assertEquals("u1", agree.getTalkWithId());
        assertEquals(room.getRoomId(), RealTimeChatSessionAbstract.currentRealTimeChatSession.getRoomId());
        assertEquals(ChatVideoActivity.class.getName(), nextStarted());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rejectAnswerElsewhereOrCancelClosesTheScreen() throws Throwable {
        Activity screen = receiveFromU1(0);
        DMessageModel invite = shownInvite();
        screen.findViewById(R.id.reject_view).performClick();
        idle(50);
        DMessageModel reject = lastSent();
        assertEquals(2, cmd(reject));
        assertEquals(room.getRoomId(), sessionId(reject));
        // A reject by tap sends cmd 2 with isUserClick true, ends the session and marks the invite
        // not connected.
        assertTrue(content(reject).get("isUserClick").getAsBoolean());
        assertTrue(screen.isFinishing());
        assertEquals("视频通话未接通", brief(invite));
        assertNull(RealTimeChatSessionAbstract.currentRealTimeChatSession);
        closeScreens();

        // u2's other device answered; its reply reaches this device as a message from u2
        DMessageModel reply = incoming("u2", "李娜", "u1", "张伟", 1, 15, "{\"cmd\":1,\"videoSessionId\":\""
                + room.getRoomId() + "\"}", 0);
        screen = receiveFromU1(0);
        invite = shownInvite();
        // An agree from u2's other device closes this screen and gives the invite the
        // answered-elsewhere brief.
        api.receiveVideoCallRepAgree(room.getRoomId(), reply.getMsgId(), "u2", uid(room, "u2"));
        idle(50);
        assertTrue(screen.isFinishing());
        assertEquals("已在其他设备上进行视频会议", brief(invite));
        closeScreens();

        screen = receiveFromU1(0);
        invite = shownInvite();
        // A reject from the other device closes this screen too.
        api.receiveVideoCallRepReject(room.getRoomId(), reply.getMsgId(), "u2", true);
        idle(50);
        assertTrue(screen.isFinishing());
        assertEquals("视频通话未接通", brief(invite));
        // The outbox still holds one message, so closing for the other device's reject sends
        // nothing from this one.
        assertEquals("nothing sent after the reject", 1, outbox().size());
        closeScreens();

        // the caller cancels while it rings
        screen = receiveFromU1(0);
        // u1's end message arrives while the screen rings and closes it with the cancelled toast.
        api.endSession(room.getRoomId(), incoming("u1", "张伟", "u1", "张伟", 1, 15, endContent(room.getRoomId()), 0).getMsgId());
        idle(50);
        assertTrue(screen.isFinishing());
        closeScreens();
        assertEquals("已取消视频会议", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeoutCountsFromTheInviteServerTime() throws Throwable {
        // Invite 40 s old: the screen is open after 1 s and closed after 21 s, so the 60 s limit
        // counts from the invite time, not from when the screen opened.
        Activity screen = receiveFromU1(40000);
        DMessageModel invite = shownInvite();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue("an invite sent 40 s ago times out within 20 s, not 60", screen.isFinishing());
        DMessageModel timeout = lastSent();
        assertEquals(2, cmd(timeout));
        // The timeout sends cmd 2 with isUserClick false, unlike the tapped reject.
        assertFalse(content(timeout).get("isUserClick").getAsBoolean());
        assertEquals(room.getRoomId(), sessionId(timeout));
        assertEquals("视频通话未接通", brief(invite));
    }

    @Test
    public void agreeShortlyBeforeTheTimeoutIsNotTimedOut() throws Throwable {
        // Invite 30 s old; the agree is tapped, then 31 s pass, so the 60 s limit is crossed
        // during login and room entry.
        Activity screen = receiveFromU1(30000);
        screen.findViewById(R.id.agree_view).performClick();
        // the minute runs out while login and room entry are still under way
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        await("agree sent", () -> lastSent() != null);
        // The agree is the only message, so no timeout reject went out before it.
        assertEquals("nothing sent before the agree", 1, outbox().size());
        assertEquals(1, cmd(lastSent()));
        assertEquals(ChatVideoActivity.class.getName(), nextStarted());
    }

    @Test
    public void removedUserCannotEnterAndLosesRejoinInfo() throws Throwable {
        ServiceRoomInfo room = createRoom(new UserInfo("u2", "李娜"), new UserInfo("u3", "王芳"));
        // u2 is removed on the room service before the invite arrives on this device.
        RoomServiceApi.removeUser(room.getRoomId(), "u2").blockingFirst();
        ModuleApiManager.getAuthApi().login("u2");
        DMessageModel invite = invite(room, "g1", "项目组", 2, 15, 0, "u2", "李娜", "u3", "王芳");
        Activity screen = receive(invite, room.getRoomId(), RECORD_AUDIO, CAMERA);
        // Receiving the invite stores rejoin info for the room even though u2 was removed.
        assertEquals("rejoin info of the group talk", room.getRoomId(),
                RtcSessionInfoModel.getInTimeRtcSessionInfo().getVideoSessionId());

        // Agreeing finds u2 no longer in the room: the screen closes, the rejoin info is cleared,
        // no agree is sent and a removed-from-meeting toast shows.
        screen.findViewById(R.id.agree_view).performClick();
        await("screen closed", screen::isFinishing);
        assertNull(RtcSessionInfoModel.getInTimeRtcSessionInfo());
        assertTrue("no agree sent", outbox().isEmpty());
        closeScreens();
        assertEquals("你已被移出本次会议", ShadowToast.getTextOfLatestToast());
    }
}
