// Stand-in for the host chat app's HTTP client factory: requests carry the logged-in user.
package com.quaviro.sled.httpclient;

import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;

import java.net.URLEncoder;

import okhttp3.OkHttpClient;

public class CMOkHttpClientFactory {
    private static final CMOkHttpClientFactory instance = new CMOkHttpClientFactory();

    public static CMOkHttpClientFactory getInstance() {
        return instance;
    }

    public OkHttpClient.Builder createOkHttpClientBuilder() {
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            // Read on each request, so a change of user applies to clients built before it.
            DUserModel user = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
            return chain.proceed(chain.request().newBuilder()
                    .header("X-User-Id", user.getUserId())
                    .header("X-User-Name", URLEncoder.encode(user.getName(), "UTF-8"))
                    .build());
        });
    }
}
