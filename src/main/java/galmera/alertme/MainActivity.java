/*
 * Hosts the app's four tabs and starts or stops AlertMeService according to stored alerts, the
 * stored speed and the signed-in user's database record. onCreate builds the pager and tabs, seeds
 * default preferences, sets up remote config, reads the installed version code and listens to the
 * user's record under users/<uid>. onResume resets the speed when launched with RESET_SPEED,
 * prompts for GPS and coarse location, starts the service once permission is held, and fetches
 * remote config to decide on an update prompt. onDestroy detaches the listener and then decides
 * whether the service keeps running.
 */
package galmera.alertme;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    private TabPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private FirebaseRemoteConfig remoteConfig;
    TabLayout tabLayout;
    FirebaseAuth auth;
    FirebaseUser firebaseUser;
    DatabaseReference databaseRef;
    DatabaseReference userRef;
    User userData;
    private LocationManager locationManager;
    String logTag = "ALERTME";
    /**
     * Caches that coarse location is granted, so later resumes skip the check. It is set in
     * onResume or in onRequestPermissionsResult.
     */
    Boolean permissionGranted = false;
    /**
     * Holds the latest APP_CODE_VER from remote config. It stays -1 until a fetch completes, so no
     * update prompt appears before then.
     */
    int appCodeVersion = -1;
    int installedVersionCode = -1;
    /**
     * Set when the update dialog opens, so the dialog shows at most once per activity instance.
     * onCreate resets it.
     */
    boolean updatePromptShown = false;
    /**
     * Kept so that onDestroy can detach this same listener from userRef.
     */
    ValueEventListener userListener = null;

    /**
     * Registers the fragments in tab order. onCreate fetches the tabs by index 0 to 3 and assigns
     * icons in this same order.
     */
    private void setupViewPager(ViewPager viewPager)
    {
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        pagerAdapter.addFragment(new HomeFragment(),"Home");
        pagerAdapter.addFragment(new AlertFragment(),"Location");
        pagerAdapter.addFragment(new SettingsFragment(),"Setting");
        pagerAdapter.addFragment(new InfoFragment(),"Info");

        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Only logs tab changes by position. Switching pages is handled by setupWithViewPager and the
     * page change listener.
     */
    public TabLayout.OnTabSelectedListener tabSelectionListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab)
        {
            Log.d(logTag,"Tab Selected"+tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab)
        {
            Log.d(logTag,"Tab Un Selected"+tab.getPosition());
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab)
        {
            Log.d(logTag,"Tab Re Selected"+tab.getPosition());

        }
    };

    /**
     * With an active alert or a stored speed above zero, the service always runs and bringFront is
     * passed through. Otherwise it runs only while the user reports location, and is stopped if
     * not, or if no user record has arrived.
     */
    private void updateLocationService(Boolean bringFront)
    {
        // if no active alerts, report service can be started or stopped
        if(!hasActiveAlerts())
        {
            if (isLocationReported())
            {
                Intent localReportService = new Intent(getBaseContext(), AlertMeService.class);
                localReportService.putExtra("BRING_FRONT", false);
                startService(localReportService);
            }
            else {
                stopService(new Intent(getBaseContext(), AlertMeService.class));
            }
        }
        else
        {
            Intent serviceIntent = new Intent(getBaseContext(), AlertMeService.class);
            serviceIntent.putExtra("BRING_FRONT",bringFront);
            startService(serviceIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true); //support for vector drawables
        setContentView(R.layout.activity_main);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.container);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        setupViewPager(viewPager);
        // These tabs come from the adapter set in setupViewPager. Each index must match the order
        // in which the fragments were added there.
        tabLayout.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.ic_home));
        tabLayout.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.ic_add_location));
        tabLayout.getTabAt(2).setIcon(getResources().getDrawable(R.drawable.ic_settings));
        tabLayout.getTabAt(3).setIcon(getResources().getDrawable(R.drawable.ic_info));
        // Keeps the tab indicator in step when the user swipes between pages.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(tabSelectionListener);

        // Stored for onResume, which checks on every resume whether the GPS provider is enabled.
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // set defaults if any
        initPreferences();

        // started from notification: reset speed
        Boolean fromAlertClearService = getIntent().getBooleanExtra("RESET_SPEED",false);
        // onResume runs the same check. A launch from the notification therefore resets the speed
        // both here and on the first resume.
        if(fromAlertClearService)
        {
            PrefUtils.setPreference(this, PrefKeys.SPEED_KEY,"0");
            Log.d(logTag,"Activity started from notification, speed set to 0");
        }

        // Set view pager on the application
        ((AlertMeApplication)getApplicationContext()).viewPager = viewPager;

        remoteConfig = FirebaseRemoteConfig.getInstance();

        // The default settings leave developer mode off, so fetchRemoteConfig uses its one-hour
        // cache expiry.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettings(configSettings);

        // default values
        remoteConfig.setDefaults(R.xml.remote_config_def);

        // The installed version code is compared in onResume with APP_CODE_VER from remote config.
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    getBaseContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        installedVersionCode = info.versionCode;
        updatePromptShown = false;

        // following fields are available only when user is signed in
        auth = FirebaseAuth.getInstance();
        firebaseUser = auth.getCurrentUser();
        databaseRef = FirebaseDatabase.getInstance().getReference();
        // Requires a signed-in user, because getUid is called on the current user.
        userRef = databaseRef.child("users").child(firebaseUser.getUid());
        userListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each snapshot replaces the cached record that isLocationReported reads. A
                // missing node yields null.
                userData = dataSnapshot.getValue(User.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        };
        // The listener fires on every change to the record until onDestroy removes it.
        userRef.addValueEventListener(userListener);

        // Sends one screen view hit each time the activity is created.
        Tracker tracker = AlertMeApplication.getTracker();
        tracker.setScreenName("APP");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Detaching first stops snapshots arriving after destruction. userData still holds the
        // last record for the decision below.
        if(userRef != null)
        {
            userRef.removeEventListener(userListener);
        }
        // Passing true means an active alert or a nonzero speed keeps the service started in front
        // after the activity closes.
        updateLocationService(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, matching the single coarse location permission that
        // onResume asks for.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            permissionGranted = true;
            // start service, if permission granted while resuming
            Intent serviceIntent = new Intent(getBaseContext(),AlertMeService.class);
            startService(serviceIntent);
        }
    }

    private boolean hasActiveAlerts()
    {
        // The alert table is opened on every call. Any record from getAlerts(false), or a stored
        // speed above zero, makes the result true. For example, speed "0.0" with no records gives
        // false.
        AlertDatabase db = new AlertDatabase(getBaseContext(),null,null,1);
        List<AlertRecord> alertRecords = db.getAlerts(false);
        // Relies on initPreferences having stored "0.0" when the speed preference was empty, so
        // parseDouble gets a number.
        double currentSpeed = Double.parseDouble(PrefUtils.getPreference(this,PrefKeys.SPEED_KEY));
        if( alertRecords.size() > 0 || currentSpeed > 0)
            return true;
        return false;
    }

    /**
     * Reads the cached record, which is null until the listener's first snapshot; no record counts
     * as not reporting.
     */
    private boolean isLocationReported() {
        return userData != null && userData.reportLOC;
    }

    private void fetchRemoteConfig()
    {
        // The expiry is in seconds. Values cached more recently than this are reused, while
        // developer mode forces a fresh fetch.
        long cacheExpiration = 3600;
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Only a successful fetch is activated. Otherwise the previously active values
                    // or the XML defaults stay in force.
                    remoteConfig.activateFetched();
                }

                // Read on every completion, so a failed fetch still sets the version from the
                // active values or the defaults. Because the fetch completes later, onResume
                // compares against an earlier completion, and on the first resume the value is
                // still -1.
                appCodeVersion = (int)remoteConfig.getLong("APP_CODE_VER");
            }
        });
    }

    private void showUpdateDialog()
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(MainActivity.this, R.style.MyDialogTheme);
        builder.setMessage("New Version Available...!")
                .setPositiveButton("Update"
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // Opens the store app's page for this package. If no app
                                    // handles market links, the web store page is opened instead.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                                }
                                // The activity closes after sending the user to the store.
                                finish();
                            }
                        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Action for 'Cancel' Button
                        dialog.cancel();
                    }
                });


        AlertDialog alert = builder.create();
        alert.show();
    }

    void initPreferences()
    {
        // Each default is written only when the stored value is empty, so values already stored
        // are kept across launches.
        if(PrefUtils.getPreference(getBaseContext(),PrefKeys.SPEED_KEY) == "")
            PrefUtils.setPreference(getBaseContext(),PrefKeys.SPEED_KEY,String.valueOf(0.0));

        if(PrefUtils.getPreference(getBaseContext(),PrefKeys.VIBRATE_STATUS_KEY) == "")
            PrefUtils.setPreference(getBaseContext(), PrefKeys.VIBRATE_STATUS_KEY,"false");

        if(PrefUtils.getPreference(getBaseContext(),PrefKeys.MAP_TYPE_KEY).isEmpty())
            PrefUtils.setPreference(getBaseContext(), PrefKeys.MAP_TYPE_KEY,"0");

        if(PrefUtils.getPreference(getBaseContext(),PrefKeys.GPS_MIN_INTERVAL_KEY).isEmpty())
            PrefUtils.setPreference(getBaseContext(), PrefKeys.GPS_MIN_INTERVAL_KEY,"3000");

        if(PrefUtils.getPreference(getBaseContext(),PrefKeys.GPS_MIN_DIST_KEY).isEmpty())
            PrefUtils.setPreference(getBaseContext(), PrefKeys.GPS_MIN_DIST_KEY,"100");

        // The tone defaults to the device ringtone name that PrefUtils reports.
        String alertTone = PrefUtils.getPreference(getBaseContext(), PrefKeys.ALERT_TONE_KEY);
        String defaultTone = PrefUtils.getDefaultRingtoneName(this);
        if(alertTone.isEmpty())
        {
            PrefUtils.setPreference(getBaseContext(),PrefKeys.ALERT_TONE_KEY,defaultTone);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must answer. Yes opens the location settings,
     * and onResume checks the GPS provider again on return and shows this dialog again if it is
     * still off.
     */
    private void showGpsDialog()
    {
        AlertDialog.Builder dialogBuilder;
        dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        dialogBuilder.setMessage("To continue,let your device turn on location, " +
                "which uses GPS location services.")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // allow to enable the location of the device from the alert
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // No only shows a notice. The next resume with GPS off brings the dialog
                        // back.
                        Toast.makeText(getBaseContext(), "GPS access is required",Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                    }
                });
        AlertDialog gpsAlert = dialogBuilder.create();
        gpsAlert.show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // started from notification: reset speed
        Boolean fromAlertClearService = getIntent().getBooleanExtra("RESET_SPEED",false);
        // getIntent returns the launching intent. Every resume of an activity started with
        // RESET_SPEED therefore sets the speed to 0 again.
        if(fromAlertClearService)
        {
            PrefUtils.setPreference(this, PrefKeys.SPEED_KEY,"0");
            Log.d(logTag,"Activity started from notification, speed set to 0");
        }

        //if GPS is off
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            showGpsDialog();
        }

        // Checked only until permission is known. Once granted, the flag stays true for this
        // activity instance.
        if (!permissionGranted) {
            int gpsPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (gpsPermission != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult, which starts the service if
                // permission was granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            } else {
                permissionGranted = true;
            }
        }

        // Starts the service without a BRING_FRONT extra on each resume that holds permission.
        if (permissionGranted) {
            Intent serviceIntent = new Intent(getBaseContext(), AlertMeService.class);
            startService(serviceIntent);
        }

        fetchRemoteConfig();
        // Shows the dialog only when the installed code is lower. For example, installed 5 with
        // APP_CODE_VER 6 shows it, while 6 with 6 does not.
        if(!updatePromptShown && installedVersionCode < appCodeVersion)
        {
            updatePromptShown = true;
            showUpdateDialog();
        }
    }
}
