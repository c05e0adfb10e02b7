/*
 * Shows a draggable overlay window for an ongoing voice call and opens ChatVoiceActivity when it
 * is tapped. onCreate builds the window parameters, inflates the layout and adds it to the
 * WindowManager only if the overlay-permission check passes, then attaches the click and touch
 * listeners. The touch listener moves the window by changing the shared wmParams and pushing them
 * back to the WindowManager. It returns whether the gesture moved, so a drag is not also handled
 * as a tap. Bound clients can call initLayout again through the binder to re-attach the listeners.
 */
package com.quaviro.sled.call.voice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import b.com.linkstub.R;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.call.ChatCallHelper;
import com.quaviro.sled.util.UITools;

/**
 * Floating overlay shown during a voice call. Dragging moves it and tapping opens
 * ChatVoiceActivity. With the overlay permission, the window exists from onCreate until onDestroy
 * of this service.
 */
public class FloatVoiceWindowService extends Service {
    /**
     * Raw screen position at ACTION_DOWN, kept unchanged for the whole gesture so ACTION_UP can
     * tell a drag from a tap.
     */
    private int mStartX;
    private int mStartY;
    private int mStopX;
    private int mStopY;
    private LayoutInflater inflater;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams wmParams;
    private View floatingLayout;
    private boolean isMove;
    /**
     * Last raw touch position, advanced on every ACTION_MOVE so each move adds only the step since
     * the previous event.
     */
    private int mTouchStartX;
    private int mTouchStartY;
    private int mTouchCurrentX;
    private int mTouchCurrentY;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    /**
     * Lets a bound client re-run initLayout, which replaces the existing click and touch
     * listeners.
     */
    public class MyBinder extends Binder {
        public void initLayout() {
            FloatVoiceWindowService.this.initLayout();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initWindow();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the view only when it is attached, because removeView on a view that was never
        // added throws; it is not attached when the permission check failed.
        if (floatingLayout.getParent() != null)
            mWindowManager.removeView(floatingLayout);
    }

    private void initWindow() {
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wmParams = createLayoutParams();
        // With LEFT|TOP gravity, x and y are pixel offsets from the top-left corner, so the window
        // starts 70 px from the left and 210 px from the top.
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x = 70;
        wmParams.y = 210;
        inflater = LayoutInflater.from(getApplicationContext());
        // Inflated with no parent because its parent becomes the window that addView creates.
        floatingLayout = inflater.inflate(R.layout.alert_float_voice_layout, null);
        TextView voiceTextView = floatingLayout.findViewById(R.id.voice_text_view);
        voiceTextView.setText(UITools.getString("voice_ing"));
        // Without the overlay permission the window is not added, since adding it would throw.
        if(!ChatCallHelper.checkAlertWindowOp(BaseApplication.Instance))
            BaseApplication.Instance.postToast("请检查是否开启悬浮窗权限", Toast.LENGTH_LONG);
        else
            mWindowManager.addView(floatingLayout, wmParams);
        // Listeners are attached even when the window was not added, so they are in place if the
        // view is added later.
        initLayout();
    }

    private WindowManager.LayoutParams createLayoutParams() {
        // Assigns the wmParams field as well as returning it, so the caller's assignment stores
        // the same object.
        wmParams = new WindowManager.LayoutParams();
        // Android O and later reject TYPE_SYSTEM_ALERT for app overlays and require
        // TYPE_APPLICATION_OVERLAY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // FLAG_KEEP_SCREEN_ON keeps the display awake while the overlay is showing.
        wmParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL  | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // FLAG_NOT_TOUCH_MODAL 不阻塞事件传递到后面的窗口
        // FLAG_NOT_FOCUSABLE  悬浮窗口较小时，后面的应用图标由不可长按变为可长按
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return wmParams;
    }

    private void initLayout() {
        floatingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v.getContext() is the application context here, and starting an activity from a
                // non-activity context requires FLAG_ACTIVITY_NEW_TASK.
                Intent intent = new Intent(v.getContext(), ChatVoiceActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }
        });
        floatingLayout.setOnTouchListener(new FloatingListener());
    }

    private class FloatingListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isMove = false;
                    mTouchStartX = (int) event.getRawX();
                    mTouchStartY = (int) event.getRawY();
                    mStartX = (int) event.getRawX();
                    mStartY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    mTouchCurrentX = (int) event.getRawX();
                    mTouchCurrentY = (int) event.getRawY();
                    // Example: the previous raw point is (100,300) and the current one is
                    // (110,295), so x grows by 10 and y shrinks by 5. Only the left and top edges
                    // are clamped at 0.
                    wmParams.x += mTouchCurrentX
                            - mTouchStartX;
                    wmParams.y += mTouchCurrentY
                            - mTouchStartY;
                    if (wmParams.x < 0) wmParams.x = 0;
                    if (wmParams.y < 0) wmParams.y = 0;
                    mWindowManager.updateViewLayout(floatingLayout, wmParams);
                    mTouchStartX = mTouchCurrentX;
                    mTouchStartY = mTouchCurrentY;
                    break;
                case MotionEvent.ACTION_UP:
                    mStopX = (int) event.getRawX();
                    mStopY = (int) event.getRawY();
                    // A change of at least 1 px in the screen position between DOWN and UP counts
                    // as a drag.
                    if (Math.abs(mStartX - mStopX) >= 1 || Math.abs(mStartY - mStopY) >= 1) {
                        isMove = true;
                    }
                    break;
            }
            // Returns false on DOWN and MOVE, so the view's own handling still tracks the press.
            // Returning true on a dragged UP consumes the event, so onClick does not fire.
            return isMove;
        }
    }
}
