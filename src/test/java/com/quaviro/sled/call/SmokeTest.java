package com.quaviro.sled.call;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.quaviro.sled.call.video.VideoCallPrivateFragment;
import com.quaviro.sled.plugin.NormalFragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SmokeTest extends CallTestBase {
    @Test
    public void privateVideoCall() throws Exception {
        api.prepareSessionInit("", 1, "u2", "李娜", "[{\"id\":\"u2\",\"name\":\"李娜\"}]");
        assertNotNull(RealTimeChatSessionAbstract.currentRealTimeChatSession);
        System.out.println("room " + RealTimeChatSessionAbstract.currentRealTimeChatSession.getRoomId());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NormalFragmentActivity.class);
        intent.putExtra("classString", VideoCallPrivateFragment.class.getName());
        Activity a = Robolectric.buildActivity(NormalFragmentActivity.class, intent).setup().get();
        idle(500);
        System.out.println("outbox " + outbox().size() + " " + (outbox().isEmpty() ? "" : outbox().get(0).getContent()));
        System.out.println("state " + api.getCallState());
        String sid = RealTimeChatSessionAbstract.currentRealTimeChatSession.getRoomId();
        api.receiveVideoCallRepAgree(sid, outbox().get(0).getMsgId(), "u2", "1002");
        idle(300);
        Activity next = startNextActivity();
        idle(300);
        System.out.println("next " + next + " state " + api.getCallState());
    }
}
