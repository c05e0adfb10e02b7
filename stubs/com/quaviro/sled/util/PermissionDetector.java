// Stand-in for the host chat app's runtime permission helper.
package com.quaviro.sled.util;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionDetector {
    private final FragmentActivity activity;
    private Method.Action successCallback;
    private Method.Action failCallback;

    public PermissionDetector(FragmentActivity activity) {
        this.activity = activity;
    }

    public PermissionDetector setSuccessCallback(Method.Action callback) {
        successCallback = callback;
        return this;
    }

    public PermissionDetector setFailCallback(Method.Action callback) {
        failCallback = callback;
        return this;
    }

    // The stand-in never offers the permission settings screen, so this callback is not kept.
    public PermissionDetector setOpenPermissionSettingCallback(Method.Action callback) {
        return this;
    }

    /**
     * Success when every permission is granted; otherwise the missing ones are asked for and
     * this request fails.
     */
    public void requestEach(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (successCallback != null) successCallback.invoke();
            return;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
        if (failCallback != null) failCallback.invoke();
    }
}
