/*
 * Handles an incoming voice call on top of the video receive fragment. Only RECORD_AUDIO is
 * requested before success, and the session is set to type 22. Invited users are read from the
 * voice invite content. Accepting opens ChatVoiceActivity. A cancel by the owner marks the invite
 * failed and shows a toast, and a timeout sends a timeout message before closing.
 */
package com.quaviro.sled.call.voice;

import android.Manifest;
import android.content.Intent;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.call.ChatCallHelper;
import com.quaviro.sled.call.video.VideoCallReceiveFragment;
import com.quaviro.sled.model.message.VoiceCallMessageContent;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;

public class VoiceCallReceiveFragment extends VideoCallReceiveFragment {
    @Override
    protected void requestPermissions(final Method.Action successAction) {
        // Asks only for the microphone, since a voice call needs no camera permission.
        super.requestPermissions(successAction, Manifest.permission.RECORD_AUDIO);
    }

    @Override
    protected void initRealTimeChatSession() {
        super.initRealTimeChatSession();
        realTimeChatSession.setType(22);
    }

    @Override
    protected void setInvitingJoinTipView() {
        invitingJoinTipView.setText(UITools.getString("inviting_you_to_join_voice_conference"));
    }

    @Override
    protected String getUsersStringFromInviteMsg() {
        // Requires the invite's content to be a VoiceCallMessageContent; any other type makes this
        // cast throw ClassCastException.
        VoiceCallMessageContent content = (VoiceCallMessageContent)inviteMsg.getMessageContent();
        return content.getUsers();
    }

    @Override
    protected void startTalkingActivity() {
        isAgree = true;
        Intent intent = new Intent(getContext(), ChatVoiceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
        // Zero animations together with NO_ANIMATION make the switch to the talking screen
        // instant.
        getActivity2().overridePendingTransition(0, 0);
    }

    @Override
    protected void cancelByOwner() {
        ChatCallHelper.updateMsgFailState(inviteMsg);
        BaseApplication.Instance.postToast(UITools.getString("cancel_voice_conference"), Toast.LENGTH_LONG);
        finish();
    }

    @Override
    protected void onTimeout() {
        // Tells the caller about the timeout through a message before closing.
        ChatCallHelper.sendVoiceCallTimeoutMsg(inviteMsg);
        finish();
    }
}
