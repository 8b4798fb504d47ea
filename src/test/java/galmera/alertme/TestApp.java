/*
 * prepareDevice puts the device in the state Login leaves, and startMain runs it before every
 * MainActivity build. Each start therefore sees location granted, the ringtones Beep then Chime,
 * and a signed-in anonymous user with a users/<uid> record.
 */
package galmera.alertme;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The tests' device: location access granted, two ringtones, the local account signed in with its
 * users/uid record, as Login leaves them.
 */
final class TestApp {

    static void prepareDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TestMediaProvider.addRingtones("Beep", "Chime");
        // getResult() is read at once, so the sign-in task must already be complete when it
        // returns.
        FirebaseUser user = FirebaseAuth.getInstance().signInAnonymously().getResult().getUser();
        FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid()).setValue(new User(user));
    }

    /** Prepares the device and starts MainActivity with the given intent. */
    static ActivityController<MainActivity> startMain(Intent intent) {
        prepareDevice();
        // setup runs create, start and resume; the returned controller lets tests pause, resume or
        // destroy the activity later.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }
}
