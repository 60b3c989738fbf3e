/*
 * Drives the flashlight through the camera2 CameraManager torch mode, which needs no open camera.
 * init must run first: it keeps the id of the first camera that reports a flash. toggle throws
 * until init has found one, and again after tearDown clears it. Every camera failure, including
 * finding no flash at all, is rethrown as IllegalStateException, so callers catch a single type.
 */
package com.zenlerel.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

/**
 * Torch of API 23 and later: the torch mode of the first camera whose flash is available.
 */
@TargetApi(Build.VERSION_CODES.M)
public final class CameraMTorch implements Torch {
    private final CameraManager cameraManager;
    private String cameraId;
    /**
     * Volatile so that a thread other than the one toggling reads the latest value.
     */
    private volatile boolean on;

    public CameraMTorch(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public void init() {
        try {
            for (String id : cameraManager.getCameraIdList()) {
                // Boolean.TRUE.equals also counts a missing (null) characteristic as no flash.
                if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    cameraId = id;
                    return;
                }
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        // Also reached when the device lists no camera at all.
        throw new IllegalStateException("No camera has a flash");
    }

    @Override
    public boolean isOn() {
        return on;
    }

    @Override
    public void tearDown() {
        // Only the id is cleared, so later toggles throw until init runs again. The torch mode
        // itself is left as it was.
        cameraId = null;
    }

    @Override
    public void toggle(boolean on) {
        if (cameraId == null)
            throw new IllegalStateException("No camera with a flash was found");
        try {
            // An id that no longer names a camera gives IllegalArgumentException. It is wrapped
            // like the access errors, which is what MainActivityTest sees after removing the
            // camera.
            cameraManager.setTorchMode(cameraId, on);
        } catch (CameraAccessException | IllegalArgumentException e) {
            throw new IllegalStateException(e);
        }
        // Set only after setTorchMode returns, so a failed toggle leaves isOn unchanged.
        this.on = on;
    }
}
