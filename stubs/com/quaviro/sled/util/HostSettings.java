// Stand-in for the host chat app's local data: the settings file that holds the logged-in user,
// the contacts, the conversations and the room service URI. Path: System property
// "host.settings", else stubs/host-settings.json.
package com.quaviro.sled.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class HostSettings {
    private static JsonObject settings;

    public static synchronized JsonObject get() {
        if (settings == null) {
            reload();
        }
        return settings;
    }

    public static synchronized void reload() {
        String path = System.getProperty("host.settings", "stubs/host-settings.json");
        try {
            settings = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new RuntimeException("cannot read host settings " + path, e);
        }
    }

    /**
     * @return the entry of the named array whose key has the given value, or null
     */
    public static JsonObject find(String arrayName, String key, String value) {
        for (JsonElement element : get().getAsJsonArray(arrayName)) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get(key).getAsString().equals(value)) {
                return entry;
            }
        }
        return null;
    }
}
