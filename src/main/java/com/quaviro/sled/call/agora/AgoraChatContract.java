package com.quaviro.sled.call.agora;

import com.quaviro.sled.util.UITools;

/**
 * The plug-in's settings for the RTC engine. The app id is not held in code: it is the string
 * resource "agora_app_id" of the plug-in.
 */
public class AgoraChatContract {
    private static final AgoraChatContract instance = new AgoraChatContract();

    public static AgoraChatContract getInstance() {
        return instance;
    }

    public String getAppId() {
        return UITools.getString("agora_app_id");
    }
}
