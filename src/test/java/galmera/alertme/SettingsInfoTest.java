/*
 * Opens MainActivity through TestApp.startMain and moves its ViewPager to a tab (2 is Setting and
 * 3 is Info, in the order StartTest checks). It then works the widgets and checks saved
 * preferences, started services, ringtone previews and started intents. TestApp adds Beep and then
 * Chime, so list position 1 is Chime.
 */
package galmera.alertme;

import static galmera.alertme.PrefKeys.*;
import static galmera.alertme.PrefUtils.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Setting and Info tabs, reached through MainActivity's pager. */
@RunWith(RobolectricTestRunner.class)
public class SettingsInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling after setCurrentItem lets the pager attach that page's fragment, so its views can be
     * found through the activity.
     */
    private MainActivity tab(int index) {
        MainActivity main = TestApp.startMain(new Intent()).get();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void vibrateSwitchAndMapTypeSpinnerSave() {
        // Set before the start so that the spinner shows position 2 when it opens.
        setPreference(app, MAP_TYPE_KEY, "2");
        MainActivity main = tab(2);
        Switch vibrate = main.findViewById(R.id.tv_setting_switch_vibrate);
        // Cleared so that the assertion below sees the service started by the toggle.
        shadowOf(app).clearStartedServices();
        vibrate.performClick();
        assertEquals("true", getPreference(app, VIBRATE_STATUS_KEY));
        assertEquals(AlertMeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        vibrate.performClick();
        assertEquals("false", getPreference(app, VIBRATE_STATUS_KEY));
        Spinner spinner = main.findViewById(R.id.spin_select_map_type);
        assertEquals(2, spinner.getSelectedItemPosition());
        spinner.setSelection(3);
        // setSelection delivers its listener call through the looper; idling runs it before the
        // preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", getPreference(app, MAP_TYPE_KEY));
    }

    /**
     * Opens the tone dialog, clicks list item which (0 Beep, 1 Chime) and returns the fragment's
     * ringtone. Fragment index 2 relies on the pager having added fragments in tab order; any
     * other order breaks the cast.
     */
    private Ringtone pick(MainActivity main, int which) {
        main.findViewById(R.id.btn_selectTone).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Chime", list.getItemAtPosition(1));
        list.performItemClick(null, which, which);
        return ((SettingsFragment) main.getSupportFragmentManager().getFragments().get(2)).ringtone;
    }

    @Test
    public void toneDialogPreviewsPickYesSavesNoStops() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        MainActivity main = tab(2);
        Button tone = main.findViewById(R.id.btn_selectTone);
        // Choosing Chime plays a preview; Yes stops it, saves the title and shows it on the
        // button.
        Ringtone chime = pick(main, 1);
        assertTrue(chime.isPlaying());
        assertEquals("Chime", chime.getTitle(main));
        MainActivityTest.click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(chime.isPlaying());
        assertEquals("Chime", getPreference(app, ALERT_TONE_KEY));
        assertEquals("Chime", tone.getText().toString());
        // Choosing Beep and then No stops its preview and keeps Chime saved.
        Ringtone beep = pick(main, 0);
        assertTrue(beep.isPlaying());
        MainActivityTest.click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(beep.isPlaying());
        assertEquals("Chime", getPreference(app, ALERT_TONE_KEY));
    }

    /**
     * Returns the next activity the click started, or null if it started none.
     */
    private Intent clicked(MainActivity main, int button) {
        main.findViewById(button).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void infoShowsVersionAndOpensShareAndLinks() {
        MainActivity main = tab(3);
        // Code version 1 is the value that MainActivityTest's remote versions are compared with.
        assertEquals("App Version 1.0 | Code Version 1", ((TextView) main.findViewById(R.id.tv_app_ver)).getText().toString());
        for (int button : new int[]{R.id.btn_invite_google, R.id.btn_invite_msg}) {
            Intent chooser = clicked(main, button);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // Each chooser wraps the share intent, whose text must end with the link.
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://example.com/alertme"));
        }
        assertEquals("https://www.facebook.com/example.page/", clicked(main, R.id.btn_invite_fb).getDataString());
        // Both demo buttons open the video app's URI first.
        for (int demo : new int[]{R.id.btn_demo, R.id.btnImageDemo2})
            assertEquals("vnd.youtube://EXAMPLE_VIDEO", clicked(main, demo).getDataString());
    }

    @Test
    public void demoWithoutVideoAppOpensWebPage() {
        String web = "https://www.youtube.com/watch?v=EXAMPLE_VIDEO";
        // Only the web URL resolves, and checkActivities(true) makes the vnd.youtube start fail,
        // so the demo falls back to the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        shadowOf(app).checkActivities(true);
        assertEquals(web, clicked(tab(3), R.id.btn_demo).getDataString());
    }
}
