// Stand-in for the host chat app's module registry: login, message centre and contacts.
// Users and the logged-in user come from the settings file (util.HostSettings).
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.widget.ImageView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.util.HostSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleApiManager {
    private static final AuthApi authApi = new AuthApi();
    private static final MsgCenterApi msgCenterApi = new MsgCenterApi();
    private static final ContactApi contactApi = new ContactApi();

    public static AuthApi getAuthApi() {
        return authApi;
    }

    public static MsgCenterApi getMsgCenterApi() {
        return msgCenterApi;
    }

    public static ContactApi getContactApi() {
        return contactApi;
    }

    public static class AuthApi {
        private volatile String loginUserId;

        /**
         * @return the logged-in user (login(...), else the settings' "loginUserId"), or null when
         * that id is not among the settings' users
         */
        public LoginInfo getLoginInfo() {
            String userId = loginUserId != null ? loginUserId : HostSettings.get().get("loginUserId").getAsString();
            DUserModel user = contactApi.getUser(userId);
            return user == null ? null : new LoginInfo(user);
        }

        /**
         * Signs in as another user of the settings; null goes back to the settings' "loginUserId".
         */
        public void login(String userId) {
            loginUserId = userId;
        }
    }

    /**
     * Sent messages go to the outbox, which stands for the chat server.
     */
    public static class MsgCenterApi {
        private final List<DMessageModel> outbox = new CopyOnWriteArrayList<>();
        private int notifyCount;

        public void saveAndSendMessage(DMessageModel msg) {
            msg.save();
            outbox.add(DMessageModel.getById(msg.getMsgId()));
        }

        public void setMessageVisible(DMessageModel msg, boolean visible) {
            msg.setVisible(visible);
            msg.save();
        }

        public synchronized void playNotifySoundAndVibrate() {
            notifyCount++;
        }

        public void cancelMsgNtf(String talkWithId) {
            Log.d("MsgCenterApi", "cancelMsgNtf " + talkWithId);
        }

        /**
         * The sent messages as they were when sent, oldest first.
         */
        public List<DMessageModel> getOutbox() {
            return outbox;
        }

        public void clearOutbox() {
            outbox.clear();
        }

        public synchronized int getNotifyCount() {
            return notifyCount;
        }
    }

    public static class ContactApi implements IContactApi {

        /**
         * A plain colour per id stands for the avatar picture.
         */
        @Override
        public void setAvatar(ImageView imageView, int talkWithType, String id, String name) {
            float[] hsv = {(id.hashCode() & 0xffff) % 360, 0.5f, 0.8f};
            imageView.setImageDrawable(new ColorDrawable(Color.HSVToColor(hsv)));
        }

        @Override
        public void setSelfAvatar(ImageView imageView) {
            setAvatar(imageView, 1, authApi.getLoginInfo().getUserId(), null);
        }

        @Override
        public List<DUserModel> getUsersByIds(List<String> userIds) {
            List<DUserModel> users = new ArrayList<>();
            for (String userId : userIds) {
                DUserModel user = getUser(userId);
                if (user != null) {
                    users.add(user);
                }
            }
            return users;
        }

        @Override
        public Intent makeContactGroupUserMulitSelectorIntent(Activity activity, String groupId, SelectorParamContext paramContext,
                                                              OnMulitSelectedListener listener) {
            // The settings hold no group members, so every contact is offered.
            return ContactSelectorActivity.makeIntent(activity, paramContext, listener);
        }

        @Override
        public Intent makeContactOrganUserMulitSelectorIntent(Activity activity, String organId, SelectorParamContext paramContext,
                                                              OnMulitSelectedListener listener) {
            return ContactSelectorActivity.makeIntent(activity, paramContext, listener);
        }

        DUserModel getUser(String userId) {
            JsonObject entry = HostSettings.find("users", "userId", userId);
            return entry == null ? null : new DUserModel(userId, entry.get("name").getAsString());
        }

        List<DUserModel> getContacts() {
            List<DUserModel> users = new ArrayList<>();
            for (JsonElement element : HostSettings.get().getAsJsonArray("users")) {
                JsonObject entry = element.getAsJsonObject();
                users.add(new DUserModel(entry.get("userId").getAsString(), entry.get("name").getAsString()));
            }
            return users;
        }
    }
}
