/*
 * Builds TimerService with a one-minute interval extra, then idles the main looper in whole
 * minutes to reach expiry, and checks the foreground notification, the latest wake lock, the
 * vibrator shadow and the views held by the window manager. JUnit creates a new test instance for
 * each test, so each test starts from a freshly started service. NoOverlayPermissionService wraps
 * the window manager in a dynamic proxy whose addView throws, which stands in for a refused
 * overlay window.
 */
package com.valribex.tanktimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The background timer and its overlay alarm, started as MainActivity starts it (one minute). */
@RunWith(RobolectricTestRunner.class)
public class TimerServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Flags 0 and start id 1; the service is already counting down when each test body begins.
     */
    private final ServiceController<TimerService> service = Robolectric.buildService(TimerService.class,
            new Intent(app, TimerService.class).putExtra("interval", 1)).create().startCommand(0, 1);

    /** Without overlay permission the WindowManager refuses the overlay window. */
    public static class NoOverlayPermissionService extends TimerService {
        @Override
        public Object getSystemService(String name) {
            // Fetched first so every other service, and every other window manager call, passes
            // through unchanged.
            Object real = super.getSystemService(name);
            if (!WINDOW_SERVICE.equals(name)) return real;
            return Proxy.newProxyInstance(getClassLoader(), new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
                // BadTokenException is unchecked, so the proxy rethrows it to the service's
                // addView call as it is.
                if (method.getName().equals("addView")) throw new WindowManager.BadTokenException("permission denied");
                return method.invoke(real, args);
            });
        }
    }

    private static void idleMinutes(long minutes) {
        ShadowLooper.idleMainLooper(minutes, TimeUnit.MINUTES);
    }

    private List<View> overlays() {
        // Lists the views currently added; an overlay that has been removed no longer appears.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private static boolean wakeLockHeld() {
        // Null before any wake lock has been created.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock != null && lock.isHeld();
    }

    @Test
    public void startCommandPostsForegroundNotificationAndKeepsIntervalWithoutExtraOrAfterStickyRestart() {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("TankTimerChannel", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // A second start with no extra, followed one minute later by a held wake lock, shows the
        // one-minute interval was kept.
        service.withIntent(new Intent(app, TimerService.class)).startCommand(0, 2);
        idleMinutes(1);
        assertTrue(wakeLockHeld());

        service.destroy();
        TimerService restarted = Robolectric.buildService(TimerService.class).create().get();
        // A null intent is what the system passes on a sticky restart; the wake lock is not held
        // at 29 minutes but is held at 30, so the 30-minute default applies.
        restarted.onStartCommand(null, 0, 1);
        idleMinutes(29);
        assertFalse(wakeLockHeld());
        idleMinutes(1);
        assertTrue(wakeLockHeld());
    }

    @Test
    public void expiryWakesVibratesAndShowsOneOverlayPerInterval() {
        idleMinutes(1);
        assertTrue(wakeLockHeld());
        assertTrue(vibrating());
        assertEquals(1, overlays().size());
        assertTrue(overlays().get(0).findViewById(R.id.btnQuittieren) != null);

        // A second start command during the alarm, then another minute, must still leave only one
        // overlay.
        service.startCommand(0, 2);
        idleMinutes(1);
        assertEquals(1, overlays().size());
    }

    @Test
    public void acknowledgeEndsTheAlarmAndStartsTheNextInterval() {
        idleMinutes(1);
        overlays().get(0).findViewById(R.id.btnQuittieren).performClick();
        assertFalse(vibrating());
        assertEquals(0, overlays().size());
        assertFalse(wakeLockHeld());

        // The next alarm comes one minute after acknowledging, so the new interval is timed from
        // the click.
        idleMinutes(1);
        assertTrue(wakeLockHeld());
        assertEquals(1, overlays().size());
    }

    @Test
    public void destroyFreesTimerVibrationOverlayAndWakeLock() {
        idleMinutes(1);
        service.startCommand(0, 2);
        service.destroy();
        assertFalse(vibrating());
        assertEquals(0, overlays().size());
        assertFalse(wakeLockHeld());

        // Two more minutes without a wake lock show that destroy left no timer pending.
        idleMinutes(2);
        assertFalse(wakeLockHeld());
    }

    @Test
    public void refusedOverlayEndsTheAlarmAndStartsTheNextInterval() {
        // The default service is destroyed first so that its own timer adds no overlay or wake
        // lock here.
        service.destroy();
        ServiceController<NoOverlayPermissionService> refused = Robolectric.buildService(NoOverlayPermissionService.class,
                new Intent(app, TimerService.class).putExtra("interval", 1)).create().startCommand(0, 1);
        idleMinutes(1);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertFalse(vibrating());
        assertFalse(first.isHeld());

        idleMinutes(1);
        // A different wake lock object one minute later shows the next interval ran and expired.
        assertNotSame(first, ShadowPowerManager.getLatestWakeLock());
        refused.destroy();
    }
}
