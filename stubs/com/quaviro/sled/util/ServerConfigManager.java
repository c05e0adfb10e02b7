// Stand-in for the host chat app's server configuration.
package com.quaviro.sled.util;

public class ServerConfigManager {
    private static final ServerConfigModel model = new ServerConfigModel();

    public static ServerConfigModel getServerConfigModel() {
        return model;
    }

    /**
     * Reads the settings file again, synchronously.
     */
    public static void loadRemote() {
        HostSettings.reload();
    }

    public static class ServerConfigModel {
        /**
         * @return System property "host.rtcUri" if set, else the settings' "rtcUri"
         */
        public String getRtcUri() {
            String rtcUri = System.getProperty("host.rtcUri");
            return rtcUri != null ? rtcUri : HostSettings.get().get("rtcUri").getAsString();
        }
    }
}
