/*
 * Full-screen activity that keeps the display on, lets a vertical bar set brightness, and closes
 * itself after a timeout. onCreate builds the views and preloads an interstitial ad. Each onResume
 * with a timeout of 60 minutes or less schedules an alarm for AutoOffAlarmReceiver, whose
 * close-screen broadcast reaches CloseScreenReceiver and finishes this activity. The back button
 * and a tap on the layout leave through backToMain; a Back press also shows the ad.
 */
package com.zenlerel;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class ScreenActivity extends Activity {
    /**
     * Window brightness from 0.0 to 1.0, taken from the bar's progress and also scaled to 0 to 255
     * for the system setting.
     */
    float brightness;
    InterstitialAd interstitialAd;
    SharedPreferences prefs;
    /**
     * Null until a resume with a timeout of 60 or less registers it; onDestroy unregisters it only
     * when it is set.
     */
    CloseScreenReceiver closeScreenReceiver;

    class BackButtonListener implements View.OnClickListener {
        public void onClick(View v) {
            ScreenActivity.this.backToMain();
        }
    }

    class BrightnessChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
            // Progress 0 to 100 becomes 0.0 to 1.0, e.g. 40 gives 0.4; this overrides the
            // brightness of this window only.
            ScreenActivity.this.brightness = progress / 100.0f;
            WindowManager.LayoutParams layoutParams = ScreenActivity.this.getWindow().getAttributes();
            layoutParams.screenBrightness = ScreenActivity.this.brightness;
            ScreenActivity.this.getWindow().setAttributes(layoutParams);
        }

        @Override
        public void onStartTrackingTouch(SeekBar view) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar view) {
            // Writes the system setting once per release rather than on every move; 0.4 * 255 =
            // 102.0 is cast to 102, and any fraction is cut off.
            Settings.System.putInt(ScreenActivity.this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) (ScreenActivity.this.brightness * 255.0f));
        }
    }
    class CloseScreenReceiver extends BroadcastReceiver {
        public void onReceive(Context pContext, Intent pIntent) {
            ScreenActivity.this.finish();
        }
    }

    class LayoutClickListener implements View.OnClickListener {
        public void onClick(View v) {
            ScreenActivity.this.backToMain();
        }
    }

    class SettingsButtonListener implements View.OnClickListener {
        public void onClick(View v) {
            // Finishes first so the settings screen replaces this one; the zero transition drops
            // the animation.
            ScreenActivity.this.finish();
            startActivity(new Intent(ScreenActivity.this, SttngsActivity.class));
            ScreenActivity.this.overridePendingTransition(0, 0);
        }
    }

    public void backToMain() {
        setResult(RESULT_OK, new Intent());
        finish();
        overridePendingTransition(0, 0);
    }

    public void onBackPressed() {
        backToMain();
        // The ad call comes after finish, and the ad shows only if the preload from onCreate has
        // finished loading.
        showAdsFull_admob();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Button bttnMainScreen = findViewById(R.id.back_button);
        // Without a camera flash, the settings button is shown and the back button gets a
        // different background.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            Button bttnSettings = findViewById(R.id.bttn_sttngs_screen);
            bttnSettings.setVisibility(View.VISIBLE);
            bttnSettings.setOnClickListener(new SettingsButtonListener());
            bttnMainScreen.setBackgroundResource(R.drawable.screen_off_button);
        }
        this.interstitialAd = new InterstitialAd(getApplicationContext());
        this.interstitialAd.setAdUnitId(getApplicationContext().getString(R.string.interstitial_full_screen));
        this.interstitialAd.loadAd(new AdRequest.Builder().build());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        bttnMainScreen.setOnClickListener(new BackButtonListener());
        findViewById(R.id.bttn_linearlay).setOnClickListener(new LayoutClickListener());
        VerticalSeekBar brightness_bar = findViewById(R.id.vertical_seekbar);
        // Stays 0 if the setting is missing, so the bar then starts at the bottom.
        int cur_brightness=0;
        try {
            cur_brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // Maps 0 to 255 onto 0 to 100 with integer division, e.g. 128 * 100 / 255 = 50.
        brightness_bar.setProgress(cur_brightness * 100 / 255);
        // Set after setProgress, so the starting position does not fire onProgressChanged or
        // change the window.
        brightness_bar.setOnSeekBarChangeListener(new BrightnessChangeListener());
    }

    protected void onResume() {
        super.onResume();
        // Minutes, default 5; values above 60 schedule no alarm and register no receiver.
        int offTimeout = this.prefs.getInt("off_tout", 5);
        if (offTimeout <= 60) {
            // The same request code and intent are used each time, so a later resume replaces the
            // pending alarm instead of adding a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, AutoOffAlarmReceiver.class), 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Minutes to milliseconds: 5 gives 300000, and the maximum of 60 gives 3600000, well
            // inside int range.
            int delay = offTimeout * 60000;
            // Picks the exact-alarm call for the SDK level; from M on, setExactAndAllowWhileIdle
            // also fires while the device is idle in Doze.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
            }
            // Registered on the first such resume and kept until onDestroy, so that the alarm
            // still closes this screen while it is paused.
            if (closeScreenReceiver == null) {
                closeScreenReceiver = new CloseScreenReceiver();
                registerReceiver(closeScreenReceiver, new IntentFilter("app.real.flashlight.closescreen"));
            }
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        if (closeScreenReceiver != null)
            unregisterReceiver(closeScreenReceiver);
    }


    public void showAdsFull_admob() {
        if (this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        }
        // Always replaced with a fresh ad that starts loading, whether or not one was shown.
        this.interstitialAd = new InterstitialAd(getApplicationContext());
        this.interstitialAd.setAdUnitId(getApplicationContext().getString(R.string.interstitial_full_screen));
        this.interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
