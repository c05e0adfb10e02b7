/*
 * Wraps one message and applies a chain of edits to it, ending in save or commit. The constructor
 * calls refresh on the message before any setter runs. Each setter changes the model in place and
 * returns the same updater. Four setters write keys into the local extra info JSON: playDuration,
 * playDurationString, desc and rejoinDisable. save only persists, while commit also reloads the
 * conversation's unread count and messages and sends two local broadcasts.
 */
package com.quaviro.sled.call;

import android.content.Intent;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.tcp.link.ChatConversationManager;

import java.util.Date;

import org.json.JSONObject;

public class MsgUpdater {
    protected DMessageModel msg;

    public static MsgUpdater create(DMessageModel msg){
        return new MsgUpdater(msg);
    }

    public MsgUpdater(DMessageModel msg){
        this.msg = msg;
        // Called once, before any setter changes the message.
        msg.refresh();
    }

    public MsgUpdater setPlayed(boolean played){
        msg.setPlayed(played);
        return this;
    }

    public MsgUpdater setSendTime(Date sendTime){
        msg.setSendTime(sendTime);
        return this;
    }

    public MsgUpdater setRead(boolean read){
        msg.setRead(read);
        return this;
    }

    /**
     * Starts from the existing extra info, or from an empty object, so keys already stored are
     * kept. A JSON failure is logged, and the chain continues without this change.
     */
    public MsgUpdater setPlayDuration(long playDuration){
        try {
            JSONObject extraInfo = msg.getLocalExtraInfo();
            if(extraInfo == null){
                extraInfo = new JSONObject();
            }
            extraInfo.put("playDuration", playDuration);
            msg.setLocalExtraInfo(extraInfo);
        } catch (Throwable e){
            e.printStackTrace();
        }
        return this;
    }

    public MsgUpdater setPlayDurationString(String playDurationString){
        try {
            JSONObject extraInfo = msg.getLocalExtraInfo();
            if(extraInfo == null){
                extraInfo = new JSONObject();
            }
            extraInfo.put("playDurationString", playDurationString);
            msg.setLocalExtraInfo(extraInfo);
        } catch (Throwable e){
            e.printStackTrace();
        }
        return this;
    }

    /**
     * The brief is stored under the desc key rather than a field of its own.
     */
    public MsgUpdater setBrief(String brief){
        try {
            JSONObject extraInfo = msg.getLocalExtraInfo();
            if(extraInfo == null){
                extraInfo = new JSONObject();
            }
            extraInfo.put("desc", brief);
            msg.setLocalExtraInfo(extraInfo);
        } catch (Throwable e){
            e.printStackTrace();
        }
        return this;
    }

    public MsgUpdater setRejoinDisable(boolean rejoinDisable){
        try {
            JSONObject extraInfo = msg.getLocalExtraInfo();
            if(extraInfo == null){
                extraInfo = new JSONObject();
            }
            extraInfo.put("rejoinDisable", rejoinDisable);
            msg.setLocalExtraInfo(extraInfo);
        } catch (Throwable e){
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Persists the message without any reload or broadcast.
     */
    public void save(){
        msg.save();
    }

    public void commit(){
        // Saving comes first, so the reloads and broadcasts that follow run after the change is
        // stored.
        save();
        ChatConversationManager.getInstance().reloadUnreadCount(msg.getTalkWithId());
        ChatConversationManager.getInstance().reloadMsg(msg.getTalkWithType(), msg.getTalkWithId());
        Intent refreshIntent = new Intent(CommonStatic.ACTION_REFRESH_ONE_MSG);
        // This broadcast carries only the msgId; the next one carries the updated message model
        // itself.
        refreshIntent.putExtra("msgId", msg.getMsgId());
        BaseApplication.Instance.sendLocalBroadcast(refreshIntent);

        Intent receiveMsgIntent = new Intent(CommonStatic.ACTION_RECEIVE_ONE_MSG);
        receiveMsgIntent.putExtra("msg", msg);
        BaseApplication.Instance.sendLocalBroadcast(receiveMsgIntent);
    }

}
