package com.quaviro.sled.plugin.aidl;

// The call plug-in's binder, registered by MainApp as "ChatRtcApi": the host hands it call
// messages and control commands.
interface ChatRtcApi {
    void receiveVideoCallInvite(String videoSessionId, String inviteMsgId);
    void receiveVideoCallRepAgree(String videoSessionId, String msgId, String fromId, String videoUserId);
    void receiveVideoCallRepReject(String videoSessionId, String msgId, String fromId, boolean isUserClick);
    void forceMuteSomeOne(String videoSessionId, String userId, boolean isMute);
    void forceJustLookSomeOne(String videoSessionId, String userId, boolean isJustLook);
    void outRoom(String videoSessionId, String msgId, String userId);
    void setCameraOpen(String videoSessionId, String userId, boolean isOpen);
    void setSpeakOpen(String videoSessionId, String userId, boolean isOpen);
    void endSession(String videoSessionId, String msgId);
    void receiveVoiceCallInvite(String videoSessionId, String inviteMsgId);
    void receiveVoiceCallRepAgree(String videoSessionId, String msgId, String fromId, String videoUserId);
    void receiveVoiceCallRepReject(String videoSessionId, String msgId, String fromId, boolean isUserClick);
    int getCallState();
    void rejoin(String videoSessionId, String inviteMsgId);
    void prepareSessionInit(String talkWithCompany, int talkWithType, String talkWithId, String talkWithName, String toUsersJsonString);
    void prepareSessionRelease();
}
