// Stand-in for the host chat app's user entity.
package com.quaviro.sled.model;

public class DUserModel {
    private final String userId;
    private final String name;

    public DUserModel(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }
}
