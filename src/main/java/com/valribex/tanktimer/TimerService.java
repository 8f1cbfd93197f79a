/*
 * Keeps a foreground service that waits intervalMinutes and then raises an alarm: it holds a
 * screen-waking wake lock, vibrates in a repeating pattern and adds a full-screen overlay with an
 * acknowledge button. Acknowledging cancels the vibration, removes the overlay, releases the wake
 * lock and schedules the next interval, so alarms repeat until the service is stopped. All timing
 * and view work runs on a main-looper Handler, and a non-null overlayView marks an overlay as
 * currently shown. Each start command restarts the countdown from zero, taking the interval from
 * the intent when present.
 */
package com.valribex.tanktimer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.app.NotificationCompat;

public class TimerService extends Service {

    /**
     * Channel for the foreground notification; created in onCreate before any notification is
     * posted.
     */
    private static final String CHANNEL_ID = "TankTimerChannel";
    private Handler handler;
    private Vibrator vibrator;
    private WindowManager windowManager;
    private View overlayView;
    private int intervalMinutes = 30;
    /**
     * Set when the delayed runnable fires and reset by startNewInterval, so one scheduled run
     * raises at most one alarm.
     */
    private boolean isAlarmActive = false;
    private Runnable timerRunnable;
    private PowerManager.WakeLock wakeLock; // Hält das Handy wach

    @Override
    public void onCreate() {
        super.onCreate();
        // Main looper so WindowManager calls and the overlay's button clicks run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart may deliver a null intent; the last interval, or the default of 30, is
        // then kept.
        if (intent != null && intent.hasExtra("interval")) {
            intervalMinutes = intent.getIntExtra("interval", 30);
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Tank-Timer aktiv")
                .setContentText("Überwachung läuft im Hintergrund...")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

        // From API 34 a foreground service type must be given when entering the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, notification);
        }

        startNewInterval();
        // Asks the system to recreate the service after it is killed; the new instance starts with
        // default field values.
        return START_STICKY;
    }

    private void startNewInterval() {
        isAlarmActive = false;
        // Cancels any pending alarm from an earlier start so only one countdown is queued.
        if (timerRunnable != null) {
            handler.removeCallbacks(timerRunnable);
        }

        // Long arithmetic: 30 minutes gives 1,800,000 ms.
        long delayMillis = intervalMinutes * 60L * 1000L;

        timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isAlarmActive) {
                    isAlarmActive = true;
                    ausloesenTankAlarm();
                }
            }
        };

        handler.postDelayed(timerRunnable, delayMillis);
    }

    private void ausloesenTankAlarm() {
        // 1. Handy wachhalten (WakeLock)
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            // Releases an older lock first so repeated alarms do not leave locks held.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            // Brightens the screen, wakes the device on acquire and keeps it on briefly after
            // release; acquired without timeout and released on acknowledgement or in onDestroy.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "TankTimer:AlarmWakeLock");
            wakeLock.acquire();
        }

        // 2. Dauerhafter Vibrationssender
        if (vibrator != null && vibrator.hasVibrator()) {
            // Timings in ms alternate off and on: no delay, 600 on, 400 off, 600 on, 400 off, 600
            // on; repeat index 0 loops the whole pattern until cancel().
            long[] pattern = {0, 600, 400, 600, 400, 600};
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
        }

        // 3. Overlay zeichnen
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skips inflation while an overlay from an unacknowledged alarm is still showing.
                if (overlayView == null) {
                    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

                    // Inflating through a themed wrapper gives the overlay's views the
                    // device-default theme, since the service context is the base.
                    ContextThemeWrapper ctxWrapper = new ContextThemeWrapper(TimerService.this, android.R.style.Theme_DeviceDefault_NoActionBar);
                    LayoutInflater inflater = LayoutInflater.from(ctxWrapper);
                    overlayView = inflater.inflate(R.layout.overlay_layout, null);

                    // Overlay-Flags erzwingen, die das gesperrte Display überleben
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            android.graphics.PixelFormat.TRANSLUCENT
                    );

                    // Ab Android 8.1 zusätzlich das Flag zum Anlassen des Bildschirms setzen
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    }

                    Button btnQuittieren = overlayView.findViewById(R.id.btnQuittieren);
                    btnQuittieren.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Undoes each alarm step, then schedules the next round with the same
                            // interval.
                            if (vibrator != null) vibrator.cancel();
                            if (windowManager != null && overlayView != null) {
                                windowManager.removeView(overlayView);
                                overlayView = null;
                            }
                            if (wakeLock != null && wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                            startNewInterval();
                        }
                    });

                    // Without overlay permission addView throws. The exception is caught so the
                    // service keeps running. With no overlay to acknowledge, the alarm then ends
                    // as an acknowledgement ends it, and the next interval starts.
                    try {
                        // Nur den Overlay-Layer hinzufügen, ohne die AlarmActivity zu starten!
                        windowManager.addView(overlayView, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Cleared first so the click handler skips removeView for a view that was
                        // never added.
                        overlayView = null;
                        btnQuittieren.performClick();
                    }
                }
            }
        });
    }

    private void createNotificationChannel() {
        // Creating a channel whose ID already exists does not change its importance, so this can
        // run on every service creation.
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "Tank Timer Hintergrunddienst",
                NotificationManager.IMPORTANCE_HIGH
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(serviceChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Same cleanup as acknowledgement, but no new interval is scheduled.
        if (handler != null && timerRunnable != null) {
            handler.removeCallbacks(timerRunnable);
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (windowManager != null && overlayView != null) {
            windowManager.removeView(overlayView);
            overlayView = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started and stopped.
        return null;
    }
}
