// Stand-in for the host chat app's shared Gson.
package com.google.gson.extension;

import com.google.gson.Gson;

public class GsonFactory {
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
