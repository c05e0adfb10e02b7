/*
 * Each voice calling screen is run through a full outgoing or incoming call. prepareSessionInit
 * sets up the session, open shows the fragment, and await waits for the invite to appear in the
 * outbox. A member's agreement, delivered through api, must then start ChatVoiceActivity, finish
 * the calling screen and keep the same session object.
 */
package com.quaviro.sled.call.voice;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import b.com.linkstub.R;

import com.quaviro.sled.call.RealTimeChatSessionAbstract;
import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.call.service.ServiceRoomInfo;
import com.quaviro.sled.call.video.CallScreenTestBase;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;

import java.util.Arrays;

/** The voice screens: voice texts, message type 22 and ChatVoiceActivity on top of the video flows. */
public class VoiceCallFragmentsTest extends CallScreenTestBase {

    /**
     * This holds the steps the private and the group agreed calls share; talkWithType is 1 for the
     * private test and 2 for the group test.
     */
    private void callAgreedBy(String agreeingUser, Class<? extends Fragment> screenClass, int talkWithType,
                              String talkWithId, String toUsers) throws Exception {
        api.prepareSessionInit("", talkWithType, talkWithId, "", toUsers);
        // The session is read right after it is prepared, so the assertSame at the end proves the
        // agreement keeps that same object.
        RealTimeChatSessionAbstract session = RealTimeChatSessionAbstract.currentRealTimeChatSession;
        Activity screen = open(screenClass);
        // The invite is sent asynchronously, so the test polls the outbox instead of checking it
        // at once.
        await("invite sent", () -> !outbox().isEmpty());
        assertEquals("正在发起语音会议…", text(screen, R.id.begin_launched_tip_view));
        DMessageModel invite = outbox().get(0);
        assertEquals(22, invite.getMsgType());
        // cmd 0 marks the invite; the agreement then answers that invite's message id.
        assertEquals(0, cmd(invite));
        assertEquals(session.getRoomId(), sessionId(invite));

        api.receiveVoiceCallRepAgree(session.getRoomId(), invite.getMsgId(), agreeingUser,
                String.valueOf(session.getUserInfoByUserId(agreeingUser).getAcUserId()));
        idle(100);
        assertEquals(ChatVoiceActivity.class.getName(), nextStarted());
        assertTrue(screen.isFinishing());
        assertSame(session, RealTimeChatSessionAbstract.currentRealTimeChatSession);
    }

    @Test
    public void privateVoiceCallAgreed() throws Exception {
        callAgreedBy("u2", VoiceCallPrivateFragment.class, 1, "u2", "[{\"id\":\"u2\",\"name\":\"李娜\"}]");
    }

    @Test
    public void groupVoiceCallAgreed() throws Exception {
        // Here u3, the second listed member, agrees, not the first.
        callAgreedBy("u3", VoiceCallGroupFragment.class, 2, "g1",
                "[{\"id\":\"u2\",\"name\":\"李娜\"},{\"id\":\"u3\",\"name\":\"王芳\"}]");
    }

    @Test
    public void cancelFromEitherCallingScreenIsAVoiceMessage() throws Exception {
        for (Class<? extends Fragment> screenClass : Arrays.asList(VoiceCallPrivateFragment.class, VoiceCallGroupFragment.class)) {
            // The outbox is cleared on each pass so that lastSent is this screen's cancel and not
            // the previous one's. closeScreens at the end lets the next screen start fresh.
            ModuleApiManager.getMsgCenterApi().clearOutbox();
            // Both passes use the group session data, even for the private fragment.
            api.prepareSessionInit("", 2, "g1", "", "[{\"id\":\"u2\",\"name\":\"李娜\"}]");
            Activity screen = open(screenClass);
            await("invite sent", () -> !outbox().isEmpty());
            screen.findViewById(R.id.close_view).performClick();
            idle(50);
            // A cancel carries cmd 10, the same cmd as a hang-up in the talk screen.
            assertEquals(10, cmd(lastSent()));
            assertEquals(22, lastSent().getMsgType());
            assertTrue(screen.isFinishing());
            closeScreens();
        }
    }

    @Test
    public void receivedVoiceCallAgreedWithMicrophoneOnly() throws Throwable {
        ServiceRoomInfo room = createRoom(new UserInfo("u2", "李娜"));
        // Logging in as u2 makes this the receiving side of u1's invite; 22 and 0 match the voice
        // message type and the invite cmd.
        ModuleApiManager.getAuthApi().login("u2");
        DMessageModel invite = invite(room, "u1", "张伟", 1, 22, 0, "u2", "李娜");
        // Only RECORD_AUDIO is granted, so the agreement has to work without the camera.
        Activity screen = receive(invite, room.getRoomId(), RECORD_AUDIO);
        assertEquals("邀请你加入语音会议", text(screen, R.id.inviting_join_tip_view));

        screen.findViewById(R.id.agree_view).performClick();
        // Agreeing sends cmd 1, the answer to the cmd 0 invite.
        await("agree sent", () -> lastSent() != null && cmd(lastSent()) == 1);
        assertEquals(22, lastSent().getMsgType());
        assertEquals(room.getRoomId(), sessionId(lastSent()));
        assertEquals(ChatVoiceActivity.class.getName(), nextStarted());
        assertTrue(screen.isFinishing());
    }
}
