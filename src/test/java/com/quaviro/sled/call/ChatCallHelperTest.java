/*
 * Checks ChatCallHelper against messages built here or stored through incoming(). One test shows
 * how getGroupUsersFromInviteMsg orders and deduplicates the people of an invite. The other shows
 * how the message updaters write play duration, the chat-list line and flags into a message's
 * local extra info, and how each change is announced with a local refresh broadcast.
 */
package com.quaviro.sled.call;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.model.DMessageModel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatCallHelperTest extends CallTestBase {

    private static List<String> ids(List<UserInfo> users) {
        List<String> ids = new ArrayList<>();
        for (UserInfo u : users)
            ids.add(u.getUserId());
        return ids;
    }

    /** Call content whose "users" and "addedUsers" are strings holding JSON arrays (written here with ' for "). */
    private static String callContent(String users, String addedUsers) {
        JsonObject c = new JsonObject();
        c.addProperty("videoSessionId", "s");
        // Single quotes in the test literals become double quotes, so the arrays can be written
        // inside Java strings without escaping; addedUsers is left out entirely when null.
        c.addProperty("users", users.replace('\'', '"'));
        if (addedUsers != null)
            c.addProperty("addedUsers", addedUsers.replace('\'', '"'));
        return c.toString();
    }

    @Test
    public void groupUsersFromInviteMsgOrderAndDuplicates() {
        // added users, then users, then receive users known as contacts, then self moved last, then the sender
        DMessageModel invite = new DMessageModel("m1", "u2", "李娜", "", "g1", "项目组", 2, 15, callContent(
                "[{'userId':'u1','userName':'张伟'},{'userId':'u3','userName':'王芳'}]",
                "[{'userId':'u3','userName':'王芳','videoUserId':1003}]"), new Date());
        invite.setReceiveUsers(new String[]{"u4", "u9", "u3"});
        List<UserInfo> users = ChatCallHelper.getGroupUsersFromInviteMsg(invite);
        // Traced: added u3 first; from users, u1 is kept and the second u3 is dropped; from the
        // receive users, u4 is kept, u9 is not, and u3 is again dropped; self u1 is then moved
        // after u4, and the sender u2 is appended.
        assertEquals(List.of("u3", "u4", "u1", "u2"), ids(users));
        // The first u3 keeps the videoUserId 1003 from addedUsers as its acUserId; the later
        // duplicate from users does not replace it.
        assertEquals(Integer.valueOf(1003), users.get(0).getAcUserId());

        // voice invite whose sender is already listed: no second entry, self still last
        DMessageModel voice = new DMessageModel("m2", "u2", "李娜", "", "u2", "李娜", 1, 22, callContent(
                "[{'userId':'u1','userName':'张伟'},{'userId':'u2','userName':'李娜'}]", null), new Date());
        // u1 (self) ends up after u2, and u2 is not appended a second time.
        assertEquals(List.of("u2", "u1"), ids(ChatCallHelper.getGroupUsersFromInviteMsg(voice)));
    }

    @Test
    public void msgUpdaterKeys() throws Exception {
        final List<String> refreshed = new ArrayList<>();
        // Collects the msgId of each ACTION_REFRESH_ONE_MSG broadcast, so the test can count
        // refreshes for the message.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshed.add(intent.getStringExtra("msgId"));
            }
        }, new IntentFilter(CommonStatic.ACTION_REFRESH_ONE_MSG));
        DMessageModel invite = incoming("u2", "李娜", "u2", "李娜", 1, 15, callContent("[]", null), 0);
        // A second copy read from storage before any update, to serve as the stale copy.
        DMessageModel older = DMessageModel.getById(invite.getMsgId());

        ChatCallHelper.updateMsgPlayDuration(invite, 0, "00:00");
        // an updater refreshes first, so a stale copy keeps what was saved meanwhile
        ChatCallHelper.updateMsgAgreeOnOtherDeviceState(older);
        DMessageModel stored = DMessageModel.getById(invite.getMsgId());
        JSONObject extra = stored.getLocalExtraInfo();
        // The stored message carries both updates: the duration fields from the first, and desc,
        // rejoinDisable and played from the second.
        assertEquals(0, extra.getLong("playDuration"));
        assertEquals("00:01", extra.getString("playDurationString"));
        assertEquals("已在其他设备上进行视频会议", extra.getString("desc"));
        assertTrue(extra.getBoolean("rejoinDisable"));
        assertTrue(stored.isPlayed());

        ChatCallHelper.updateMsgSuccessState(stored, 65, "01:05");
        stored = DMessageModel.getById(invite.getMsgId());
        assertEquals("视频通话时长 01:05", stored.getLocalExtraInfo().getString("desc"));
        assertEquals(Long.valueOf(65), ChatCallHelper.getPlayDuration(stored));
        // Lets the broadcasts reach the receiver before they are counted.
        idle(20);
        assertEquals(List.of(invite.getMsgId(), invite.getMsgId()), refreshed);
    }
}
