/*
 * Wraps the room REST service used for calls: a Retrofit interface whose base address is the RTC
 * URI from the server config, plus static helpers that build the JSON bodies. The client is built
 * when the class loads. init and getRoomInfo first make sure the URI is present, reloading the
 * remote config and rebuilding the client if it is empty, and return data directly. The other
 * helpers return cold Observables that send nothing until the caller subscribes. end subscribes by
 * itself and reports nothing back.
 */
package com.quaviro.sled.call.service;

import android.text.TextUtils;

import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.rx.EmptyNextAction;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.quaviro.sled.util.ServerConfigManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.extension.RxHelper;

public class RoomServiceApi {

    /**
     * Replaced each time initServiceApi runs, so callers should read it at call time and not keep
     * their own copy.
     */
    public static IRoomService Instance;

    static {
        initServiceApi();
    }

    public static void initServiceApi() {
        // Connect and read each time out after 15 seconds.
        Instance = RetrofitRequestClient.createRetrofitBuilder(ServerConfigManager.getServerConfigModel().getRtcUri())
                .client(
                        CMOkHttpClientFactory.getInstance().createOkHttpClientBuilder()
                                .connectTimeout(15, TimeUnit.SECONDS)
                                .readTimeout(15, TimeUnit.SECONDS)
                                .build()
                )
                .build()
                .create(IRoomService.class);
    }

    /**
     * An empty URI triggers a remote config load; if it is still empty a CustomException is
     * thrown, otherwise the client is rebuilt so requests go to the new address.
     */
    protected static void checkRtcUri() throws Throwable {
        if (!TextUtils.isEmpty(ServerConfigManager.getServerConfigModel().getRtcUri())) {
            return;
        }
        ServerConfigManager.loadRemote();
        if (TextUtils.isEmpty(ServerConfigManager.getServerConfigModel().getRtcUri())) {
            throw new CustomException("RtcUri不能为空!");
        }
        initServiceApi();
    }

    public static ServiceRoomInfo init(List<UserInfo> userInfos) throws Throwable {
        checkRtcUri();
        JsonArray users = new JsonArray();
        // The logged-in user is skipped, so the body lists only the other participants; invite
        // applies no such filter.
        for (UserInfo userInfo : userInfos) {
            if (userInfo.getUserId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
                continue;
            }
            JsonObject user = new JsonObject();
            user.addProperty("userId", userInfo.getUserId());
            user.addProperty("userName", userInfo.getUserName());
            users.add(user);
        }
        // Returns the data field of the DataResult2 that RxHelper.getNextFirstResult produces from
        // the request.
        return RxHelper.getNextFirstResult(Instance.init(users)).getData();
    }

    /**
     * Does not call checkRtcUri, so it relies on Instance having been built with a valid URI
     * earlier.
     */
    public static Observable<DataResult2<ServiceRoomInfo>> invite(String roomId, List<UserInfo> userInfos) {
        JsonArray users = new JsonArray();
        for (UserInfo userInfo : userInfos) {
            JsonObject user = new JsonObject();
            user.addProperty("userId", userInfo.getUserId());
            user.addProperty("userName", userInfo.getUserName());
            users.add(user);
        }
        return Instance.invite(roomId, users);
    }

    public static ServiceRoomInfo getRoomInfo(String roomId) throws Throwable {
        checkRtcUri();
        return RxHelper.getNextFirstResult(Instance.getRoomInfo(roomId)).getData();
    }

    public static Observable<DataResult2> setJustLookUser(String roomId, String userId) {
        return Instance.setJustLookUser(roomId, userId);
    }

    public static Observable<DataResult2> setCameraOpen(String roomId, String userId, boolean openCamera) {
        return Instance.setCameraOpen(roomId, userId, openCamera);
    }

    public static Observable<DataResult2> removeUser(String roomId, String userId) {
        return Instance.removeUser(roomId, userId);
    }

    public static Observable<DataResult2> setSilent(String roomId, String userId, boolean isSilent) {
        return Instance.setSilent(roomId, userId, isSilent);
    }

    /**
     * Runs on the IO scheduler and hands results and errors to EmptyNextAction and
     * EmptyThrowableAction instead of the caller, who learns nothing of the outcome.
     */
    public static void end(String roomId) {
        Instance.end(roomId)
                .subscribeOn(Schedulers.io())
                .subscribe(new EmptyNextAction(), new EmptyThrowableAction());
    }

    /**
     * Paths are relative to the RTC URI; roomId, userId and the flags go as query parameters, and
     * user lists go as a JSON array body.
     */
    public interface IRoomService {

        @POST("v1/init")
        Observable<DataResult2<ServiceRoomInfo>> init(@Body JsonArray userInfos);

        @POST("v1/member/invite")
        Observable<DataResult2<ServiceRoomInfo>> invite(@Query("roomId") String roomId, @Body JsonArray userInfos);

        @GET("v1/member/list")
        Observable<DataResult2<ServiceRoomInfo>> getRoomInfo(@Query("roomId") String roomId);

        @POST("v1/member/focus")
        Observable<DataResult2> setJustLookUser(@Query("roomId") String roomId, @Query("userId") String userId);

        @POST("v1/member/silent/set")
        Observable<DataResult2> setSilent(@Query("roomId") String roomId, @Query("userId") String userId, @Query("isSilent") boolean isSilent);

        @POST("v1/member/camera")
        Observable<DataResult2> setCameraOpen(@Query("roomId") String roomId, @Query("userId") String userId, @Query("openCamera") boolean openCamera);

        @POST("v1/member/remove")
        Observable<DataResult2> removeUser(@Query("roomId") String roomId, @Query("userId") String userId);

        @POST("v1/end")
        Observable<DataResult2> end(@Query("roomId") String roomId);

    }
}
