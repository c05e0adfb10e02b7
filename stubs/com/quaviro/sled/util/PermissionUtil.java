// Stand-in for the host chat app's permission checks.
package com.quaviro.sled.util;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.quaviro.sled.BaseApplication;

public class PermissionUtil {
    private static final PermissionUtil instance = new PermissionUtil();

    public static PermissionUtil getInstance() {
        return instance;
    }

    public boolean checkVoicePermission() {
        return ContextCompat.checkSelfPermission(BaseApplication.Instance, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }
}
