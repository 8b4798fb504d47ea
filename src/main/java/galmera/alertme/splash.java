/*
 * Shows the splash layout, then at once starts Login and finishes, so pressing back from Login
 * does not return to this screen.
 */
package galmera.alertme;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class splash extends AppCompatActivity {

    private final int splashDelay = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Intent intent = new Intent(splash.this, Login.class);
        startActivity(intent);
        finish();
    }

}
