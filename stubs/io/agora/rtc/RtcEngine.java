// Stand-in for the Agora RTC SDK 2.x engine: no media; it keeps the mute, speaker, video and role settings,
// answers joinChannel with onJoinChannelSuccess from its own thread after a short delay and leaveChannel with
// onLeaveChannel. Remote users' events come only from tests calling the handler (getEventHandler()).
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RtcEngine {
    private static RtcEngine current;

    private final IRtcEngineEventHandler handler;
    private volatile String channel;
    private int clientRole;
    private boolean localAudioMuted;
    private boolean localVideoMuted;
    private boolean allRemoteAudioMuted;
    private final Map<Integer, Boolean> remoteAudioMuted = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> remoteVideoMuted = new ConcurrentHashMap<>();
    private boolean speakerphoneEnabled;
    private boolean videoEnabled;

    protected RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    /**
     * Ignores context and appId and never throws, unlike the SDK, which builds a native engine
     * from them.
     */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        current = new RtcEngine(handler);
        return current;
    }

    public static synchronized void destroy() {
        current = null;
    }

    /**
     * The engine made by create, or null after destroy.
     */
    public static synchronized RtcEngine current() {
        return current;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public IRtcEngineEventHandler getEventHandler() {
        return handler;
    }

    /**
     * A uid of 0 is echoed as 0 to onJoinChannelSuccess, whereas the SDK assigns a uid and reports
     * it.
     */
    public void joinChannel(String token, final String channelName, String optionalInfo, final int uid) {
        channel = channelName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                if (channelName != null && channelName.equals(channel))
                    handler.onJoinChannelSuccess(channelName, uid, 0);
            }
        }).start();
    }

    public void leaveChannel() {
        channel = null;
        // Fires at once on the caller's thread with empty stats; the SDK reports it later on its
        // own thread.
        handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
    }

    /**
     * The channel joined last, or null when none (or after leaveChannel).
     */
    public String getChannel() {
        return channel;
    }

    public void setClientRole(int role) {
        clientRole = role;
    }

    public void muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
    }

    public boolean isLocalAudioMuted() {
        return localAudioMuted;
    }

    public void muteLocalVideoStream(boolean muted) {
        localVideoMuted = muted;
    }

    public boolean isLocalVideoMuted() {
        return localVideoMuted;
    }

    public void muteAllRemoteAudioStreams(boolean muted) {
        allRemoteAudioMuted = muted;
        remoteAudioMuted.clear();
    }

    public void muteRemoteAudioStream(int uid, boolean muted) {
        remoteAudioMuted.put(uid, muted);
    }

    public boolean isRemoteAudioMuted(int uid) {
        Boolean muted = remoteAudioMuted.get(uid);
        return muted != null ? muted : allRemoteAudioMuted;
    }

    public void muteRemoteVideoStream(int uid, boolean muted) {
        remoteVideoMuted.put(uid, muted);
    }

    public boolean isRemoteVideoMuted(int uid) {
        Boolean muted = remoteVideoMuted.get(uid);
        return muted != null && muted;
    }

    public void setEnableSpeakerphone(boolean enabled) {
        speakerphoneEnabled = enabled;
    }

    public boolean isSpeakerphoneEnabled() {
        return speakerphoneEnabled;
    }

    public void enableVideo() {
        videoEnabled = true;
    }

    public void disableVideo() {
        videoEnabled = false;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    /**
     * Empty from here on: unlike in the SDK, none of these settings takes effect.
     */
    public void enableAudio() {
    }

    public void enableWebSdkInteroperability(boolean enabled) {
    }

    public void setChannelProfile(int profile) {
    }

    public void setLogFile(String filePath) {
    }

    public void enableDualStreamMode(boolean enabled) {
    }

    public void setAudioProfile(int profile, int scenario) {
    }

    public void adjustRecordingSignalVolume(int volume) {
    }

    public void adjustPlaybackSignalVolume(int volume) {
    }

    public void setVideoProfile(int profile, boolean swapWidthAndHeight) {
    }

    public void switchCamera() {
    }

    public void setupRemoteVideo(VideoCanvas canvas) {
    }

    public void setupLocalVideo(VideoCanvas canvas) {
    }
}
