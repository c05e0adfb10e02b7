/*
 * Checks the ongoing notification of a call in progress. A one-to-one video call is placed up to
 * its talking screen; pausing that screen posts the notification. Sending the notification's
 * content intent starts the video call activity again and removes the notification.
 */
package com.quaviro.sled.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.call.video.ChatVideoActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

public class ChatCallNotificationTest extends TalkTestBase {

    @Test
    public void leftCallScreenShowsOngoingNotificationWhoseTapBringsItBack() throws Exception {
        talk(true, 1, "u2", "李娜", "u2", "李娜");
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // No notification while the talking screen is in the foreground.
        assertNull(notifications.getNotification(ChatCallNotification.NTY_ID));
        // The last recorded controller is the talking screen that talk() started.
        ActivityController<?> screen = controllers.get(controllers.size() - 1);
        screen.pause();
        Notification n = notifications.getNotification(ChatCallNotification.NTY_ID);
        assertEquals("通话中，点击继续", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("视频会议", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The PendingIntent is sent directly, as a tap would send it; the idle lets the resulting
        // work run on the main looper.
        n.contentIntent.send();
        idle(50);
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatVideoActivity.class.getName(), back.getComponent().getClassName());
        assertNull(notifications.getNotification(ChatCallNotification.NTY_ID));
        screen.resume();
    }
}
