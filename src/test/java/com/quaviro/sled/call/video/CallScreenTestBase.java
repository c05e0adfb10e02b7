package com.quaviro.sled.call.video;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaviro.sled.call.CallTestBase;
import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.call.service.RoomServiceApi;
import com.quaviro.sled.call.service.ServiceRoomInfo;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.plugin.NormalFragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Call screens opened as the host opens them, invites from u1, waits on background work. */
public abstract class CallScreenTestBase extends CallTestBase {

    protected Activity open(Class<? extends Fragment> fragment) {
        controllers.add(Robolectric.buildActivity(NormalFragmentActivity.class,
                NormalFragmentActivity.makeIntent(RuntimeEnvironment.getApplication(), fragment)).setup());
        return controllers.get(controllers.size() - 1).get();
    }

    /** Destroys the open screens, as Android does once they finish. */
    protected void closeScreens() throws InterruptedException {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        controllers.clear();
        idle(50);
    }

    protected static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle(20);
        }
        assertTrue(what, done.getAsBoolean());
    }


    protected static int cmd(DMessageModel msg) {
        return content(msg).get("cmd").getAsInt();
    }

    protected static String sessionId(DMessageModel msg) {
        return content(msg).get("videoSessionId").getAsString();
    }




    /** A room created on the room service by the logged-in user with the given users. */
    protected static ServiceRoomInfo createRoom(UserInfo... users) throws Throwable {
        return RoomServiceApi.init(Arrays.asList(users));
    }

    protected static String uid(ServiceRoomInfo room, String userId) {
        for (ServiceRoomInfo.ServiceRoomUserInfo user : room.getParticipantsList()) {
            if (user.getUserId().equals(userId)) {
                return user.getUid();
            }
        }
        return null;
    }

    /** An invite from u1 to the room as this device stores it, naming the users (id, name pairs). */
    protected static DMessageModel invite(ServiceRoomInfo room, String talkWithId, String talkWithName, int talkWithType,
                                          int msgType, long ageMillis, String... idsAndNames) {
        JsonObject content = JsonParser.parseString(inviteContent(room.getRoomId(), idsAndNames)).getAsJsonObject();
        content.addProperty("videoUserId", Integer.parseInt(uid(room, "u1")));
        return incoming("u1", "张伟", talkWithId, talkWithName, talkWithType, msgType, content.toString(), ageMillis);
    }

    /**
     * Hands the invite to the binder on a host thread (the call waits for the screen), then starts
     * the receive screen it asked for, with the given permissions granted.
     */
    protected Activity receive(DMessageModel invite, String roomId, String... permissions) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(permissions);
        app.clearNextStartedActivities();
        Thread host = new Thread(() -> {
            try {
                if (invite.getMsgType() == 15) {
                    api.receiveVideoCallInvite(roomId, invite.getMsgId());
                } else {
                    api.receiveVoiceCallInvite(roomId, invite.getMsgId());
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        host.start();
        await("receive screen started", () -> app.peekNextStartedActivity() != null);
        Activity screen = startNextActivity();
        while (host.isAlive()) {
            idle(50);
        }
        return screen;
    }
}
