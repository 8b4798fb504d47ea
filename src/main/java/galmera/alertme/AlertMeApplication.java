/*
 * Keeps process-wide state. onCreate records the single Application instance and initialises
 * Firebase, getTracker builds one analytics tracker from that instance on first use, and viewPager
 * is a public slot that other code fills in and reads.
 */
package galmera.alertme;

import android.app.Application;
import android.support.v4.view.ViewPager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;

/**
 * Holds MainActivity's pager, so a fragment can switch tabs, and the analytics tracker.
 */
public class AlertMeApplication extends Application {

    private static AlertMeApplication instance;
    private static Tracker tracker;
    public ViewPager viewPager;

    @Override
    public void onCreate() {
        super.onCreate();
        // getTracker builds the tracker from this instance, so it must be set before the first
        // getTracker call.
        instance = this;
        FirebaseApp.initializeApp(this);
    }

    /**
     * The tracker is made on first use and kept for the life of the process.
     */
    public static synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(instance).newTracker(instance.getString(R.string.ga_tracking_id));
        }
        return tracker;
    }
}
