// Stand-in for the host chat app's login record.
package com.quaviro.sled.authentication;

import com.quaviro.sled.model.DUserModel;

public class LoginInfo {
    private final DUserModel userModel;

    public LoginInfo(DUserModel userModel) {
        this.userModel = userModel;
    }

    public String getUserId() {
        return userModel.getUserId();
    }

    public DUserModel getUserModel() {
        return userModel;
    }
}
