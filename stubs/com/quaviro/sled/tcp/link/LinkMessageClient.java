// Stand-in for the host chat app's message client: builds outgoing messages.
package com.quaviro.sled.tcp.link;

import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.Date;
import java.util.UUID;

public class LinkMessageClient {

    public static MsgModel createMsgModelStatic(String talkWithCompany, String talkWithId, String talkWithName,
                                                int talkWithType, int msgType, String contentJson) {
        return new MsgModel(talkWithCompany, talkWithId, talkWithName, talkWithType, msgType, contentJson);
    }

    public static class MsgModel {
        private final String talkWithCompany;
        private final String talkWithId;
        private final String talkWithName;
        private final int talkWithType;
        private final int msgType;
        private final String content;

        MsgModel(String talkWithCompany, String talkWithId, String talkWithName, int talkWithType, int msgType, String content) {
            this.talkWithCompany = talkWithCompany;
            this.talkWithId = talkWithId;
            this.talkWithName = talkWithName;
            this.talkWithType = talkWithType;
            this.msgType = msgType;
            this.content = content;
        }

        /**
         * A new message from the logged-in user, with a fresh id and the current server time.
         */
        public DMessageModel toDModel() {
            DUserModel self = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
            return new DMessageModel(UUID.randomUUID().toString(), self.getUserId(), self.getName(), talkWithCompany,
                    talkWithId, talkWithName, talkWithType, msgType, content,
                    new Date(MessageService.getClient().getCurrentServerTime()));
        }
    }
}
