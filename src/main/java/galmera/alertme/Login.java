/*
 * Shows the sign-in screen only when FirebaseAuth has no current user; otherwise it forwards
 * straight to MainActivity. A tap signs in anonymously, then saveUser reads users/<uid> once
 * before openMain starts MainActivity and finishes this activity. Because it finishes, Back never
 * returns to Login.
 */
package galmera.alertme;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Signs the user in. A signed-in user goes straight on to MainActivity, which needs the user's
 * record under users/uid.
 */
public class Login extends AppCompatActivity {

    FirebaseAuth auth;

    View.OnClickListener signInListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The listener is bound to Login.this, so it is dropped if the activity stops before
            // sign-in completes.
            auth.signInAnonymously().addOnCompleteListener(Login.this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        saveUser(task.getResult().getUser());
                    } else {
                        // On failure the user stays on this screen and can tap again.
                        Toast.makeText(getBaseContext(), "Sign in failed", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = FirebaseAuth.getInstance();
        // Returning before setContentView means the layout is never inflated for a user who is
        // already signed in.
        if (auth.getCurrentUser() != null) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);
        findViewById(R.id.btnSignIn).setOnClickListener(signInListener);
    }

    /**
     * Writes a new record only when the user has none, so the fields kept in it survive a new
     * sign-in.
     */
    void saveUser(final FirebaseUser firebaseUser) {
        final DatabaseReference userRef = FirebaseDatabase.getInstance().getReference()
                .child("users").child(firebaseUser.getUid());
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    userRef.setValue(new User(firebaseUser));
                }
                // openMain runs as soon as the read answers, without waiting for setValue to
                // finish.
                openMain();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read leaves the user on Login; there is no retry and no forwarding.
                Toast.makeText(getBaseContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
