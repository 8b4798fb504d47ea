/*
 * Robolectric tests that start MainActivity through TestApp.startMain, which grants location, adds
 * ringtones and signs in a user before every build, then check what the activity left behind:
 * preference values, the latest dialog, the next started activity or service, and toasts.
 * Preferences are kept on the shared Application, so values written earlier in a test carry into
 * later starts within that test. Remote values are published to FirebaseRemoteConfig before a
 * start, and prompts are checked after a pause/resume cycle, because the tests expect them on
 * resume.
 */
package galmera.alertme;

import static galmera.alertme.PrefKeys.*;
import static galmera.alertme.PrefUtils.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity: speed reset, preference defaults, update prompt, GPS dialog, service on destroy. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Order matters: prefs() joins values in this order, so it must match the expected strings and
     * the set array in initPreferencesFillsOnlyEmptyOnes.
     */
    private static final String[] KEYS = {SPEED_KEY, VIBRATE_STATUS_KEY, MAP_TYPE_KEY,
            GPS_MIN_INTERVAL_KEY, GPS_MIN_DIST_KEY, ALERT_TONE_KEY};

    /**
     * Each value is followed by one space, so the result always ends in a space, as in "0.0 false
     * 0 3000 100 Beep ".
     */
    private String prefs() {
        String values = "";
        for (String key : KEYS) values += getPreference(app, key) + " ";
        return values;
    }

    @Test
    public void resetSpeedStartSavesZeroLimit() {
        // Preset to 80 so the assertion shows that the RESET_SPEED extra overwrote a real limit
        // rather than finding a default.
        setPreference(app, SPEED_KEY, "80");
        TestApp.startMain(new Intent().putExtra("RESET_SPEED", true));
        assertEquals("0", getPreference(app, SPEED_KEY));
    }

    @Test
    public void initPreferencesFillsOnlyEmptyOnes() {
        TestApp.startMain(new Intent());
        // A fresh store gets the defaults; note that the speed default reads "0.0", while a reset
        // writes "0".
        assertEquals("0.0 false 0 3000 100 Beep ", prefs());
        String[] set = {"40", "true", "2", "1000", "50", "Chime"};
        for (int i = 0; i < KEYS.length; i++) setPreference(app, KEYS[i], set[i]);
        // A second start must keep all six values, so defaults may be written only where a key is
        // empty.
        TestApp.startMain(new Intent());
        assertEquals("40 true 2 1000 50 Chime ", prefs());
    }

    /**
     * Acts on whichever dialog was shown last, so the caller must have the wanted dialog open;
     * idling the main looper then runs the work the button posted. SettingsInfoTest calls it too,
     * so it stays static and package-visible.
     */
    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that work queued during the start has run, then pauses and resumes so the
     * activity checks again. The result is the latest dialog ever shown, not necessarily one shown
     * on this resume, and null if none has been shown.
     */
    private AlertDialog dialogAfterResume(ActivityController<MainActivity> main) {
        shadowOf(Looper.getMainLooper()).idle();
        main.pause().resume();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Publishes before the start so the activity reads this value; the app's code version is 1, as
     * the Info tab shows, so "2" is newer and "1" is equal.
     */
    private ActivityController<MainActivity> startWithRemoteVersion(String version) {
        FirebaseRemoteConfig.publish("APP_CODE_VER", version);
        return TestApp.startMain(new Intent());
    }

    @Test
    public void newerRemoteVersionPromptsAndUpdateOpensStoreElseWeb() {
        ActivityController<MainActivity> main = startWithRemoteVersion("2");
        AlertDialog prompt = dialogAfterResume(main);
        assertEquals("New Version Available...!", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=galmera.alertme", shadowOf(main.get()).getNextStartedActivity().getDataString());
        assertTrue(main.get().isFinishing());

        String web = "https://play.google.com/store/apps/details?id=galmera.alertme";
        // Second half: only the web URL resolves, and checkActivities(true) makes starting an
        // unresolvable intent fail, so the market link is refused and the activity must fall back
        // to the web page. The "2" published above still holds for this start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        shadowOf(app).checkActivities(true);
        main = TestApp.startMain(new Intent());
        dialogAfterResume(main);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(web, shadowOf(main.get()).getNextStartedActivity().getDataString());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void cancelDismissesPromptForThisActivity() {
        ActivityController<MainActivity> main = startWithRemoteVersion("2");
        AlertDialog prompt = dialogAfterResume(main);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prompt.isShowing());
        assertFalse(main.get().isFinishing());
        // Equality with the old prompt means that no new dialog was shown on the next resume.
        assertEquals(prompt, dialogAfterResume(main));
    }

    @Test
    public void equalOrLowerRemoteVersionShowsNothing() {
        ActivityController<MainActivity> main = startWithRemoteVersion("1");
        assertNull(dialogAfterResume(main));
        // Lowering the remote value after the start and resuming again must still show nothing.
        FirebaseRemoteConfig.publish("APP_CODE_VER", "0");
        main.pause().resume();
        assertNull(dialogAfterResume(main));
    }

    @Test
    public void gpsOffShowsDialogOnEveryResume() {
        // GPS is off before the start, so the first setup already shows the GPS dialog and its
        // positive button can be clicked at once.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<MainActivity> main = TestApp.startMain(new Intent());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main.get()).getNextStartedActivity().getAction());
        // The dialog comes back after a pause/resume, and its negative button leaves a toast
        // instead of opening the settings.
        dialogAfterResume(main);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("GPS access is required", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the service intent that destroy started, or null when destroy starts none.
     */
    private Intent serviceAfterDestroy(boolean reportLoc) {
        ActivityController<MainActivity> main = TestApp.startMain(new Intent());
        // startMain has just written the users/<uid> record; this sets its reportLOC flag before
        // destroy reads it.
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("reportLOC").setValue(reportLoc);
        // Cleared so that getNextStartedService sees only what destroy starts, not services
        // started during setup.
        shadowOf(app).clearStartedServices();
        main.destroy();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void destroyRunsServiceByLimitAlertsOrReportLoc() {
        // Trace: with no limit and no alerts, reportLOC true starts the service with BRING_FRONT
        // false; reportLOC false starts nothing and stops AlertMeService; a limit of 50, or a
        // saved alert with reportLOC false, starts it with BRING_FRONT true. Preferences and the
        // alert persist across the calls, so the order of the steps matters.
        assertFalse(serviceAfterDestroy(true).getBooleanExtra("BRING_FRONT", true));
        assertNull(serviceAfterDestroy(false));
        assertEquals(AlertMeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        setPreference(app, SPEED_KEY, "50");
        assertTrue(serviceAfterDestroy(true).getBooleanExtra("BRING_FRONT", false));
        // The limit is cleared so that in the last case only the saved alert can bring the service
        // to the front.
        setPreference(app, SPEED_KEY, "0");
        new AlertDatabase(app, null, null, 1).insertAlert(new LatLng(12.971598, 77.594562), "Office", 100);
        assertTrue(serviceAfterDestroy(false).getBooleanExtra("BRING_FRONT", false));
    }

    @Test
    public void destroyWithoutUserRecordStopsService() {
        ActivityController<MainActivity> main = TestApp.startMain(new Intent());
        // Removes every user record, so destroy finds none for the signed-in account.
        FirebaseDatabase.getInstance().getReference().child("users").setValue(null);
        main.destroy();
        assertEquals(AlertMeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
