// Stand-in for the host chat app's application object.
package com.quaviro.sled;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BaseApplication extends Application {
    public static BaseApplication Instance;
    public static final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Creates the host's application object on top of the running app's context, for runs in
     * which the process's application is another class (the plug-in's MainApp).
     */
    public static BaseApplication install(Context context) {
        BaseApplication application = new BaseApplication();
        application.attachBaseContext(context.getApplicationContext());
        return application;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Instance = this;
        com.quaviro.sled.atcompile.BaseApplication.Instance = this;
    }

    public void postToast(final String text, final int duration) {
        uiHandler.post(() -> Toast.makeText(getApplicationContext(), text, duration).show());
    }

    public void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
