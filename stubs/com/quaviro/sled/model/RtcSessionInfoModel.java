// Stand-in for the host chat app's stored rejoinable call session (one at a time).
package com.quaviro.sled.model;

public class RtcSessionInfoModel {
    private static volatile RtcSessionInfoModel inTimeRtcSessionInfo;

    private String inviteMsgId;
    private String videoSessionId;

    public static RtcSessionInfoModel getInTimeRtcSessionInfo() {
        return inTimeRtcSessionInfo;
    }

    public static void setInTimeRtcSessionInfo(RtcSessionInfoModel model) {
        inTimeRtcSessionInfo = model;
    }

    public String getInviteMsgId() {
        return inviteMsgId;
    }

    public void setInviteMsgId(String inviteMsgId) {
        this.inviteMsgId = inviteMsgId;
    }

    public String getVideoSessionId() {
        return videoSessionId;
    }

    public void setVideoSessionId(String videoSessionId) {
        this.videoSessionId = videoSessionId;
    }
}
