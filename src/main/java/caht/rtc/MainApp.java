/*
 * Routes real-time call events that arrive through a RePlugin binder named "ChatRtcApi" into the
 * single current call session and the call screens. Each binder method looks up a message or
 * matches the given session id against the current session's invite through isCurrentSessionId. It
 * then updates that session and rebroadcasts the event with LocalBroadcastManager so the open call
 * screen can react. Shared state lives in statics:
 * RealTimeChatSessionAbstract.currentRealTimeChatSession, callSessionActivity (set by
 * attach/detach), and the single rejoin record kept by RtcSessionInfoModel. An accepted invite
 * opens the incoming-call screen, saves rejoin info, then blocks until that screen attaches and
 * the session exists, which is when isBusy and getCallState stop reporting idle.
 */
package caht.rtc;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.call.ChatCallContract;
import com.quaviro.sled.call.ChatCallHelper;
import com.quaviro.sled.call.ChatCallNotification;
import com.quaviro.sled.call.RealTimeChatSessionAbstract;
import com.quaviro.sled.call.RealTimeChatSessionFactory;
import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.call.video.ChatVideoActivity;
import com.quaviro.sled.call.voice.ChatVoiceActivity;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.RtcSessionInfoModel;
import com.quaviro.sled.model.message.VideoCallMessageContent;
import com.quaviro.sled.model.message.VoiceCallMessageContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.plugin.ChatRtcPlugin;
import com.quaviro.sled.plugin.SerializeUtil;
import com.quaviro.sled.plugin.aidl.ChatRtcApi;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.extension.GsonFactory;
import com.google.gson.reflect.TypeToken;
import com.qihoo360.replugin.RePlugin;

import java.util.ArrayList;
import java.util.List;

public class MainApp extends Application {

    /**
     * Assigned in onCreate and later handed to RealTimeChatSessionFactory by prepareSessionInit,
     * so it must not be read before the application has been created.
     */
    public static MainApp Instance;
    /**
     * The call screen now on show; only attachCallSessionActivity sets it and only
     * detachCallSessionActivity with the same instance clears it, while isBusy and
     * waitActivityRecover poll it.
     */
    public static Activity callSessionActivity;
    /**
     * Callbacks that cancel the ongoing-call notification when the session's current activity
     * resumes and show it when that activity pauses; onCreate only builds the object and stores it
     * here.
     */
    public Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the binder is registered, because prepareSessionInit reads MainApp.Instance
        // when a plugin call arrives.
        Instance = this;

        // Brings the running call screen back to the front; rejoin sends
        // ACTION_RESTART_CALL_ACTIVITY through Context.sendBroadcast, which is what this
        // registerReceiver registration hears.
        registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // With no session, or a session without a screen, the broadcast is ignored and no
                // activity is started.
                if(RealTimeChatSessionAbstract.currentRealTimeChatSession == null)
                    return;
                if(RealTimeChatSessionAbstract.currentRealTimeChatSession.getCurrentActivity() == null)
                    return;
                Activity activity = RealTimeChatSessionAbstract.currentRealTimeChatSession.getCurrentActivity();
                // Reuses the screen's own launch intent so the relaunched activity receives the
                // same extras it was first started with.
                Intent callIntent = activity.getIntent();
                // The receiver's context is not an activity, so startActivity needs NEW_TASK; the
                // flag is added to the activity's existing intent object.
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(callIntent);
                // The notification stands in for a hidden call screen, so it is removed once the
                // screen is relaunched.
                ChatCallNotification.getInstance().cancel(context);
            }
        }, new IntentFilter(ChatCallContract.ACTION_RESTART_CALL_ACTIVITY));

        // Most methods below drop events whose session id is not the current session's; the invite
        // methods instead decide whether to reject, hide, open a call screen or extend the running
        // call.
        RePlugin.registerPluginBinder("ChatRtcApi", new ChatRtcApi.Stub(){
            // Loads the invite by id, marks it missed when too old, parses the invited users, then
            // picks an outcome. A missing message, a bad users string or a content of the wrong
            // class throws into the catch-all at the end, which only prints the trace.
            @Override
            public void receiveVideoCallInvite(final String videoSessionId, String inviteMsgId) throws RemoteException {
                try {
                    DMessageModel msgModel = DMessageModel.getById(inviteMsgId);
                    long serverTime = MessageService.getClient().getCurrentServerTime();
                    long timeSend = msgModel.getSendTime().getTime();
                    // Age uses the server clock from MessageService rather than the device clock.
                    // Example: sent at 1,000,000 ms with server time now 1,070,000 gives 70,000
                    // ms, compared with CALL_TIMEOUT_TIME.
                    long inviteAge = serverTime - timeSend;
                    // invites older than a minute are treated as missed
                    if (inviteAge > ChatCallContract.CALL_TIMEOUT_TIME) {
                        // An expired invite is shown in the conversation in failed state, and no
                        // screen is opened and no reject is sent.
                        ChatCallHelper.updateMsgFailState(msgModel);
                        ChatCallHelper.setMsgVisible(msgModel, true);
                        return;
                    }

                    VideoCallMessageContent messageContent = (VideoCallMessageContent) msgModel.getMessageContent();
                    // The users string must be a JSON array of objects with string fields userId
                    // and userName; an empty string leaves the list empty, and a non-array value
                    // or missing key throws.
                    ArrayList<UserInfo> users = new ArrayList<UserInfo>();
                    if(!TextUtils.isEmpty(messageContent.getUsers())){
                        JsonElement jsonElement = new JsonParser().parse(messageContent.getUsers());
                        if(jsonElement != null){
                            JsonArray listArray = jsonElement.getAsJsonArray();
                            int len = listArray.size();
                            for (int i = 0; i < len; i++) {
                                JsonObject jo = listArray.get(i).getAsJsonObject();
                                String userId = jo.get("userId").getAsString();
                                String userName = jo.get("userName").getAsString();
                                UserInfo userInfo = new UserInfo(userId, userName);
                                users.add(userInfo);
                            }
                        }
                    }

                    // Talk-with type 1 skips the membership test below and always treats the
                    // invite as addressed to this user; after handling it the method returns.
                    if(msgModel.getTalkWithType() == 1){
                        ChatCallHelper.updateMsgBrief(msgModel, UITools.getString("inviting_you_to_join_video_conference"));
                        ChatCallHelper.setMsgVisible(msgModel, true);
                        // A ringing or off-hook phone call takes priority: the invite is marked
                        // failed, the notify sound plays and a reject message goes back to the
                        // sender.
                        if(isTelephonyCalling()){
                            ChatCallHelper.updateMsgFailState(msgModel);
                            ModuleApiManager.getMsgCenterApi().playNotifySoundAndVibrate();
                            ChatCallHelper.sendRejectMsg(msgModel);
                        }
                        else if (isBusy()) {
                            String nowSessionId = getSessionIdFromMsg(RealTimeChatSessionAbstract.
                                    currentRealTimeChatSession.getInviteMsg());
                            String thisSessionId = getSessionIdFromMsg(msgModel);
                            if(StringUtil.isEqualsNoCaseEmptyOrNull(nowSessionId, thisSessionId)){
                                ModuleApiManager.getMsgCenterApi().setMessageVisible(msgModel, false);
                            }
                            else{
                                ChatCallHelper.updateMsgFailState(msgModel);
                                ModuleApiManager.getMsgCenterApi().playNotifySoundAndVibrate();
                                ChatCallHelper.sendRejectMsg(msgModel);
                            }
                        } else{
                            // The group user list is serialized to a Base64 string so it travels
                            // as a plain string extra.
                            String groupUsersString = SerializeUtil.objectToBase64(ChatCallHelper.getGroupUsersFromInviteMsg(msgModel));
                            Intent intent = ChatRtcPlugin.createVideoCallReceiveIntent();
                            // Extras of this intent are read with the class loader RePlugin
                            // returns for the "chat_rtc" plugin.
                            intent.setExtrasClassLoader(RePlugin.fetchClassLoader("chat_rtc"));
                            intent.putExtra("inviteMsgId", inviteMsgId);
                            intent.putExtra("videoSessionId", videoSessionId);
                            intent.putExtra("groupUsers", groupUsersString);

                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Started from the application context through RePlugin, which is why
                            // NEW_TASK is added just above.
                            RePlugin.startActivity(BaseApplication.Instance, intent);

                            // Rejoin info is saved before waiting; waitStart then blocks this call
                            // for about five seconds at most, until getCallState leaves idle once
                            // the screen has attached and a session exists.
                            saveRtcSessionInfo(videoSessionId, msgModel);
                            waitStart();
                        }
                        return;
                    }

                    // Membership is decided by UserInfo equality, which compares the user id only.
                    // A user not in the list sends the invite to the added-participants path.
                    if(users.contains(new UserInfo(ModuleApiManager.getAuthApi().getLoginInfo().getUserId(),
                            ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName())))
                    {
                        // Same steps as the talk-with type 1 branch: show the conference text,
                        // reject during a phone call, hide or reject while busy, otherwise open
                        // the incoming screen.
                        ChatCallHelper.updateMsgBrief(msgModel, UITools.getString("inviting_you_to_join_video_conference"));
                        ChatCallHelper.setMsgVisible(msgModel, true);

                        if(isTelephonyCalling()){
                            ChatCallHelper.updateMsgFailState(msgModel);
                            ModuleApiManager.getMsgCenterApi().playNotifySoundAndVibrate();
                            ChatCallHelper.sendRejectMsg(msgModel);
                        }
                        else if (isBusy()) {
                            String nowSessionId = getSessionIdFromMsg(RealTimeChatSessionAbstract.
                                    currentRealTimeChatSession.getInviteMsg());
                            String thisSessionId = getSessionIdFromMsg(msgModel);
                            if(StringUtil.isEqualsNoCaseEmptyOrNull(nowSessionId, thisSessionId)){
                                ModuleApiManager.getMsgCenterApi().setMessageVisible(msgModel, false);
                            }
                            else{
                                ChatCallHelper.updateMsgFailState(msgModel);
                                ModuleApiManager.getMsgCenterApi().playNotifySoundAndVibrate();
                                ChatCallHelper.sendRejectMsg(msgModel);
                            }
                        } else{
                            String groupUsersString = SerializeUtil.objectToBase64(ChatCallHelper.getGroupUsersFromInviteMsg(msgModel));
                            Intent intent = ChatRtcPlugin.createVideoCallReceiveIntent();
                            intent.setExtrasClassLoader(RePlugin.fetchClassLoader("chat_rtc"));
                            intent.putExtra("inviteMsgId", inviteMsgId);
                            intent.putExtra("videoSessionId", videoSessionId);
                            intent.putExtra("groupUsers", groupUsersString);

                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            RePlugin.startActivity(BaseApplication.Instance, intent);

                            saveRtcSessionInfo(videoSessionId, msgModel);
                            waitStart();
                        }
                    }
                    else{
                        // A user outside the list means the invite adds other people to a call,
                        // which only matters for the current session; its user list grows before
                        // screens hear ACTION_CHAT_INVITE_OTHER_USERS.
                        if(!isCurrentSessionId(videoSessionId))
                            return;
                        RealTimeChatSessionAbstract.currentRealTimeChatSession.addUsers(users);
                        Intent intent = new Intent(ChatCallContract.ACTION_CHAT_INVITE_OTHER_USERS);
                        // The list goes in through the Serializable overload of putExtra.
                        intent.putExtra("users", users);
                        intent.putExtra("videoSessionId", videoSessionId);
                        LocalBroadcastManager.getInstance(MainApp.this).sendBroadcast(intent);
                    }
                }
                catch (Throwable e){
                    e.printStackTrace();
                }
            }

            // Rejoin info is cleared before the session check, so it is dropped even when this
            // device holds no matching session; the helper acts only when the logged-in user sent
            // the invite.
            @Override
            public void receiveVideoCallRepAgree(String videoSessionId, String msgId, String fromId, String videoUserId){
                handleClearRtcSessionInfoOnAgreeCtr(msgId, videoSessionId);
                if(!isCurrentSessionId(videoSessionId))
                    return;

                // videoUserId arrives as text; an empty or null value leaves acUserId null, while
                // "42" becomes 42.
                Integer acUserId = null;
                if(!TextUtils.isEmpty(videoUserId))
                    acUserId = Integer.parseInt(videoUserId);

                // The session records the agreeing user before the broadcast, so receivers that
                // read the session see the new state.
                RealTimeChatSessionAbstract.currentRealTimeChatSession.receiveUserAgreeMsg(fromId, acUserId);
                Intent intent = new Intent(ChatCallContract.ACTION_CHAT_CALL_REP);
                intent.putExtra("fromId", fromId);
                intent.putExtra("isAgree", true);
                intent.putExtra("videoSessionId", videoSessionId);
                LocalBroadcastManager.getInstance(MainApp.this).sendBroadcast(intent);
            }

            // A user still in CALLING moves to REJECT when they pressed reject and to TIMED_OUT
            // otherwise; a user in any other state keeps it, yet the reply broadcast is sent in
            // every case.
            @Override
            public void receiveVideoCallRepReject(String videoSessionId, String msgId, String fromId, boolean isUserClick) {
                if(!isCurrentSessionId(videoSessionId))
                    return;
                UserInfo userInfo = RealTimeChatSessionAbstract.currentRealTimeChatSession.getUserInfoByUserId(fromId);
                if(userInfo != null && userInfo.getState() == UserInfo.State.CALLING){
                    if(isUserClick)
                        RealTimeChatSessionAbstract.currentRealTimeChatSession.changeUserState(fromId, UserInfo.State.REJECT);
                    else
                        RealTimeChatSessionAbstract.currentRealTimeChatSession.changeUserState(fromId, UserInfo.State.TIMED_OUT);
                }
                Intent intent = new Intent(ChatCallContract.ACTION_CHAT_CALL_REP);
                intent.putExtra("fromId", fromId);
                intent.putExtra("isAgree", false);
                intent.putExtra("isUserClick", isUserClick);
                intent.putExtra("videoSessionId", videoSessionId);
                LocalBroadcastManager.getInstance(MainApp.this).sendBroadcast(intent);
            }

            // The session's mute flag is set first, then screens get
            // ACTION_CHAT_FORCE_MUTE_SOMEONE; the broadcast carries the user and flag but no
            // session id.
            @Override
            public void forceMuteSomeOne(String videoSessionId, String userId, boolean isMute) {
                if(!isCurrentSessionId(videoSessionId))
                    return;
                RealTimeChatSessionAbstract.currentRealTimeChatSession.setForceMute(userId, isMute);
                Intent intent = new Intent(ChatCallContract.ACTION_CHAT_FORCE_MUTE_SOMEONE);
                intent.putExtra("userId", userId);
                intent.putExtra("isMute", isMute);
                LocalBroadcastManager.getInstance(MainApp.this).sendBroadcast(intent);
            }

            @Override
            public void forceJustLookSomeOne(String videoSessionId, String userId, boolean isJustLook) {
                if(!isCurrentSessionId(videoSessionId))
                    return;
                // Turning just-look off clears the session's just-look user to null whatever
                // userId was passed.
                if(!isJustLook)
                    RealTimeChatSessionAbstract.currentRealTimeChatSession.setJustLookUser(null);
                else
                    RealTimeChatSessionAbstract.currentRealTimeChatSession.setJustLookUser(userId);
                Intent intent = new Intent(ChatCallContract.ACTION_CHAT_FORCE_JUST_LOOK_SOMEONE);
                intent.putExtra("userId", userId);
                intent.putExtra("isJustLook", isJustLook);
                LocalBroadcastManager.getInstance(MainApp.this).sendBroadcast(intent);
            }

            // An unknown message id ends the call here. When the departing user is the logged-in
            // user, rejoin info for the session is cleared before the session check, so it is
            // dropped even without a matching local session.
            @Override
            public void outRoom(String videoSessionId, String msgId, String userId){
                DMessageModel msgModel = DMessageModel.getById(msgId);
                if(msgModel == null)
                    return;

                if(StringUtil.isEqualsNoCaseEmptyOrNull(ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), userId)){
                    handleClearRtcSessionInfoOnEndCtr(msgModel, videoSessionId);
                }

                if(!isCurrentSessionId(videoSessionId))
                    return;
                RealTimeChatSessionAbstract.currentRealTimeChatSession.onOutRoom(userId);
            }

            // Forwards a camera change to the current session only; no broadcast is sent here.
            @Override
            public void setCameraOpen(String videoSessionId, String userId, boolean isOpen) {
                if(!isCurrentSessionId(videoSessionId))
                    return;
                RealTimeChatSessionAbstract.currentRealTimeChatSession.onCameraOpenChanged(userId, isOpen);
            }

            // Forwards a speaker change to the current session only; no broadcast is sent here.
            @Override
            public void setSpeakOpen(String videoSessionId, String userId, boolean isOpen) {
                if(!isCurrentSessionId(videoSessionId))
                    return;
                RealTimeChatSessionAbstract.currentRealTimeChatSession.onSpeakOpenChanged(userId, isOpen);
            }

            // The ending message's sender is read first and is the user passed to onUserEnd.
            // Rejoin info is cleared before the session check.
            @Override
            public void endSession(String videoSessionId, String msgId) {
                DMessageModel msgModel = DMessageModel.getById(msgId);
                if(msgModel == null)
                    return;
                String fromId = msgModel.getFromId();
                handleClearRtcSessionInfoOnEndCtr(msgModel, videoSessionId);
                if(!isCurrentSessionId(videoSessionId))
                    return;

                // Type 15 brings back the video screen and any other type the voice screen;
                // NEW_TASK is needed from the application context, and the screen is kept out of
                // recents.
                if(msgModel.getMsgType() == 15){
                    Intent intent = new Intent(MainApp.this, ChatVideoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                }
                else{
                    Intent intent = new Intent(MainApp.this, ChatVoiceActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                }

                // Blocks for about five seconds at most for the screen to attach; onUserEnd then
                // runs whether it attached or not.
                waitActivityRecover();

                RealTimeChatSessionAbstract.currentRealTimeChatSession.onUserEnd(fromId);
            }

            // Polls callSessionActivity once a second until it is set or five seconds pass.
            // Example: a screen attaching 2.3 s in is seen at the check near 3 s. An interrupt is
            // printed and polling goes on.
            protected void waitActivityRecover(){
                long deadline = System.currentTimeMillis() + 5 * 1000;
                while(callSessionActivity == null && System.currentTimeMillis() < deadline){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Follows the same steps as receiveVideoCallInvite, but casts the content to
            // VoiceCallMessageContent, uses the voice receive intent and the voice conference
            // text, and sets no extras class loader.
            @Override
            public void receiveVoiceCallInvite(String videoSessionId, String inviteMsgId) {
                try {
                    DMessageModel msgModel = DMessageModel.getById(inviteMsgId);
                    long serverTime = MessageService.getClient().getCurrentServerTime();
                    long timeSend = msgModel.getSendTime().getTime();
                    long inviteAge = serverTime - timeSend;
                    // invites older than a minute are treated as missed
                    if (inviteAge > ChatCallContract.CALL_TIMEOUT_TIME) {
                        ChatCallHelper.updateMsgFailState(msgModel);
                        ChatCallHelper.setMsgVisible(msgModel, true);
                        return;
                    }

                    VoiceCallMessageContent messageContent = (VoiceCallMessageContent) msgModel.getMessageContent();
                    ArrayList<UserInfo> users = new ArrayList<UserInfo>();
                    if(!TextUtils.isEmpty(messageContent.getUsers())){
                        JsonElement jsonElement = new JsonParser().parse(messageContent.getUsers());
                        if(jsonElement != null){
                            JsonArray listArray = jsonElement.getAsJsonArray();
                            int len = listArray.size();
                            for (int i = 0; i < len; i++) {
                                JsonObject jo = listArray.get(i).getAsJsonObject();
                                String userId = jo.get("userId").getAsString();
                                String userName = jo.get("userName").getAsString();
                                UserInfo userInfo = new UserInfo(userId, userName);
                                users.add(userInfo);
                            }
                        }
                    }

                    if(msgModel.getTalkWithType() == 1){
                        ChatCallHelper.updateMsgBrief(msgModel, UITools.getString("inviting_you_to_join_voice_conference"));
                        ChatCallHelper.setMsgVisible(msgModel, true);

                        if(isTelephonyCalling()){
                            ChatCallHelper.updateMsgFailState(msgModel);
                            ModuleApiManager.getMsgCenterApi().playNotifySoundAndVibrate();
                            ChatCallHelper.sendRejectMsg(msgModel);
                        }
                        else if (isBusy()) {
                            String nowSessionId = getSessionIdFromMsg(RealTimeChatSessionAbstract.
                                    currentRealTimeChatSession.getInviteMsg());
                            String thisSessionId = getSessionIdFromMsg(msgModel);
                            if(StringUtil.isEqualsNoCaseEmptyOrNull(nowSessionId, thisSessionId)){
                                // The voice path also marks the in-memory message invisible before
                                // asking the message center to hide it.
                                msgModel.setVisible(false);
                                ModuleApiManager.getMsgCenterApi().setMessageVisible(msgModel, false);
                            }
                            else{
                                ChatCallHelper.updateMsgFailState(msgModel);
                                ModuleApiManager.getMsgCenterApi().playNotifySoundAndVibrate();
                                ChatCallHelper.sendRejectMsg(msgModel);
                            }
                        } else{
                            String groupUsersString = SerializeUtil.objectToBase64(ChatCallHelper.getGroupUsersFromInviteMsg(msgModel));
                            Intent intent = ChatRtcPlugin.createVoiceCallReceiveIntent();
                            intent.putExtra("inviteMsgId", inviteMsgId);
                            intent.putExtra("videoSessionId", videoSessionId);
                            intent.putExtra("groupUsers", groupUsersString);

                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            RePlugin.startActivity(BaseApplication.Instance, intent);

                            saveRtcSessionInfo(videoSessionId, msgModel);
                            waitStart();
                        }
                        return;
                    }

                    if(users.contains(new UserInfo(ModuleApiManager.getAuthApi().getLoginInfo().getUserId(),
                            ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName())))
                    {
                        ChatCallHelper.updateMsgBrief(msgModel, UITools.getString("inviting_you_to_join_voice_conference"));
                        ChatCallHelper.setMsgVisible(msgModel, true);

                        if(isTelephonyCalling()){
                            ChatCallHelper.updateMsgFailState(msgModel);
                            ModuleApiManager.getMsgCenterApi().playNotifySoundAndVibrate();
                            ChatCallHelper.sendRejectMsg(msgModel);
                        }
                        else if (isBusy()) {
                            String nowSessionId = getSessionIdFromMsg(RealTimeChatSessionAbstract.
                                    currentRealTimeChatSession.getInviteMsg());
                            String thisSessionId = getSessionIdFromMsg(msgModel);
                            if(StringUtil.isEqualsNoCaseEmptyOrNull(nowSessionId, thisSessionId)){
                                msgModel.setVisible(false);
                                ModuleApiManager.getMsgCenterApi().setMessageVisible(msgModel, false);
                            }
                            else{
                                ChatCallHelper.updateMsgFailState(msgModel);
                                ModuleApiManager.getMsgCenterApi().playNotifySoundAndVibrate();
                                ChatCallHelper.sendRejectMsg(msgModel);
                            }
                        } else{
                            String groupUsersString = SerializeUtil.objectToBase64(ChatCallHelper.getGroupUsersFromInviteMsg(msgModel));
                            Intent intent = ChatRtcPlugin.createVoiceCallReceiveIntent();
                            intent.putExtra("inviteMsgId", inviteMsgId);
                            intent.putExtra("videoSessionId", videoSessionId);
                            intent.putExtra("groupUsers", groupUsersString);

                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            RePlugin.startActivity(BaseApplication.Instance, intent);

                            saveRtcSessionInfo(videoSessionId, msgModel);
                            waitStart();
                        }
                    }
                    else{
                        if(!isCurrentSessionId(videoSessionId))
                            return;
                        RealTimeChatSessionAbstract.currentRealTimeChatSession.addUsers(users);
                        Intent intent = new Intent(ChatCallContract.ACTION_CHAT_INVITE_OTHER_USERS);
                        intent.putExtra("users", users);
                        intent.putExtra("videoSessionId", videoSessionId);
                        LocalBroadcastManager.getInstance(MainApp.this).sendBroadcast(intent);
                    }
                }
                catch (Throwable e){
                    e.printStackTrace();
                }

            }

            // Same as the video agree reply: rejoin info is cleared first, then only the current
            // session records the agree and broadcasts it.
            @Override
            public void receiveVoiceCallRepAgree(String videoSessionId, String msgId, String fromId, String videoUserId) {
                handleClearRtcSessionInfoOnAgreeCtr(msgId, videoSessionId);
                if(!isCurrentSessionId(videoSessionId))
                    return;

                Integer acUserId = null;
                if(!TextUtils.isEmpty(videoUserId))
                    acUserId = Integer.parseInt(videoUserId);

                RealTimeChatSessionAbstract.currentRealTimeChatSession.receiveUserAgreeMsg(fromId, acUserId);
                Intent intent = new Intent(ChatCallContract.ACTION_CHAT_CALL_REP);
                intent.putExtra("fromId", fromId);
                intent.putExtra("isAgree", true);
                intent.putExtra("videoSessionId", videoSessionId);
                LocalBroadcastManager.getInstance(MainApp.this).sendBroadcast(intent);

            }

            // Same as the video reject reply: only users still CALLING change state, and the
            // broadcast is always sent for the current session.
            @Override
            public void receiveVoiceCallRepReject(String videoSessionId, String msgId, String fromId, boolean isUserClick) {
                if(!isCurrentSessionId(videoSessionId))
                    return;
                UserInfo userInfo = RealTimeChatSessionAbstract.currentRealTimeChatSession.getUserInfoByUserId(fromId);
                if(userInfo != null && userInfo.getState() == UserInfo.State.CALLING){
                    if(isUserClick)
                        RealTimeChatSessionAbstract.currentRealTimeChatSession.changeUserState(fromId, UserInfo.State.REJECT);
                    else
                        RealTimeChatSessionAbstract.currentRealTimeChatSession.changeUserState(fromId, UserInfo.State.TIMED_OUT);
                }
                Intent intent = new Intent(ChatCallContract.ACTION_CHAT_CALL_REP);
                intent.putExtra("fromId", fromId);
                intent.putExtra("isAgree", false);
                intent.putExtra("isUserClick", isUserClick);
                intent.putExtra("videoSessionId", videoSessionId);
                LocalBroadcastManager.getInstance(MainApp.this).sendBroadcast(intent);

            }

            // Reports idle unless a session exists and isBusy holds; otherwise the session's
            // CALLING state gives a calling value and any other state a talking value. waitStart
            // polls this method.
            @Override
            public int getCallState() {
                RealTimeChatSessionAbstract session = RealTimeChatSessionAbstract.currentRealTimeChatSession;
                if(session != null && MainApp.isBusy()){
                    // The local copy is checked, as another thread may set or clear the field.
                    // Message type 15 is reported as video and any other type as voice.
                    if(session.getState() == RealTimeChatSessionAbstract.State.CALLING){
                        if(session.getType() == 15)
                            return ChatRtcPlugin.STATE_VIDEO_CALLING;
                        return ChatRtcPlugin.STATE_VOICE_CALLING;
                    }

                    if(session.getType() == 15)
                        return ChatRtcPlugin.STATE_VIDEO_TALKING;
                    return ChatRtcPlugin.STATE_VOICE_TALKING;
                }
                return ChatRtcPlugin.STATE_IDLE;
            }

            // While busy, rejoining just restarts the running call screen through the broadcast
            // registered in onCreate and returns.
            @Override
            public void rejoin(String videoSessionId, String inviteMsgId) {
                if(MainApp.isBusy()){
                    Intent intent = new Intent(ChatCallContract.ACTION_RESTART_CALL_ACTIVITY);
                    sendBroadcast(intent);
                    return;
                }
                try{
                    DMessageModel msgModel = DMessageModel.getById(inviteMsgId);
                    Intent intent;
                    // Type 15 picks the video receive intent and any other type the voice one, as
                    // getSessionIdFromMsg does.
                    if(msgModel.getMsgType() == 15){
                        intent = ChatRtcPlugin.createVideoCallReceiveIntent();
                    }
                    else{
                        intent = ChatRtcPlugin.createVoiceCallReceiveIntent();
                    }
                    // The id comes from the loaded message; a missing message throws here and ends
                    // in the catch below.
                    intent.putExtra("inviteMsgId", msgModel.getMsgId());
                    intent.putExtra("videoSessionId", videoSessionId);
                    // isAgree true is the extra that sets this launch apart from a fresh invite.
                    intent.putExtra("isAgree", true);
                    String groupUsersString = SerializeUtil.objectToBase64(ChatCallHelper.getGroupUsersFromInviteMsg(msgModel));
                    intent.putExtra("groupUsers", groupUsersString);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    RePlugin.startActivity(BaseApplication.Instance, intent);
                }
                catch (Throwable e){
                    e.printStackTrace();
                    // Any failure prints the trace and posts a short toast.
                    BaseApplication.Instance.postToast("进入会议失败", Toast.LENGTH_SHORT);
                }

            }

            // Builds a new session for an outgoing call: parses the selected users from JSON,
            // turns them into UserInfo entries, adds the logged-in user, then initializes the
            // session and its room.
            @Override
            public void prepareSessionInit(String talkWithCompany, int talkWithType, String talkWithId,
                                           String talkWithName, String toUsersJsonString) {
                try {
                    // A JSON value of null yields a null list, so the loop below throws and the
                    // error is rethrown at the end.
                    List<SelectorModel> toUsers = GsonFactory.getGson().fromJson(toUsersJsonString, new TypeToken<List<SelectorModel>>(){}.getType());
                    RealTimeChatSessionAbstract session = RealTimeChatSessionFactory.createRealTimeChatSession(MainApp.Instance);
                    ArrayList<UserInfo> groupUsers = new ArrayList<UserInfo>();
                    for(SelectorModel toUser : toUsers){
                        groupUsers.add(new UserInfo(toUser.getId(), toUser.getName()));
                    }
                    DUserModel userModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
                    UserInfo selfUser = new UserInfo(userModel.getUserId(), userModel.getName());
                    selfUser.setSpeakOpen(true);
                    selfUser.setCameraOpen(true);
                    // The self entry starts with speaker and camera on and is added only when the
                    // selection lacks an equal UserInfo, so it appears once.
                    if(!groupUsers.contains(selfUser))
                        groupUsers.add(selfUser);
                    // init must come before initRoom, which works on the data that init sets.
                    session.init(talkWithCompany, talkWithType, talkWithId, talkWithName, groupUsers);
                    session.initRoom();
                } catch (Throwable e) {
                    // Unlike the other methods, failures are wrapped and rethrown to the plugin
                    // caller rather than printed.
                    throw new RuntimeException(e);
                }
            }

            // Releases the current session when there is one; with none the call does nothing.
            @Override
            public void prepareSessionRelease() {
                if(RealTimeChatSessionAbstract.currentRealTimeChatSession != null){
                    RealTimeChatSessionAbstract.currentRealTimeChatSession.release();
                }
            }

            // True only when a session exists, has an invite message, and that invite's session id
            // equals the argument.
            protected boolean isCurrentSessionId(String sessionId){
                if(RealTimeChatSessionAbstract.currentRealTimeChatSession == null)
                    return false;
                DMessageModel msgModel = RealTimeChatSessionAbstract.currentRealTimeChatSession.getInviteMsg();
                if(msgModel == null)
                    return false;
                // Exact, case-sensitive String.equals; a null sessionId throws instead of
                // returning false.
                return sessionId.equals(ChatCallHelper.getVideoSessionId(msgModel));
            }

            // Polls getCallState once a second until it leaves idle or about five seconds pass,
            // blocking the caller; an interrupt is printed and polling goes on.
            protected void waitStart() {
                long deadline = System.currentTimeMillis() + 5 * 1000;
                while(getCallState() == ChatRtcPlugin.STATE_IDLE && System.currentTimeMillis() < deadline){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Notification switching here is tied to the session's current activity; events for other
        // activities are ignored.
        activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // With no session there is no notification to cancel.
                if(RealTimeChatSessionAbstract.currentRealTimeChatSession == null)
                    return;
                if(activity == RealTimeChatSessionAbstract.currentRealTimeChatSession.getCurrentActivity()){
                    ChatCallNotification.getInstance().cancel(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // With no session there is nothing to show in a notification.
                if(RealTimeChatSessionAbstract.currentRealTimeChatSession == null)
                    return;
                if(activity == RealTimeChatSessionAbstract.currentRealTimeChatSession.getCurrentActivity()){
                    ChatCallNotification.getInstance().show(RealTimeChatSessionAbstract.currentRealTimeChatSession);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };
    }

    /**
     * Busy needs both an attached call screen and a current session; either alone counts as idle
     * for getCallState and the invite handlers.
     */
    public static boolean isBusy(){
        return callSessionActivity != null
                && RealTimeChatSessionAbstract.currentRealTimeChatSession != null;
    }

    /**
     * The screen is recorded even with no session; when a session exists it is also told which
     * activity is its current one.
     */
    public static void attachCallSessionActivity(Activity activity){
        callSessionActivity = activity;
        if(RealTimeChatSessionAbstract.currentRealTimeChatSession != null)
            RealTimeChatSessionAbstract.currentRealTimeChatSession.setCurrentActivity(activity);
    }

    /**
     * Clears only when the same instance detaches, so a newer screen attached before the old one
     * detaches stays recorded.
     */
    public static void detachCallSessionActivity(Activity activity){
        if(callSessionActivity == activity)
            callSessionActivity = null;
    }

    /**
     * True when the phone line is ringing or off-hook; getCallState is queried once per
     * comparison.
     */
    protected boolean isTelephonyCalling(){
        TelephonyManager telephonyManager=(TelephonyManager)BaseApplication.Instance.getSystemService(TELEPHONY_SERVICE);
        boolean isTelephonyCalling = false;
        // Idle is the only state that counts as not calling.
        if(TelephonyManager.CALL_STATE_OFFHOOK == telephonyManager.getCallState() || TelephonyManager.CALL_STATE_RINGING == telephonyManager.getCallState()){
            isTelephonyCalling = true;
        }
        return isTelephonyCalling;
    }

    /**
     * Type 15 reads the id from video content and any other type from voice content; content of
     * the other class throws ClassCastException.
     */
    public String getSessionIdFromMsg(DMessageModel msgModel){
        String sessionId;
        if(msgModel.getMsgType() == 15){
            VideoCallMessageContent messageContent = (VideoCallMessageContent) msgModel.getMessageContent();
            sessionId = messageContent.getVideoSessionId();
        }
        else{
            VoiceCallMessageContent messageContent = (VoiceCallMessageContent) msgModel.getMessageContent();
            sessionId = messageContent.getVideoSessionId();
        }
        return sessionId;
    }


    /**
     * Stores the invite as the one rejoinable session, replacing any earlier record, only for
     * talk-with types 2 or 4 and only when the conversation is known to ChatConversationManager.
     */
    private void saveRtcSessionInfo(String sessionId, DMessageModel msgModel){
        if(msgModel.getTalkWithType() != 2
                && msgModel.getTalkWithType() != 4)
            return;

        DChatConversationModel model = ChatConversationManager.getInstance().find(msgModel.getTalkWithId());
        if(model == null)
            return;

        RtcSessionInfoModel rtcSessionInfoModel = new RtcSessionInfoModel();
        rtcSessionInfoModel.setInviteMsgId(msgModel.getMsgId());
        rtcSessionInfoModel.setVideoSessionId(sessionId);
        RtcSessionInfoModel.setInTimeRtcSessionInfo(rtcSessionInfoModel);
    }

    /**
     * Clears the rejoin record when a session ends, but only for talk-with types 2 or 4 with a
     * known conversation, and only when the stored record matches: same session id, a stored
     * invite that still exists, the same conversation, and the same sender as the ending message.
     */
    public static void handleClearRtcSessionInfoOnEndCtr(DMessageModel msgModel, String videoSessionId){
        if(msgModel.getTalkWithType() != 2
                && msgModel.getTalkWithType() != 4)
            return;

        String talkWithId = msgModel.getTalkWithId();
        DChatConversationModel model = ChatConversationManager.getInstance().find(talkWithId);
        if(model == null)
            return;

        RtcSessionInfoModel rtcSessionInfoModel = RtcSessionInfoModel.getInTimeRtcSessionInfo();
        if(rtcSessionInfoModel == null)
            return;

        if(!StringUtil.isEqualsNoCaseEmptyOrNull(rtcSessionInfoModel.getVideoSessionId(), videoSessionId))
            return;

        DMessageModel inviteMsgModel = DMessageModel.getById(rtcSessionInfoModel.getInviteMsgId());
        if(inviteMsgModel == null)
            return;

        if(!StringUtil.isEqualsNoCaseEmptyOrNull(inviteMsgModel.getTalkWithId(), talkWithId))
            return;

        if(!StringUtil.isEqualsNoCaseEmptyOrNull(inviteMsgModel.getFromId(), msgModel.getFromId()))
            return;

        // The record is cleared before the local broadcast so listeners of
        // ACTION_RTC_SESSION_REJOIN_CHANGED read the cleared state.
        RtcSessionInfoModel.setInTimeRtcSessionInfo(null);
        Intent intent = new Intent(CommonStatic.ACTION_RTC_SESSION_REJOIN_CHANGED);
        BaseApplication.Instance.sendLocalBroadcast(intent);
    }

    /**
     * Clears the rejoin record once someone agrees, only when the logged-in user sent the invite,
     * the talk-with type is 2 or 4, the conversation is known and the stored session id matches;
     * no sender check is needed, since the invite is the user's own.
     */
    public static void handleClearRtcSessionInfoOnAgreeCtr(String inviteMsgId, String videoSessionId){
        DMessageModel msgModel = DMessageModel.getById(inviteMsgId);

        if(msgModel == null || !msgModel.getFromId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId()))
            return;

        if(msgModel.getTalkWithType() != 2
                && msgModel.getTalkWithType() != 4)
            return;

        String talkWithId = msgModel.getTalkWithId();
        DChatConversationModel model = ChatConversationManager.getInstance().find(talkWithId);
        if(model == null)
            return;

        RtcSessionInfoModel rtcSessionInfoModel = RtcSessionInfoModel.getInTimeRtcSessionInfo();
        if(rtcSessionInfoModel == null)
            return;

        if(!StringUtil.isEqualsNoCaseEmptyOrNull(rtcSessionInfoModel.getVideoSessionId(), videoSessionId))
            return;

        // Cleared before broadcasting, as in the end-of-session path, so listeners see no rejoin
        // record.
        RtcSessionInfoModel.setInTimeRtcSessionInfo(null);
        Intent intent = new Intent(CommonStatic.ACTION_RTC_SESSION_REJOIN_CHANGED);
        BaseApplication.Instance.sendLocalBroadcast(intent);
    }

}
