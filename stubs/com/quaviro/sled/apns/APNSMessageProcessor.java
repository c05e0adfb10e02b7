// Stand-in for the host chat app's push message processor: its notifications are tagged by conversation.
package com.quaviro.sled.apns;

import android.app.NotificationManager;
import android.content.Context;

public class APNSMessageProcessor {
    private final Context context;

    private APNSMessageProcessor(Context context) {
        this.context = context;
    }

    public static APNSMessageProcessor getInstance(Context context) {
        return new APNSMessageProcessor(context.getApplicationContext());
    }

    public void cancelNotification(String talkWithId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(talkWithId, 0);
    }
}
