/*
 * Turns objects into Base64 text through Java serialization and back, and clones an object by a
 * round trip through both. The clone is a deep copy of the whole serialized graph, so every
 * reachable object must be Serializable or objectToBase64 throws.
 */
package com.quaviro.sled.plugin;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializeUtil {
    public static String objectToBase64(Object obj) throws Exception{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(obj);
        // Base64.DEFAULT wraps lines; objectFromBase64 decodes with the same flag.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    public static Object objectFromBase64(String ser) throws Exception {
        byte[] base64Bytes = Base64.decode(ser, Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
        ObjectInputStream ois = new ObjectInputStream(bais){

        };
        return ois.readObject();
    }

    /**
     * Transient fields come back with default values in the copy.
     */
    public static <T> T clone(T src) throws Exception {
        String base64 = objectToBase64(src);
        return (T) objectFromBase64(base64);
    }
}
