// Stand-in for the host chat app's message service connection.
package com.quaviro.sled.tcp.link;

public class MessageService {
    private static final Client client = new Client();

    public static Client getClient() {
        return client;
    }

    public static class Client {
        /**
         * The stand-in's server clock is this machine's clock (epoch ms).
         */
        public long getCurrentServerTime() {
            return System.currentTimeMillis();
        }
    }
}
