/*
 * Robolectric tests that start AlertMeService, simulate one GPS fix, and then read back the posted
 * notifications, their saved tap intents, the vibrator and the local speed broadcast. setUp stores
 * every preference the service parses, with the limit at 0, so only a test that raises the limit
 * sees speed alerts.
 */
package galmera.alertme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertMeServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        TestApp.prepareDevice();
        // Both values must parse as numbers, or onStartCommand throws before any fix arrives.
        PrefUtils.setPreference(app, PrefKeys.GPS_MIN_INTERVAL_KEY, "3000");
        PrefUtils.setPreference(app, PrefKeys.GPS_MIN_DIST_KEY, "100");
        PrefUtils.setPreference(app, PrefKeys.SPEED_KEY, "0");
        PrefUtils.setPreference(app, PrefKeys.ALERT_TONE_KEY, "Chime");
        PrefUtils.setPreference(app, PrefKeys.VIBRATE_STATUS_KEY, "true");
    }

    /** Starts the service as its callers do and moves the device to the given fix. */
    private void fix(double latitude, double longitude, float metresPerSecond) {
        // The start intent has no BRING_FRONT extra, so the service runs in the background, but it
        // still registers the listener that simulateLocation reaches.
        Robolectric.buildService(AlertMeService.class, new Intent(app, AlertMeService.class))
                .create().startCommand(0, 1);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(metresPerSecond);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling delivers the location callback that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent tapIntent(int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        assertNotNull(notification);
        // getSavedIntent gives the Intent wrapped by the PendingIntent, so tests can check its
        // target and extras.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void fixInsideActiveZoneRaisesZoneAlert() {
        AlertDatabase db = new AlertDatabase(app, null, null, 1);
        db.insertAlert(new LatLng(12.971598, 77.594566), "Office", 500);
        db.insertAlert(new LatLng(12.981598, 77.594566), "Home", 500);
        // Id 1 is Office, the first insert. With it off, only Home is checked. The fix lies about
        // 45 m from Home and about 1.2 km from Office.
        db.setAlertStatus(1, false);

        fix(12.982, 77.5946, 0);

        Intent intent = tapIntent(PrefKeys.ZONE_NOTIFICATION_ID);
        assertEquals(alertView_full.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra(PrefKeys.ID_KEY, -1));
        assertTrue(intent.getBooleanExtra(PrefKeys.NOTIFIED_IN_MAP_KEY, false));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void fixOutsideZoneOrInInactiveZoneRaisesNothing() {
        AlertDatabase db = new AlertDatabase(app, null, null, 1);
        db.insertAlert(new LatLng(12.971598, 77.594566), "Office", 500);
        db.insertAlert(new LatLng(13.971598, 77.594566), "Far", 500);
        db.setAlertStatus(1, false);

        // The fix lies within metres of Office, which is off. Far is one degree of latitude north,
        // about 111 km away.
        fix(12.9716, 77.5946, 0);

        assertNull(shadowOf(notifications).getNotification(PrefKeys.ZONE_NOTIFICATION_ID));
    }

    @Test
    public void speedAboveLimitRaisesSpeedAlertThatResetsIt() {
        PrefUtils.setPreference(app, PrefKeys.SPEED_KEY, "50.0");
        // 20 m/s times 3.6 is 72 km/h, above the 50 km/h limit.
        fix(12.9716, 77.5946, 20);

        Intent intent = tapIntent(PrefKeys.SPEED_NOTIFICATION_ID);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("RESET_SPEED", false));
    }

    @Test
    public void limitOfZeroRaisesNoSpeedAlert() {
        // The limit of 0 from setUp disables the check, even at 60 m/s, which is 216 km/h.
        fix(12.9716, 77.5946, 60);

        assertNull(shadowOf(notifications).getNotification(PrefKeys.SPEED_NOTIFICATION_ID));
    }

    @Test
    public void everyFixBroadcastsItsSpeedInKmPerHour() {
        final List<Double> speeds = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                speeds.add(intent.getDoubleExtra(PrefKeys.EXTRA_SPEED_KEY, -1));
            }
        }, new IntentFilter(AlertMeService.ACTION_SPEED_UPDATE));

        fix(12.9716, 77.5946, 10);

        assertEquals(1, speeds.size());
        // One fix gives exactly one broadcast, and 10 m/s times 3.6 is 36 km/h.
        assertEquals(36.0, speeds.get(0), 0.001);
    }

    @Test
    public void bringFrontPutsServiceInFront() {
        Intent intent = new Intent(app, AlertMeService.class).putExtra("BRING_FRONT", true);
        // BRING_FRONT makes the service call startForeground under SERVICE_NOTIFICATION_ID.
        AlertMeService service = Robolectric.buildService(AlertMeService.class, intent).create().startCommand(0, 1).get();

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(PrefKeys.SERVICE_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
    }
}
