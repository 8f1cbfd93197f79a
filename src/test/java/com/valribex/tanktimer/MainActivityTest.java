/*
 * Drives the app's launcher activity through Robolectric and checks the countdown text, status
 * text and colour, instruction visibility, and the activity and service intents that the shadow
 * application records. Simulated time passes only when the paused main looper is idled, so each
 * countdown tick runs inside idle. Each test launches a fresh activity through launch, which keeps
 * its controller in main so a test can later drive that activity's lifecycle. The interval dialog
 * is reached by tapping the countdown. The alarm screen is built from the intent MainActivity
 * recorded, so its dismiss button acts on the still-running main activity.
 */
package com.valribex.tanktimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;

/** The countdown, its interval dialog and the alarm screen, as the launcher starts the app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The shadow of this application queues every started and stopped activity and service; each
     * getNext call takes one entry off its queue, so the order of calls in a test matters.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds only the latest launch, so later lifecycle calls such as destroy act on that activity
     * alone.
     */
    private ActivityController<? extends Activity> main;

    /** Starts the activity that the manifest's MAIN/LAUNCHER entry names, as Android does. */
    private Activity launch() throws Exception {
        // Resolving the launcher intent instead of naming MainActivity lets the first test prove
        // that the manifest's MAIN/LAUNCHER entry leads to MainActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume, so whatever the activity does on creation, such as
        // asking for overlay permission, has already happened when this returns.
        main = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        return main.get();
    }

    private Activity launchWithOverlayPermission() throws Exception {
        // Must be set before launch, because the permission check runs during setup.
        ShadowSettings.setCanDrawOverlays(true);
        return launch();
    }

    private static String text(Activity activity, int id) {
        // getText returns a CharSequence; toString lets assertEquals compare it with string
        // literals.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle(long seconds) {
        // Moves the fake clock forward and runs every task that falls due, so the countdown's
        // ticks fire as if that much time had passed.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void launcherOpensMainActivityAndAsksForOverlayPermissionOnlyWhenMissing() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof MainActivity);
        assertEquals("30:00", text(activity, R.id.tvCountdown));
        assertEquals("STATUS: STOPPED", text(activity, R.id.tvStatus));
        // The first launch has no overlay permission, so a settings screen for this package is
        // expected.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:com.valribex.tanktimer", asked.getDataString());

        launchWithOverlayPermission();
        // The earlier request was already taken off the queue, so null here proves that the launch
        // with permission asked for nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startCountsDownFromTheWallClockAndStartsTheService() throws Exception {
        Activity activity = launchWithOverlayPermission();
        activity.findViewById(R.id.btnStart).performClick();
        idle(61);
        assertEquals("STATUS: MONITORING ACTIVE", text(activity, R.id.tvStatus));
        assertEquals(0xFF00AA55, ((TextView) activity.findViewById(R.id.tvStatus)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvInstruction).getVisibility());
        // 30:00 less 61 seconds is 1739 seconds, which shows as 28:59.
        assertEquals("28:59", text(activity, R.id.tvCountdown));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TimerService.class.getName(), service.getComponent().getClassName());
        // getIntExtra defaults to 0 here, so an intent without the extra fails instead of passing.
        assertEquals(30, service.getIntExtra("interval", 0));
    }

    @Test
    public void roundEndShowsSwitchRequiredAndOpensAlarmScreen() throws Exception {
        Activity activity = launchWithOverlayPermission();
        activity.findViewById(R.id.btnStart).performClick();
        // 1801 seconds is one second past a full 30-minute round, so the zero has been reached.
        idle(30 * 60 + 1);
        assertEquals("STATUS: TANK SWITCH REQUIRED!", text(activity, R.id.tvStatus));
        assertEquals(0xFFCC2222, ((TextView) activity.findViewById(R.id.tvStatus)).getCurrentTextColor());
        assertEquals("00:00", text(activity, R.id.tvCountdown));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvInstruction).getVisibility());
        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), alarm.getComponent().getClassName());
        // The flags are compared as a whole, so any added or missing flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                alarm.getFlags());
    }

    @Test
    public void stopResetsToTheFullIntervalAndStopsTheService() throws Exception {
        Activity activity = launchWithOverlayPermission();
        activity.findViewById(R.id.btnStart).performClick();
        idle(5);
        activity.findViewById(R.id.btnStop).performClick();
        // Idling again after stop shows that no tick left pending from the round changes the reset
        // display.
        idle(5);
        assertEquals("STATUS: STOPPED", text(activity, R.id.tvStatus));
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.tvStatus)).getCurrentTextColor());
        assertEquals("30:00", text(activity, R.id.tvCountdown));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvInstruction).getVisibility());
        assertEquals(TimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** Taps the countdown, types into the dialog and presses the given button. */
    private static void setInterval(Activity activity, String minutes, int button) {
        activity.findViewById(R.id.tvCountdown).performClick();
        // The dialog is found as the most recently shown alert dialog, not through a reference to
        // it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set Interval (Minutes)", shadowOf(dialog).getTitle().toString());
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(minutes);
        dialog.getButton(button).performClick();
        // Runs tasks that are already posted without moving the clock, so the countdown redraw
        // from the button handler shows up.
        idle(0);
    }

    @Test
    public void intervalDialogSetsTheNextRoundsLength() throws Exception {
        Activity activity = launchWithOverlayPermission();
        setInterval(activity, "45", AlertDialog.BUTTON_POSITIVE);
        assertEquals("45:00", text(activity, R.id.tvCountdown));
        activity.findViewById(R.id.btnStart).performClick();
        idle(61);
        // A 45-minute round less 61 seconds is 2639 seconds, which shows as 43:59.
        assertEquals("43:59", text(activity, R.id.tvCountdown));
        assertEquals(45, shadowOf(app).getNextStartedService().getIntExtra("interval", 0));
    }

    @Test
    public void intervalDialogKeepsTheIntervalOnBadInputOrCancelAndIsClosedWhileRunning() throws Exception {
        Activity activity = launchWithOverlayPermission();
        setInterval(activity, "0", AlertDialog.BUTTON_POSITIVE);
        setInterval(activity, "", AlertDialog.BUTTON_POSITIVE);
        setInterval(activity, "45", AlertDialog.BUTTON_NEGATIVE);
        // Zero, empty input and cancel each leave the 30-minute default in place.
        assertEquals("30:00", text(activity, R.id.tvCountdown));
        activity.findViewById(R.id.btnStart).performClick();
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.tvCountdown).performClick();
        // The same dialog instance is still the latest, so tapping the countdown while running
        // opened no new dialog.
        assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
        idle(61);
        assertEquals("28:59", text(activity, R.id.tvCountdown));
    }

    @Test
    public void dismissOnTheAlarmScreenStartsTheNextRoundInTheLiveMainActivity() throws Exception {
        Activity activity = launchWithOverlayPermission();
        activity.findViewById(R.id.btnStart).performClick();
        idle(30 * 60 + 1);
        Activity alarm = Robolectric.buildActivity(AlarmActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        assertEquals("Tank switch due!", text(alarm, R.id.tvAlarmTitle));
        alarm.findViewById(R.id.btnDismiss).performClick();
        // One second lets the broadcast reach its receiver and the restarted round tick once,
        // giving 29:59.
        idle(1);
        assertTrue(alarm.isFinishing());
        assertEquals("STATUS: MONITORING ACTIVE", text(activity, R.id.tvStatus));
        assertEquals("29:59", text(activity, R.id.tvCountdown));
    }

    @Test
    public void dismissWithoutMainActivityChangesNothing() throws Exception {
        Activity activity = launchWithOverlayPermission();
        // The main activity is destroyed before the alarm screen exists, so the dismiss broadcast
        // has no live activity to restart.
        main.pause().stop().destroy();
        Activity alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        alarm.findViewById(R.id.btnDismiss).performClick();
        idle(1);
        assertTrue(alarm.isFinishing());
        // The destroyed activity's views still show the text they had when it was torn down.
        assertEquals("STATUS: STOPPED", text(activity, R.id.tvStatus));
    }
}
