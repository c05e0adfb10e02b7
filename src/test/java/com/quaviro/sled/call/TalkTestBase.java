/*
 * Extends the screen base with control over time and a helper that places a call. Before each
 * test, RxJava's computation scheduler is replaced by one that posts to the main looper and reads
 * Robolectric's clock, so clock() advances timers deterministically; after the test, RxJava's
 * hooks are reset. talk() builds the callee JSON, prepares the session through the binder, opens
 * the calling screen and waits for its invite message. It then feeds the callee's agree reply back
 * through the binder and returns the talking screen once its timer shows text. The other helpers
 * poll for conditions and check the floating window when the overlay permission is denied.
 */
package com.quaviro.sled.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import b.com.linkstub.R;

import com.quaviro.sled.call.video.CallScreenTestBase;
import com.quaviro.sled.call.video.VideoCallGroupFragment;
import com.quaviro.sled.call.video.VideoCallPrivateFragment;
import com.quaviro.sled.call.voice.VoiceCallGroupFragment;
import com.quaviro.sled.call.voice.VoiceCallPrivateFragment;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.plugin.NormalFragmentActivity;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Shared by the talk tests: timers on Robolectric's clock, and a call placed up to its talking screen. */
public abstract class TalkTestBase extends CallScreenTestBase {

    @Before
    public void clockTimers() {
        // Every operator that uses the computation scheduler, such as interval and timer, gets a
        // new ClockScheduler for the length of the test.
        RxJavaPlugins.setComputationSchedulerHandler(s -> new ClockScheduler());
    }

    @After
    public void resetTimers() {
        // Removes the handler, so later tests get RxJava's real schedulers.
        RxJavaPlugins.reset();
    }

    /** RxJava's timers run on the main looper by Robolectric's clock (its now() too, for intervals). */
    static class ClockScheduler extends Scheduler {
        /**
         * One main-looper scheduler shared by all workers of this instance.
         */
        final Scheduler main = AndroidSchedulers.from(Looper.getMainLooper());

        @Override
        public long now(TimeUnit unit) {
            // uptimeMillis is the clock that idleFor advances, so intervals measure time in
            // clock() steps rather than in wall time.
            return unit.convert(SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public Worker createWorker() {
            // Each worker wraps a main-looper worker, so delays become looper posts at clock times
            // and disposing it cancels them.
            final Worker worker = main.createWorker();
            return new Worker() {
                @Override
                public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
                    return worker.schedule(run, delay, unit);
                }

                @Override
                public long now(TimeUnit unit) {
                    // Overridden on the worker too, because periodic scheduling reads the worker's
                    // own now() to place each run.
                    return ClockScheduler.this.now(unit);
                }

                @Override
                public void dispose() {
                    worker.dispose();
                }

                @Override
                public boolean isDisposed() {
                    return worker.isDisposed();
                }
            };
        }
    }

    /** Advances Robolectric's clock, running what falls due on the main looper. */
    protected static void clock(long seconds) {
        // Runs every task falling due within the given seconds, in time order, on the test thread;
        // it does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Idles until the condition holds (background threads included), failing after 5 s. */
    protected static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // The condition is checked before each wait, so one that already holds returns at once;
        // between checks, idle(20) runs main-looper work and gives other threads time.
        while (!condition.call()) {
            assertTrue("condition not reached", System.currentTimeMillis() < end);
            idle(20);
        }
    }

    /** The window added last through the window manager (the floating window). */
    protected static View lastWindow() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
        // Null when no window has been added.
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /** Without the overlay permission the service adds no window (a device would throw), only the reminder shows. */
    protected static void assertNoWindowWithoutOverlayPermission(Class<? extends Service> service, Intent started)
            throws InterruptedException {
        // The permission stays denied after this helper returns, for the rest of the test.
        ShadowSettings.setCanDrawOverlays(false);
        // Compared by identity: the same last view, or null both times, means no window was added.
        View before = lastWindow();
        // startCommand with flags 0 and start id 1 runs the service as a start request would.
        ServiceController<? extends Service> controller = Robolectric.buildService(service, started).create().startCommand(0, 1);
        idle(50);
        assertSame(before, lastWindow());
        assertEquals("请检查是否开启悬浮窗权限", ShadowToast.getTextOfLatestToast());
        controller.destroy();
    }

    /** u1 calls the users (id, name pairs) from the calling screen, u2 agrees, the talking screen opens. */
    protected Activity talk(boolean video, int talkWithType, String talkWithId, String talkWithName, String... users)
            throws Exception {
        StringBuilder json = new StringBuilder("[");
        // Pairs become [{"id":"u2","name":...},...], the format prepareSessionInit takes.
        for (int i = 0; i < users.length; i += 2)
            json.append(i == 0 ? "" : ",").append("{\"id\":\"").append(users[i]).append("\",\"name\":\"")
                    .append(users[i + 1]).append("\"}");
        api.prepareSessionInit("", talkWithType, talkWithId, talkWithName, json.append("]").toString());
        // talkWithType 1 picks the private screens; any other value picks the group ones.
        Class<?> screen = talkWithType == 1
                ? (video ? VideoCallPrivateFragment.class : VoiceCallPrivateFragment.class)
                : (video ? VideoCallGroupFragment.class : VoiceCallGroupFragment.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NormalFragmentActivity.class);
        intent.putExtra("classString", screen.getName());
        ActivityController<NormalFragmentActivity> calling = Robolectric.buildActivity(NormalFragmentActivity.class, intent).setup();
        // The calling screen sends the invite itself; the agree reply below needs that message's
        // id.
        until(() -> session().getInviteMsg() != null);
        String sid = session().getRoomId();
        // u2's uid as the session holds it after preparation, passed back as the agreeing user's
        // uid.
        String uid = String.valueOf(user("u2").getAcUserId());
        if (video)
            api.receiveVideoCallRepAgree(sid, session().getInviteMsg().getMsgId(), "u2", uid);
        else
            api.receiveVoiceCallRepAgree(sid, session().getInviteMsg().getMsgId(), "u2", uid);
        // Lets the agree reply be processed; the talking screen it starts is then taken by
        // startNextActivity.
        idle(50);
        Activity talking = startNextActivity();
        // The calling screen is not in controllers, so it is torn down here.
        calling.pause().stop().destroy();
        // the call timer subscribes on its own thread; wait for its first tick
        until(() -> ((TextView) talking.findViewById(R.id.time_view)).length() > 0);
        // Clears the invite and anything else sent during setup, so tests see only what they send
        // themselves.
        ModuleApiManager.getMsgCenterApi().clearOutbox();
        return talking;
    }
}
