// Stand-in for Firebase Authentication (sign-in not available here): one local account.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FirebaseAuth {
    private static final String ACCOUNT_FILE = "/firebase-account.properties";

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return FirebaseApp.getInstance().getService(FirebaseAuth.class);
    }

    /** Null until signInAnonymously succeeds, and again after signOut. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in the local account; the task fails if the account file cannot be read. */
    public synchronized Task<AuthResult> signInAnonymously() {
        try {
            // Reads one fixed account at once; the real call asks the server, which makes a new
            // anonymous user.
            currentUser = readAccount();
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private static FirebaseUser readAccount() throws IOException {
        Properties account = new Properties();
        try (InputStream in = FirebaseAuth.class.getResourceAsStream(ACCOUNT_FILE)) {
            if (in == null) {
                throw new IOException(ACCOUNT_FILE + " is not on the class path");
            }
            account.load(in);
        }
        String photoUrl = account.getProperty("photoUrl");
        return new FirebaseUser(account.getProperty("uid"), account.getProperty("displayName"),
                account.getProperty("email"), account.getProperty("phoneNumber"),
                photoUrl == null ? null : Uri.parse(photoUrl));
    }
}
