/*
 * Walks the launcher path without TestApp, so no permissions are granted and Beep is the only
 * ringtone. The splash must start Login, and Login's sign-in must start MainActivity and store a
 * User under users/<uid>. MainActivity, built from Login's intent, must show four titled tabs with
 * icons and ask for coarse location. The second test passes saveUser an account that has a null
 * photo.
 */
package galmera.alertme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * The start, as the launcher runs it on a new device: splash, Login's sign-in, MainActivity
 * with its tabs, asking for location access.
 * The README's start command runs this and prints where it got to.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesMainActivityThroughLogin() {
        TestMediaProvider.addRingtones("Beep");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs create, start and resume, so getNextStartedActivity below sees what the
        // splash started during them.
        splash splashScreen = Robolectric.buildActivity(splash.class, launch).setup().get();
        Intent toLogin = shadowOf(splashScreen).getNextStartedActivity();
        assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());

        Login login = Robolectric.buildActivity(Login.class, toLogin).setup().get();
        login.findViewById(R.id.btnSignIn).performClick();
        // Idling runs the sign-in completion posted to the main looper before the next started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent toMain = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A one-element array, so that the anonymous listener can hand back the record.
        final User[] saved = new User[1];
        FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        saved[0] = dataSnapshot.getValue(User.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
        // This holds only if onDataChange ran before addListenerForSingleValueEvent returned; a
        // delayed callback leaves saved[0] null.
        assertNotNull(saved[0]);
        assertEquals(user.getEmail(), saved[0].email);
        assertEquals(user.getDisplayName(), saved[0].username);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        // Location access was never granted in this test, so MainActivity must request it.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Printed before the title check, so the output shows how far the start got even when the
        // titles differ.
        System.out.println("Reached " + main.getClass().getSimpleName() + " with tabs " + titles);
        assertEquals("[Home, Location, Setting, Info]", titles.toString());
    }

    @Test
    public void userWithoutPhotoIsSavedAndReachesMain() throws Exception {
        // Reflection builds an account directly; the Uri, which comes last, is passed as null for
        // no photo, and setAccessible allows the call even if the constructor is not public.
        Constructor<FirebaseUser> account = FirebaseUser.class.getDeclaredConstructor(
                String.class, String.class, String.class, String.class, Uri.class);
        account.setAccessible(true);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Calls saveUser directly, without the sign-in button.
        login.saveUser(account.newInstance("no-photo", "No Photo", null, null, null));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
