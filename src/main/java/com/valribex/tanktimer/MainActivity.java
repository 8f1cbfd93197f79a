/*
 * Runs the on-screen side of a repeating countdown: Start records a start time, ticks a Runnable
 * on the main Handler once per second and launches TimerService with the interval in minutes,
 * while Stop cancels both. Each tick recomputes the remaining time from the wall clock, so late
 * ticks do not shift the end time. When the countdown reaches zero it shows the switch-required
 * status and opens AlarmActivity. A static reference to the live instance lets TimerResetReceiver
 * start the next on-screen round without restarting the service. Tapping the countdown while
 * stopped opens a dialog that changes the interval.
 */
package com.valribex.tanktimer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private TextView tvStatus, tvCountdown, tvInstruction;
    private Button btnStart, btnStop;

    /**
     * Built with no looper argument during construction on the UI thread, so posted runnables run
     * on the main thread and may touch views.
     */
    private Handler handler = new Handler();
    private Runnable timerRunnable;

    /**
     * Shared by the tick Runnable, Start, Stop and the dialog guard; false makes any tick still
     * queued return without rescheduling.
     */
    private boolean isTimerRunning = false;
    private long intervalMinutes = 30;
    /**
     * Derived once at construction (30 min = 1,800,000 ms); the tick reads only this field, so it
     * must be recomputed whenever intervalMinutes changes.
     */
    private long intervalMs = intervalMinutes * 60 * 1000;
    private long startTime = 0;

    /**
     * Set in onCreate and cleared in onDestroy; while null, startNextRoundFromBackground does
     * nothing.
     */
    private static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        instance = this;

        tvStatus = findViewById(R.id.tvStatus);
        tvCountdown = findViewById(R.id.tvCountdown);
        tvInstruction = findViewById(R.id.tvInstruction);
        btnStart = findViewById(R.id.btnStart);
        btnStop = findViewById(R.id.btnStop);

        // Opens the system overlay-permission screen when the app may not draw over other apps,
        // which TimerService needs to add its alarm overlay.
        checkOverlayPermission();

        if (tvCountdown != null) {
            tvCountdown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Editing is allowed only while stopped, so a running round and the interval
                    // already sent to TimerService stay in step.
                    if (!isTimerRunning) {
                        showMinutesInputDialog();
                    }
                }
            });
        }

        timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isTimerRunning) return;

                long currentTime = System.currentTimeMillis();
                long elapsedTime = currentTime - startTime;
                long remainingTime = intervalMs - elapsedTime;

                if (remainingTime <= 0) {
                    // Clearing the flag ends the loop together with this branch not reposting the
                    // Runnable.
                    isTimerRunning = false;
                    if (tvStatus != null) {
                        tvStatus.setText("STATUS: TANK SWITCH REQUIRED!");
                        tvStatus.setTextColor(0xFFCC2222);
                    }
                    if (tvCountdown != null) {
                        tvCountdown.setText("00:00");
                    }

                    // Anleitung wieder einblenden, wenn der Alarm startet
                    if (tvInstruction != null) {
                        tvInstruction.setVisibility(View.VISIBLE);
                    }

                    Intent fullscreenIntent = new Intent(MainActivity.this, AlarmActivity.class);
                    // NEW_TASK with CLEAR_TOP and SINGLE_TOP reuses an AlarmActivity already at
                    // the top instead of stacking another one.
                    fullscreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(fullscreenIntent);

                } else {
                    // Integer division truncates: 125,400 ms left gives 125 s, shown as 02:05, and
                    // a tick just after starting a 30-minute round shows 29:59.
                    int minutes = (int) (remainingTime / 1000) / 60;
                    int seconds = (int) (remainingTime / 1000) % 60;

                    if (tvCountdown != null) {
                        tvCountdown.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
                    }
                    // Reschedules only while time remains; because each tick recomputes from
                    // startTime, a late tick only skips a displayed second.
                    handler.postDelayed(this, 1000);
                }
            }
        };

        if (btnStart != null) {
            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSingleTimerRound();
                }
            });
        }

        if (btnStop != null) {
            btnStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    completelyStopTimer();
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Callable from any thread, such as a broadcast receiver; the work moves to the UI thread
     * because it changes views and the Handler loop.
     */
    public static void startNextRoundFromBackground() {
        if (instance != null) {
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    instance.startBackgroundTimerOnly();
                }
            });
        }
    }

    /**
     * Restarts only the on-screen countdown from now; it neither starts nor notifies TimerService,
     * which keeps its own schedule.
     */
    private void startBackgroundTimerOnly() {
        startTime = System.currentTimeMillis();
        isTimerRunning = true;

        if (tvStatus != null) {
            tvStatus.setText("STATUS: MONITORING ACTIVE");
            tvStatus.setTextColor(0xFF00AA55);
        }

        // Anleitung ausblenden, solange der Timer läuft
        if (tvInstruction != null) {
            tvInstruction.setVisibility(View.INVISIBLE);
        }

        // Removing first keeps a repeated Start or reset from running two tick loops at once.
        handler.removeCallbacks(timerRunnable);
        handler.post(timerRunnable);
    }

    private void startSingleTimerRound() {
        startBackgroundTimerOnly();
        Intent serviceIntent = new Intent(this, TimerService.class);
        // Sent as int; TimerService reads this extra with a default of 30.
        serviceIntent.putExtra("interval", (int) intervalMinutes);
        // Starting again while the service runs delivers a new start command, which restarts the
        // service's interval from zero.
        startForegroundService(serviceIntent);
    }

    private void completelyStopTimer() {
        isTimerRunning = false;
        handler.removeCallbacks(timerRunnable);
        // Stopping the service runs its onDestroy, which cancels its pending alarm, vibration,
        // overlay and wake lock.
        stopService(new Intent(this, TimerService.class));

        if (tvStatus != null) {
            tvStatus.setText("STATUS: STOPPED");
            tvStatus.setTextColor(0xFFFFFFFF);
        }
        if (tvCountdown != null) {
            // Resets the display to the full interval, e.g. 30 becomes 30:00.
            tvCountdown.setText(String.format(Locale.US, "%02d:00", intervalMinutes));
        }

        // Anleitung wieder anzeigen
        if (tvInstruction != null) {
            tvInstruction.setVisibility(View.VISIBLE);
        }
    }

    private void checkOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }

    private void showMinutesInputDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle("Set Interval (Minutes)");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(60, 30, 60, 10);

        final EditText input = new EditText(this);
        // Digit-only keyboard; text that still fails to parse is handled in the OK handler.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(intervalMinutes));
        input.setTextColor(0xFFFFFFFF);
        input.setTextSize(26);
        input.setGravity(android.view.Gravity.CENTER);
        input.setBackgroundColor(0xFF020202);
        // Places the cursor after the prefilled value.
        input.setSelection(input.getText().length());

        layout.addView(input);
        builder.setView(layout);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String val = input.getText().toString();
                    // Empty or out-of-range text throws NumberFormatException, caught below,
                    // leaving the interval unchanged.
                    long newMinutes = Long.parseLong(val);
                    // Zero is ignored silently, keeping the previous interval.
                    if (newMinutes > 0) {
                        intervalMinutes = newMinutes;
                        // Kept in step with intervalMinutes, e.g. 45 minutes becomes 2,700,000 ms.
                        intervalMs = intervalMinutes * 60 * 1000;
                        if (tvCountdown != null) {
                            tvCountdown.setText(String.format(Locale.US, "%02d:00", newMinutes));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();
        dialog.show();
        // Dialog buttons are only available after show(), so their colors are set here.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFF00AA55);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#AAAAAA"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks so they no longer touch this activity's views; TimerService is not
        // stopped and keeps its alarm scheduled.
        handler.removeCallbacks(timerRunnable);
        instance = null;
    }
}
