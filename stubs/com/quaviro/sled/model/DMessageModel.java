// Stand-in for the host chat app's chat message entity, kept in an in-memory store by msgId.
package com.quaviro.sled.model;

import com.google.gson.extension.GsonFactory;
import com.quaviro.sled.model.message.CallMessageContent;
import com.quaviro.sled.model.message.VideoCallMessageContent;
import com.quaviro.sled.model.message.VoiceCallMessageContent;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store holds copies: a model changes the stored message only through save(), and
 * refresh() reads the stored one back.
 */
public class DMessageModel implements Serializable {
    private static final Map<String, DMessageModel> store = Collections.synchronizedMap(new HashMap<String, DMessageModel>());

    private String msgId;
    private String fromId;
    private String fromName;
    private String talkWithCompany;
    private String talkWithId;
    private String talkWithName;
    private int talkWithType;
    private int msgType;
    private String content;
    private Date sendTime;
    private String[] receiveUsers;
    private String localExtraInfo;
    private boolean countUnread = true;
    private boolean visible = true;
    private boolean played;
    private boolean read;

    private DMessageModel() {
    }

    public DMessageModel(String msgId, String fromId, String fromName, String talkWithCompany, String talkWithId,
                         String talkWithName, int talkWithType, int msgType, String content, Date sendTime) {
        this.msgId = msgId;
        this.fromId = fromId;
        this.fromName = fromName;
        this.talkWithCompany = talkWithCompany;
        this.talkWithId = talkWithId;
        this.talkWithName = talkWithName;
        this.talkWithType = talkWithType;
        this.msgType = msgType;
        this.content = content;
        this.sendTime = sendTime;
    }

    /**
     * @return a copy of the stored message, or null
     */
    public static DMessageModel getById(String msgId) {
        DMessageModel stored = store.get(msgId);
        return stored == null ? null : stored.copy();
    }

    public void save() {
        store.put(msgId, copy());
    }

    public void refresh() {
        DMessageModel stored = store.get(msgId);
        if (stored != null) {
            copyFrom(stored);
        }
    }

    private DMessageModel copy() {
        DMessageModel model = new DMessageModel();
        model.copyFrom(this);
        return model;
    }

    private void copyFrom(DMessageModel o) {
        msgId = o.msgId;
        fromId = o.fromId;
        fromName = o.fromName;
        talkWithCompany = o.talkWithCompany;
        talkWithId = o.talkWithId;
        talkWithName = o.talkWithName;
        talkWithType = o.talkWithType;
        msgType = o.msgType;
        content = o.content;
        sendTime = o.sendTime;
        receiveUsers = o.receiveUsers;
        localExtraInfo = o.localExtraInfo;
        countUnread = o.countUnread;
        visible = o.visible;
        played = o.played;
        read = o.read;
    }

    /**
     * @return VideoCallMessageContent for type 15, VoiceCallMessageContent for type 22, else null
     */
    public CallMessageContent getMessageContent() {
        if (msgType == 15) {
            return GsonFactory.getGson().fromJson(content, VideoCallMessageContent.class);
        }
        if (msgType == 22) {
            return GsonFactory.getGson().fromJson(content, VoiceCallMessageContent.class);
        }
        return null;
    }

    /**
     * @return the receive users as [{"user_id": id}, ...], or null when none were set
     */
    public JSONArray getReceiveUsers() {
        if (receiveUsers == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (String userId : receiveUsers) {
            array.put(new JSONObject(Collections.singletonMap("user_id", userId)));
        }
        return array;
    }

    public void setReceiveUsers(String[] userIds) {
        receiveUsers = userIds;
    }

    public JSONObject getLocalExtraInfo() throws JSONException {
        return localExtraInfo == null ? null : new JSONObject(localExtraInfo);
    }

    public void setLocalExtraInfo(JSONObject extraInfo) {
        localExtraInfo = extraInfo.toString();
    }

    public String getMsgId() {
        return msgId;
    }

    public String getFromId() {
        return fromId;
    }

    public String getFromName() {
        return fromName;
    }

    public String getTalkWithCompany() {
        return talkWithCompany;
    }

    public String getTalkWithId() {
        return talkWithId;
    }

    public String getTalkWithName() {
        return talkWithName;
    }

    public int getTalkWithType() {
        return talkWithType;
    }

    public int getMsgType() {
        return msgType;
    }

    /**
     * The content JSON as it was given.
     */
    public String getContent() {
        return content;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public boolean isCountUnread() {
        return countUnread;
    }

    public void setCountUnread(boolean countUnread) {
        this.countUnread = countUnread;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
