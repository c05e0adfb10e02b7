// Stand-in for the host chat app's message client: builds outgoing messages.
package com.quaviro.sled.tcp.link;

import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.Date;
import java.util.UUID;

public class LinkMessageClient {

    /**
     * A new message from the logged-in user, with a fresh id and the current server time.
     */
    public static MsgModel createMsgModelStatic(String talkWithCompany, String talkWithId, String talkWithName,
                                                int talkWithType, int msgType, String contentJson) {
        DUserModel self = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        return new MsgModel(new DMessageModel(UUID.randomUUID().toString(), self.getUserId(), self.getName(), talkWithCompany,
                talkWithId, talkWithName, talkWithType, msgType, contentJson,
                new Date(MessageService.getClient().getCurrentServerTime())));
    }

    public static class MsgModel {
        private final DMessageModel model;

        MsgModel(DMessageModel model) {
            this.model = model;
        }

        public DMessageModel toDModel() {
            return model;
        }
    }
}
