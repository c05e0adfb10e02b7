// Stand-in for the host chat app's conversation entity.
package com.quaviro.sled.model;

public class DChatConversationModel {
    private final String talkWithId;
    private final int talkWithType;
    private final String name;

    public DChatConversationModel(String talkWithId, int talkWithType, String name) {
        this.talkWithId = talkWithId;
        this.talkWithType = talkWithType;
        this.name = name;
    }

    public String getTalkWithId() {
        return talkWithId;
    }

    public int getTalkWithType() {
        return talkWithType;
    }

    public String getName() {
        return name;
    }
}
