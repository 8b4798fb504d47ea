/*
 * Robolectric tests for the Home tab: the speed gauge and limit bar, the two collapsing panels,
 * and the saved-alert list with its switches, delete buttons and row taps. The static helpers are
 * shared with AlertViewFullTest. start builds MainActivity through TestApp, takes its first
 * fragment, drains the main looper and clears recorded service starts, so each assertion sees only
 * what the action under test started.
 */
package galmera.alertme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.location.Address;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.*;

import java.util.Locale;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/** The Home tab, through MainActivity's real HomeFragment. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * These are static so AlertViewFullTest can use them; init reassigns them for every test.
     */
    static Application app;
    static AlertDatabase db;
    HomeFragment home;

    @Before
    public void setUp() {
        init();
    }

    static void init() {
        app = RuntimeEnvironment.getApplication();
        db = new AlertDatabase(app, null, null, 1);
    }

    /**
     * Every alert sits at 12.97, 77.5 with a 500 m radius. The city, tag + " Road" and "KA" become
     * address1, address2 and address3.
     */
    static void add(String tag, String city) {
        Address a = new Address(Locale.US);
        a.setLocality(city);
        a.setAddressLine(0, tag + " Road");
        a.setAdminArea("KA");
        a.setLatitude(12.97);
        a.setLongitude(77.5);
        db.insertAlert(a, tag, 500);
    }

    static void assertServiceBroughtFront() {
        // This takes the oldest recorded service start, so callers rely on start having cleared
        // earlier ones.
        Intent s = shadowOf(app).getNextStartedService();
        assertEquals(AlertMeService.class.getName(), s.getComponent().getClassName());
        assertTrue(s.getBooleanExtra("BRING_FRONT", false));
    }

    /**
     * In an empty database, Office gets id 1 and Gym gets id 2.
     */
    static void two() {
        add("Office", "Bangalore");
        add("Gym", "Mysore");
    }

    void start() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The tests rely on the activity's first fragment being HomeFragment.
        home = (HomeFragment) TestApp.startMain(new Intent()).get()
                .getSupportFragmentManager().getFragments().get(0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
    }

    View row(int i) {
        return home.alertList.getChildAt(i);
    }

    void clickSwitch(int i, boolean on) {
        Switch sw = row(i).findViewById(R.id.swStatus);
        // The switch must show the opposite of the wanted state before the click flips it.
        assertEquals(!on, sw.isChecked());
        sw.performClick();
    }

    float iconAlpha(int i) {
        return row(i).findViewById(R.id.btnalertIcon_row).getAlpha();
    }

    String text(int i, int id) {
        return ((TextView) row(i).findViewById(id)).getText().toString();
    }

    @Test
    public void gaugeFollowsSpeedBroadcast() {
        start();
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(AlertMeService.ACTION_SPEED_UPDATE)
                .putExtra(PrefKeys.EXTRA_SPEED_KEY, 72.5));
        // A synchronous broadcast reaches the gauge before the assertion runs.
        assertEquals(72.5f, home.speedView.getSpeed(), 0);
    }

    @Test
    public void seekBarReleaseSavesLimitAndStartsService() {
        start();
        home.speedSeekBar.setProgress(60);
        // setProgress does not call onStopTrackingTouch, so the release is called directly.
        // Progress 60 is saved as the text "60.0".
        home.seekBarListener.onStopTrackingTouch(home.speedSeekBar);
        assertEquals("60.0", PrefUtils.getPreference(app, PrefKeys.SPEED_KEY));
        assertServiceBroughtFront();
    }

    @Test
    public void seekBarReleaseWithoutMoveKeepsSavedLimit() {
        PrefUtils.setPreference(app, PrefKeys.SPEED_KEY, "40");
        start();
        home.seekBarListener.onStopTrackingTouch(home.speedSeekBar);
        // A release with no move still saves the bar's value, so the stored "40" comes back as
        // "40.0".
        assertEquals("40.0", PrefUtils.getPreference(app, PrefKeys.SPEED_KEY));
    }

    @Test
    public void seekBarReleaseAtZeroToastsAndCancelsSpeedNotification() {
        PrefUtils.setPreference(app, PrefKeys.SPEED_KEY, "40");
        start();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(PrefKeys.SPEED_NOTIFICATION_ID, new Notification());
        home.speedSeekBar.setProgress(0);
        home.seekBarListener.onStopTrackingTouch(home.speedSeekBar);
        assertEquals("Speed alert will be disabled.!", ShadowToast.getTextOfLatestToast());
        // Releasing at 0 shows a toast, cancels any speed notification, saves "0.0" and restarts
        // the service in front.
        assertNull(shadowOf(nm).getNotification(PrefKeys.SPEED_NOTIFICATION_ID));
        assertEquals("0.0", PrefUtils.getPreference(app, PrefKeys.SPEED_KEY));
        assertServiceBroughtFront();
    }

    @Test
    public void togglesOpenOnePanelAndCloseTheOther() {
        start();
        // The alert panel starts open. Each toggle opens its own panel and closes and unchecks the
        // other.
        assertTrue(home.alertLayout.isExpanded() && !home.speedLayout.isExpanded());
        home.speedToggle.performClick();
        assertTrue(home.speedLayout.isExpanded() && !home.alertLayout.isExpanded());
        assertTrue(home.speedToggle.isChecked() && !home.alertToggle.isChecked());
        home.alertToggle.performClick();
        assertTrue(home.alertLayout.isExpanded() && !home.speedLayout.isExpanded());
        assertTrue(home.alertToggle.isChecked() && !home.speedToggle.isChecked());
    }

    @Test
    public void listShowsSavedAlerts() {
        two();
        db.setAlertStatus(2, false);
        start();
        assertEquals(2, home.alertList.getCount());
        assertEquals("Office", text(0, R.id.tvTag));
        assertEquals("Bangalore|Office Road|KA",
                text(0, R.id.tvAdd1) + "|" + text(0, R.id.tvAdd2) + "|" + text(0, R.id.tvAdd3));
        assertTrue(((Switch) row(0).findViewById(R.id.swStatus)).isChecked());
        assertFalse(((Switch) row(1).findViewById(R.id.swStatus)).isChecked());
        assertEquals(1f, iconAlpha(0), 0);
        // An inactive alert's icon is drawn at 0.4 alpha and an active one at full alpha.
        assertEquals(0.4f, iconAlpha(1), 1e-6);
    }

    @Test
    public void switchSavesStatusAndLightsOrDimsItsIcon() {
        two();
        db.setAlertStatus(2, false);
        start();
        clickSwitch(1, true);
        assertEquals(1, db.getAlertById(2).status);
        assertEquals(1f, iconAlpha(1), 0);
        assertServiceBroughtFront();
        clickSwitch(1, false);
        assertEquals(0, db.getAlertById(2).status);
        assertEquals(0.4f, iconAlpha(1), 1e-6);
    }

    @Test
    public void switchDimsItsOwnRowWhenIdsAreNotPositions() {
        add("Old", "Hubli");
        two();
        // After deleting id 1, row 0 holds Office with id 2 and row 1 holds Gym with id 3, so the
        // switch must act on the record id, not the row position.
        db.deleteAlert(1);
        start();
        clickSwitch(0, false);
        assertEquals(0, db.getAlertById(2).status);
        assertEquals(0.4f, iconAlpha(0), 1e-6);
        assertEquals(1f, iconAlpha(1), 0);
    }

    @Test
    public void deleteRemovesAlertAndReloadsList() {
        two();
        start();
        row(0).findViewById(R.id.imgButtomDeleteAlert).performClick();
        // The list reload after a delete is delivered through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, db.getAlerts(true).size());
        assertEquals(1, home.alertList.getCount());
        assertEquals("Gym", text(0, R.id.tvTag));
    }

    @Test
    public void rowTapOpensFullViewOfThatAlert() {
        two();
        start();
        row(1).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(alertView_full.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra(PrefKeys.ID_KEY, -1));
        // SHOW_ALL_KEY false asks the full view to show only the tapped alert.
        assertFalse(open.getBooleanExtra(PrefKeys.SHOW_ALL_KEY, true));
    }
}
