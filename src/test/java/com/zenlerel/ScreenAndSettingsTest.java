/*
 * Drives the main, settings and screen-light activities through StartApp's host steps and checks
 * what they store and show. Each test first gives the device a camera with or without a flash. It
 * then launches each activity from the intent the one before it started and runs the services they
 * start. Last it checks the switch, the torch, the stored preferences and the window brightness.
 * StartApp keeps every launched controller, so the after method closes them and the service
 * between tests.
 */
package com.zenlerel;

import static com.zenlerel.StartApp.controller;
import static com.zenlerel.StartApp.giveDevice;
import static com.zenlerel.StartApp.launch;
import static com.zenlerel.StartApp.runStartedServices;
import static com.zenlerel.StartApp.torchLit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenAndSettingsTest {
    /**
     * The default shared preferences, which the settings screen writes to; the test reads the
     * stored values back from here.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void after() {
        // Destroys the service and closes every activity StartApp launched, so the next test's
        // activities and camera start clean.
        StartApp.close();
    }

    /**
     * Whether the main screen's switch is on; after a return from another screen it is expected
     * off.
     */
    private static boolean checked(Activity activity) {
        return ((CompoundButton) activity.findViewById(R.id.switcher)).isChecked();
    }

    @Test
    public void settingsAreStoredAndLeavingThemSkipsAutoOnOnce() {
        giveDevice(true, true);
        Activity main = launch();
        runStartedServices(main);
        main.findViewById(R.id.bttn_sttngs).performClick();
        // Opening the settings finishes the main screen, so leaving the settings must start a new
        // main screen, launched below from the settings' next started activity.
        assertTrue(main.isFinishing());
        Activity settings = launch(shadowOf(main).getNextStartedActivity());

        settings.findViewById(R.id.vibro_fback_box).performClick();
        ((SeekBar) settings.findViewById(R.id.off_tout_bar)).setProgress(60);
        assertFalse(prefs.getBoolean("vibro_fback", true));
        assertEquals(61, prefs.getInt("off_tout", 5));
        assertEquals("Auto-off after \u221E", ((TextView) settings.findViewById(R.id.off_tout_tv)).getText().toString());

        // Back from the settings starts a new main screen; even with a flash and the permission
        // given, its started services leave the switch off and the torch dark.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        main = launch(shadowOf(settings).getNextStartedActivity());
        runStartedServices(main);
        assertFalse(checked(main));
        assertFalse(torchLit());
    }

    @Test
    public void theScreenLightFollowsItsBarAndReturningSkipsAutoOnOnce() {
        giveDevice(true, true);
        // 128 of 255 is about 50 %, which is where the screen light's bar is expected to start.
        Settings.System.putInt(app.getContentResolver(), "screen_brightness", 128);
        Activity main = launch();
        runStartedServices(main);
        // The switch is clicked before the screen light opens, so the checks at the end show that
        // the return still leaves it off.
        main.findViewById(R.id.switcher).performClick();
        main.findViewById(R.id.bttn_screen).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        // Android pauses and stops the main screen while the screen light covers it; the restart
        // and resume below need it in that state.
        controller(main).pause().stop();

        Activity screen = launch(forResult.intent);
        VerticalSeekBar bar = screen.findViewById(R.id.vertical_seekbar);
        assertEquals(50, bar.getProgress());
        // The touches below are placed by the bar's height, so it must already be laid out with
        // its drawable.
        assertTrue(bar.getWidth() > 0 && bar.getProgressDrawable() != null);
        long t = SystemClock.uptimeMillis();
        // A touch 20 % down from the top of the vertical bar sets 80 %: window brightness 0.8 and
        // system setting 0.8 × 255 = 204.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 0.2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, bar.getHeight() * 0.2f, 0));
        assertEquals(0.8f, screen.getWindow().getAttributes().screenBrightness, 0.01f);
        assertEquals(204, Settings.System.getInt(app.getContentResolver(), "screen_brightness", 0));

        screen.findViewById(R.id.back_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Android restarts the activity below before it hands it the result.
        controller(main).restart();
        shadowOf(main).receiveResult(forResult.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        controller(main).resume();
        runStartedServices(main);
        // Returning with RESULT_OK from the screen light leaves the switch off and the torch dark,
        // as returning from the settings does.
        assertFalse(checked(main));
        assertFalse(torchLit());
    }

    @Test
    public void aTapOrTheAutoOffAlarmClosesTheScreenLight() {
        giveDevice(true, true);
        Intent intent = new Intent(app, ScreenActivity.class);
        Activity screen = launch(intent);
        // A tap on the screen light's layout closes it with RESULT_OK.
        screen.findViewById(R.id.bttn_linearlay).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        screen = launch(intent);
        // One receiver however often the screen light resumes, none once it is gone.
        controller(screen).pause().resume();
        // The broadcast action the auto-off alarm sends; exactly one receiver listens for it after
        // the pause and resume.
        Intent close = new Intent("app.real.flashlight.closescreen");
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(close).size());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Firing the scheduled alarm and idling the main looper delivers the close broadcast,
        // which finishes the screen light.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        controller(screen).destroy();
        // Destroying the screen light unregisters that receiver.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(close));
    }

    @Test
    public void withoutAFlashTheScreenLightOpensTheSettings() {
        // Without a flash, launching the main screen starts the screen light directly, and the
        // screen light shows its settings button.
        giveDevice(false, true);
        Activity main = launch();
        Activity screen = launch(shadowOf(main).getNextStartedActivity());
        View settingsButton = screen.findViewById(R.id.bttn_sttngs_screen);
        assertEquals(View.VISIBLE, settingsButton.getVisibility());
        settingsButton.performClick();
        // The click opens SttngsActivity and finishes the screen light.
        assertEquals(SttngsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
