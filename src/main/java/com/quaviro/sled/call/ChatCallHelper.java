/*
 * Static helpers for a call invitation message and its call session. They check the overlay
 * permission, build and send timeout, reject and finish control messages, and rewrite the
 * invitation's stored state through MsgUpdater. Each control message is created with
 * LinkMessageClient.createMsgModelStatic, kept out of unread counts, and passed to the message
 * center's saveAndSendMessage. Message type 15 is read as video content, and in most branches any
 * other type is read as voice content, so an invitation's content class must match its type. The
 * participant list is rebuilt from the invitation's two user lists, its receive users, the
 * logged-in user and the sender.
 */
package com.quaviro.sled.call;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.message.VideoCallMessageContent;
import com.quaviro.sled.model.message.VoiceCallMessageContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.PermissionUtil;
import com.quaviro.sled.util.UITools;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatCallHelper {
    /**
     * App-op code passed to checkOp when the overlay check cannot be made through Settings.
     */
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    /**
     * Returns whether the app may draw over other apps. On API 23 and later,
     * Settings.canDrawOverlays is called by reflection. If that step is skipped or throws, the
     * app-op check decides instead, and a result that cannot be determined counts as allowed.
     */
    public static boolean checkAlertWindowOp(Context context){
        Boolean result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Method canDrawOverlays = Settings.class.getDeclaredMethod("canDrawOverlays", Context.class);
                result = (Boolean)canDrawOverlays.invoke(null, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached below API 23 or after a reflective failure; checkOp itself returns true when it
        // cannot run the check.
        if(result == null){
            result = checkOp(context, OP_SYSTEM_ALERT_WINDOW);
        }
        return result == null ? true : result;
    }

    /**
     * Calls AppOpsManager.checkOp by reflection for this package under the current Binder calling
     * uid, and returns false only when the mode is not MODE_ALLOWED. Any failure in the reflective
     * call is logged and treated as allowed.
     */
    protected static boolean checkOp(Context context, int op) {
        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            Method method = AppOpsManager.class.getDeclaredMethod("checkOp", int.class, int.class, String.class);
            return AppOpsManager.MODE_ALLOWED == (int) method.invoke(manager, op, Binder.getCallingUid(), context.getPackageName());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 发送视频超时消息
     */
    public static void sendVideoCallTimeoutMsg(DMessageModel inviteMsg){
        // The cast expects video content. The timeout reuses the invitation's session id and sends
        // isUserClick false, where sendRejectMsg sends true.
        VideoCallMessageContent videoCallMessageContent = (VideoCallMessageContent)inviteMsg.getMessageContent();
        JsonObject content = new JsonObject();
        content.addProperty("cmd", 2);
        content.addProperty("videoSessionId", videoCallMessageContent.getVideoSessionId());
        content.addProperty("isUserClick", false);
        // The control message goes to the same conversation as the invitation, with type 15 and
        // the JSON text as its body.
        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(inviteMsg.getTalkWithCompany(),
                inviteMsg.getTalkWithId(), inviteMsg.getTalkWithName(), inviteMsg.getTalkWithType(),
                15, content.toString()).toDModel();
        // Set before saving and sending, so the control message never adds to the unread count.
        msgEntity.setCountUnread(false);
        ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);
        // After sending, the invitation itself is marked as failed to connect and committed, which
        // reloads the conversation and broadcasts the change.
        updateMsgFailState(inviteMsg);
    }

    /**
     * 发送语音超时消息
     */
    public static void sendVoiceCallTimeoutMsg(DMessageModel inviteMsg){
        // Same flow as the video timeout, except that the session id comes from voice content and
        // the message is sent with type 22.
        VoiceCallMessageContent voiceCallMessageContent = (VoiceCallMessageContent) inviteMsg.getMessageContent();
        JsonObject content = new JsonObject();
        content.addProperty("cmd", 2);
        content.addProperty("videoSessionId", voiceCallMessageContent.getVideoSessionId());
        content.addProperty("isUserClick", false);
        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(inviteMsg.getTalkWithCompany(),
                inviteMsg.getTalkWithId(), inviteMsg.getTalkWithName(), inviteMsg.getTalkWithType(),
                22, content.toString()).toDModel();
        msgEntity.setCountUnread(false);
        ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);
        updateMsgFailState(inviteMsg);
    }

    /**
     * 发送拒绝通话的消息
     */
    public static void sendRejectMsg(DMessageModel inviteMsg){
        // Works for both call types. A null id, which getVideoSessionId returns for any type other
        // than 15 and 22, ends the method without sending.
        String videoSessionId = getVideoSessionId(inviteMsg);
        if (videoSessionId == null) return;
        JsonObject content = new JsonObject();
        content.addProperty("cmd", 2);
        content.addProperty("videoSessionId", videoSessionId);
        // isUserClick is true here; the two timeout senders use false.
        content.addProperty("isUserClick", true);
        // Sent with the invitation's own type. Unlike the timeout senders, this method leaves the
        // invitation's stored state unchanged.
        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(inviteMsg.getTalkWithCompany(),
                inviteMsg.getTalkWithId(), inviteMsg.getTalkWithName(), inviteMsg.getTalkWithType(),
                inviteMsg.getMsgType(), content.toString()).toDModel();
        msgEntity.setCountUnread(false);
        ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);
    }

    /**
     * Stores the duration and its display text with save only, so no conversation reload or
     * broadcast follows. A zero duration is shown as one second: time 0 with "00:00" stores
     * "00:01", while time 5 with "00:05" stores "00:05".
     */
    public static void updateMsgPlayDuration(DMessageModel inviteMsg, long time, String timeString){
        String playDurationString = time == 0 ? "00:01" : timeString;
        MsgUpdater.create(inviteMsg)
                .setPlayDuration(time)
                .setPlayDurationString(playDurationString)
                .save();
    }

    /**
     * Marks the invitation read and commits it, which also reloads the conversation's unread
     * count.
     */
    public static void updateMsgReaded(DMessageModel inviteMsg){
        MsgUpdater.create(inviteMsg)
                .setRead(true)
                .commit();
    }

    /**
     * 更新消息成功状态
     * @param inviteMsg 通话请求的消息
     * @param time 通话时长
     * @param timeString 格式化后的时间时长
     */
    public static void updateMsgSuccessState(DMessageModel inviteMsg, long time, String timeString){
        String brief;
        // Type 15 picks the video duration label and any other type picks the voice label; each is
        // formatted with timeString.
        if(inviteMsg.getMsgType() == 15){
            brief = UITools.getString("video_call_duration__", timeString);
        } else {
            brief = UITools.getString("voice_call_duration__", timeString);
        }

        // The send time becomes the client's current server time, so the record carries the time
        // of this update instead of the invitation's original send time.
        MsgUpdater.create(inviteMsg)
                .setPlayDuration(time)
                .setBrief(brief)
                .setPlayed(true)
                .setSendTime(new Date(MessageService.getClient().getCurrentServerTime()))
                .commit();
    }

    /**
     * 更新消息失败状态
     */
    public static void updateMsgFailState(DMessageModel inviteMsg){
        // Type 15 gets the video failure text and any other type gets the voice text. The
        // invitation is also marked played.
        String brief = UITools.getString(inviteMsg.getMsgType() == 15 ? "video_failed_to_connect" : "voice_failed_to_connect");
        MsgUpdater.create(inviteMsg)
                .setBrief(brief)
                .setPlayed(true)
                .commit();
    }

    /**
     * 更新消息已在其他端同意状态
     */
    public static void updateMsgAgreeOnOtherDeviceState(DMessageModel inviteMsg){
        String brief;
        if(inviteMsg.getMsgType() == 15){
            brief = UITools.getString("video_conferencing_has_been_carried_out_in_other_devices");
        } else {
            brief = UITools.getString("voice_conferencing_has_been_carried_out_in_other_devices");
        }
        // rejoinDisable is written into local extra info together with the brief, and the
        // invitation is marked played.
        MsgUpdater.create(inviteMsg)
                .setBrief(brief)
                .setRejoinDisable(true)
                .setPlayed(true)
                .commit();
    }

    /**
     * 更新消息的描述
     * @param inviteMsg 通话请求消息
     * @param brief 描述
     */
    public static void updateMsgBrief(DMessageModel inviteMsg, String brief){
        // Replaces only the desc entry of local extra info, then commits.
        MsgUpdater.create(inviteMsg)
                .setBrief(brief)
                .commit();
    }

    public static void setMsgVisible(DMessageModel inviteMsg, boolean isVisible){
        // The flag is set on the in-memory model first, then passed with the same value to the
        // message center.
        inviteMsg.setVisible(isVisible);
        ModuleApiManager.getMsgCenterApi().setMessageVisible(inviteMsg, isVisible);
    }

    public static boolean checkVoiceEnable(){
        // Shows a short toast and returns false when voice permission is missing; the permission
        // is not requested here.
        if (!PermissionUtil.getInstance().checkVoicePermission()) {
            BaseApplication.Instance.postToast(ATCompileUtil.getString("record_fail_please_set_record_permission"), Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /**
     * 获取需要接收的用户列表
     * @param realTimeChatSession 通话会话
     * @param msg 消息对象
     */
    public static void setReceiveUsers(RealTimeChatSessionAbstract realTimeChatSession, DMessageModel msg){
        List<String> receiveUserIdList = new ArrayList<>();
        // Keeps every group member except the logged-in user and members whose state is END,
        // REJECT or TIMED_OUT. For members A in any other state, B in REJECT, and self, only A is
        // kept.
        for (UserInfo userInfo : realTimeChatSession.getGroupUsers()) {
            if(ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(userInfo.getUserId())) continue;
            if (userInfo.getState() == UserInfo.State.END || userInfo.getState() == UserInfo.State.REJECT || userInfo.getState() == UserInfo.State.TIMED_OUT){
                continue;
            }
            receiveUserIdList.add(userInfo.getUserId());
        }
        // Replaces the message's receive users with the collected ids; a group holding only the
        // logged-in user gives an empty array.
        msg.setReceiveUsers(receiveUserIdList.toArray(new String[0]));
    }

    public static void setAllReceiveUsers(RealTimeChatSessionAbstract realTimeChatSession, DMessageModel msg){
        List<String> receiveUserIdList = new ArrayList<>();
        for (UserInfo userInfo : realTimeChatSession.getGroupUsers()) {
            // Unlike setReceiveUsers, member state is ignored here and only the logged-in user is
            // left out.
            if(ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(userInfo.getUserId())) continue;
            receiveUserIdList.add(userInfo.getUserId());
        }
        msg.setReceiveUsers(receiveUserIdList.toArray(new String[0]));
    }

    /**
     * 从消息中获取所有用户
     */
    public static ArrayList<UserInfo> getGroupUsersFromInviteMsg(DMessageModel inviteMsg){
        // Builds the list in a fixed order: added users, then listed users, then the invitation's
        // receive users resolved through the contact API, then the logged-in user, then the sender
        // if absent. Each source skips users the list already contains, as judged by UserInfo
        // equality.
        ArrayList<UserInfo> groupUsers = new ArrayList<>();
        String usersString;
        String addedUsersString;
        if(inviteMsg.getMsgType() == 15){
            VideoCallMessageContent videoCallMessageContent = (VideoCallMessageContent)inviteMsg.getMessageContent();
            usersString =  videoCallMessageContent.getUsers();
            addedUsersString =  videoCallMessageContent.getAddedUsers();
        } else {
            VoiceCallMessageContent voiceCallMessageContent = (VoiceCallMessageContent)inviteMsg.getMessageContent();
            usersString =  voiceCallMessageContent.getUsers();
            addedUsersString =  voiceCallMessageContent.getAddedUsers();
        }

        UserInfo user;
        // Parsing of both user lists is unguarded, so malformed JSON in either list throws out of
        // this method.
        if(!TextUtils.isEmpty(addedUsersString)){
            final JsonArray users = new JsonParser().parse(addedUsersString).getAsJsonArray();
            final int len = users.size();
            for(int i = 0; i < len; i++) {
                final JsonObject jo = users.get(i).getAsJsonObject();
                String id = jo.get("userId").getAsString();
                String name = jo.get("userName").getAsString();
                // Entries in addedUsers also carry videoUserId, which becomes the acUserId, or
                // null when the JSON value is null.
                JsonElement videoUserIdElement = jo.get("videoUserId");
                Integer acUserId = null;
                if(!videoUserIdElement.isJsonNull()){
                    acUserId = videoUserIdElement.getAsInt();
                }
                user = new UserInfo(id, name);
                user.setAcUserId(acUserId);
                if(!groupUsers.contains(user)){
                    groupUsers.add(user);
                }
            }
        }
        if(!TextUtils.isEmpty(usersString)){
            // Entries in this list carry no acUserId; a user already taken from addedUsers keeps
            // that earlier entry.
            final JsonArray users = new JsonParser().parse(usersString).getAsJsonArray();
            final int len = users.size();
            for(int i = 0; i < len; i++) {
                final JsonObject jo = users.get(i).getAsJsonObject();
                String id = jo.get("userId").getAsString();
                String name = jo.get("userName").getAsString();
                user = new UserInfo(id, name);
                if(!groupUsers.contains(user)){
                    groupUsers.add(user);
                }
            }
        }
        // Only this step is guarded. A failure while reading or looking up receive users is
        // logged, and the list built so far is still used.
        try {
            List<String> userIds = new ArrayList<>();
            JSONArray receiveUsers = inviteMsg.getReceiveUsers();
            if(receiveUsers != null && receiveUsers.length() > 0){
                int len = receiveUsers.length();
                for(int i = 0; i < len; i++){
                    // Each receive-user entry must hold a user_id string.
                    userIds.add(receiveUsers.getJSONObject(i).getString("user_id"));
                }
                List<DUserModel> users = ModuleApiManager.getContactApi().getUsersByIds(userIds);
                List<UserInfo> userInfos = new ArrayList<>();
                for (DUserModel userModel : users) {
                    userInfos.add(new UserInfo(userModel.getUserId(), userModel.getName()));
                }
                for (UserInfo info : userInfos) {
                    if(!groupUsers.contains(info)){
                        groupUsers.add(info);
                    }
                }
            }
        } catch (Throwable e){
            e.printStackTrace();
        }
        DUserModel selfUserModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        UserInfo self = new UserInfo(selfUserModel.getUserId(), selfUserModel.getName());
        // Removing and then re-adding moves the logged-in user to the end, wherever it appeared
        // before. Sources giving [self, A] with sender A end as [A, self].
        groupUsers.remove(self);
        groupUsers.add(self);
        // The sender is appended only when the list does not already contain it.
        UserInfo fromUser = new UserInfo(inviteMsg.getFromId(), inviteMsg.getFromName());
        if(!groupUsers.contains(fromUser)){
            groupUsers.add(fromUser);
        }
        return groupUsers;
    }

    /**
     * 获取播放的时长
     */
    public static Long getPlayDuration(DMessageModel inviteMsg){
        // Returns the playDuration written by MsgUpdater.setPlayDuration. The result is 0 when
        // there is no local extra info, when the key falls back to the 0 default, or when reading
        // fails.
        Long result = 0L;
        try {
            JSONObject extraInfo = inviteMsg.getLocalExtraInfo();
            if(extraInfo != null){
                result = JsonUtil
                        .getLong(extraInfo, "playDuration", 0L);
            }
        } catch (Throwable e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 发送结束通话的消息
     * @param realTimeChatSession 会话
     */
    public static void sendFinishMsg(RealTimeChatSessionAbstract realTimeChatSession){
        JsonObject content = new JsonObject();
        if(realTimeChatSession.getType() == 15){
            content.addProperty("cmd", 10);
        } else {
            content.addProperty("cmd", 10);
        }

        // The session's room id is sent under the same videoSessionId key that the
        // invitation-based senders use.
        content.addProperty("videoSessionId", realTimeChatSession.getRoomId());
        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(realTimeChatSession.getTalkWithCompany(),
                realTimeChatSession.getTalkWithId(), realTimeChatSession.getTalkWithName(), realTimeChatSession.getTalkWithType(),
                realTimeChatSession.getType(), content.toString()).toDModel();
        msgEntity.setCountUnread(false);
        // Receivers are every member except the logged-in user, whatever their call state, so
        // members who ended, rejected or timed out also receive this message.
        setAllReceiveUsers(realTimeChatSession, msgEntity);
        ModuleApiManager.getMsgCenterApi().saveAndSendMessage(msgEntity);
    }

    /**
     * Returns the session id from video content for type 15, from voice content for type 22, and
     * null for any other type.
     */
    public static String getVideoSessionId(DMessageModel inviteMsg){
        String videoSessionId = null;
        if(inviteMsg.getMsgType() == 15){
            VideoCallMessageContent videoCallMessageContent = (VideoCallMessageContent) inviteMsg.getMessageContent();
            videoSessionId = videoCallMessageContent.getVideoSessionId();
        } else if(inviteMsg.getMsgType() == 22){
            VoiceCallMessageContent voiceCallMessageContent = (VoiceCallMessageContent) inviteMsg.getMessageContent();
            videoSessionId = voiceCallMessageContent.getVideoSessionId();
        }
        return videoSessionId;
    }

}
