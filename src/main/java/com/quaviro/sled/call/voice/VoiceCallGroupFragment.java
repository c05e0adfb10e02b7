/*
 * Turns the group video-call fragment for outgoing calls into a voice conference. It marks the
 * session as type 22 and swaps in voice texts and the invite brief. Cancelling sends a cmd 10
 * message. When someone agrees, the fragment switches to ChatVoiceActivity. Each distinct
 * rejecting user is counted, and the call ends once enough members have refused.
 */
package com.quaviro.sled.call.voice;

import android.content.Intent;
import android.widget.Toast;

import com.quaviro.sled.call.ChatCallHelper;
import com.quaviro.sled.call.video.VideoCallGroupFragment;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.util.UITools;
import com.google.gson.JsonObject;

public class VoiceCallGroupFragment extends VideoCallGroupFragment {
    @Override
    protected void initRealTimeChatSession() {
        super.initRealTimeChatSession();
        // Runs after super so this type replaces whatever the base session set.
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
    protected void onTimeout() {
        // Marks the invite message as failed before setting the prompt and closing the fragment.
        ChatCallHelper.updateMsgFailState(realTimeChatSession.getInviteMsg());
        finishPrompt = UITools.getString("cancel_voice_conference");
        finish();
    }

    @Override
    protected void sendCancelMsg(String videoSessionId) {
        JsonObject content = new JsonObject();
        // Builds content such as {"cmd":10,"videoSessionId":"…","isUserClick":true}, sent as a
        // type 22 message to the current conversation.
        content.addProperty("cmd", 10);
        content.addProperty("videoSessionId", videoSessionId);
        content.addProperty("isUserClick", true);
        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName,
                talkWithType, 22, content.toString()).toDModel();
        // The cancel notice does not add to unread counts.
        msgEntity.setCountUnread(false);
        // Recipients come from the session, so the cancel reaches the call's members.
        ChatCallHelper.setReceiveUsers(realTimeChatSession, msgEntity);
        ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);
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
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
        // Called after finish, together with FLAG_ACTIVITY_NO_ANIMATION, so neither screen
        // animates during the switch.
        getActivity2().overridePendingTransition(0, 0);
    }

    @Override
    protected void onOtherReject(String fromUserId) {
        // Ignores repeat rejections, so one user cannot be counted twice.
        if (!rejectUserList.contains(fromUserId)) {
            rejectUserList.add(fromUserId);
        }
        // Example: with 4 group users, the call ends once 3 distinct users have rejected.
        if (rejectUserList.size() >= (realTimeChatSession.getGroupUsers().size() - 1)) {
            ChatCallHelper.updateMsgFailState(realTimeChatSession.getInviteMsg());
            Toast.makeText(getContext(), UITools.getString("cancel_voice_conference"), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
