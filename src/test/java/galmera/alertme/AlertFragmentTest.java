/*
 * Robolectric tests for AlertFragment, page 1 of MainActivity's pager, driven through its map,
 * radius bar, search box and alert dialog. start sets permissions and the last known fix, builds
 * MainActivity and switches to page 1. Geo replaces Geocoder so each test decides which addresses
 * come back. AsyncTasks run inline and idle() drains the main looper, so every lookup has landed
 * before the next assertion.
 */
package galmera.alertme;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.*;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.util.*;

/** The Location tab, with geocoder answers from Geo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlertFragmentTest.Geo.class)
public class AlertFragmentTest {

    /** Robolectric's own geocoder shadow keeps its answers per instance; the app makes its own. */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * The list is static, so every Geocoder the app creates sees the same answers; setUp
         * clears it before each test.
         */
        static List<Address> found = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Reverse lookups ignore the coordinates and return the same list as name searches.
            return getFromLocationName("", max);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // The result is a copy capped at max. For example, the 11 places in the search test
            // come back as 10 when 10 are asked for.
            return new ArrayList<>(found.subList(0, Math.min(max, found.size())));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ViewPager pager;

    @Before
    public void setUp() {
        // Background work runs on the calling thread, but its results are still posted to the main
        // looper, which is why tests call idle afterwards.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Geo.found.clear();
    }

    private AlertFragment start(Location fix, boolean allowed) {
        TestApp.prepareDevice();
        // Permissions and the last fix must be set before the activity is built, because the
        // map-ready callback reads them.
        if (!allowed) shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        if (fix != null) shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        pager = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.container);
        // Switching to page 1 and idling lets the Location tab's map-ready callback run.
        pager.setCurrentItem(1);
        idle();
        // The tests rely on getItem(1) returning the same fragment the pager shows.
        return (AlertFragment) ((TabPagerAdapter) pager.getAdapter()).getItem(1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Address place(String line, double lat, double lon) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, line);
        a.setLatitude(lat);
        a.setLongitude(lon);
        return a;
    }

    private static Marker marker(AlertFragment f) {
        return f.map.getMarkers().get(0);
    }

    private static void tap(AlertFragment f) {
        // The tap point matches the coordinates used by the places these tests add.
        f.map.performClick(new LatLng(12.5, 77.25));
        idle();
    }

    private static AlertDialog alert(AlertFragment f) {
        f.alertButton.performClick();
        // getLatestDialog is the dialog opened by this click, or null when the click opened none.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    private List<AlertRecord> saved() {
        return new AlertDatabase(app, null, null, 1).getAlerts(true);
    }

    @Test
    public void mapReadyMovesToLastFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(77.25);
        AlertFragment f = start(fix, true);
        // The last fix at 12.5, 77.25 becomes both the camera target and the "My Location" marker,
        // and counts as a selected place.
        assertEquals(new LatLng(12.5, 77.25), f.map.getLastCameraUpdate().getTarget());
        assertEquals("My Location", marker(f).getTitle());
        assertEquals(new LatLng(12.5, 77.25), marker(f).getPosition());
        assertTrue(f.locationSelected);
    }

    @Test
    public void mapReadyWithoutPermissionToasts() {
        AlertFragment f = start(null, false);
        // The expected toast matches the app's own spelling.
        assertEquals("Allow locaton access", ShadowToast.getTextOfLatestToast());
        tap(f);
        assertTrue(f.map.getMarkers().isEmpty());
    }

    @Test
    public void tapShowsGettingInfoThenAddressOrNoAddress() {
        AlertFragment f = start(null, true);
        Geo.found.add(place("1 Main St", 12.5, 77.25));
        f.map.performClick(new LatLng(12.5, 77.25));
        // The marker shows the placeholder title until the lookup result is delivered on the main
        // looper, then shows the first address line.
        assertEquals("Getting Info...", marker(f).getTitle());
        idle();
        assertEquals("1 Main St", marker(f).getTitle());

        Geo.found.clear();
        tap(f);
        // An empty lookup shows a toast but leaves the marker at the tapped point.
        assertEquals("No address found", ShadowToast.getTextOfLatestToast());
        assertEquals(new LatLng(12.5, 77.25), marker(f).getPosition());
    }

    @Test
    public void radiusBarMovesInStepsNotBelow100() {
        AlertFragment f = start(null, true);
        assertEquals("100.0 m", f.radiusValue.getText().toString());
        tap(f);
        f.radiusSeekBar.setProgress(37);
        // The radius is progress times 20 metres: 37 gives 740 m. Progress 2 would give 40 m, so
        // the bar snaps up to 5, which is 100 m, the minimum.
        assertEquals(740.0, f.map.getCircles().get(0).getRadius(), 0);
        assertEquals("740.0 m", f.radiusValue.getText().toString());
        f.radiusSeekBar.setProgress(2);
        assertEquals(5, f.radiusSeekBar.getProgress());
        assertEquals(100.0, f.map.getCircles().get(0).getRadius(), 0);
        assertEquals("100.0 m", f.radiusValue.getText().toString());
    }

    @Test
    public void radiusBarWithoutPlaceToastsOnRelease() {
        AlertFragment f = start(null, true);
        f.radiusSeekBar.setProgress(37);
        // setProgress does not fire onStopTrackingTouch, so the release is called directly. With
        // no place chosen, the label stays at 100.0 m.
        f.radiusChangeListener.onStopTrackingTouch(f.radiusSeekBar);
        assertEquals("Please select location by taping on the map", ShadowToast.getTextOfLatestToast());
        assertEquals("100.0 m", f.radiusValue.getText().toString());
    }

    @Test
    public void searchListsUpTo10AndPickSelects() {
        AlertFragment f = start(null, true);
        for (int i = 0; i < 11; i++) Geo.found.add(place("St " + i, 10 + i, 70));
        f.searchView.setQuery("ab", false);
        idle();
        // A two-character query does not show the list; the three-character query that follows
        // fills it.
        assertNotEquals(ListView.VISIBLE, f.addressList.getVisibility());
        f.searchView.setQuery("abc", false);
        idle();
        assertEquals(10, f.addressList.getAdapter().getCount());
        f.addressList.performItemClick(null, 2, 0);
        // Row 2 is "St 2", at latitude 10 + 2 = 12 and longitude 70.
        assertEquals(new LatLng(12, 70), marker(f).getPosition());
        assertTrue(f.locationSelected);
    }

    @Test
    public void okSavesAlertShowsHomeAndStartsService() {
        AlertFragment f = start(null, true);
        Geo.found.add(place("1 Main St", 12.5, 77.25));
        tap(f);
        // Clearing here means the next started service is the one the OK press starts.
        shadowOf(app).clearStartedServices();
        AlertDialog d = alert(f);
        ((EditText) d.findViewById(R.id.editTextDialogAlertInfo)).setText("Work");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Alert added.!", ShadowToast.getTextOfLatestToast());
        // Saving switches the pager to Home, page 0, whose list already holds the new alert.
        assertEquals(0, pager.getCurrentItem());
        HomeFragment home = (HomeFragment) ((TabPagerAdapter) pager.getAdapter()).getItem(0);
        assertEquals(1, home.alertList.getAdapter().getCount());
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Analytics");
        // The newest "Analytics" log entry records the ADD_ALERT screen hit.
        assertTrue(hits.get(hits.size() - 1).msg.contains("screen=ADD_ALERT"));
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("BRING_FRONT", false));

        Geo.found.clear();
        tap(f);
        press(alert(f), DialogInterface.BUTTON_POSITIVE);
        List<AlertRecord> alerts = saved();
        assertEquals("Work", alerts.get(0).alertTag);
        // The first save had an address, so address2 is its first line. The second had no address
        // and no tag typed, so it got the default tag "Destination" and the coordinate text from
        // the LatLng insert form.
        assertEquals("1 Main St", alerts.get(0).address2);
        assertEquals("Destination", alerts.get(1).alertTag);
        assertEquals("Latitude:12.5", alerts.get(1).address2);
    }

    @Test
    public void alertButtonRefusesWithoutPlaceAndCancelSavesNothing() {
        AlertFragment f = start(null, true);
        f.alertButton.performClick();
        assertEquals("Please select location", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        tap(f);
        press(alert(f), DialogInterface.BUTTON_NEGATIVE);
        // Cancel closes the dialog without writing any alert.
        assertTrue(saved().isEmpty());
    }
}
