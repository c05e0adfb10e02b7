// Stand-in for the host chat app's notification builder factory.
package com.quaviro.sled;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class BaseNotification {
    private static final String CHANNEL_ID = "host_default";

    public static NotificationCompat.Builder newNotificationCompatBuilder() {
        Context context = BaseApplication.Instance;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID);
    }
}
