// Stand-in for the host chat app's contacts module interface.
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.model.DUserModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public interface IContactApi {

    void setAvatar(ImageView imageView, int talkWithType, String id, String name);

    void setSelfAvatar(ImageView imageView);

    List<DUserModel> getUsersByIds(List<String> userIds);

    Intent makeContactGroupUserMulitSelectorIntent(Activity activity, String groupId, SelectorParamContext paramContext,
                                                   OnMulitSelectedListener listener);

    Intent makeContactOrganUserMulitSelectorIntent(Activity activity, String organId, SelectorParamContext paramContext,
                                                   OnMulitSelectedListener listener);

    class SelectorParamContext implements Serializable {
        String title;
        int dataType;
        ArrayList<String> userFixSelectedList = new ArrayList<>();
        boolean onlySelfEnterpriseUser;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setDataType(int dataType) {
            this.dataType = dataType;
        }

        public void setUserFixSelectedList(ArrayList<String> userFixSelectedList) {
            this.userFixSelectedList = userFixSelectedList;
        }

        public void setOnlySelfEnterpriseUser(boolean onlySelfEnterpriseUser) {
            this.onlySelfEnterpriseUser = onlySelfEnterpriseUser;
        }
    }

    interface OnMulitSelectedListener {
        /**
         * @return true when the listener closes the selector itself
         */
        boolean onSelected(Activity selectorActivity, MulitSelectedResultContext resultContext);
    }

    class MulitSelectedResultContext {
        private final List<SelectorModel> userList;

        public MulitSelectedResultContext(List<SelectorModel> userList) {
            this.userList = userList;
        }

        public List<SelectorModel> getUserList() {
            return userList;
        }
    }
}
