package com.quaviro.sled.call.service;

import java.util.List;

/**
 * A room as the room service returns it (the data of DataResult2), read by Gson.
 */
public class ServiceRoomInfo {

    private String roomId;
    private List<ServiceRoomUserInfo> participantsList;
    /**
     * The user everyone watches ("just look"); null when there is none.
     */
    private String speakerUserId;

    public String getRoomId() {
        return roomId;
    }

    public List<ServiceRoomUserInfo> getParticipantsList() {
        return participantsList;
    }

    public String getSpeakerUserId() {
        return speakerUserId;
    }

    public static class ServiceRoomUserInfo {
        private String userId;
        private String userName;
        /**
         * The RTC engine's uid, a numeric string.
         */
        private String uid;
        /**
         * Force-muted by the room.
         */
        private boolean silent;

        public String getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getUid() {
            return uid;
        }

        public boolean isSilent() {
            return silent;
        }
    }
}
