/*
 * Robolectric tests for AlertDatabase's two insert forms and its active-only filter, each reading
 * rows back through getAlerts(true). Each test relies on an empty database, so get(0) is the row
 * it just inserted.
 */
package galmera.alertme;

import static org.junit.Assert.assertEquals;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AlertDatabaseTest {

    private final AlertDatabase db = new AlertDatabase(RuntimeEnvironment.getApplication(), null, null, 1);

    @Test
    public void insertFromAddressStoresItsFields() {
        Address a = new Address(Locale.US);
        a.setLatitude(12.5);
        a.setLongitude(77.25);
        a.setLocality("Town");
        a.setAddressLine(0, "1 Main St");
        a.setAdminArea("State");
        db.insertAlert(a, "Work", 300);
        AlertRecord r = db.getAlerts(true).get(0);
        assertEquals("Work", r.alertTag);
        assertEquals(12.5, r.latitude, 0);
        assertEquals(77.25, r.longitude, 0);
        assertEquals(300, r.radius, 0);
        assertEquals(1, r.status);
        // The Address's locality, first address line and admin area land in address1, address2 and
        // address3 in that order. Status 1 marks a new alert as active.
        assertEquals("Town|1 Main St|State", r.address1 + "|" + r.address2 + "|" + r.address3);
    }

    @Test
    public void insertFromLatLngKeepsUpTo7CharactersOfEachCoordinate() {
        db.insertAlert(new LatLng(12.5, -122.0840575), "Home", 100);
        AlertRecord r = db.getAlerts(true).get(0);
        assertEquals(12.5, r.latitude, 0);
        assertEquals(-122.0840575, r.longitude, 0);
        // Each coordinate keeps its full value, but its text keeps at most 7 characters.
        // "-122.0840575" becomes "-122.08", "12.5" is short enough to stay whole, and address1 is
        // empty.
        assertEquals("|Latitude:12.5|Longitude:-122.08", r.address1 + "|" + r.address2 + "|" + r.address3);
    }

    @Test
    public void getAlertsFalseSkipsInactiveAlerts() {
        db.insertAlert(new LatLng(1.2345678, 2.3456789), "On", 100);
        db.insertAlert(new LatLng(3.4567891, 4.5678912), "Off", 100);
        List<AlertRecord> all = db.getAlerts(true);
        // all.get(1) is the second insert, "Off". Switching it off keeps it in getAlerts(true) but
        // drops it from getAlerts(false).
        db.setAlertStatus(all.get(1).id, false);
        List<AlertRecord> active = db.getAlerts(false);
        assertEquals(1, active.size());
        assertEquals("On", active.get(0).alertTag);
        assertEquals(2, db.getAlerts(true).size());
    }
}
