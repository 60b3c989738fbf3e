package com.zenlerel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlerel.service.TorchService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric as Android would: `mvn -q test -Dtest=StartApp` launches the
 * manifest's launcher activity on a device whose camera has a flash, with the camera permission
 * granted, runs the TorchService that it starts and prints what the screen shows. The tests use its
 * host steps too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static final String CAMERA_ID = "0";
    private static ServiceController<TorchService> service;
    private static final List<ActivityController<?>> activities = new ArrayList<>();

    @Test
    public void start() {
        giveDevice(true, true);
        Activity activity = launch();
        runStartedServices(activity);
        System.out.println(screen(activity));
    }

    /**
     * A camera with a flash when {@code flash}, and the camera permission when {@code permission}.
     */
    static void giveDevice(boolean flash, boolean permission) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(CAMERA_ID, camera);
        // The battery state that Android keeps as a sticky broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        if (permission)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        else
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
    }

    static boolean torchLit() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            return shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).getTorchMode(CAMERA_ID);
        } catch (NullPointerException neverSet) {
            return false;
        }
    }

    /**
     * Creates, starts and resumes the activity that the launcher intent resolves to.
     */
    static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return track(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static <T extends Activity> T track(ActivityController<T> controller) {
        // Android destroys the activities that have finished.
        for (ActivityController<?> started : activities)
            if (started.get().isFinishing())
                started.close();
        activities.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> started : activities)
            if (started.get() == activity)
                return started;
        throw new IllegalArgumentException(activity + " was not launched");
    }

    /**
     * Android creates the service once and hands it each intent that the activity started it with.
     */
    static TorchService runStartedServices(Activity activity) {
        for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
            if (service == null)
                service = Robolectric.buildService(TorchService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service == null ? null : service.get();
    }

    /**
     * Each visible view with an id, with its text or state, and the torch.
     */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), out);
        return out.append("torch: ").append(torchLit() ? "lit" : "dark").toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (!view.isShown())
            return;
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            out.append(view.getResources().getResourceEntryName(view.getId())).append(": ");
            if (view instanceof CompoundButton)
                out.append(((CompoundButton) view).isChecked() ? "checked" : "unchecked");
            else if (view instanceof TextView)
                out.append('"').append(((TextView) view).getText()).append('"');
            else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
                out.append(view.getResources().getResourceEntryName(
                        shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()));
            else
                out.append(view.getClass().getSimpleName());
            out.append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Stops what the run started, so that the next run's bus and camera start clean.
     */
    @After
    public void after() {
        close();
    }

    static void close() {
        if (service != null)
            try {
                service.destroy();
            } catch (IllegalArgumentException alreadyUnregistered) {
            }
        service = null;
        for (ActivityController<?> started : activities)
            started.close();
        activities.clear();
    }
}
