/*
 * Drives the member bar of the group talking screen: its add tile, the per-member action sheet,
 * and invites coming from other members. The add tile opens the contact selector and invites the
 * checked user. The action sheet items mute a member, make everyone watch a member, remove a
 * member and reinvite a member, and each sends a command that assertSent checks. A last test
 * receives a group invite on u2's device and checks that a reject followed by the inviter's end
 * finishes the talk with exactly one message. The helpers item, member and menu find tiles and
 * sheet items by laying the bar out and reading its views.
 */
package com.quaviro.sled.call.video;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import b.com.linkstub.R;

import com.google.gson.JsonObject;
import com.quaviro.sled.call.TalkTestBase;
import com.quaviro.sled.call.UserInfo;
import com.quaviro.sled.call.service.ServiceRoomInfo;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ChatVideoGroupFragmentTest extends TalkTestBase {

    @Test
    public void memberBarInviteMuteFocusRemoveReinvite() throws Exception {
        // Group talk g1 with u2 and u3, so the bar holds the add tile plus three members, u1, u2
        // and u3.
        Activity a = talk(true, 2, "g1", "项目组", "u2", "李娜", "u3", "王芳");
        RecyclerView bar = a.findViewById(R.id.group_manager_layout);
        assertEquals(4, bar.getAdapter().getItemCount());
        // u3 shows the connecting label while u2's state text is hidden.
        assertEquals("连接中", ((TextView) member(bar, "u3").findViewById(R.id.state_text_view)).getText().toString());
        assertEquals(View.INVISIBLE, member(bar, "u2").findViewById(R.id.state_text_view).getVisibility());

        // invite more: the add tile opens the contact selector, confirming invites the checked user
        item(bar, 0).performClick();
        Activity selector = startNextActivity();
        ((CheckBox) selector.getWindow().getDecorView().findViewWithTag("u4")).setChecked(true);
        selector.getWindow().getDecorView().findViewWithTag("confirm").performClick();
        // The invite runs asynchronously, so the test polls until u4 exists and then checks cmd 0
        // naming u4.
        until(() -> user("u4") != null);
        assertSent(0, "u4");
        assertEquals(UserInfo.State.CALLING, user("u4").getState());
        assertTrue(selector.isFinishing());
        assertEquals(5, bar.getAdapter().getItemCount());

        // Each menu action sends its own command: mute is 3, watch-this-member is 4, remove is 5,
        // all with the room id.
        menu(bar, "u2", "禁言");
        until(() -> user("u2").isForceMute());
        assertSent(3, "u2");
        menu(bar, "u2", "全员看TA");
        until(() -> session().getJustLookUserInfo() != null);
        assertSent(4, "u2");
        // Making everyone watch u2 puts u2 in the large view.
        assertEquals("李娜", ((TextView) a.findViewById(R.id.large_name_view)).getText().toString());
        menu(bar, "u3", "移出会议");
        until(() -> user("u3") == null);
        assertSent(5, "u3");
        // u4 rejects; the reinvite menu item then moves u4 back to CALLING and sends cmd 0 again.
        api.receiveVideoCallRepReject(session().getRoomId(), session().getInviteMsg().getMsgId(), "u4", true);
        idle(50);
        menu(bar, "u4", "重新邀请");
        until(() -> user("u4").getState() == UserInfo.State.CALLING);
        assertSent(0, "u4");
    }

    @Test
    public void aMembersInviteShowsTheNewUserAtOnce() throws Exception {
        Activity a = talk(true, 2, "g1", "项目组", "u2", "李娜", "u3", "王芳");
        RecyclerView bar = a.findViewById(R.id.group_manager_layout);
        String invite = inviteContent(session().getRoomId(), "u4", "Tom");
        // u2 invites u4 through an incoming message; this screen adds u4 to the bar at once, in
        // the connecting state.
        api.receiveVideoCallInvite(session().getRoomId(), incoming("u2", "李娜", "g1", "项目组", 2, 15, invite, 0).getMsgId());
        idle(50);
        assertEquals(5, bar.getAdapter().getItemCount());
        assertEquals("连接中", ((TextView) member(bar, "u4").findViewById(R.id.state_text_view)).getText().toString());
    }

    @Test
    public void inviterEndingTheTalkFinishesItOnce() throws Throwable {
        // The room is created by u1 with u2 and u3, and this device then logs in as u2 to receive
        // the invite.
        ServiceRoomInfo room = createRoom(new UserInfo("u2", "李娜"), new UserInfo("u3", "王芳"));
        ModuleApiManager.getAuthApi().login("u2");
        Activity receiving = receive(invite(room, "g1", "项目组", 2, 15, 0, "u2", "李娜", "u3", "王芳"),
                room.getRoomId(), RECORD_AUDIO, CAMERA);
        receiving.findViewById(R.id.agree_view).performClick();
        // Agreeing starts the talking screen asynchronously, so the test waits for it before
        // starting it.
        await("talking screen started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity talking = startNextActivity();
        // u3 declines, then the inviter ends: both reasons to finish hold at once
        api.receiveVideoCallRepReject(room.getRoomId(), session().getInviteMsg().getMsgId(), "u3", true);
        idle(50);
        // Emptying the outbox means the count below covers only what the end triggers.
        ModuleApiManager.getMsgCenterApi().clearOutbox();
        api.endSession(room.getRoomId(), incoming("u1", "张伟", "g1", "项目组", 2, 15, endContent(room.getRoomId()), 0).getMsgId());
        idle(50);
        assertTrue(talking.isFinishing());
        // Exactly one finish message, cmd 10, even though both reasons to finish apply.
        assertEquals("one finish message", 1, outbox().size());
        assertEquals(10, cmd(lastSent()));
    }

    /**
     * Checks the last sent message: its command, its room id, and that its users JSON string
     * contains the quoted user id.
     */
    void assertSent(int cmd, String userId) {
        JsonObject content = content(lastSent());
        assertEquals(cmd, content.get("cmd").getAsInt());
        assertEquals(session().getRoomId(), content.get("videoSessionId").getAsString());
        assertTrue(content.get("users").getAsString().contains("\"" + userId + "\""));
    }

    /**
     * Measuring and laying out at a large fixed size makes the RecyclerView bind a holder for the
     * position, since findViewHolderForAdapterPosition gives null for unbound positions.
     */
    static View item(RecyclerView bar, int position) {
        bar.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 4000, 400);
        return bar.findViewHolderForAdapterPosition(position).itemView;
    }

    static View member(RecyclerView bar, String userId) {
        // Starts at 1 because position 0 is the add tile; the rest are UserItemView tiles read by
        // their model's user id.
        for (int i = 1; i < bar.getAdapter().getItemCount(); i++) {
            View v = item(bar, i);
            if (((ChatVideoGroupFragment.UserItemView) v).getModel().getUserId().equals(userId))
                return v;
        }
        throw new AssertionError("no member " + userId);
    }

    /** Taps the member's tile and the action sheet's item with that text. */
    static void menu(RecyclerView bar, String userId, String text) {
        member(bar, userId).performClick();
        ViewGroup sheet = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The sheet's first content child holds one TextView per action, matched by its exact
        // text.
        ViewGroup items = (ViewGroup) sheet.getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(text)) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }
}
