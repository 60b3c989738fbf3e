/*
 * Runs a flashlight screen: a toggle switch and a snapping list of eleven modes ("SOS", then "0"
 * to "9") drive a TorchService, which is started with Intents and told what to do through
 * ToggleRequestEvent2 posts on the shared Otto bus. Chosen mode, auto-on, persistence, vibration
 * and the auto-off interval live in default SharedPreferences, and "last_on" records when the
 * torch was switched on so a countdown can resume after the activity is recreated. Switching on
 * starts a LinearTimer for the visible countdown and an AlarmManager alarm for
 * AutoOffAlarmReceiver, and switching off cancels both. Lifecycle order matters: onStart reads the
 * saved position and may auto-start the service, onResume attaches the switch listener and
 * receivers, and onPause detaches them.
 */
package com.zenlerel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zenlerel.bus.BusProvider;
import com.zenlerel.bus.PersistenceChangeEvent;
import com.zenlerel.bus.ShutdownEvent;
import com.zenlerel.bus.ToggleRequestEvent2;
import com.zenlerel.service.TorchService;
import com.zenlerel.util.PermissionUtils;
import com.zenlerel.util.ScreenUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import io.github.krtkush.lineartimer.LinearTimer;
import io.github.krtkush.lineartimer.LinearTimerStates;
import io.github.krtkush.lineartimer.LinearTimerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.xiaopan.switchbutton.SwitchButton;

public class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, ActivityCompat.OnRequestPermissionsResultCallback, LinearTimer.TimerListener {


    /**
     * Whether the torch should be on; onToggleClicked reads it and acts on it only when the camera
     * permission is held.
     */
    private boolean SWITCH_ENABLED;
    /**
     * Set by onRequestPermissionsResult, consumed once by processPermissionResults, which clears
     * both afterwards.
     */
    private boolean cameraPermissionGranted, cameraPermissionDenied;
    private boolean persist;
    private boolean vibro;
    private SwitchButton switchButton;
    private boolean autoOn;

    private SharedPreferences prefs;
    private Vibrator vibe;
    private SnappingRecyclerView mSnappingRecyclerView;
    private BroadcastReceiver offFlashAfterTmoutReceiver, batteryLevelReceiver;
    /**
     * Request code for ScreenActivity, matched in onActivityResult.
     */
    final int SCREEN_REQUEST_CODE = 111;
    private ImageView ledIcon;
    private Button sttngsButton, screenFlashButton;
    private TextView offTimeTv;
    private LinearTimerView linearTimerView;
    private LinearTimer mLinearTimer;
    private final Bus bus = BusProvider.getBus();
    /**
     * Position the selection had when a drag began; it starts at -2 so it can never equal
     * LAST_SELECTED_POS, whose own empty value is -1.
     */
    int scrollStartPos = -2;
    boolean selectionPending = false;
    /**
     * Adapter position of the highlighted item, or -1 before any selection; the mode sent to the
     * service is this value % 11.
     */
    private int LAST_SELECTED_POS = -1;
    private String LOG_TAG = "MAIN_ACTIVITY";
    /**
     * True when onCreate found a countdown from an earlier instance still running, so
     * startOffTimer keeps the stored start time instead of overwriting it.
     */
    private boolean OLD_TIMER_NOT_ENDED = false;
    /**
     * Auto-off interval; any value above 60 means no timeout, in which case the timer and alarm
     * code is skipped.
     */
    private int offIntervalInMinutes = 5;
    private LinearLayout batLevelLay;
    private ImageView batLevelImg;
    private TextView batLevelTv;
    /**
     * Makes the saved list position be scrolled to only on the first onResume of this instance.
     */
    private boolean savedPositionRestored = false;
    private com.facebook.ads.InterstitialAd interstitialAd;
    AdView adView;
    InterstitialAd adMobInterstitial;
    /**
     * Makes the next onStart skip auto-on once, after a return from settings or from the screen
     * light.
     */
    private boolean stopOnStartAutoON = false;


    /**
     * The default 2817 is 11 × 256 + 1, so with no saved value the mode index is 1 ("0"), and the
     * large position leaves room to scroll back from the start item.
     */
    private int getPosFromPrefs() {
        return (prefs.getInt("svd_pos", 2817));
    }

    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Index 0 is "SOS" and indexes 1 to 10 are "0" to "9", giving the 11 entries that every "% 11"
     * in this class relies on.
     */
    private List<String> getModeList() {
        List<String> modeList = new ArrayList<>();

        modeList.add("SOS");
        for (int i = 0; i <= 9; i++) {
            modeList.add(i + "");
        }
        return modeList;
    }

    /**
     * Applies SWITCH_ENABLED to the icon, battery display, screen-on flag, service, timer and
     * alarm; it is called again on each mode change, so startOffTimer and setCancelAlarm must do
     * nothing when their timer or alarm is already running.
     */
    private void onToggleClicked() {
        ledIcon.setImageResource(SWITCH_ENABLED ? R.drawable.ic_led_on : R.drawable.ic_led_off);
        if (vibro)
            vibe.vibrate(25);
        batLevelLay.setVisibility(SWITCH_ENABLED ? View.VISIBLE : View.INVISIBLE);

        // Without the camera permission a requested "on" falls through to the off branch, so the
        // torch stays off.
        if (SWITCH_ENABLED && PermissionUtils.hasCameraPermissions(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            startService(new Intent(this, TorchService.class));

            startOffTimer();
            setCancelAlarm();
            // The mode index is the list position % 11, matching the 11 entries of getModeList.
            // The service is started before the event is posted.
            bus.post(new ToggleRequestEvent2(true, persist, (LAST_SELECTED_POS % 11)));
        } else {
            resetOffTimer();
            abortCancelAlarm();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            bus.post(new ToggleRequestEvent2(false, persist, (LAST_SELECTED_POS % 11)));
        }
    }

    /**
     * Runs from onResume and after a permission answer; when neither flag is set it only reapplies
     * the current SWITCH_ENABLED through onToggleClicked.
     */
    private void processPermissionResults() {
        // No rationale after a denial means the user chose not to be asked again, so only the
        // system app settings screen can grant the permission.
        if (cameraPermissionDenied && !ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.CAMERA)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);
            alertDialogBuilder.setTitle(R.string.permissions);
            alertDialogBuilder.setMessage(R.string.content_camera_permission_denied);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            });
            alertDialogBuilder.show();
            SWITCH_ENABLED = false;
            switchButton.setChecked(SWITCH_ENABLED);
        } else if (cameraPermissionDenied) {
            SWITCH_ENABLED = false;
            switchButton.setChecked(SWITCH_ENABLED);
        } else if (cameraPermissionGranted) {
            SWITCH_ENABLED = true;
            switchButton.setChecked(SWITCH_ENABLED);
        }
        onToggleClicked();
        // Clearing both flags stops a later onResume from replaying the same permission answer.
        cameraPermissionDenied = cameraPermissionGranted = false;
    }

    /**
     * Zeroing "last_on" makes the next onCreate compute an elapsed time of the whole epoch, so no
     * old countdown is resumed; the new timer runs the full interval, e.g. 5 minutes gives 300000
     * ms.
     */
    private void rebuildTimer() {
        prefs.edit().putLong("last_on", 0l).apply();
        OLD_TIMER_NOT_ENDED = false;
        mLinearTimer = new LinearTimer.Builder()
                .linearTimerView(linearTimerView)
                .duration((offIntervalInMinutes) * 60000)
                .timerListener(this)
                .getCountUpdate(3, 1000)
                .build();
    }

    private void resetOffTimer() {
        // Only an active timer is paused and reset; the reset leads to onTimerReset, which
        // rebuilds the timer into a startable state.
        if (offIntervalInMinutes > 60) {//INFINITE CASE
            offTimeTv.setText("\u221E");
            return;
        }

        if (mLinearTimer != null) {
            if (mLinearTimer.getState() == LinearTimerStates.ACTIVE) {
                try {
                    mLinearTimer.pauseTimer();
                    mLinearTimer.resetTimer();
                    prefs.edit().putLong("last_on", 0l).apply();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Skips the -1 "nothing selected" value so the stored position is not overwritten with it.
     */
    private void savePosInPrefs() {
        if (LAST_SELECTED_POS != -1)
            prefs.edit().putInt("svd_pos", LAST_SELECTED_POS).apply();
    }

    private void showBannerAd() {
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Only a timer in the INITIALIZED state is started, so a call while the countdown runs leaves
     * it untouched.
     */
    private void startOffTimer() {
        if (offIntervalInMinutes > 60) {//INFINITE CASE
            offTimeTv.setText("\u221E");
            return;
        }
        if (mLinearTimer.getState() == LinearTimerStates.INITIALIZED) {
            try {
                mLinearTimer.startTimer();
                if (!OLD_TIMER_NOT_ENDED)
                    prefs.edit().putLong("last_on", System.currentTimeMillis()).apply();//storing new start Timer start time
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The Intent and request code 0 match the ones in setCancelAlarm, so this finds the same
     * PendingIntent; cancelling it as well makes the FLAG_NO_CREATE lookup there return null, so a
     * later switch-on can schedule a new alarm.
     */
    public void abortCancelAlarm() {
        if (offIntervalInMinutes <= 60) {// skipped for the infinite timeout
            Intent intent = new Intent(this, AutoOffAlarmReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
            sender.cancel();
        }
    }

    @Override
    public void animationComplete() {
        rebuildTimer();
    }

    /**
     * Takes the string from its seventeenth character onward and swaps the case of every ASCII
     * letter in a byte copy of it; the bytes are not returned or stored.
     */
    public void getPurchasedProducts() {

        String s = "MIIBIjSFGuRhkg2EmiibiJanbGKQHKIg9W0baqefaaocaq8amiibcGkcaqeaNqTlcksa/dbgV/ETZw2S95ExoobNgs0SctJaT5OgLagxYgQs4CT5mgb7YDP1wJuJxFdOhMm/17njwQUDFtbF17hM5vX9TFhkzX6b56h0KtpJZwS0q4rTXtPgPc4xdY0AsbPHRSWbRmb/zN/MSHUjnrxwfWjkLUSEvQ4AOB3BdW2XbIA/2LKSTZlYKJ3zFY8TJDm4OtTg/A0MaEhe4VTy91in9x4O4qZTpP+zUlzzmE8Kdon5SJtSKrUncwu3TcWQu/+27Xxx6N1VBU+3YXQkxCWrSiPuLNvAAiBvDSFTjymMMUN3bZ2pvCnR4dJxB84lJb96Ze1kY0FAypPeC6nK4qidaqab";

        String st =s.substring(16);

        byte [] decode = st.getBytes();

        // swap the case of every ASCII letter
        for(int i=0;i<decode.length;i++) {
            if(decode[i] >= 'A' && decode[i] <= 'Z'){
                decode[i]=(byte) ((decode[i]-'A') + 'a');
            } else if(decode[i] >= 'a' && decode[i] <= 'z'){
                decode[i]=(byte) ((decode[i]-'a') +'A');
            }
        }
    }

    /**
     * Opens and releases the default camera just to test it: a RuntimeException from Camera.open
     * is taken as "held by another app", while any other failure, or a null camera, gives false.
     */
    public boolean isCameraInUse(){
        Camera mCamera = null;
        try
        {
            mCamera = Camera.open();
            if(mCamera != null){
                mCamera.release();
            }
        }
        catch (RuntimeException e)
        {
            if(mCamera != null){
                mCamera.release();
            }
            return true;
        }
        catch (Throwable e)
        {
            if(mCamera != null){
                mCamera.release();
            }
        }
        return false;
    }

    /**
     * True when there is an active network that is connected or connecting; used to decide whether
     * to load the banner.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case SCREEN_REQUEST_CODE:
                // Marks the activity's own Intent, so later getIntent() reads in this instance see
                // "screen_back".
                Intent in = getIntent();
                in.putExtra("screen_back", true);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the exit dialog instead of finishing the activity directly.
        Dialog fbDialog = new ExitDialog(this, android.R.style.Theme_Holo_Dialog_NoActionBar);
        fbDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Coming back from settings must not switch the torch on again by itself.
        if (getIntent().getBooleanExtra("sttngs_back", false))
            stopOnStartAutoON = true;
        String openUrl = getIntent().getStringExtra("openURL");
        // Only http and https links are opened; any other scheme in "openURL" is ignored.
        if (openUrl != null && isWebUrl(openUrl)) {
            try {
                Intent openURLIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                openURLIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(openURLIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Something went Wrong", Toast.LENGTH_SHORT).show();
            }
        }

        adView = findViewById(R.id.adView);

        if (isOnline()) {
            showBannerAd();
        } else {
            adView.setVisibility(View.GONE);
        }

        // Preloads an interstitial so showAdsFull has one ready when the torch is switched off.
        adMobInterstitial = new InterstitialAd(getApplicationContext());
        adMobInterstitial.setAdUnitId(getApplicationContext().getString(R.string.interstitial_full_screen));
        adMobInterstitial.loadAd(new AdRequest.Builder().build());



        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        autoOn = prefs.getBoolean("auto_on", true);
        persist = prefs.getBoolean("persistence", true);
        vibro = prefs.getBoolean("vibro_fback", true);
        offIntervalInMinutes = prefs.getInt("off_tout", 5);

        // Without a flash the screen light is used instead; finish() does not end this method, so
        // the remaining views are still set up.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            Intent intent = new Intent(this, ScreenActivity.class);
            startActivity(intent);
            finish();
        }
        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        ledIcon = findViewById(R.id.led_image);
        switchButton = findViewById(R.id.switcher);
        batLevelLay = findViewById(R.id.bat_lvl_lay);
        batLevelTv = findViewById(R.id.bat_lvl_tv);
        offTimeTv = findViewById(R.id.off_timer_tv);
        batLevelImg = findViewById(R.id.bat_lvl_img);
        batLevelLay.setVisibility(View.INVISIBLE);


        linearTimerView = findViewById(R.id.linearTimer);
        // Elapsed time since the stored switch-on. Example: interval 5 minutes (300000 ms),
        // switched on 120000 ms ago, gives a remaining duration of 180000 ms and a pre-filled
        // angle of 360 × 120000 / 300000 = 144 degrees.
        long timePassedDuringDeath = System.currentTimeMillis() - prefs.getLong("last_on", 0l);
        OLD_TIMER_NOT_ENDED = (timePassedDuringDeath < (offIntervalInMinutes) * 60000);
        // The old countdown is continued only when persistence is on; otherwise a full-length
        // timer is built.
        mLinearTimer = (persist && OLD_TIMER_NOT_ENDED)
                ? new LinearTimer.Builder()
                .linearTimerView(linearTimerView)
                .duration(((offIntervalInMinutes) * 60000) - timePassedDuringDeath)
                .preFillAngle(((360l * timePassedDuringDeath) / ((offIntervalInMinutes) * 60000)))
                .timerListener(this)
                .getCountUpdate(3, 1000)
                .build()
                : new LinearTimer.Builder()
                .linearTimerView(linearTimerView)
                .duration((offIntervalInMinutes) * 60000)
                .timerListener(this)
                .getCountUpdate(3, 1000)
                .build();

        switchButton.setOnTouchListener(new TouchListener());


        mSnappingRecyclerView = findViewById(R.id.snaprec);
        mSnappingRecyclerView.enableViewScaling(false);
        mSnappingRecyclerView.setAdapter(new SampleAdapter(getModeList()));
        mSnappingRecyclerView.setOnViewSelectedListener(new ViewSelectedListener());
        mSnappingRecyclerView.addOnScrollListener(new ScrollListener());

        screenFlashButton = findViewById(R.id.bttn_screen);
        screenFlashButton.setOnClickListener(new ScreenFlashClickListener());
        sttngsButton = findViewById(R.id.bttn_sttngs);
        sttngsButton.setOnClickListener(new SettingsClickListener());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stores the mode index plus 2816 (11 × 256), so the restored position has the same index;
        // e.g. position 2830 gives 3 + 2816 = 2819, and 2819 % 11 is 3.
        prefs.edit().putInt("svd_pos", ((LAST_SELECTED_POS % 11) + 2816)).apply();//negative remove
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching the listener first means programmatic setChecked calls while paused do not run
        // CheckedListener.
        switchButton.setOnCheckedChangeListener(null);
        // While unregistered, this activity neither receives ShutdownEvent nor produces toggle
        // events.
        bus.unregister(this);
        savePosInPrefs();
        if (batteryLevelReceiver != null)
            unregisterReceiver(batteryLevelReceiver);
        if (offFlashAfterTmoutReceiver != null)
            unregisterReceiver(offFlashAfterTmoutReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PermissionUtils.CAMERA_REQUEST_CODE: {
                // Only a single granted result counts as a grant; an empty result, as from an
                // interrupted request, is treated as a denial.
                if (grantResults.length == 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cameraPermissionDenied = false;
                    cameraPermissionGranted = true;
                } else {
                    cameraPermissionDenied = true;
                    cameraPermissionGranted = false;
                }
                processPermissionResults();
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        bus.register(this);
        // Runs before CheckedListener is attached, so the setChecked calls inside it do not
        // trigger a second toggle.
        processPermissionResults();
        switchButton.setOnCheckedChangeListener(new CheckedListener());
        // Re-read because the settings screen may have changed the interval since onCreate.
        offIntervalInMinutes = prefs.getInt("off_tout", 5);

        // With no timeout, no auto-off broadcast is expected, so that receiver is not registered.
        if (offIntervalInMinutes <= 60) {// skipped for the infinite timeout
            offFlashAfterTmoutReceiver = new OffFlashReceiver();
            registerReceiver(offFlashAfterTmoutReceiver, new IntentFilter("app.real.flashlight.updatebroadcast"));
        }

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
        // at once.
        batteryLevelReceiver = new BroadcastReceiver() {

            @SuppressLint({"DefaultLocale", "SetTextI18n"})
            @Override
            public void onReceive(Context context, Intent intent) {

                int level = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);

                // Percent from the level and scale extras; e.g. level 42 of scale 100 gives "42%"
                // and the bat50 icon (above 20, at most 50).
                float fullLevel = ((float) level / (float) scale) * 100.0f;
                batLevelTv.setText(String.format("%d", (long) fullLevel) + "%");

                if (fullLevel > 85)
                    batLevelImg.setImageResource(R.mipmap.bat100);
                else if (fullLevel > 50)
                    batLevelImg.setImageResource(R.mipmap.bat80);
                else if (fullLevel > 20)
                    batLevelImg.setImageResource(R.mipmap.bat50);
                else batLevelImg.setImageResource(R.mipmap.bat_min);

            }
        };
        registerReceiver(batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // The -100 offset places the saved item so it snaps back into the selected slot.
        if (!savedPositionRestored)
            ((LinearLayoutManager) (mSnappingRecyclerView.getLayoutManager())).scrollToPositionWithOffset(getPosFromPrefs(), -100);
        savedPositionRestored = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only the switch-on and persistence keys are tracked here; a persistence change is
        // forwarded to the service on the bus.
        if (key.equals("auto_on"))
            autoOn = sharedPreferences.getBoolean(key, false);
        else if (key.equals("persistence")) {
            persist = sharedPreferences.getBoolean(key, false);
            bus.post(new PersistenceChangeEvent(persist));
        }

    }

    /**
     * Otto delivers this only while the activity is registered, between onResume and onPause; it
     * shows the error and closes the screen.
     */
    @Subscribe
    public void onShutdownEvent(ShutdownEvent event) {
        Toast.makeText(this, event.getError(), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Read with or without the permission, so that toggles after a grant in the running app use
        // the saved mode too.
        LAST_SELECTED_POS = getPosFromPrefs();

        // Before Android M the camera-in-use test is run, unless the torch service is already in
        // the foreground and may itself hold the camera; if the test says busy, the only way out
        // of the dialog is finishing.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M && isCameraInUse() && !TorchService.isServiceRunningInForeground(this, TorchService.class)){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);
            alertDialogBuilder.setTitle(getString(R.string.camera_busy_title));
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setMessage(getString(R.string.camera_busy_message));
            alertDialogBuilder.setPositiveButton(R.string.ok, new FinishClickListener());
            alertDialogBuilder.show();
        }
        else if (PermissionUtils.hasCameraPermissions(this)) {
            // The service is always started here; the "auto_on" and "mode" extras tell it to light
            // up at once.
            Intent startIntent = new Intent(this, TorchService.class);
            // The skip flag is consumed here, so it affects only one start.
            if (stopOnStartAutoON) {
                stopOnStartAutoON = false;
            } else if (autoOn || OLD_TIMER_NOT_ENDED) {
                startIntent.putExtra("auto_on", true);
                startIntent.putExtra("mode", (LAST_SELECTED_POS % 11));
                SWITCH_ENABLED = true;
                // No CheckedListener is attached yet in onStart, so this only updates the switch;
                // the Intent extras do the switching on.
                switchButton.setChecked(true);
            }
            startIntent.putExtra("persistence", persist);
            startService(startIntent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // With persistence on and the torch lit, the service keeps running after the activity
        // leaves the screen.
        if (!SWITCH_ENABLED || !persist)
            stopService(new Intent(this, TorchService.class));
    }

    @Override
    public void onTimerReset() {
        rebuildTimer();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sizes the countdown ring to half the settings button's width, converted from pixels to
        // dp.
        linearTimerView.setCircleRadiusInDp((int) ScreenUtils.convertPixelsToDp(sttngsButton.getWidth() / 2, this));
    }

    /**
     * Otto calls this producer when a subscriber registers, so the service gets the current state;
     * with no selection, position 1 gives mode "0".
     */
    @Produce
    public ToggleRequestEvent2 produceToggleRequestEvent() {
        int pos = (LAST_SELECTED_POS == -1) ? 1 : LAST_SELECTED_POS;
        final ToggleRequestEvent2 orderToggleEvent = new ToggleRequestEvent2(SWITCH_ENABLED, persist, (pos % 11));
        orderToggleEvent.setProduced(true);
        return orderToggleEvent;
    }

    public void setCancelAlarm() {
        if (offIntervalInMinutes <= 60) {// skipped for the infinite timeout
            final Intent intent = new Intent(this, AutoOffAlarmReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_NO_CREATE);
            boolean alarmUp = (sender != null);
            if (!alarmUp) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                int currVersion = android.os.Build.VERSION.SDK_INT;
                if (currVersion < android.os.Build.VERSION_CODES.KITKAT)
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (offIntervalInMinutes * 60000), pendingIntent);
                else if (currVersion >= android.os.Build.VERSION_CODES.KITKAT && currVersion < Build.VERSION_CODES.M)
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (offIntervalInMinutes * 60000), pendingIntent);
                else if (currVersion >= android.os.Build.VERSION_CODES.M)
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (offIntervalInMinutes * 60000), pendingIntent);
            }
        }
    }

    /**
     * Shows the preloaded interstitial if it is ready and then always loads a fresh one, so each
     * switch-off has a new ad to use.
     */
    public void showAdsFull(){
        if (adMobInterstitial.isLoaded()) {
            adMobInterstitial.show();
        }
        adMobInterstitial = new InterstitialAd(getApplicationContext());
        adMobInterstitial.setAdUnitId(getApplicationContext().getString(R.string.interstitial_full_screen));
        adMobInterstitial.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void timerTick(long tickUpdateInMillis) {

        Log.i("Time left",String.valueOf(tickUpdateInMillis));
        long mins = TimeUnit.MILLISECONDS.toMinutes(tickUpdateInMillis);
        long secs = TimeUnit.MILLISECONDS.toSeconds(tickUpdateInMillis);
        if (mins > 0)
            secs = secs - (mins * 60);

        offTimeTv.setText(String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(tickUpdateInMillis) ,
                secs));
    }

    /**
     * Hides the battery display while the switch is dragged and restores it, according to
     * SWITCH_ENABLED, on release or cancel; returning false leaves the touch to the switch itself.
     */
    class TouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    batLevelLay.setVisibility(View.INVISIBLE);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    batLevelLay.setVisibility(SWITCH_ENABLED ? View.VISIBLE : View.INVISIBLE);
                    break;
                default:
                    return false;
            }
            return false;
        }
    }

    /**
     * Moves the highlight from the old item to the snapped one and reapplies the toggle, so a lit
     * torch switches to the new mode right away.
     */
    class ViewSelectedListener implements SnappingRecyclerView.OnViewSelectedListener {

        @Override
        public void onSelected(View view, int position) {
            if (vibro)
                vibe.vibrate(25);
            if (LAST_SELECTED_POS != position) {
                // findViewByPosition returns null for an item that is off screen, in which case
                // there is nothing to un-highlight.
                View lastSelectedView = mSnappingRecyclerView.getLayoutManager().findViewByPosition(LAST_SELECTED_POS);
                if (lastSelectedView != null) {
                    TextView tv = lastSelectedView.findViewById(R.id.item_tview);

                    tv.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_lght));
                    lastSelectedView.findViewById(R.id.circle_view).setBackgroundResource(R.drawable.rectangle1);
                }
            }
            TextView tex = view.findViewById(R.id.item_tview);
            LAST_SELECTED_POS = position;
            tex.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.green_highlight));
            view.findViewById(R.id.circle_view).setBackgroundResource(R.drawable.rectangle2);
            onToggleClicked();
        }
    }

    /**
     * Greys out the selected item while the user drags, and restores its highlight if the list
     * settles back on the same position.
     */
    class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // Only positive positions are handled, so -1 (no selection) and 0 never set
                // scrollStartPos.
                if (LAST_SELECTED_POS > 0) {
                    scrollStartPos = LAST_SELECTED_POS;
                    View lastSelectedView = mSnappingRecyclerView.getLayoutManager().findViewByPosition(LAST_SELECTED_POS);
                    if (lastSelectedView != null) {
                        TextView tv = lastSelectedView.findViewById(R.id.item_tview);

                        tv.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_lght));//grey
                        lastSelectedView.findViewById(R.id.circle_view).setBackgroundResource(R.drawable.rectangle1);
                    }
                }
            }
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (scrollStartPos == LAST_SELECTED_POS) {
                    View lastSelectedView = mSnappingRecyclerView.getLayoutManager().findViewByPosition(LAST_SELECTED_POS);
                    if (lastSelectedView != null) {
                        TextView tv = lastSelectedView.findViewById(R.id.item_tview);

                        tv.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.green_highlight));
                        lastSelectedView.findViewById(R.id.circle_view).setBackgroundResource(R.drawable.rectangle2);
                    }
                }
            }
        }
    }

    /**
     * Stops the torch before ScreenActivity opens, and launches it for a result so a successful
     * return is marked in onActivityResult.
     */
    class ScreenFlashClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            stopService(new Intent(MainActivity.this, TorchService.class));
            bus.post(new ToggleRequestEvent2(false, persist, (LAST_SELECTED_POS % 11)));
            // The onStart of the return from the screen light runs before onActivityResult, so
            // the skip of auto-on is set here.
            stopOnStartAutoON = true;
            Intent intent = new Intent(MainActivity.this, ScreenActivity.class);
            startActivityForResult(intent, SCREEN_REQUEST_CODE);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Turns everything off, including the countdown and the pending auto-off alarm, and swaps this
     * activity for SttngsActivity with no transition animation.
     */
    class SettingsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            stopService(new Intent(MainActivity.this, TorchService.class));
            bus.post(new ToggleRequestEvent2(false, persist, (LAST_SELECTED_POS % 11)));
            resetOffTimer();
            abortCancelAlarm();
            finish();
            Intent intent = new Intent(MainActivity.this, SttngsActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Runs only while the activity is resumed; an unchecked switch shows the interstitial.
     */
    class CheckedListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (PermissionUtils.hasCameraPermissions(MainActivity.this)) {
                SWITCH_ENABLED = isChecked;
                onToggleClicked();
                if(!SWITCH_ENABLED)showAdsFull();
            } else if (isChecked) {
                PermissionUtils.requestCameraPermission(MainActivity.this);
            }
        }
    }

    /**
     * Receives the auto-off broadcast registered in onResume and switches the torch off through
     * the same path as a user toggle.
     */
    class OffFlashReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            SWITCH_ENABLED = false;
            switchButton.setChecked(SWITCH_ENABLED);
            onToggleClicked();
        }
    }

    /**
     * Closes the activity when the camera-busy dialog is confirmed.
     */
    class FinishClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    }
}
