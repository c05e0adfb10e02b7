/*
 * Non-group variant of the voice screen. It puts the peer's avatar and name into the shared body
 * layout and ends the call when the peer ends it or an offline timeout does. It first sets
 * finishPrompt so finish() shows the matching toast. When a participant goes offline, it shows a
 * tip one second later, saying whether this user's or the other side's network is poor.
 */
package com.quaviro.sled.call.voice;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import b.com.linkstub.R;

import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;

public class ChatVoicePrivateFragment extends ChatVoiceFragment {
    protected ImageView photoView;
    protected TextView nameView;
    protected TextView errorTipView;
    protected BroadcastReceiver endSessionBroadcastReceiver;

    @Override
    protected void initViews() {
        super.initViews();

        // The private body fills bodyLayout below a 68 dp top margin.
        View bodyView = inflater.inflate(R.layout.chat_voice_private_body_layout, null);
        photoView = bodyView.findViewById(R.id.photo_view);
        nameView = bodyView.findViewById(R.id.name_view);
        errorTipView = bodyView.findViewById(R.id.error_tip_view);
        // Starts invisible so the layout keeps its space; only showErrorTip makes it visible.
        errorTipView.setVisibility(View.INVISIBLE);

        int topMargin = UnitConverter.dip2px(68);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = topMargin;
        bodyLayout.addView(bodyView, lp);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated, once photoView and nameView exist from initViews.
        ModuleApiManager.getContactApi().setAvatar(photoView, realTimeChatSession.getTalkWithType(), realTimeChatSession.getTalkWithId(), realTimeChatSession.getTalkWithName());
        nameView.setText(realTimeChatSession.getTalkWithName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onOutRoom(UserInfo userInfo) {
        super.onOutRoom(userInfo);
    }

    @Override
    public void onUserEnd(UserInfo userInfo) {
        super.onUserEnd(userInfo);
        // Set before finish() so its toast shows this text instead of call_end.
        finishPrompt = UITools.getString("the_other_is_to_end_the_call");
        finish();
    }

    @Override
    public void onUserEndWhenOfflineTimeout(UserInfo userInfo) {
        super.onUserEndWhenOfflineTimeout(userInfo);
        // Same path as onUserEnd, but with a network-error prompt.
        finishPrompt = UITools.getString("network_exception_please_try_again_later");
        finish();
    }

    @Override
    public void onUserStateChanged(UserInfo userInfo, UserInfo.State beforeState, UserInfo.State afterState) {
        super.onUserStateChanged(userInfo, beforeState, afterState);
        // Every state change clears the tip and cancels a pending one, so an OFFLINE followed by
        // another change within 1000 ms never shows the tip.
        hideErrorTip();
        if(afterState == UserInfo.State.OFFLINE) {
            String tip = null;
            UserInfo self = realTimeChatSession.getUserInfoByUserId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
            // If this user's own entry is offline, the tip blames the local network; otherwise it
            // blames the other side.
            if(self.getState() == UserInfo.State.OFFLINE) {
                tip = UITools.getString("the_network_is_poor_and_the_call_may_be_unstable");
            } else {
                tip = UITools.getString("the_other_network_is_poor_and_the_call_may_be_unstable");
            }

            showErrorTip(tip);
        }
    }

    protected void showErrorTip(final String tip) {
        // Only one delayed tip is pending at a time; the earlier one is cancelled, so the latest
        // text wins.
        if(showErrorTipRunnable != null) {
            errorTipView.removeCallbacks(showErrorTipRunnable);
            showErrorTipRunnable = null;
        }

        errorTipView.postDelayed(showErrorTipRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared on run, so hideErrorTip does not try to cancel a tip that has already
                // been shown.
                showErrorTipRunnable = null;
                errorTipView.setVisibility(View.VISIBLE);
                errorTipView.setText(tip);
            }
        }, 1000);
    }

    protected void hideErrorTip() {
        if(showErrorTipRunnable != null) {
            errorTipView.removeCallbacks(showErrorTipRunnable);
            showErrorTipRunnable = null;
        }

        errorTipView.setVisibility(View.INVISIBLE);
    }

    /**
     * Pending delayed tip, or null when none is queued.
     */
    protected Runnable showErrorTipRunnable;
}
