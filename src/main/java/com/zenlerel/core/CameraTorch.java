/*
 * Drives the flashlight through the older android.hardware.Camera API, which keeps one camera open
 * from init until tearDown. init opens cameras in id order, keeps the first whose parameters list
 * the torch flash mode, and releases each one it rejects. toggle then sets the flash mode and
 * starts or stops the preview together. As in CameraMTorch, every failure surfaces as
 * IllegalStateException, and toggle throws before init or after tearDown.
 */
package com.zenlerel.core;

import android.hardware.Camera;

import java.util.List;

/**
 * Torch below API 23: the torch flash mode of the first camera that supports it, held open from
 * init to tearDown.
 */
@SuppressWarnings("deprecation")
public final class CameraTorch implements Torch {
    private Camera camera;
    private volatile boolean on;

    @Override
    public void init() {
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera candidate;
            try {
                // Camera.open throws when a camera is in use or fails. That ends the whole search
                // instead of moving on to the next id.
                candidate = Camera.open(id);
            } catch (RuntimeException e) {
                throw new IllegalStateException(e);
            }
            // getSupportedFlashModes returns null when the camera has no flash setting, hence the
            // null check.
            List<String> flashModes = candidate.getParameters().getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                camera = candidate;
                return;
            }
            // A rejected camera is released before the next one is opened, so at most one camera
            // is held at a time.
            candidate.release();
        }
        throw new IllegalStateException("No camera has a torch flash mode");
    }

    @Override
    public boolean isOn() {
        return on;
    }

    @Override
    public void tearDown() {
        // The null check lets tearDown run twice, or run after a failed init, without error.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Synchronized so that two threads cannot interleave the read, change and write of the
     * parameters with the preview start or stop.
     */
    @Override
    public synchronized void toggle(boolean on) {
        if (camera == null)
            throw new IllegalStateException("No camera with a flash was found");
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            // Many older devices light the torch only while a preview runs.
            if (on)
                camera.startPreview();
            else
                camera.stopPreview();
        } catch (RuntimeException e) {
            throw new IllegalStateException(e);
        }
        // Set only after every step succeeds, so a failed toggle leaves isOn unchanged.
        this.on = on;
    }
}
