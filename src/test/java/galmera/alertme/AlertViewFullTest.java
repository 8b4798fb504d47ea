/*
 * Robolectric tests for alertView_full, opened for alert 1 the way a Home row tap (notified false)
 * or the zone notification (notified true) opens it. The tests borrow HomeFragmentTest's static
 * app, db, add and service assertion, so init must run before add.
 */
package galmera.alertme;

import static galmera.alertme.HomeFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.location.*;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.*;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** alertView_full as Home's row tap and the zone notification open it. */
@RunWith(RobolectricTestRunner.class)
public class AlertViewFullTest {

    @Before
    public void setUp() {
        // init points the shared static app and db at this test's application.
        init();
    }

    alertView_full open(boolean notified) {
        TestApp.prepareDevice();
        // In an empty database this insert gets id 1, the id the intent asks for.
        add("Office", "Bangalore");
        Intent intent = new Intent(app, alertView_full.class).putExtra(PrefKeys.ID_KEY, 1)
                .putExtra(PrefKeys.SHOW_ALL_KEY, false).putExtra(PrefKeys.NOTIFIED_IN_MAP_KEY, notified);
        alertView_full view = Robolectric.buildActivity(alertView_full.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void drawsZoneAndFramesItWithLastFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(13.1);
        fix.setLongitude(77.7);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        alertView_full view = open(false);
        assertEquals("Bangalore", view.map.getMarkers().get(0).getTitle());
        assertEquals(500, view.map.getCircles().get(0).getRadius(), 0);
        LatLngBounds b = view.map.getLastCameraUpdate().getBounds();
        // The camera bounds take in both the zone's centre and the last known fix.
        assertTrue(b.contains(new LatLng(12.97, 77.5)) && b.contains(new LatLng(13.1, 77.7)));
        // When not opened from a notification, the dismiss button stays hidden and the alert stays
        // on.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.btnAlertDismiss).getVisibility());
        assertEquals(1, db.getAlertById(1).status);
    }

    @Test
    public void fromNotificationSwitchesAlertOffAndDismissCancelsIt() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(PrefKeys.ZONE_NOTIFICATION_ID, new Notification());
        alertView_full view = open(true);
        // Opening from the notification switches the alert off and restarts the service in front.
        assertEquals(0, db.getAlertById(1).status);
        assertServiceBroughtFront();
        View dismiss = view.findViewById(R.id.btnAlertDismiss);
        assertEquals(View.VISIBLE, dismiss.getVisibility());
        dismiss.performClick();
        // Dismiss cancels the zone notification and closes the screen.
        assertNull(shadowOf(nm).getNotification(PrefKeys.ZONE_NOTIFICATION_ID));
        assertTrue(view.isFinishing());
    }

    @Test
    public void mapTapTogglesControls() {
        alertView_full view = open(false);
        View controls = view.findViewById(R.id.fullscreen_content_controls);
        // Idling for a second lets the delayed hide run, so the controls start hidden. The last
        // toggle is checked without idling, so hiding on a tap happens at once, while showing
        // needs the idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, controls.getVisibility());
        view.findViewById(R.id.map_fullsreen).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, controls.getVisibility());
        view.findViewById(R.id.map_fullsreen).performClick();
        assertEquals(View.GONE, controls.getVisibility());
    }
}
