package galmera.alertme;

import android.support.annotation.Keep;

import com.google.firebase.auth.FirebaseUser;

@Keep
public class User {
    // necessary fields for Realtime Database., copy from FireBaseUser
    public String username;
    public String email;
    public String phoneNo;
    public String photoURL;

    // following fields are used to report location to other users
    public boolean reportLOC;
    public boolean serviceRunning;
    public long lat;
    public long lon;
    public long speed;

    public User(){
        // Default constructor required for calls to DataSnapshot.getValue(User.class)
    }

    /**
     * A new record starts with location reporting off, the service flag false and position and
     * speed zero.
     */
    public User(FirebaseUser firebaseUser)
    {
        username = firebaseUser.getDisplayName();
        email = firebaseUser.getEmail();
        phoneNo = firebaseUser.getPhoneNumber();
        photoURL = firebaseUser.getPhotoUrl() == null ? null : firebaseUser.getPhotoUrl().toString();

        reportLOC = false;
        lat = 0;
        lon = 0;
        speed = 0;
        serviceRunning = false;
    }
}
