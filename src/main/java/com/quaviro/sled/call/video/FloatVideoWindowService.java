/*
 * Puts the current call's video into a system overlay window that floats over other apps. The
 * service builds the window once in onCreate. Each start command carrying a "userId" extra, or a
 * bound client calling MyBinder.initLayout, then fills it with that participant's video and, for
 * someone else, a self preview. A touch listener drags the window and decides whether a release
 * was a tap, in which case the click handler opens the full call screen.
 */
package com.quaviro.sled.call.video;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import b.com.linkstub.R;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.call.ChatCallHelper;
import com.quaviro.sled.call.RealTimeChatSessionAbstract;
import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UITools;

/**
 * Shows the call in a small draggable overlay window; tapping it reopens ChatVideoActivity. The
 * window is added in onCreate, when the overlay permission is granted, and removed in onDestroy.
 */
public class FloatVideoWindowService extends Service {

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams wmParams;
    private LayoutInflater inflater;
    private View floatingLayout;
    /**
     * Last raw touch position, updated on every move so the window shifts by the step since the
     * previous event.
     */
    private int mTouchStartX;
    private int mTouchStartY;
    private int mTouchCurrentX;
    private int mTouchCurrentY;
    /**
     * Raw position at touch down, kept to measure the whole gesture against touchSlop on release.
     */
    private int mStartX;
    private int mStartY;
    private int mStopX;
    private int mStopY;
    private int touchSlop;
    /**
     * Set on release when the gesture went at least touchSlop on either axis; the touch listener
     * returns it to hold back the click.
     */
    private boolean isMove;

    private ViewGroup otherSurfaceLayout;
    private ViewGroup selfSurfaceLayout;
    private View cameraUnableView;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder whose only use is calling initLayout from the bound
        // client.
        return new MyBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initWindow();
        ViewConfiguration configuration = ViewConfiguration.get(this);
        // Platform distance in pixels that a touch may travel and still count as a tap.
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view is removed only if it has a parent, which holds only when initWindow added it
        // because the overlay permission was granted.
        floatingLayout.setVisibility(View.INVISIBLE);
        if (floatingLayout.getParent() != null)
            mWindowManager.removeView(floatingLayout);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The superclass result is START_STICKY on current platforms, so a restarted service can
        // get a null intent, which the overload ignores.
        onStartCommand(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    protected void onStartCommand(Intent intent) {
        // Each check returns quietly, leaving the window as it was: no intent, no current session,
        // no userId extra, or a userId the session does not know.
        if (intent == null) {
            return;
        }
        RealTimeChatSessionAbstract realTimeChatSession = RealTimeChatSessionAbstract.currentRealTimeChatSession;
        if (realTimeChatSession == null) {
            return;
        }
        String userId = intent.getStringExtra("userId");
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        UserInfo userInfo = realTimeChatSession.getUserInfoByUserId(userId);
        if (userInfo == null) {
            return;
        }
        initLayout(realTimeChatSession, userInfo);
    }

    private void initWindow() {
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wmParams = createLayoutParams();
        // Coordinates count from the top-left corner, so the window first appears 70 px right and
        // 210 px down; the drag code clamps at this origin.
        wmParams.gravity = Gravity.TOP | Gravity.LEFT;
        wmParams.x = 70;
        wmParams.y = 210;

        inflater = LayoutInflater.from(getApplicationContext());
        floatingLayout = inflater.inflate(R.layout.alert_float_video_layout, null);
        TextView turnOffTheCameraTextView = floatingLayout.findViewById(R.id.turn_off_the_camera_text_view);
        turnOffTheCameraTextView.setText(UITools.getString("turn_off_the_camera"));
        // Only shows a reminder toast; nothing here requests the permission. Without it the window
        // is not added, since adding it would throw.
        if (!ChatCallHelper.checkAlertWindowOp(BaseApplication.Instance)) {
            BaseApplication.Instance.postToast("请检查是否开启悬浮窗权限", Toast.LENGTH_LONG);
        } else {
            mWindowManager.addView(floatingLayout, wmParams);
        }
        cameraUnableView = floatingLayout.findViewById(R.id.camera_unable_view);
        otherSurfaceLayout = floatingLayout.findViewById(R.id.other_surface_layout);
        selfSurfaceLayout = floatingLayout.findViewById(R.id.self_surface_layout);

        // Fires only when the touch listener returned false on release, which means the gesture
        // was a tap; NEW_TASK is needed because a service has no activity task to start into.
        floatingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), ChatVideoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        floatingLayout.setOnTouchListener(new FloatingListener());
    }


    private WindowManager.LayoutParams createLayoutParams() {
        wmParams = new WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY is the overlay type from Android 8.0 on; older versions fall
        // back to TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // Not focusable keeps key input with the app underneath, and not touch modal passes
        // touches outside the window to the windows behind it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        //保持屏幕常亮
        wmParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return wmParams;
    }

    private void initLayout(RealTimeChatSessionAbstract realTimeChatSession, UserInfo userInfo) {
        // A new surface is made on each call and replaces what the layout held, so calling this
        // again for another participant swaps the video.
        SurfaceView otherSurfaceView = realTimeChatSession.createVideoSurfaceView(getApplicationContext());
        otherSurfaceView.setZOrderOnTop(true);
        otherSurfaceView.setZOrderMediaOverlay(true);
        // With the camera off the layout is hidden and no video is bound, but the unbound surface
        // is still added.
        if (userInfo.isCameraOpen()) {
            otherSurfaceLayout.setVisibility(View.VISIBLE);
            realTimeChatSession.bindVideo(otherSurfaceView, userInfo);
        } else {
            otherSurfaceLayout.setVisibility(View.INVISIBLE);
        }
        otherSurfaceLayout.removeAllViews();
        otherSurfaceLayout.addView(otherSurfaceView);
        // The self preview is added only when showing someone else; when the shown participant is
        // the logged-in user, the self layout keeps its earlier content.
        if (!userInfo.getUserId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
            SurfaceView selfSurfaceView = realTimeChatSession.createVideoSurfaceView(getApplicationContext());
            realTimeChatSession.bindSelfVideo(selfSurfaceView);
            selfSurfaceLayout.removeAllViews();
            selfSurfaceLayout.addView(selfSurfaceView);
        }
    }

    public class MyBinder extends Binder {

        public void initLayout(RealTimeChatSessionAbstract realTimeChatSession, UserInfo userInfo) {
            FloatVideoWindowService.this.initLayout(realTimeChatSession, userInfo);
        }
    }

    private class FloatingListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isMove = false;
                    mTouchStartX = mStartX = (int) event.getRawX();
                    mTouchStartY = mStartY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    mTouchCurrentX = (int) event.getRawX();
                    mTouchCurrentY = (int) event.getRawY();
                    // Moves by the step since the previous event; a finger going from x 300 to x
                    // 312 adds 12 to wmParams.x. The left and top edges are clamped at 0, but the
                    // right and bottom are not limited here.
                    wmParams.x += mTouchCurrentX - mTouchStartX;
                    wmParams.y += mTouchCurrentY - mTouchStartY;

                    if (wmParams.x < 0)
                        wmParams.x = 0;
                    if (wmParams.y < 0)
                        wmParams.y = 0;
                    mWindowManager.updateViewLayout(floatingLayout, wmParams);

                    mTouchStartX = mTouchCurrentX;
                    mTouchStartY = mTouchCurrentY;
                    Log.d("TEST","x:"+wmParams.x+",y:"+wmParams.y);
                    break;
                case MotionEvent.ACTION_UP:
                    mStopX = (int) event.getRawX();
                    mStopY = (int) event.getRawY();
                    // Compares the release point with the down point, not the path taken; with
                    // touchSlop 8, down at (100, 200) and up at (105, 203) is a tap, so false is
                    // returned and the click fires.
                    if (Math.abs(mStartX - mStopX) >= touchSlop || Math.abs(mStartY - mStopY) >= touchSlop) {
                        isMove = true;
                    }
                    break;
            }
            // Returning false lets the view's own handling run, which turns a tap into onClick;
            // true on a moved release consumes the event so no click happens.
            return isMove;
        }
    }
}
