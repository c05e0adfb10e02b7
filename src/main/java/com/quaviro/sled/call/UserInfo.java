/*
 * Holds one call participant's identity and media flags, and compares instances by user id alone
 * so they work as keys in sets and maps. Whether the participant is the logged-in user decides the
 * starting state, the displayed name and whether it counts as online.
 */
package com.quaviro.sled.call;

import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UITools;

import java.io.Serializable;

public class UserInfo implements Serializable {

    protected String userId;
    protected String userName;
    protected Integer acUserId;
    protected boolean isForceMute;
    protected boolean isCameraOpen = false;
    protected boolean isSpeakOpen = false;
    protected State state;

    public UserInfo(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;

        // The logged-in user starts in TALKING; anyone else starts in CALLING until the state is
        // set.
        if (userId.equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
            state = State.TALKING;
        } else {
            state = State.CALLING;
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getAcUserId() {
        return acUserId;
    }

    public void setAcUserId(Integer acUserId) {
        this.acUserId = acUserId;
    }

    /**
     * Returns null when there is no login info; the logged-in user is shown with the "self_text"
     * string instead of a name.
     */
    public String getDisplayUserName() {
        LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
        if (loginInfo == null)
            return null;
        if (loginInfo.getUserId().equals(userId))
            return UITools.getString("self_text");
        return userName;
    }
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isForceMute() {
        return isForceMute;
    }

    public void setForceMute(boolean forceMute) {
        isForceMute = forceMute;
    }

    public boolean isCameraOpen() {
        return isCameraOpen;
    }

    public void setCameraOpen(boolean cameraOpen) {
        isCameraOpen = cameraOpen;
    }

    public boolean isSpeakOpen() {
        return isSpeakOpen;
    }

    public void setSpeakOpen(boolean speakOpen) {
        isSpeakOpen = speakOpen;
    }

    /**
     * Audio counts as on only when speaking is open and the participant is not force-muted, so
     * force mute overrides the participant's own setting.
     */
    public boolean isSpeakRealEnable() {
        return isSpeakOpen() && !isForceMute();
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isOnline() {
        // A participant counts as online once an acUserId has been set, and the logged-in user
        // always counts.
        return acUserId != null || userId.equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
    }

    @Override
    public boolean equals(Object obj) {
        // A String argument is compared with the user id, so a UserInfo equals its own id string;
        // hashCode uses the same id, which keeps the two consistent for UserInfo keys.
        if (obj instanceof UserInfo) {
            UserInfo other = (UserInfo) obj;
            return getUserId().equals(other.getUserId());
        } else if (obj instanceof String) {
            String other = (String) obj;
            return getUserId().equals(other);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return getUserId().hashCode();
    }

    public enum State {
        /**
         * The texts are looked up once, when the enum is first loaded, and keep the strings in
         * effect at that moment; OFFLINE and END use the same key, and TALKING uses a literal
         * instead of a lookup.
         */
        CALLING(UITools.getString("connecting")),
        TALKING("通话中"),
        REJECT(UITools.getString("busy")),
        OFFLINE(UITools.getString("_break")),
        END(UITools.getString("_break")),
        TIMED_OUT(UITools.getString("timed_out"));

        String text;

        State(String text) {

            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
