/*
 * Checks that UserInfo equality rests on the user id alone, including comparison against a bare id
 * string and lookups in lists, and that the logged-in user becomes the self entry. The self entry
 * starts TALKING, shows the self label and is online, while every other user starts CALLING and
 * offline. Logging in as another account moves the self role to that id.
 */
package com.quaviro.sled.call;

import static org.junit.Assert.*;

import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;

import java.util.List;

public class UserInfoTest extends CallTestBase {

    @Test
    public void equalityByIdAndSelfStartsTalking() {
        // Created while u1 is logged in, so this entry is not self and keeps its given name.
        UserInfo lina = new UserInfo("u2", "李娜");
        // the same id is the same user, whatever the name
        assertEquals(lina, new UserInfo("u2", "Lina"));
        // equals also accepts a plain id string, so code holding only an id can match a UserInfo
        // without building one.
        assertTrue(lina.equals("u2"));
        assertNotEquals(lina, new UserInfo("u3", "李娜"));
        // An empty name still matches, which shows list lookups by id never depend on the name.
        assertTrue(List.of(new UserInfo("u1", "张伟"), lina).contains(new UserInfo("u2", "")));

        // u1 is the account logged in at this point, so this entry is the self entry.
        UserInfo self = new UserInfo("u1", "张伟");
        assertEquals(UserInfo.State.TALKING, self.getState());
        assertEquals(UserInfo.State.CALLING, lina.getState());
        // The self entry shows a fixed self label instead of its own name, while others show their
        // name as given.
        assertEquals("我", self.getDisplayUserName());
        assertEquals("李娜", lina.getDisplayUserName());
        assertTrue(self.isOnline());
        assertFalse(lina.isOnline());

        // After this login u2 is self, so the two states swap when fresh UserInfo objects are
        // built.
        ModuleApiManager.getAuthApi().login("u2");
        assertEquals(UserInfo.State.TALKING, new UserInfo("u2", "李娜").getState());
        assertEquals(UserInfo.State.CALLING, new UserInfo("u1", "张伟").getState());
    }
}
