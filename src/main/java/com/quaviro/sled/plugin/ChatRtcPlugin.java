package com.quaviro.sled.plugin;

import android.content.Intent;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.call.video.VideoCallReceiveFragment;
import com.quaviro.sled.call.voice.VoiceCallReceiveFragment;

/**
 * The call states that ChatRtcApi.getCallState reports, and the intents that open the receive
 * screens.
 */
public class ChatRtcPlugin {

    public static final int STATE_IDLE = 0;
    public static final int STATE_VIDEO_CALLING = 1;
    public static final int STATE_VOICE_CALLING = 2;
    public static final int STATE_VIDEO_TALKING = 3;
    public static final int STATE_VOICE_TALKING = 4;

    public static Intent createVideoCallReceiveIntent() {
        return createFragmentIntent(VideoCallReceiveFragment.class);
    }

    public static Intent createVoiceCallReceiveIntent() {
        return createFragmentIntent(VoiceCallReceiveFragment.class);
    }

    /**
     * NormalFragmentActivity loads the fragment named by "classString" (see initFragment).
     */
    protected static Intent createFragmentIntent(Class<?> fragmentClass) {
        Intent intent = new Intent(BaseApplication.Instance, NormalFragmentActivity.class);
        intent.putExtra("classString", fragmentClass.getName());
        return intent;
    }
}
