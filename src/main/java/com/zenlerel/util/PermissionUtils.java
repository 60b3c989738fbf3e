/*
 * Wraps the runtime check and request for the CAMERA permission through the support library's
 * compat classes, so callers need no API-level branch.
 */
package com.zenlerel.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class PermissionUtils {
    /**
     * The request code that MainActivity.onRequestPermissionsResult handles as the camera's.
     */
    public static final int CAMERA_REQUEST_CODE = 0;

    private PermissionUtils() {
    }

    /**
     * True only for PERMISSION_GRANTED; any other result counts as not granted.
     */
    public static boolean hasCameraPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(Activity activity) {
        // The answer arrives later in the activity's onRequestPermissionsResult with this code,
        // which MainActivityTest passes as 0.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                CAMERA_REQUEST_CODE);
    }
}
