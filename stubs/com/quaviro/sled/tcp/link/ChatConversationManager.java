// Stand-in for the host chat app's conversation list, read from the settings' "conversations".
package com.quaviro.sled.tcp.link;

import com.google.gson.JsonObject;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.util.HostSettings;

public class ChatConversationManager {
    private static final ChatConversationManager instance = new ChatConversationManager();

    public static ChatConversationManager getInstance() {
        return instance;
    }

    public DChatConversationModel find(String talkWithId) {
        JsonObject entry = HostSettings.find("conversations", "talkWithId", talkWithId);
        if (entry == null) {
            return null;
        }
        return new DChatConversationModel(talkWithId, entry.get("talkWithType").getAsInt(), entry.get("name").getAsString());
    }

    // The stand-in has no conversation list screen, so there is nothing to reload.
    public void reloadUnreadCount(String talkWithId) {
    }

    public void reloadMsg(int talkWithType, String talkWithId) {
    }
}
