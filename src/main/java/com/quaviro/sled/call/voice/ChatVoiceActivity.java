/*
 * Hosts the voice-call screen for the session in
 * RealTimeChatSessionAbstract.currentRealTimeChatSession. It picks the group or private fragment
 * by talk-with type and marks the session TALKING. With no current session, it stops the floating
 * voice window service and closes at once.
 */
package com.quaviro.sled.call.voice;

import android.content.Intent;
import android.os.Bundle;

import com.quaviro.sled.call.RealTimeChatSessionAbstract;
import com.quaviro.sled.plugin.NormalFragmentActivity;

public class ChatVoiceActivity extends NormalFragmentActivity {
    protected ChatVoiceFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initFragment() {
        // The session comes from the static field, the same one ChatVoiceFragment's constructor
        // reads, so both see the same session.
        RealTimeChatSessionAbstract realTimeChatSession = RealTimeChatSessionAbstract.currentRealTimeChatSession;
        if(realTimeChatSession == null) {
            try {
                Intent intent = new Intent(this, FloatVoiceWindowService.class);
                stopService(intent);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            finish();
            return;
        }

        // talk-with types 2 and 4 are group sessions
        if (realTimeChatSession.getTalkWithType() == 2
                || realTimeChatSession.getTalkWithType() == 4) {
            initWithFragmentClass(ChatVoiceGroupFragment.class);
        } else {
            initWithFragmentClass(ChatVoicePrivateFragment.class);
        }

        realTimeChatSession.setState(RealTimeChatSessionAbstract.State.TALKING);
        // The cast reads super.fragment only after initWithFragmentClass has run, and the
        // reference is kept so onRestart can forward to the fragment.
        fragment = (ChatVoiceFragment) super.fragment;
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 turns off the close animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (fragment != null) {
            fragment.onRestart();
        }
    }
}
