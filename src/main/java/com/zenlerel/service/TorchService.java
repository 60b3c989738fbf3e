package com.zenlerel.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.zenlerel.AutoOffAlarmReceiver;
import com.zenlerel.Constants;
import com.zenlerel.MainActivity;
import com.zenlerel.R;
import com.zenlerel.bus.BusProvider;
import com.zenlerel.bus.PersistenceChangeEvent;
import com.zenlerel.bus.ShutdownEvent;
import com.zenlerel.bus.ToggleRequestEvent2;
import com.zenlerel.core.CameraMTorch;
import com.zenlerel.core.CameraTorch;
import com.zenlerel.core.Torch;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A service class whose instance interacts with the Camera adapter
 * in the flash lamp mode on the devise.
 * <p>
 * Controlled by Android Otto EventBus
 * It receives {@link ToggleRequestEvent2} to turn the Torch ON/OFF
 * and sends {@link ShutdownEvent} in case of any errors.
 * <p>
 * Makes a single call to {@link Torch#toggle(boolean)} if flash mode is discrete ON/OFF
 * and creates and runs a Timer if the flash mode is SOS or stroboscopic.
 *
 */
public final class TorchService extends Service {

    /**
     * Notification ID.
     */
    private static final int ONGOING_NOTIFICATION_ID = 1;

    /**
     * Current strobe interval and maximum delay
     */
    int interval, maxDelay = 2000;

    /**
     * Minimum Delay
     */
    int minDelay = 300;

    /**
     * Determines if the currently running instance of this service is a
     * Foreground service or not (Background service).
     */
    private boolean foreground;

    /**
     * Flash mode of the device
     */
    private int mode;

    /**
     * Stores the current boolean flag of foreground persistence
     */
    private boolean persist;

    /**
     * Default {@link SharedPreferences} of the app
     */
    private SharedPreferences prefs;

    /**
     * Stores a temporary (transient) instance to the Timer in this class
     */
    private Timer stroboTimer;

    /**
     * Handle to create an instance of the Camera Adapter to interact with the Native Camera Module of the Phone
     */
    private Torch torch;

    /**
     * Toggles done in the current SOS phase; reset to 0 at the start of every phase.
     */
    private int SOS_COUNTER = 0;

    private String TAG = "TORCH_SERVICE";

    /**
     * Handle to the EventBus used in {@link #onCreate()} to register this service
     * to Otto Event Bus system.
     */
    private final Bus bus = BusProvider.getBus();

    /**
     * Stores flash on/off state. A data type boolean.
     */
    private boolean isFlashON = false;

    /**
     * Stops the service by calling {@link #stopSelf()} after sending the error message to Otto Bus queue.
     * The event is posted on the main thread, the only one the bus accepts, since the SOS and
     * strobe timers call this from their own thread.
     *
     * @param error Description of the error causing the Torch Service to shutdown
     */
    private void die(@NonNull final String error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                bus.post(new ShutdownEvent(error));
            }
        });
        stopSelf();

    }


    /**
     * Switches this instance from foreground to background service by posting it
     * in the background as a regular service.
     */
    private void exitForeground() {
        foreground = false;
        stopForeground(true);
    }

    /**
     * Makes this instance of the service run in the Foreground.
     */

    private void goForeground() {

        // FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity across repeated calls.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        int timeout = prefs.getInt("off_tout", 5);
        String toutText;
        // An off_tout of 61 is displayed as unlimited. onStartCommand likewise cancels the alarm
        // only for 60 or less.
        if (timeout != 61) {
            toutText = " " + timeout + " " + getString(R.string.minutes);
        } else {
            toutText = " ∞ " + getString(R.string.minutes);
        }

        // The OFF action restarts this service with extra "off", which onStartCommand handles.
        Intent service = new Intent(this, TorchService.class);
        service.putExtra("off", true);
        PendingIntent killIntent = PendingIntent.getService(this, 0, service, 0);

        // The chronometer counts from last_on; switching off through onStartCommand resets it to
        // 0.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Constants.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setColor(ContextCompat.getColor(this, R.color.teal))
                .setContentTitle(getString(R.string.auto_foreground_title))
                .setContentText(getString(R.string.auto_off_dscrptn) + toutText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setUsesChronometer(true)
                .setWhen(prefs.getLong("last_on", 0))
                .addAction(R.drawable.ic_action_android, getString(R.string.notification_text), contentIntent)
                .setContentIntent(contentIntent);

        // The OFF action is added only when noads_prchsd is true.
        if (prefs.getBoolean("noads_prchsd", false)) {
            builder.addAction(R.drawable.ic_action_android, "OFF", killIntent);
        }

        Notification notification = builder.build();
        // On API 26 and later the channel must exist before startForeground, otherwise the
        // notification is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create or update.
            final NotificationChannel channel = new NotificationChannel(Constants.CHANNEL_ID,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);

            // Muted so that repeated foreground starts stay silent.
            channel.setSound(null, null);

            final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }

        // Set before startForeground so toggleTorch and onDestroy see the new state.
        foreground = true;
        startForeground(ONGOING_NOTIFICATION_ID, notification);

    }

    /**
     * @param context   Context of the currently running app
     * @param className Class implementing the Service to look for
     * @return true if a running service of the given class is a Foreground Service,
     * false otherwise
     */
    public static boolean isServiceRunningInForeground(Context context, Class<?> className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name and reports true only if a matching entry runs in the foreground.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Flash the SOS Signal as the default pattern.
     */
    private synchronized void startSOS() {

        // Phase one: 400 ms period, six toggles. Phase two: 1000 ms period, six toggles. Then
        // startSOS begins again. Each task runs only while its own timer is the current one, and
        // under the service's lock, so a timer stopped or replaced meanwhile starts no other.
        SOS_COUNTER = 0;
        final Timer sosTimer = stroboTimer = new Timer();
        stroboTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (TorchService.this) {
                    if (stroboTimer != sosTimer)
                        return;
                    SOS_COUNTER++;
                    if (SOS_COUNTER <= 6) {
                        // Six toggles per phase is an even count, so isFlashON ends each phase as
                        // it started.
                        isFlashON = !isFlashON;

                        try {
                            torch.toggle(isFlashON);
                        } catch (IllegalStateException e) {
                            die(getString(R.string.error_flash_unavailable));
                        }
                    } else {
                        // Cancelling from inside its own task is allowed; a new Timer then takes
                        // over the field.
                        stopStroboTimer();
                        SOS_COUNTER = 0;
                        final Timer phaseTimer = stroboTimer = new Timer();
                        stroboTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                synchronized (TorchService.this) {
                                    if (stroboTimer != phaseTimer)
                                        return;
                                    SOS_COUNTER++;
                                    if (SOS_COUNTER <= 6) {
                                        isFlashON = !isFlashON;

                                        try {
                                            torch.toggle(isFlashON);
                                        } catch (IllegalStateException e) {
                                            die(getString(R.string.error_flash_unavailable));
                                        }
                                    } else {
                                        stopStroboTimer();
                                        startSOS();
                                    }
                                }
                            }
                        }, 0L, 1000L);
                    }
                }
            }
        }, 0L, 400L);
    }

    /**
     * Stops the stroboscopic Timer associated with this class.
     */
    private void stopStroboTimer() {
        // Safe to call repeatedly; a null field means no timer is running.
        if (stroboTimer != null) {
            stroboTimer.cancel();
            stroboTimer = null;
        }
    }

    /**
     * @param persist if true makes this running instance of the service to run as a Foreground Service (always).
     *                Otherwise, the service leaves the foreground.
     */
    private void togglePersistence(boolean persist) {
        this.persist = persist;
        if (persist) {
            goForeground();
        } else {
            exitForeground();
        }
    }

    /**
     * Performs the actual toggling the torch.
     * <p>
     * <p>Mode 0 flashes the SOS pattern,</p>
     * <p>Mode 1 simply switches the torch on,</p>
     * <p>Higher modes run a stroboscopic TimerTask whose interval shrinks as the mode grows,</p>
     * <p>If <tt>on</tt> is false, it cancels the {@link #stroboTimer} and switches the torch off.</p>
     * Errors of the torch shut the service down via {@link #die(String)}.
     *
     * @param on          true if you want to turn torch ON else false
     * @param persistence true if foreground Persistence is to be set on, else false
     * @param mode        the flash mode to be used for current torch operation
     */
    private synchronized void toggleTorch(boolean on, boolean persistence, int mode) {

        // Stops any running SOS or strobe first so two timers never toggle the torch at once.
        stopStroboTimer();

        if (on) {

            if (mode == 0) {
                startSOS();
            } else if (mode == 1) {
                try {
                    torch.toggle(true);
                } catch (IllegalStateException e) {
                    die(getString(R.string.error_flash_unavailable));
                }
            } else {

                // Linear from 2000 ms toward 300 ms, multiplied before dividing to keep precision.
                // Mode 2 gives -3400/9 = -377, plus 2000 = 1623 ms; mode 9 gives 300 ms; mode 10
                // gives 112 ms. Mode 11 gives -77, and Timer.schedule rejects a period that is not
                // positive.
                interval = (minDelay - maxDelay) * mode / 9 + maxDelay;

                // As in startSOS, a tick runs only while its timer is the current one.
                final Timer strobeTimer = stroboTimer = new Timer();
                stroboTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (TorchService.this) {
                            if (stroboTimer != strobeTimer)
                                return;
                            try {
                                // Applies the current state and then flips it, so the first tick
                                // uses whatever isFlashON held.
                                torch.toggle(isFlashON);
                            } catch (IllegalStateException e) {
                                die(getString(R.string.error_flash_unavailable));
                            }

                            isFlashON = !isFlashON;
                        }
                    }
                }, 0L, interval);
            }

            // Persistence is applied after the torch has started, whatever the mode.
            togglePersistence(persistence);
        } else {
            try {
                torch.toggle(false);
            } catch (IllegalStateException e) {
                die(getString(R.string.error_flash_unavailable));
            }

            // Leaves the foreground only when in it; persist keeps its value.
            if (foreground) exitForeground();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Initializes the torch and registers this service to Otto Event Bus system.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // API 23 and later uses CameraMTorch.
        torch = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? new CameraMTorch(this) : new CameraTorch();
        try {
            torch.init();
        } catch (IllegalStateException e) {
            // stopSelf does not return early, so the registration below still runs and onDestroy's
            // unregister has a match.
            die(getString(R.string.error_camera_unavailable));
        }

        bus.register(this);
    }

    /**
     * Destroys the currently running Torch Service gracefully.
     * <p>
     * Firstly, it kills the timer instance associated with this instance that might be
     * running if this instance happens to be a stroboscopic.
     * <p>
     * Then it calls {@link #exitForeground()} if persistence was on,
     * switches the torch off and tears it down.
     * Finally, this method Unregisters from Otto Event Bus.
     */
    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        stopStroboTimer();
        // If persistence was ON, switch it OFF
        if (persist) exitForeground();
        // Switch off if Flash is ON
        if (torch != null && torch.isOn()) {
            try {
                // Failure is ignored here because the service is going away anyway.
                torch.toggle(false);
            } catch (IllegalStateException e) {

            }
        }
        if (torch != null) {
            torch.tearDown();
            // Cleared so that later calls skip the torch.
            torch = null;
        }

        bus.unregister(this);
    }

    /**
     * Posted when the user checks or un-checks the Foreground option.
     *
     * @param event PersistenceChangeEvent with info about whether
     *              the user checked or unchecked the checkbox.
     */
    @Subscribe
    public void onPersistenceChangeEvent(PersistenceChangeEvent event) {
        togglePersistence(event.getState());
    }

    /**
     * @param intent An object where this service reads the intent options from.
     *               Extra 'off' switches the flash off and cancels the auto-off alarm,
     *               extra 'auto_on' switches it on with the given 'persistence' and 'mode'.
     * @return {@link Service#START_NOT_STICKY}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        if (intent.getBooleanExtra("off", false)) {

            // Clears the chronometer base that goForeground reads.
            prefs.edit().putLong("last_on", 0).apply();

            int timeout = prefs.getInt("off_tout", 5);
            // The alarm is cancelled only for timeouts of 60 or less. The PendingIntent matches by
            // component and request code 0.
            if (timeout <= 60) {
                Intent alarmIntent = new Intent(this, AutoOffAlarmReceiver.class);
                PendingIntent pending = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                if (alarmManager != null) {
                    alarmManager.cancel(pending);
                }
                pending.cancel();
            }

            // The mode does not matter when switching off.
            toggleTorch(false, persist, (prefs.getInt("svd_pos", 2817) % 11));
            sendBroadcast(new Intent("app.real.flashlight.updatebroadcast"));
        }
        // Checked after "off", so an intent carrying both extras ends with the torch on.
        if (intent.hasExtra("auto_on")) {
            // Stored in fields before toggling so onDestroy sees this persistence.
            persist = intent.getBooleanExtra("persistence", false);
            mode = intent.getIntExtra("mode", 1);
            toggleTorch(true, persist, mode);
        }

        // The service is not recreated after the system kills it.
        return Service.START_NOT_STICKY;
    }

    /**
     * Toggles the torch with the requested state, persistence and mode of the event.
     *
     * @param event Event loaded with the state of the Torch, the persistence and the flash mode.
     */
    @Subscribe
    public void onToggleRequestEvent2(ToggleRequestEvent2 event) {

        toggleTorch(event.getRequestedState(), event.getPersistence(), event.getModeCode());
    }

}
