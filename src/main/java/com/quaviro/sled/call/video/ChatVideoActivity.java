/*
 * Hosts the video call screen for the current chat session, chooses a one-to-one or group fragment
 * by the session's talk type, and marks the session as talking. When there is no session it stops
 * the floating window service and closes.
 */
package com.quaviro.sled.call.video;

import android.content.Intent;

import com.quaviro.sled.call.RealTimeChatSessionAbstract;
import com.quaviro.sled.plugin.NormalFragmentActivity;

public class ChatVideoActivity  extends NormalFragmentActivity {

    protected ChatVideoFragment fragment;

    @Override
    protected void initFragment() {
        RealTimeChatSessionAbstract realTimeChatSession = RealTimeChatSessionAbstract.currentRealTimeChatSession;
        // Without a current session no fragment is created; the overlay service is stopped, and
        // any failure in doing so is only printed before the activity finishes.
        if (realTimeChatSession == null) {
            try {
                Intent intent = new Intent(this,FloatVideoWindowService.class);
                stopService(intent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            finish();
            return;
        }
        // talk types 2 and 4 use the group layout
        if (realTimeChatSession.getTalkWithType() == 2
                || realTimeChatSession.getTalkWithType() == 4) {
            initWithFragmentClass(ChatVideoGroupFragment.class);
        } else {
            initWithFragmentClass(ChatVideoFragment.class);
        }
        realTimeChatSession.setState(RealTimeChatSessionAbstract.State.TALKING);

        // This cast works only because both fragment classes chosen above are ChatVideoFragment
        // types.
        fragment = (ChatVideoFragment) super.fragment;
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the screen with no transition.
        overridePendingTransition(0,0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(fragment != null)fragment.onRestart();
    }
}
