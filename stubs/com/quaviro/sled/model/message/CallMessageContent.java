// Stand-in for the host chat app's call message content, read by Gson from the message's JSON.
// "users" and "addedUsers" are JSON arrays written as strings.
package com.quaviro.sled.model.message;

public abstract class CallMessageContent {
    private String videoSessionId;
    private String users;
    private String addedUsers;

    public String getVideoSessionId() {
        return videoSessionId;
    }

    public String getUsers() {
        return users;
    }

    public String getAddedUsers() {
        return addedUsers;
    }
}
