/*
 * Drives the plug-in through one outgoing video call and one incoming voice invite under
 * Robolectric, printing screen text, new outgoing messages and the call state after each step. run
 * starts the room service, points host.rtcUri at it, installs the application and fetches the
 * ChatRtcApi binder. Between actions, idle runs the main looper, and startNext builds whatever
 * activity the plug-in last asked to start, so each screen appears only after both have run. step
 * prints only the outbox entries added since the previous step, using the shared printed counter.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import b.com.linkstub.R;

import com.qihoo360.replugin.RePlugin;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.call.service.RoomServiceApi;
import com.quaviro.sled.call.video.VideoCallPrivateFragment;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.plugin.NormalFragmentActivity;
import com.quaviro.sled.plugin.aidl.ChatRtcApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import roomservice.RoomServiceServer;

/**
 * The short example that plays the host chat app (no test): it starts the room-service stand-in,
 * makes a one-to-one video call to a contact of the settings file, lets the contact agree, hangs
 * up, then receives a voice invite. What the screens show, the messages the plug-in sends and the
 * call state after each step are printed. Run it with: mvn -q -Pexample test
 * (-Dcallee=u3 -Dcaller=u4 choose other users of the settings file).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Set once in run before the first step, because step reads it.
     */
    private ChatRtcApi api;
    /**
     * How many outbox messages step has already printed; it is the start index of the next
     * subList, so it only grows as the outbox grows.
     */
    private int printed;

    @Test
    public void run() throws Throwable {
        // The property is set before install and initServiceApi run, so anything they read from it
        // already holds this server's address.
        RoomServiceServer roomService = RoomServiceServer.start();
        System.setProperty("host.rtcUri", roomService.baseUrl());
        BaseApplication.install(RuntimeEnvironment.getApplication());
        RoomServiceApi.initServiceApi();
        DUserModel self = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        // user() takes the first contact returned for the id, so an id missing from the contacts
        // makes get(0) throw before any call starts.
        DUserModel callee = user(System.getProperty("callee", "u2"));
        DUserModel caller = user(System.getProperty("caller", "u3"));
        System.out.println("logged in: " + self.getName() + " (" + self.getUserId() + ")");

        api = ChatRtcApi.Stub.asInterface(RePlugin.fetchBinder("ChatRtcApi"));
        step("idle");

        // The session is prepared first. The calling screen is then opened the way the host does
        // it: NormalFragmentActivity with the fragment's class name in classString.
        api.prepareSessionInit("", 1, callee.getUserId(), callee.getName(),
                "[{\"id\":\"" + callee.getUserId() + "\",\"name\":\"" + callee.getName() + "\"}]");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NormalFragmentActivity.class);
        intent.putExtra("classString", VideoCallPrivateFragment.class.getName());
        // setup() takes the activity through create, start and resume; the following idle lets the
        // work it posts run, so the invite reaches the outbox before step prints it.
        Activity calling = Robolectric.buildActivity(NormalFragmentActivity.class, intent).setup().get();
        idle(500);
        show("calling screen", calling);
        step("video call to " + callee.getName());

        DMessageModel invite = ModuleApiManager.getMsgCenterApi().getOutbox().get(0);
        // The regex keeps only the videoSessionId value of the stored invite. For example, content
        // {"cmd":0,"videoSessionId":"abc",...} becomes abc; with no match, replaceAll returns the
        // content unchanged.
        String sessionId = DMessageModel.getById(invite.getMsgId()).getContent().replaceAll(".*\"videoSessionId\":\"([^\"]*)\".*", "$1");
        // Reports the callee as agreeing, with RTC uid "1002"; the activity the plug-in then asks
        // to start is built by startNext.
        api.receiveVideoCallRepAgree(sessionId, invite.getMsgId(), callee.getUserId(), "1002");
        idle(300);
        Activity talking = startNext();
        idle(300);
        show("talking screen", talking);
        step(callee.getName() + " agreed");

        talking.findViewById(R.id.exit_view).performClick();
        idle(100);
        // The exit tap opens a confirm dialog; the latest shown dialog is that one, and its ok
        // button confirms the hang-up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("exit dialog:");
        show("exit dialog", dialog.getWindow().getDecorView());
        dialog.findViewById(R.id.btn_ok).performClick();
        idle(500);
        step("hung up");

        // The room is created on the service while the caller is logged in, with this device's
        // user as its one invitee; login(null) is then called before the invite is built.
        ModuleApiManager.getAuthApi().login(caller.getUserId());
        String roomId = RoomServiceApi.init(Arrays.asList(new UserInfo(self.getUserId(), self.getName()))).getRoomId();
        ModuleApiManager.getAuthApi().login(null);
        // Builds the caller's incoming message; its content carries the room id as videoSessionId.
        // save() stores it so that receiveVoiceCallInvite can find it by message id.
        DMessageModel voiceInvite = new DMessageModel(UUID.randomUUID().toString(), caller.getUserId(), caller.getName(), "",
                caller.getUserId(), caller.getName(), 1, 22, "{\"cmd\":0,\"videoSessionId\":\"" + roomId + "\",\"videoUserId\":1001}",
                new Date());
        voiceInvite.save();
        // the device's user allows the microphone and camera, which the receive screen asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The binder call runs on its own thread, so the main thread stays free to run the looper
        // while the call is in progress.
        Thread binderThread = new Thread(() -> {
            try {
                api.receiveVoiceCallInvite(roomId, voiceInvite.getMsgId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        binderThread.start();
        Activity receiving = null;
        // Polls up to 50 times with 100 ms of looper work each, about 5 s, until the plug-in has
        // started the receive screen.
        for (int i = 0; i < 50 && receiving == null; i++) {
            idle(100);
            receiving = startNext();
        }
        // Joining before show makes sure the invite call has returned before the screen is
        // printed.
        binderThread.join();
        idle(300);
        show("receive screen", receiving);
        step("voice invite from " + caller.getName());
        roomService.stop();
    }

    private static DUserModel user(String userId) {
        return ModuleApiManager.getContactApi().getUsersByIds(Arrays.asList(userId)).get(0);
    }

    /**
     * Prints the state, then the outbox slice from printed to the current size, then moves printed
     * to that size. For example, with printed 1 and three messages, entries 1 and 2 are printed
     * and printed becomes 3.
     */
    private void step(String what) throws Exception {
        System.out.println("== " + what + ": getCallState() = " + api.getCallState());
        for (DMessageModel msg : ModuleApiManager.getMsgCenterApi().getOutbox().subList(printed, ModuleApiManager.getMsgCenterApi().getOutbox().size())) {
            System.out.println("   sent to " + msg.getTalkWithId() + " (type " + msg.getMsgType() + "): " + msg.getContent());
        }
        printed = ModuleApiManager.getMsgCenterApi().getOutbox().size();
    }

    private static Activity startNext() {
        // Each call pops one recorded start request; null means the plug-in asked for nothing
        // since the last pop.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            // The activity is built with the recorded intent, so the extras the plug-in put there
            // reach it; an unknown class name becomes an unchecked exception.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void show(String title, Activity activity) {
        System.out.println(title + " (" + activity.getClass().getSimpleName() + "):");
        show(title, activity.getWindow().getDecorView());
    }

    /**
     * Depth-first walk that prints every non-empty TextView; a view that is not VISIBLE is skipped
     * together with all its children.
     */
    private static void show(String title, View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   [" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(title, ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Runs queued main-looper work every 20 ms until the time is up, then once more, so work
     * posted during the last sleep also runs; idle(0) still runs the looper once.
     */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
