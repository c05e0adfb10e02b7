/*
 * Shows and removes one persistent notification while a call is in progress. show chooses the text
 * from the session type and posts the notification under NTY_ID. Tapping it broadcasts
 * ChatCallContract.ACTION_RESTART_CALL_ACTIVITY. cancel removes the notification under the same
 * id. Callers share one instance created lazily by getInstance.
 */
package com.quaviro.sled.call;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.BaseNotification;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.util.UITools;

public class ChatCallNotification {
    private static ChatCallNotification instance;
    public static int NTY_ID = 99998981;
    public static int NTY_ID2 = 99998982;
    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static ChatCallNotification getInstance() {
        if(instance == null){
            instance = new ChatCallNotification();
        }
        return instance;
    }

    public  void show(RealTimeChatSessionAbstract realTimeChatSessionAbstract){
        Context context = BaseApplication.Instance;
        Intent intent = new Intent(ChatCallContract.ACTION_RESTART_CALL_ACTIVITY);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        String contentText;
        // 确定Ticker 跑栏,消息一闪而过,可以设置一些消息
        if (realTimeChatSessionAbstract.getType() == 15) {
            contentText = UITools.getString("video_meeting");
        } else {
            contentText = UITools.getString("voice_meeting");
        }
        Notification notification = BaseNotification
                .newNotificationCompatBuilder()
                .setTicker(contentText)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(UITools.getString("in_the_call_click_continue"))
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .build();
        // The no-clear and ongoing flags stop the user from swiping or clearing the notification,
        // so it stays until cancel runs.
        notification.flags = notification.flags | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        NotificationManager notificationManager = (NotificationManager)context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id as cancel(), so cancel() removes this notification.
        notificationManager.notify(NTY_ID, notification);

    }

    /**
     * Cancelling an id that is not currently shown has no effect.
     */
    public  void cancel(Context context){
        NotificationManager notificationManager = (NotificationManager)context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NTY_ID);
    }



}
