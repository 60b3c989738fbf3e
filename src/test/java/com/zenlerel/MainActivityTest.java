/*
 * Robolectric tests that launch MainActivity through StartApp on a simulated device and check the
 * torch, the TorchService, the auto-off timer, the notification and the screen. giveDevice sets
 * whether there is a flash and whether the permission is granted; the first argument is the flash
 * and the second is the permission. The activity only starts the service, and runStartedServices
 * runs it, which is what lights the torch. Preferences written before launch pick the mode or
 * timeout under test. Timing is checked either on the real clock with sleeps or by idling the main
 * looper through simulated time.
 */
package com.zenlerel;

import static com.zenlerel.StartApp.giveDevice;
import static com.zenlerel.StartApp.launch;
import static com.zenlerel.StartApp.runStartedServices;
import static com.zenlerel.StartApp.torchLit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlerel.service.TorchService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void after() {
        StartApp.close();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts the torch's changes of state over the given time.
     */
    private static int torchChanges(long millis) throws InterruptedException {
        int changes = 0;
        boolean lit = torchLit();
        // Polls every 5 ms on the real clock, so a flip shorter than the sleep can be missed and
        // the count is a lower bound.
        for (long end = System.nanoTime() + millis * 1_000_000; System.nanoTime() < end; Thread.sleep(5)) {
            if (torchLit() != lit) {
                lit = !lit;
                changes++;
            }
        }
        return changes;
    }

    @Test
    public void startLightsTheTorchAndTheSwitchTurnsItOffAndOn() {
        giveDevice(true, true);
        Activity main = launch();
        // Running the started service is what lights the torch.
        runStartedServices(main);
        View switcher = main.findViewById(R.id.switcher);
        assertTrue(torchLit());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());

        switcher.performClick();
        assertFalse(torchLit());
        // Turning the torch off vibrates for 25 ms, since vibro_fback is true by default.
        assertEquals(25, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        switcher.performClick();
        // Switching on starts the service again, so it must be run again before checking.
        runStartedServices(main);
        assertTrue(torchLit());
    }

    @Test
    public void withoutThePermissionTheSwitchAsksAndADenialUnchecksItAndAGrantLightsTheSavedMode() {
        giveDevice(true, false);
        // With a rationale to show, a denial is a plain one: the switch unchecks and no dialog
        // appears.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        Activity main = launch();
        TextView switcher = main.findViewById(R.id.switcher);
        switcher.performClick();
        // Request code 0 is PermissionUtils.CAMERA_REQUEST_CODE.
        assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);

        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(((CompoundButton) switcher).isChecked());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(torchLit());

        switcher.performClick();
        // The grant is applied before the result is delivered, matching the order on a device.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        runStartedServices(main);
        assertTrue(torchLit());
        // Steady, the mode of the default svd_pos: the torch lights at once.
        switcher.performClick();
        switcher.performClick();
        assertTrue(torchLit());
    }

    @Test
    public void aDenialThatWillNotBeAskedAgainLeadsToTheAppSettings() {
        giveDevice(true, false);
        Activity main = launch();
        main.findViewById(R.id.switcher).performClick();
        // An empty result, with no rationale to show, makes the activity show a dialog instead of
        // unchecking quietly.
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[0]);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Drops activities started earlier, so the next read returns the one the button starts.
        shadowOf(main).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package: URI opens this app's own details page.
        assertEquals("package:com.zenlerel", settings.getDataString());
    }

    @Test
    public void sosFlashesThePattern() throws InterruptedException {
        // Set before launch, so the service starts in the mode under test.
        prefs.edit().putInt("svd_pos", 2816).commit();
        giveDevice(true, true);
        runStartedServices(launch());
        // Six toggles 400 ms apart, the first at once.
        assertTrue(torchChanges(1000) >= 2);
    }

    @Test
    public void strobeModesBlinkAtTheIntervalOfTheirMode() throws InterruptedException {
        prefs.edit().putInt("svd_pos", 2816 + 10).commit();
        giveDevice(true, true);
        Activity main = launch();
        TorchService service = runStartedServices(main);
        // Read by reflection from the service's private field. At 112 ms between toggles, a second
        // holds about eight flips, above the six asked for below.
        assertEquals(112, (int) ReflectionHelpers.getField(service, "interval"));
        assertTrue(torchChanges(1000) >= 6);

        // A failure on the strobe's thread reaches the activity as in steady mode.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).removeCamera(StartApp.CAMERA_ID);
        // The real sleep gives the strobe thread time to fail; idling then runs what it posted to
        // the main thread.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.error_flash_unavailable)));
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aTimerThatHadNotRunOutResumesAtStart() {
        // last_on one minute ago, with auto_on off, relights the torch only because the 5-minute
        // timer has not run out. About four minutes should remain.
        prefs.edit().putBoolean("auto_on", false).putLong("last_on", System.currentTimeMillis() - 60_000).commit();
        giveDevice(true, true);
        Activity main = launch();
        runStartedServices(main);
        assertTrue(torchLit());
        // Either 04:00 or 03:59, because a second may pass between the write and the display.
        assertTrue(text(main, R.id.off_timer_tv).matches("0(4:00|3:59)"));
    }

    @Test
    public void autoOffCountsDownAndTheAlarmSwitchesTheTorchOff() {
        giveDevice(true, true);
        Activity main = launch();
        runStartedServices(main);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is due five minutes after launch, the default off_tout, within one second.
        assertEquals(System.currentTimeMillis() + 5 * 60_000, alarm.triggerAtTime, 1000);

        // Sixty-five simulated seconds take the countdown from 05:00 to 03:55.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertTrue(text(main, R.id.off_timer_tv).startsWith("03:5"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        // fireAlarm delivers the scheduled alarm by hand.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(torchLit());
        assertFalse(((CompoundButton) main.findViewById(R.id.switcher)).isChecked());
    }

    @Test
    public void anOffTimeoutOverAnHourShowsInfinityAndSetsNoAlarm() {
        // 61 is the settings' value for never.
        prefs.edit().putInt("off_tout", 61).commit();
        giveDevice(true, true);
        Activity main = launch();
        runStartedServices(main);
        assertEquals("\u221E", text(main, R.id.off_timer_tv));
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void persistenceShowsTheNotificationWhoseOffActionNeedsThePurchase() throws Exception {
        giveDevice(true, true);
        Activity main = launch();
        TorchService service = runStartedServices(main);
        // Persistence, true by default, runs the service in the foreground with this notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.auto_foreground_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Auto-off in 5 min", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's time is last_on, the moment the torch was lit.
        assertEquals(prefs.getLong("last_on", -1), notification.when);
        // Without the noads_prchsd purchase there is a single action.
        assertEquals(1, notification.actions.length);

        prefs.edit().putBoolean("noads_prchsd", true).commit();
        View switcher = main.findViewById(R.id.switcher);
        // Off and on again restarts the service, so it rebuilds the notification now that the
        // purchase is set.
        switcher.performClick();
        switcher.performClick();
        runStartedServices(main);
        notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("OFF", notification.actions[1].title);
        // Sending the action's PendingIntent reaches the service, which is run again so it acts on
        // it.
        notification.actions[1].actionIntent.send();
        runStartedServices(main);
        assertFalse(torchLit());
        assertFalse(((CompoundButton) switcher).isChecked());
    }

    @Test
    public void theBatteryLevelShowsWhileLit() {
        giveDevice(true, true);
        Activity main = launch();
        // A sticky battery broadcast of 42 out of 100 gives the 42% shown below.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42).putExtra("scale", 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bat_lvl_lay).getVisibility());
        assertEquals("42%", text(main, R.id.bat_lvl_tv));
        assertEquals(R.mipmap.bat50, shadowOf(((ImageView) main.findViewById(R.id.bat_lvl_img)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTorchFailureShowsTheErrorAndFinishes() {
        giveDevice(true, true);
        // With the camera removed before launch, the torch fails as soon as the service runs.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).removeCamera(StartApp.CAMERA_ID);
        Activity main = launch();
        runStartedServices(main);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.error_camera_unavailable)));
        assertTrue(main.isFinishing());
    }

    @Test
    public void aDeviceWithoutAFlashGoesToTheScreenLight() {
        giveDevice(false, true);
        Activity main = launch();
        // Without a flash, the activity hands over to ScreenActivity and finishes.
        assertEquals(ScreenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void onlyWebAddressesOfTheOpenUrlExtraOpen() {
        giveDevice(true, true);
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // An https value in openURL starts a VIEW intent for that address.
        Activity main = launch(new Intent(start).putExtra("openURL", "https://example.org/news"));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news", browser.getDataString());

        // Closed so that the second launch starts fresh.
        StartApp.close();
        main = launch(new Intent(start).putExtra("openURL", "file:///sdcard/x.html"));
        // A file: address starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theBannerHidesOffline() {
        giveDevice(true, true);
        // With no active network, the activity hides the ad banner.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(View.GONE, launch().findViewById(R.id.adView).getVisibility());
    }
}
