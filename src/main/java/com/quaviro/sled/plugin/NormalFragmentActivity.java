/*
 * Hosts a single fragment, named by an intent extra, full-size in a plain FrameLayout. onCreate
 * sets the extras class loader to the chat_rtc plugin's loader and reads an optional fullscreen
 * flag. It then sets window flags that keep the screen on and show it over the lock screen, tints
 * the status bar and calls initFragment. initFragment takes the fragment class from the Class
 * extra "class" or the name extra "classString", and initWithFragmentClass adds an instance under
 * android.R.id.content unless one is already there. makeIntent builds intents for this class or a
 * subclass.
 */
package com.quaviro.sled.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.qihoo360.replugin.RePlugin;

public class NormalFragmentActivity extends BaseActivity {

    protected Fragment fragment;

    public static final String FLAG_FULLSCREEN_KEY = "FLAG_FULLSCREEN";

    protected View containerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Extras are unpacked with the plugin's class loader so that its classes, such as the
        // Class value read in initFragment, can be resolved.
        intent.setExtrasClassLoader(RePlugin.fetchClassLoader("chat_rtc"));

        boolean fullScreen = false;
        // Any failure while reading the extras leaves fullScreen false.
        try {
            fullScreen = intent.getBooleanExtra(FLAG_FULLSCREEN_KEY, false);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Window features must be requested before content is added, so this stays ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();

        if (fullScreen) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        containerView = new FrameLayout(this);
        // The container takes the android.R.id.content id, which initWithFragmentClass uses both
        // to add the fragment and to find one restored after recreation.
        containerView.setId(android.R.id.content);
        setContentView(containerView);

        //初始化状态栏背景色
        initTintStatusBar(0xFF233A54);

        initFragment();
    }

    /**
     * 着色状态栏
     *
     * @param color 背景色
     */
    protected void initTintStatusBar(int color) {
        if(!ATCompileUtil.ATGlobal.STATUS_BAR_COLOR_ENABLED) {
            return;
        }

        try {
            // setStatusBarColor exists from API 21, and the colour is only drawn with
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set; the ARGB value 0xFF233A54 passed by onCreate
            // is fully opaque.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(color);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void initFragment() {
        Intent intent = getIntent();
        Class<?> fragmentClass = null;

        // "class" wins when both extras are present; with neither, or an unknown class name,
        // fragmentClass stays null and newInstance in initWithFragmentClass throws, which shows
        // the error toast.
        if (intent.hasExtra("class")) {
            fragmentClass = (Class) intent.getSerializableExtra("class");
        } else if (intent.hasExtra("classString")) {
            try {
                fragmentClass = Class.forName(intent.getStringExtra("classString"));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        initWithFragmentClass(fragmentClass);
    }

    protected void initWithFragmentClass(Class<?> fragmentClass) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            // A recreated activity gets its fragment back from the saved state; it is not added twice.
            fragment = fm.findFragmentById(android.R.id.content);
            if (fragment != null)
                return;
            // The fragment class needs a public no-argument constructor; otherwise the exception
            // is caught and the toast is shown.
            fragment = (Fragment) fragmentClass.newInstance();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, fragment);
            // Committing after the state has been saved does not throw, but such a transaction may
            // be lost if the activity is recreated.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Fragment初始化出错", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The fragment class travels as a Serializable Class extra, which initFragment reads back.
     */
    public static Intent makeIntent(Context context, Class<? extends Fragment> clazz) {
        Intent intent = new Intent(context, NormalFragmentActivity.class);
        intent.putExtra("class", clazz);
        return intent;
    }

    /**
     * Same as above, but lets a subclass of NormalFragmentActivity host the fragment.
     */
    public static Intent makeIntent(Context context, Class<? extends NormalFragmentActivity> activityClazz, Class<? extends Fragment> fragmentClazz) {
        Intent intent = new Intent(context, activityClazz);
        intent.putExtra("class", fragmentClazz);
        return intent;
    }

    /**
     * Null until initWithFragmentClass has found or added a fragment, and stays null if that
     * fails.
     */
    public Fragment getFragment() {
        return fragment;
    }
}
