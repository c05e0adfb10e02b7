/*
 * Turns the one-to-one video-call fragment for outgoing calls into a voice call. It sets session
 * type 22, uses voice texts and sends a cmd 10 cancel message. On agreement it moves to
 * ChatVoiceActivity. On any rejection it marks the invite failed and closes.
 */
package com.quaviro.sled.call.voice;

import android.content.Intent;
import android.widget.Toast;

import com.quaviro.sled.call.ChatCallHelper;
import com.quaviro.sled.call.video.VideoCallPrivateFragment;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.util.UITools;
import com.google.gson.JsonObject;

public class VoiceCallPrivateFragment extends VideoCallPrivateFragment {

    @Override
    protected void initRealTimeChatSession() {
        super.initRealTimeChatSession();
        // Set after super so the voice type overrides the base session's type.
        realTimeChatSession.setType(22);
    }

    @Override
    protected void setBeginLaunchedTipView() {
        beginLaunchedTipView.setText(UITools.getString("voice_conference_is_being_launched"));
    }

    @Override
    protected String getInviteBrief()
    {
        return "语音会议邀请";
    }

    @Override
    protected void onTimeOut() {
        // Marks the invite as failed so it no longer shows as pending, then closes with the cancel
        // prompt.
        ChatCallHelper.updateMsgFailState(realTimeChatSession.getInviteMsg());
        finishPrompt = UITools.getString("cancel_voice_conference");
        finish();
    }

    @Override
    protected void sendCancelMsg(String videoSessionId) {
        JsonObject content = new JsonObject();
        content.addProperty("cmd", 10);
        content.addProperty("videoSessionId", videoSessionId);
        content.addProperty("isUserClick", true);
        // Sends a type 22 message whose content carries cmd 10, the session id and isUserClick
        // true, addressed to the session's receivers.
        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName,
                talkWithType, 22, content.toString()).toDModel();
        msgEntity.setCountUnread(false);
        ChatCallHelper.setReceiveUsers(realTimeChatSession, msgEntity);
        ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);
        // Runs after the cancel is queued, so the invite is marked failed whether or not the peer
        // answered.
        ChatCallHelper.updateMsgFailState(realTimeChatSession.getInviteMsg());
    }

    @Override
    protected void postCancelToast() {
        finishPrompt = UITools.getString("cancel_voice_conference");
    }

    @Override
    protected void onOtherAgree() {
        isAgree = true;
        Intent intent = new Intent(getContext(), ChatVoiceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
        // Follows finish and, together with FLAG_ACTIVITY_NO_ANIMATION, suppresses transition
        // animations.
        getActivity2().overridePendingTransition(0, 0);
    }

    @Override
    protected void onOtherReject(boolean isUserClick) {
        // A single rejection ends the call.
        ChatCallHelper.updateMsgFailState(realTimeChatSession.getInviteMsg());
        // An explicit rejection (isUserClick true) shows the busy text; otherwise it shows the
        // cancel text.
        Toast.makeText(getContext(), UITools.getString(isUserClick ? "the_other_is_busy_please_try_again_later" : "cancel_voice_conference"),
                Toast.LENGTH_SHORT).show();
        finish();
    }
}
