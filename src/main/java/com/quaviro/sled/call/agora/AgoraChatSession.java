/*
 * Adapts the Agora RtcEngine to the app's real-time chat session base class. The constructor
 * builds one engine with local audio and video published muted, and setType picks audio-only or
 * video. initRoom and enterRoom block in joinChannel until the engine's join callback supplies a
 * uid or the session is released. Speak, camera, force-mute and video-binding calls check whether
 * the user is the logged-in user, then go either to local-stream calls or to per-uid remote-stream
 * calls. Engine callbacks map remote uids to UserInfo entries, post state changes and listener
 * calls to the UI handler, and broadcast camera changes; agoraVideoStates keeps each uid's last
 * video state for users whose uid arrives later.
 */
package com.quaviro.sled.call.agora;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.SurfaceView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import caht.rtc.MainApp;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.call.ChatCallContract;
import com.quaviro.sled.call.RealTimeChatSessionAbstract;
import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.call.service.ServiceRoomInfo;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.OObject;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AgoraChatSession extends RealTimeChatSessionAbstract {
    protected static final String TAG = "AgoraChatSession";
    /**
     * Off here; when true, login mutes local audio, setSelfSpeakOpen forces speaking off and
     * onUserJoined mutes all remote audio.
     */
    protected static boolean isDebug = false;
    protected AgoraChatContract agoraChatContract;
    protected RtcEngineEventHandlerImpl eventHandler;
    protected RtcEngine rtcEngine;
    protected boolean isFrontCamera = true;
    protected OObject<Integer> waitLoginObj = new OObject<>();
    /**
     * Holds the uid that onJoinChannelSuccess reports, with null meaning not joined yet. It is
     * also the monitor that joinChannel waits on and that the join callback and logout notify.
     */
    protected OObject<Integer> waitEnterRoomObj = new OObject<>();

    /**
     * Local uid passed to joinChannel and returned by getVideoUserId. bindServiceRoom sets it from
     * the logged-in user's UserInfo and logout clears it.
     */
    protected Integer currentAcUserId;
    /**
     * Last known video on/off per remote uid. onUserMuteVideo writes it on every call,
     * onUserEnableVideo writes it only for a uid not yet present, and setAcUserId reads it.
     */
    protected Map<Integer, Boolean> agoraVideoStates = new HashMap<>();

    /**
     * Uses the shared AgoraChatContract instance as the source of the app id.
     */
    public AgoraChatSession(Context context) throws Throwable {
        this(context, AgoraChatContract.getInstance());
    }

    /**
     * Any failure from RtcEngine.create or the engine setup calls propagates, so no half-built
     * session is returned.
     */
    public AgoraChatSession(Context context, AgoraChatContract agoraChatContract) throws Throwable {
        super();
        this.agoraChatContract = agoraChatContract;
        eventHandler = new RtcEngineEventHandlerImpl();
        // Local audio and video start muted. They are published only once the local user's speak
        // or camera state unmutes them (changeSpeakControl, setCameraControlEnable), and only the
        // audio is also gated by isSpeakRealEnable.
        rtcEngine = RtcEngine.create(context, agoraChatContract.getAppId(), eventHandler);
        rtcEngine.enableWebSdkInteroperability(true);
        rtcEngine.setChannelProfile(1);
        rtcEngine.setLogFile(DirectoryUtil.getSDCardDirectory() + File.separator + "/agora-rtc.log");
        rtcEngine.enableDualStreamMode(true);
        rtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
        rtcEngine.muteLocalAudioStream(true);
        rtcEngine.muteLocalVideoStream(true);
        rtcEngine.setAudioProfile(Constants.AudioProfile.getValue(Constants.AudioProfile.MUSIC_STANDARD_STEREO), 3);
        rtcEngine.adjustRecordingSignalVolume(400);
        rtcEngine.adjustPlaybackSignalVolume(400);
    }

    /**
     * enableAudio runs for every type. For example, setType(15) sets the video profile and then
     * enables video, while setType with any other value disables video, leaving an audio-only
     * call.
     */
    @Override
    public void setType(int type) {
        super.setType(type);
        rtcEngine.enableAudio();
        // type 15: video call
        if (type == 15) {
            rtcEngine.setVideoProfile(30, true);
            rtcEngine.enableVideo();
        } else {
            rtcEngine.disableVideo();
        }
    }

    /**
     * Order matters: logout still needs the engine to leave the channel and wake any waiter, and
     * only then is the engine destroyed. The rtcEngine field must not be used after this.
     */
    @Override
    public void release() {
        super.release();
        logout();
        RtcEngine.destroy();
        LogPrint.debug(TAG, "release");
    }

    /**
     * Reports true in every state; login does no engine work apart from the debug mute.
     */
    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public void login(String userId) throws CustomException {
        if (isDebug)
            rtcEngine.muteLocalAudioStream(true);
    }

    /**
     * Leaving the channel also drops the local uid and roomId. The notifyAll under the same
     * monitor wakes a thread blocked in joinChannel so it re-checks its loop condition.
     */
    @Override
    public void logout() {
        rtcEngine.leaveChannel();
        currentAcUserId = null;
        roomId = null;
        synchronized (waitEnterRoomObj) {
            waitEnterRoomObj.notifyAll();
        }
        LogPrint.debug(TAG, "logout");
    }

    /**
     * super.initRoom runs first, then joinChannel, which blocks the calling thread until the join
     * callback answers or the session is released.
     */
    @Override
    public void initRoom() throws Throwable {
        super.initRoom();
        joinChannel();
    }

    /**
     * The room id goes to the base class first because joinChannel reads the roomId field as the
     * channel name.
     */
    @Override
    public void enterRoom(String roomId) throws Throwable {
        super.enterRoom(roomId);
        joinChannel();
    }

    /**
     * Runs after the base class binds the room, then looks up the logged-in user by user id. That
     * user's uid becomes the uid used for later joins; if the lookup returns null, this line
     * throws.
     */
    @Override
    protected void bindServiceRoom(ServiceRoomInfo serviceRoom) throws Throwable {
        super.bindServiceRoom(serviceRoom);
        currentAcUserId = getUserInfoByUserId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId()).getAcUserId();
    }

    /**
     * Clearing the slot first makes a uid left over from an earlier join not count as success.
     * Each loop pass re-issues joinChannel with a null token, roomId as the channel, "OpenLive" as
     * extra info and currentAcUserId as the uid, then waits.
     */
    protected void joinChannel() {
        waitEnterRoomObj.set(null);
        while (waitEnterRoomObj.get() == null && !isReleased) {
            try {
                rtcEngine.joinChannel(null, roomId, "OpenLive", currentAcUserId);
                // Object.wait must be called while holding the monitor; the event handler takes
                // the same lock before setting the uid and notifying. The slot is checked under the
                // lock, so an answer or a release that came before the wait is not missed.
                synchronized (waitEnterRoomObj) {
                    if (waitEnterRoomObj.get() == null && !isReleased)
                        waitEnterRoomObj.wait();
                }
            } catch (Throwable throwable) {
                // Any throwable, including an interrupted wait, is only printed; the loop then
                // tries the join again unless a uid has arrived or the session is released.
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Takes the uids from groupUsers rather than asking the engine. For example, users with uids
     * 5, null and 9 give {5, 9}.
     */
    @Override
    public int[] getRoomOnlineUsers() {
        List<Integer> acIds = new ArrayList<>();
        for (UserInfo user : groupUsers) {
            if (user.getAcUserId() == null)
                continue;
            acIds.add(user.getAcUserId());
        }
        return toIntArray(acIds);
    }

    @Override
    public void setSpeakOpen(UserInfo user, boolean isEnable) {
        user.setSpeakOpen(isEnable);
        changeSpeakControl(user);
    }

    /**
     * In debug mode the request is replaced with false, so the local microphone stays muted
     * whatever the caller asks.
     */
    @Override
    public void setSelfSpeakOpen(boolean isEnable) {
        if (isDebug)
            isEnable = false;
        UserInfo self = getUserInfoByUserId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        setSpeakOpen(self, isEnable);
    }

    /**
     * Users without a uid are skipped, since every engine call here is keyed by uid.
     */
    protected void changeSpeakControl(UserInfo user) {
        if (user.getAcUserId() == null)
            return;
        // isSpeakRealEnable is read for the local branch only; the remote branch does not consult
        // it and always subscribes to that uid's audio.
        boolean isEnable = user.isSpeakRealEnable();
        if (user.getUserId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
            //本端
            rtcEngine.muteLocalAudioStream(!isEnable);
        } else {
            //音频订阅
            rtcEngine.muteRemoteAudioStream(user.getAcUserId(), false);
        }
    }

    @Override
    public void setCameraControlEnable(UserInfo user, boolean isEnable) {
        // The local user maps to publishing its own video. A remote user maps to subscribing to
        // that uid's video, once it has one. The flag is stored on the user after the engine call.
        if (user.getUserId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
            //本端
            rtcEngine.muteLocalVideoStream(!isEnable);
        } else if (user.getAcUserId() != null) {
            //视频订阅
            rtcEngine.muteRemoteVideoStream(user.getAcUserId(), !isEnable);
        }
        // The flag is stored even for a remote user who has no uid yet. setAcUserId may later
        // overwrite it from agoraVideoStates.
        user.setCameraOpen(isEnable);
    }

    @Override
    public void setSelfCameraControlEnable(boolean isEnable) {
        UserInfo self = getUserInfoByUserId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        setCameraControlEnable(self, isEnable);
    }

    /**
     * Reads the stored flag. setCameraControlEnable updates it, and so do the remote video
     * callbacks.
     */
    @Override
    public boolean isCameraControlEnable(UserInfo user) {
        return user.isCameraOpen();
    }

    @Override
    public boolean isSelfCameraControlEnable() {
        UserInfo self = getUserInfoByUserId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        return isCameraControlEnable(self);
    }

    @Override
    protected String getUserIdByAcId(int acUserId) {
        return null;
    }

    @Override
    public void bindUsersRelation() {

    }

    @Override
    public void onAttach(Context context) {

    }

    @Override
    public void onDetach() {

    }

    /**
     * Applies a video state seen before the uid was known. For example, onUserMuteVideo(42, false)
     * stores {42: true}; a later setAcUserId(user, 42) then sets user's camera open. A null uid
     * finds nothing in the HashMap and changes nothing.
     */
    @Override
    public void setAcUserId(UserInfo user, Integer acUserId) {
        super.setAcUserId(user, acUserId);
        Boolean videoState = agoraVideoStates.get(acUserId);
        if (videoState != null)
            user.setCameraOpen(videoState);
    }

    /**
     * The front/back flag is kept locally and never read from the engine. It starts true and flips
     * on every call.
     */
    @Override
    public void switchCamera() {
        rtcEngine.switchCamera();
        isFrontCamera = !isFrontCamera;
    }

    @Override
    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    /**
     * Reads the engine's current speakerphone state and sets the opposite, so nothing is tracked
     * locally; isAudioSpeakerMode asks the engine the same way.
     */
    @Override
    public void switchAudioPlayMode() {
        rtcEngine.setEnableSpeakerphone(!rtcEngine.isSpeakerphoneEnabled());
    }

    @Override
    public boolean isAudioSpeakerMode() {
        return rtcEngine.isSpeakerphoneEnabled();
    }

    /**
     * The local user's view goes to the local preview. Any other user's view is bound to that
     * user's uid in hidden mode, which scales the video to fill the view and crops the overflow.
     */
    @Override
    public void bindVideo(SurfaceView surfaceView, UserInfo user) {
        if (user.getUserId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
            bindSelfVideo(surfaceView);
        } else {
            rtcEngine.setupRemoteVideo(new VideoCanvas(
                    surfaceView, VideoCanvas.RENDER_MODE_HIDDEN, user.getAcUserId()
            ));
        }
    }

    @Override
    public void bindSelfVideo(SurfaceView surfaceView) {
        // The canvas carries the local user's uid, looked up through the logged-in user id.
        UserInfo self = getUserInfoByUserId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        rtcEngine.setupLocalVideo(new VideoCanvas(
                surfaceView, VideoCanvas.RENDER_MODE_HIDDEN, self.getAcUserId()
        ));
    }

    @Override
    public void unbindVideo(SurfaceView surfaceView) {
    }

    /**
     * Returns the local uid set in bindServiceRoom; it is null before binding and after logout.
     */
    @Override
    public Integer getVideoUserId() {
        return currentAcUserId;
    }

    /**
     * Views come from the engine's renderer factory, so they can be passed to bindVideo or
     * bindSelfVideo.
     */
    @Override
    public SurfaceView createVideoSurfaceView(Context context) {
        return RtcEngine.CreateRendererView(context);
    }

    /**
     * An unknown userId is ignored. Otherwise the flag is stored first, then changeSpeakControl
     * re-applies the engine mute from the user's isSpeakRealEnable.
     */
    @Override
    public void setForceMute(String userId, boolean isMute) {
        UserInfo user = getUserInfoByUserId(userId);
        if (user == null)
            return;
        user.setForceMute(isMute);
        changeSpeakControl(user);
    }

    @Override
    protected int getOfflineTimeoutSeconds() {
        return 20;
    }

    /**
     * Receives engine callbacks. User-state changes and listener notifications are posted to
     * BaseApplication.uiHandler instead of running on the callback thread; most other callbacks
     * only log.
     */
    protected class RtcEngineEventHandlerImpl extends IRtcEngineEventHandler {
        @Override
        public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {
            LogPrint.debug(TAG, String.format("onJoinChannelSuccess -> " +
                    "channel:%s ," +
                    "uid:%s ," +
                    "elapsed:%s", channel, uid, elapsed));
            super.onJoinChannelSuccess(channel, uid, elapsed);
            // Takes the same monitor as joinChannel, so setting the uid and notifying cannot fall
            // between that thread's check and its wait.
            synchronized (waitEnterRoomObj) {
                waitEnterRoomObj.set(uid);
                waitEnterRoomObj.notifyAll();
            }
        }

        @Override
        public void onWarning(int warn) {
            LogPrint.debug(TAG, String.format("onWarning -> warn:%s", warn));
        }

        @Override
        public void onError(int err) {
            LogPrint.debug(TAG, String.format("onError -> err:%s", err));
        }

        @Override
        public void onApiCallExecuted(int error, String api, String result) {
            LogPrint.debug(TAG, String.format("onApiCallExecuted -> " +
                    "error:%s ," +
                    "api:%s ," +
                    "result:%s", error, api, result));
        }

        @Override
        public void onCameraReady() {
            LogPrint.debug(TAG, "onCameraReady");
        }

        @Override
        public void onCameraFocusAreaChanged(Rect rect) {
            LogPrint.debug(TAG, String.format("onCameraFocusAreaChanged -> rect:%s", rect));
        }

        @Override
        public void onVideoStopped() {
            LogPrint.debug(TAG, "onVideoStopped");
        }

        @Override
        public void onAudioQuality(int uid, int quality, short delay, short lost) {
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            LogPrint.debug(TAG, String.format("onLeaveChannel -> stats:%s", stats));
        }

        @Override
        public void onRtcStats(RtcStats stats) {
        }

        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        }

        @Override
        public void onLastmileQuality(int quality) {
        }

        /**
         * Finds the joining uid's user, refreshing the service room once if the uid is unknown. A
         * uid that is still unknown is ignored.
         */
        @Override
        public void onUserJoined(final int uid, int elapsed) {
            LogPrint.debug(TAG, String.format("onUserJoined -> " +
                    "uid:%s ," +
                    "elapsed:%s", uid, elapsed));
            super.onUserJoined(uid, elapsed);

            if (isDebug) {
                rtcEngine.muteAllRemoteAudioStreams(true);
            }

            UserInfo user = getUserInfoByAcUserId(uid);
            if (user == null) {
                refreshServiceRoom();
                user = getUserInfoByAcUserId(uid);
            }
            if (user == null)
                return;
            LogPrint.debug(TAG, String.format("onUserJoined -> 用户%s已上线", user.getUserName()));
            final UserInfo finalUser = user;
            // The state change to TALKING and the "user is in room" notification run on the UI
            // thread. finalUser exists because the anonymous Runnable needs a final reference.
            BaseApplication.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    changeUserState(finalUser.getUserId(), UserInfo.State.TALKING);
                    for (IRealTimeChatSessionEventListener l : eventListeners)
                        l.onUserAtRoomMessage(finalUser, true);
                }
            });

            // Subscribes to this uid's audio right after the join is handled.
            rtcEngine.muteRemoteAudioStream(user.getAcUserId(), false);
        }

        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            LogPrint.debug(TAG, String.format("onRejoinChannelSuccess -> " +
                    "channel:%s ," +
                    "uid:%s ," +
                    "elapsed:%s", channel, uid, elapsed));
            // Paired with onConnectionLost, which calls onLossNetwork; a successful rejoin reports
            // that the network has recovered.
            AgoraChatSession.this.onRecoverNetwork();
        }

        @Override
        public void onUserOffline(final int acUserId, final int reason) {
            // Only quit and dropped departures are handled, and every other reason is ignored.
            // Dropped maps to OFFLINE and quit maps to END; listeners hear that the user left in
            // both cases.
            if (reason != Constants.USER_OFFLINE_QUIT && reason != Constants.USER_OFFLINE_DROPPED)
                return;
            LogPrint.debug(TAG, String.format("onUserOffline -> uid:%s ,reason:%s", acUserId, reason));
            final UserInfo user = getUserInfoByAcUserId(acUserId);
            if (user == null)
                return;
            LogPrint.debug(TAG, String.format("onUserOffline -> 用户%s已离线", user.getUserName()));
            BaseApplication.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (reason == Constants.USER_OFFLINE_DROPPED)
                        changeUserState(user.getUserId(), UserInfo.State.OFFLINE);
                    else {
                        changeUserState(user.getUserId(), UserInfo.State.END);
                    }
                    for (IRealTimeChatSessionEventListener l : eventListeners) {
                        l.onUserAtRoomMessage(user, false);
                    }
                }
            });
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            LogPrint.debug(TAG, String.format("onUserMuteAudio -> uid:%s ,muted:%s", uid, muted));
        }

        /**
         * Video state is cached before the lookup, so a uid that has no user yet keeps the state
         * for setAcUserId. For an unknown uid with video turned off, only the cache changes.
         */
        @Override
        public void onUserMuteVideo(int acUserId, final boolean muted) {
            LogPrint.debug(TAG, String.format("onUserMuteVideo -> uid:%s ,muted:%s", acUserId, muted));
            agoraVideoStates.put(acUserId, !muted);
            UserInfo user = getUserInfoByAcUserId(acUserId);
            // An unknown uid that turns video on gets a placeholder user: the id is "agora_" plus
            // a random UUID, the name is empty, and the state is TALKING. Listeners are told it
            // entered.
            if (user == null && !muted) {
                user = new UserInfo("agora_" + UUID.randomUUID().toString(), "");
                user.setAcUserId(acUserId);
                user.setState(UserInfo.State.TALKING);
                addUser(user);
                final UserInfo placeholderUser = user;
                BaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (IRealTimeChatSessionEventListener l : eventListeners) {
                            l.onUserAtRoomMessage(placeholderUser, true);
                        }
                    }
                });
            }
            if (user == null)
                return;
            // Placeholders are recognised by the "agora_" prefix. When their video turns off they
            // are removed and announced as gone, so uid 77 appears with its video and disappears
            // when the video stops.
            if (muted && user.getUserId().startsWith("agora_")) {
                removeUser(user.getUserId());
                final UserInfo finalUser = user;
                BaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (IRealTimeChatSessionEventListener l : eventListeners) {
                            l.onUserAtRoomMessage(finalUser, false);
                        }
                    }
                });
            }
            // The camera flag and the broadcast are still sent for a placeholder that was just
            // removed, so receivers see isOpen false for its id. The broadcast is sent on the
            // callback thread, not posted to the UI thread.
            user.setCameraOpen(!muted);
            Intent intent = new Intent(ChatCallContract.ACTION_CHAT_CHANGE_CAMERA_OPEN);
            intent.putExtra("userId", user.getUserId());
            intent.putExtra("isOpen", !muted);
            LocalBroadcastManager.getInstance(MainApp.Instance).sendBroadcast(intent);
        }

        /**
         * Acts only on the first video report for a uid. Once either callback has cached a state,
         * this returns at once; for example, after onUserMuteVideo(42, true), a later
         * onUserEnableVideo(42, true) changes nothing.
         */
        @Override
        public void onUserEnableVideo(int acUserId, final boolean enabled) {
            LogPrint.debug(TAG, String.format("onUserEnableVideo -> uid:%s ,enabled:%s", acUserId, enabled));
            if (agoraVideoStates.containsKey(acUserId))
                return;
            agoraVideoStates.put(acUserId, enabled);
            UserInfo user = getUserInfoByAcUserId(acUserId);
            // Creates the same kind of placeholder as onUserMuteVideo does. Unlike that callback,
            // this one never removes a placeholder when video is disabled.
            if (user == null && enabled) {
                user = new UserInfo("agora_" + UUID.randomUUID().toString(), "");
                user.setAcUserId(acUserId);
                user.setState(UserInfo.State.TALKING);
                addUser(user);
                final UserInfo placeholderUser = user;
                BaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (IRealTimeChatSessionEventListener l : eventListeners) {
                            l.onUserAtRoomMessage(placeholderUser, true);
                        }
                    }
                });
            }
            if (user == null)
                return;
            user.setCameraOpen(enabled);
            Intent intent = new Intent(ChatCallContract.ACTION_CHAT_CHANGE_CAMERA_OPEN);
            intent.putExtra("userId", user.getUserId());
            intent.putExtra("isOpen", enabled);
            LocalBroadcastManager.getInstance(MainApp.Instance).sendBroadcast(intent);
        }

        @Override
        public void onUserEnableLocalVideo(int uid, boolean enabled) {
            LogPrint.debug(TAG, String.format("onUserEnableLocalVideo -> uid:%s ,enabled:%s", uid, enabled));
        }

        @Deprecated
        @Override
        public void onLocalVideoStat(int sentBitrate, int sentFrameRate) {
            LogPrint.debug(TAG, String.format("onLocalVideoStat -> sentBitrate:%s ,sentFrameRate:%s", sentBitrate, sentFrameRate));
        }

        @Deprecated
        @Override
        public void onRemoteVideoStat(int uid, int delay, int receivedBitrate, int receivedFrameRate) {
            LogPrint.debug(TAG, String.format("onRemoteVideoStat -> uid:%s ,delay:%s ," +
                    "receivedBitrate:%s ,receivedFrameRate:%s", uid, delay, receivedBitrate, receivedFrameRate));
        }

        @Override
        public void onRemoteVideoStats(RemoteVideoStats stats) {
        }

        @Override
        public void onLocalVideoStats(LocalVideoStats stats) {
        }

        @Override
        public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
            LogPrint.debug(TAG, String.format("onFirstRemoteVideoFrame -> " +
                    "uid:%s ," +
                    "width:%s ," +
                    "height:%s ," +
                    "elapsed:%s", uid, width, height, elapsed));
        }

        @Override
        public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
            LogPrint.debug(TAG, String.format("onFirstLocalVideoFrame -> " +
                    "width:%s ," +
                    "height:%s ," +
                    "elapsed:%s", width, height, elapsed));
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            LogPrint.debug(TAG, String.format("onFirstRemoteVideoDecoded -> " +
                    "uid:%s ," +
                    "width:%s ," +
                    "height:%s ," +
                    "elapsed:%s", uid, width, height, elapsed));
        }

        @Override
        public void onVideoSizeChanged(int uid, int width, int height, int rotation) {
            LogPrint.debug(TAG, String.format("onVideoSizeChanged -> " +
                    "uid:%s ," +
                    "width:%s ," +
                    "height:%s ," +
                    "elapsed:%s", uid, width, height, rotation));
        }

        @Override
        public void onConnectionLost() {
            LogPrint.debug(TAG, "onConnectionLost");
            // Lets the base class handle the loss of the network; recovery arrives through
            // onRejoinChannelSuccess.
            AgoraChatSession.this.onLossNetwork();
        }

        @Override
        public void onConnectionInterrupted() {
            LogPrint.debug(TAG, "onConnectionInterrupted");
        }

        @Override
        public void onConnectionBanned() {
            LogPrint.debug(TAG, "onConnectionBanned");
        }

        public void onRefreshRecordingServiceStatus(int status) {
            LogPrint.debug(TAG, String.format("onRefreshRecordingServiceStatus -> status:%s", status));
        }

        @Override
        public void onStreamMessage(int uid, int streamId, byte[] data) {
            // Formatting the byte[] with %s logs the array's type and hash, not its contents.
            LogPrint.debug(TAG, String.format("onStreamMessage -> " +
                    "uid:%s ," +
                    "streamId:%s ," +
                    "data:%s", uid, streamId, data));
        }

        @Override
        public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached) {
            LogPrint.debug(TAG, String.format("onStreamMessageError -> " +
                    "uid:%s ," +
                    "streamId:%s ," +
                    "error:%s ," +
                    "missed:%s ," +
                    "cached:%s", uid, streamId, error, missed, cached));
        }

        @Override
        public void onMediaEngineLoadSuccess() {
            LogPrint.debug(TAG, "onMediaEngineLoadSuccess");
        }

        @Override
        public void onMediaEngineStartCallSuccess() {
            LogPrint.debug(TAG, "onMediaEngineStartCallSuccess");
        }

        @Override
        public void onAudioMixingFinished() {
            LogPrint.debug(TAG, "onAudioMixingFinished");
        }

        @Override
        public void onRequestToken() {
            LogPrint.debug(TAG, "onRequestToken");
        }

        @Override
        public void onAudioRouteChanged(int routing) {
            LogPrint.debug(TAG, String.format("onAudioRouteChanged -> routing:%s", routing));
        }

        @Override
        public void onFirstLocalAudioFrame(int elapsed) {
            LogPrint.debug(TAG, String.format("onFirstLocalAudioFrame -> elapsed:%s", elapsed));
        }

        @Override
        public void onFirstRemoteAudioFrame(int uid, int elapsed) {
            LogPrint.debug(TAG, String.format("onFirstRemoteAudioFrame -> " +
                    "uid:%s ," +
                    "elapsed:%s", uid, elapsed));
        }

        @Override
        public void onActiveSpeaker(int uid) {
            LogPrint.debug(TAG, String.format("onActiveSpeaker -> uid:%s", uid));
        }

        @Override
        public void onAudioEffectFinished(int soundId) {
            LogPrint.debug(TAG, String.format("onAudioEffectFinished -> soundId:%s", soundId));
        }

        @Override
        public void onClientRoleChanged(int oldRole, int newRole) {
            LogPrint.debug(TAG, String.format("onClientRoleChanged -> " +
                    "oldRole:%s ," +
                    "newRole:%s", oldRole, newRole));
        }

        @Override
        public void onStreamPublished(String url, int error) {
            LogPrint.debug(TAG, String.format("onStreamPublished -> " +
                    "url:%s ," +
                    "error:%s", url, error));
        }

        @Override
        public void onStreamUnpublished(String url) {
            LogPrint.debug(TAG, String.format("onStreamUnpublished -> url:%s", url));
        }

        @Override
        public void onTranscodingUpdated() {
            LogPrint.debug(TAG, "onTranscodingUpdated");
        }

        public void publishingRequestReceived(int uid) {
            LogPrint.debug(TAG, String.format("publishingRequestReceived -> uid:%s", uid));
        }

        public void publishingRequestAnswered(int ownerUid, boolean accepted, int error) {
            LogPrint.debug(TAG, String.format("publishingRequestAnswered -> " +
                    "ownerUid:%s ," +
                    "accepted:%s ," +
                    "error:%s", ownerUid, accepted, error));
        }

        public void unpublishingRequestReceived(int ownerUid) {
            LogPrint.debug(TAG, String.format("unpublishingRequestReceived -> ownerUid:%s", ownerUid));
        }

        @Override
        public void onStreamInjectedStatus(String url, int uid, int status) {
            LogPrint.debug(TAG, String.format("onStreamInjectedStatus -> " +
                    "url:%s ," +
                    "uid:%s ," +
                    "status:%s", url, uid, status));
        }
    }

    /**
     * Unboxes each element, so a null element would throw; getRoomOnlineUsers filters out null
     * uids first. An empty list gives an empty array, and [5, 9] gives {5, 9}.
     */
    protected int[] toIntArray(List<Integer> list) {
        int[] ret = new int[list.size()];
        int i = 0;
        for (Integer e : list) ret[i++] = e;
        return ret;
    }
}
