/*
 * Sets up the host side for every call test. Before each test it installs the host application on
 * Robolectric's application and starts the room service server, once per JVM, pointing the host at
 * it through a system property; it then logs in, empties the outbox and the saved rejoin info, and
 * fetches the plug-in's ChatRtcApi binder by name. After each test it tears down every activity
 * started through startNextActivity and releases the current call session, so static session state
 * does not carry into the next test. The static helpers build and store incoming messages, read
 * stored messages back (their chat-list line and JSON content) and read the outbox of messages the
 * host was asked to send.
 */
package com.quaviro.sled.call;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import caht.rtc.MainApp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qihoo360.replugin.RePlugin;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.call.service.RoomServiceApi;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.RtcSessionInfoModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.plugin.aidl.ChatRtcApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import roomservice.RoomServiceServer;

/**
 * Plays the host: MainApp is created from the manifest by Robolectric, the host's application is
 * installed, the room-service stand-in runs on loopback and the binder is fetched through RePlugin.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CallTestBase {
    /**
     * Static, so one server serves every test class in the JVM; it is started at most once and
     * never stopped here.
     */
    protected static RoomServiceServer roomService;
    protected ChatRtcApi api;
    protected final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        if (roomService == null) {
            roomService = RoomServiceServer.start();
            // Set only on the first start; later tests reuse the same base URL.
            System.setProperty("host.rtcUri", roomService.baseUrl());
        }
        BaseApplication.install(RuntimeEnvironment.getApplication());
        RoomServiceApi.initServiceApi();
        ModuleApiManager.getAuthApi().login(null);
        // The outbox and the saved rejoin info are static host state; resetting both makes each
        // test's counts and null checks start from empty.
        ModuleApiManager.getMsgCenterApi().clearOutbox();
        RtcSessionInfoModel.setInTimeRtcSessionInfo(null);
        // Fetched anew in each test, after the host has been installed.
        api = ChatRtcApi.Stub.asInterface(RePlugin.fetchBinder("ChatRtcApi"));
    }

    @After
    public void tearDownHost() {
        // Failures are swallowed so that one screen that cannot be torn down does not stop the
        // cleanup of the rest.
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (Throwable ignored) {
            }
        }
        // The session is released first, then the static field and MainApp's screen reference are
        // cleared, so the next test starts with no current call.
        if (RealTimeChatSessionAbstract.currentRealTimeChatSession != null) {
            RealTimeChatSessionAbstract.currentRealTimeChatSession.release();
        }
        RealTimeChatSessionAbstract.currentRealTimeChatSession = null;
        MainApp.callSessionActivity = null;
    }

    /** Runs what is due on the main looper, after letting background threads reach it. */
    protected static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Runs at least once even for 0 ms: idle the main looper, then sleep 20 ms so other
        // threads can post; the final idle runs whatever was posted during the last sleep.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity of the next intent that the plug-in started, as Android would. */
    protected Activity startNextActivity() {
        // getNextStartedActivity removes the intent from the queue, unlike the peek used by
        // callers that only check for it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, post-create, resume and visible, as a real launch would.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            // Recorded so tearDownHost can destroy it.
            controllers.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A call message from another user, stored with the host as if the chat server had delivered it. */
    protected static DMessageModel incoming(String fromId, String fromName, String talkWithId, String talkWithName,
                                            int talkWithType, int msgType, String content, long ageMillis) {
        // A random UUID keeps each message distinct, and the sent time is now minus ageMillis,
        // which is how tests make stale (61000) or fresh (0) invites.
        DMessageModel msg = new DMessageModel(UUID.randomUUID().toString(), fromId, fromName, "", talkWithId,
                talkWithName, talkWithType, msgType, content, new Date(System.currentTimeMillis() - ageMillis));
        msg.save();
        return msg;
    }

    protected static RealTimeChatSessionAbstract session() {
        return RealTimeChatSessionAbstract.currentRealTimeChatSession;
    }

    protected static UserInfo user(String userId) {
        return session().getUserInfoByUserId(userId);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The class of the next activity that the plug-in started, or null. */
    protected static String nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The message's line in the chat list. */
    protected static String brief(DMessageModel msg) throws Exception {
        JSONObject extra = DMessageModel.getById(msg.getMsgId()).getLocalExtraInfo();
        // Null when the message has no local extra info or no desc key.
        return extra == null ? null : extra.optString("desc", null);
    }

    protected static DMessageModel lastSent() {
        return outbox().isEmpty() ? null : outbox().get(outbox().size() - 1);
    }

    protected static List<DMessageModel> outbox() {
        return ModuleApiManager.getMsgCenterApi().getOutbox();
    }

    /** An invite's content; "users" is a string holding the JSON array of {userId, userName}. */
    protected static String inviteContent(String sid, String... idsAndNames) {
        JsonArray users = new JsonArray();
        // Arguments come in id, name pairs: inviteContent("s1", "u4", "Tom") gives a users array
        // with one entry; an odd count throws ArrayIndexOutOfBoundsException on the last id.
        for (int i = 0; i < idsAndNames.length; i += 2) {
            JsonObject u = new JsonObject();
            u.addProperty("userId", idsAndNames[i]);
            u.addProperty("userName", idsAndNames[i + 1]);
            users.add(u);
        }
        JsonObject c = new JsonObject();
        c.addProperty("cmd", 0);
        c.addProperty("videoSessionId", sid);
        // The array is added as a string property, so it sits escaped inside the content rather
        // than nested as JSON.
        c.addProperty("users", users.toString());
        return c.toString();
    }

    /** A finish (cmd 10) message's content. */
    protected static String endContent(String sid) {
        // The sid is spliced in unescaped, so it must not contain quotes or backslashes.
        return "{\"cmd\":10,\"videoSessionId\":\"" + sid + "\"}";
    }

    protected static JsonObject content(DMessageModel msg) {
        // Gson's getAsJsonObject throws IllegalStateException when the content is not a JSON
        // object.
        return JsonParser.parseString(msg.getContent()).getAsJsonObject();
    }
}
