/*
 * Checks the two Torch implementations against Robolectric's shadow cameras: CameraMTorch through
 * the camera2 CameraManager, and CameraTorch through the deprecated Camera API. Each test first
 * shows init failing with IllegalStateException when no camera with a flash exists. It then adds
 * such a camera and calls init before toggle. Last it checks that toggle sets both the camera's
 * torch and isOn.
 */
package com.zenlerel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class TorchTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Camera characteristics whose FLASH_INFO_AVAILABLE is the given value.
     */
    private static CameraCharacteristics flash(boolean available) {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, available);
        return camera;
    }

    @Test
    public void cameraMTorchLightsTheCameraThatHasAFlash() {
        ShadowCameraManager cameras = shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE));
        cameras.addCamera("0", flash(false));
        Torch torch = new CameraMTorch(app);
        // With only camera 0, which has no flash, both init and toggle throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, torch::init);
        assertThrows(IllegalStateException.class, () -> torch.toggle(true));

        cameras.addCamera("1", flash(true));
        // Once camera 1 has a flash, init finds it and toggle drives its torch mode.
        torch.init();
        torch.toggle(true);
        assertTrue(cameras.getTorchMode("1") && torch.isOn());
        torch.toggle(false);
        assertFalse(cameras.getTorchMode("1") || torch.isOn());
    }

    @Test
    public void cameraTorchUsesTheTorchFlashModeOfTheCameraThatHasOne() {
        Torch torch = new CameraTorch();
        assertThrows(IllegalStateException.class, torch::init);

        Camera.CameraInfo info = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamera.addCameraInfo(1, info);
        Camera withFlash = Camera.open(1);
        // Only camera 1 lists FLASH_MODE_TORCH, so init must pick it over camera 0, as the last
        // opened id shows.
        shadowOf(withFlash.getParameters()).setSupportedFlashModes(
                Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        withFlash.release();
        torch.init();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        torch.toggle(true);
        assertTrue(torch.isOn());
        // Reopening camera 1 reads back the flash mode that toggle set.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open(1).getParameters().getFlashMode());
        torch.toggle(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Camera.open(1).getParameters().getFlashMode());
    }
}
