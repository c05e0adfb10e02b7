/*
 * Loads a chat-session implementation class by name through reflection, caches it in a static
 * field, and builds a new session from the application context on each call. A failed class lookup
 * or failed construction prints its stack trace and then ends in a RuntimeException.
 */
package com.quaviro.sled.call;

import android.content.Context;

public class RealTimeChatSessionFactory {

    protected static final String AGORA_CHAT_SESSION_CLS = "com.quaviro.sled.call.agora.AgoraChatSession";
    protected static final String ANY_CHAT_SESSION_CLS = "com.quaviro.sled.call.anychat.AnyChatSession";

    protected static Class<?> chatImplCls;

    public static RealTimeChatSessionAbstract createRealTimeChatSession(Context context) {
        if (chatImplCls == null) {
            try {
                // Both sides are constants that differ, so this branch is not taken and the class
                // named by AGORA_CHAT_SESSION_CLS is loaded.
                if ("anychat".equals("agora_292".toLowerCase())) {
                    chatImplCls = Class.forName(ANY_CHAT_SESSION_CLS);
                } else {
                    chatImplCls = Class.forName(AGORA_CHAT_SESSION_CLS);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (chatImplCls == null) {
            throw new RuntimeException("can not find chatImplCls!");
        }
        try {
            // The implementation needs a public constructor taking a single Context; it gets the
            // application context, not the caller's.
            return (RealTimeChatSessionAbstract) chatImplCls.getConstructor(Context.class).newInstance(context.getApplicationContext());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        throw new RuntimeException("createRealTimeChatSession fail!");
    }
}
