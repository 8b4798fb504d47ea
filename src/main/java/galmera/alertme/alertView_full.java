/*
 * Shows one alert zone full screen on a map, together with the device's last known location, and
 * lets the user dismiss the zone's notification. onCreate reads the zone id and requests the map.
 * When opened from a notification, onMapReady sets the alert's status to false and starts
 * AlertMeService in front, then enables the location layer and waits for the map to load. After
 * loading, the best last known fix is found, the camera is fitted to the zone and that fix, and
 * the zone is drawn. Handler runnables hide or show the action bar, the controls and the system
 * bars, with an automatic hide shortly after start.
 */
package galmera.alertme;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

public class alertView_full extends AppCompatActivity implements OnMapReadyCallback
{
    /**
     * Records which state toggleControls switches away from. onCreate starts it as true.
     */
    private boolean controlsVisible;
    /**
     * Zone id from the intent, or -1 when the extra is absent. moveCameraToZone looks up the
     * record by this id.
     */
    private int alertId;
    private boolean showAll;
    private View mapContainer;
    private Button dismissButton;
    GoogleMap map;
    Location lastLocation;
    private LocationManager locationManager;
    private Criteria criteria;
    private String locationProvider;
    Boolean fromNotification;
    /**
     * All UI runnables are posted on this handler, so a pending one can be removed before the
     * opposite one is posted.
     */
    private final Handler handler = new Handler();

    private View controlsView;
    /**
     * Puts the map view into sticky immersive mode, hiding the status and navigation bars.
     */
    private final Runnable hideControlsRunnable = new Runnable()
    {
        @SuppressLint("InlinedApi")
        @Override
        public void run()
        {
            mapContainer.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
            );
        }
    };
    /**
     * Brings back the action bar and the controls. It runs 300 ms after showControls has restored
     * the system bars.
     */
    private final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run()
        {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.show();
            }
            controlsView.setVisibility(View.VISIBLE);
        }
    };
    private final Runnable autoHideRunnable = new Runnable()
    {
        @Override
        public void run() {
            // Hide UI
            hideControls();
        }
    };

    /**
     * Removing the pending hide first restarts the countdown, so only the latest call's delay
     * applies.
     */
    private void scheduleHide(int delayMillis) {
        handler.removeCallbacks(autoHideRunnable);
        handler.postDelayed(autoHideRunnable, delayMillis);
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Each touch pushes the hide back to 3 seconds from now. Returning false leaves the
            // touch to the view's normal handling.
            scheduleHide(3000);
            return false;
        }
    };

    private void toggleControls()
    {
        if (controlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * The action bar and controls disappear at once, and the system bars hide 300 ms later.
     * Removing a pending show stops a recent showControls from bringing the controls back.
     */
    private void hideControls()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        controlsView.setVisibility(View.GONE);
        controlsVisible = false;
        handler.removeCallbacks(showControlsRunnable);
        handler.postDelayed(hideControlsRunnable, 300);
    }

    @SuppressLint("InlinedApi")
    private void showControls() {
        // Show the system bar
        mapContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        // Mirrors hideControls: the system bars return at once, the action bar and controls follow
        // after 300 ms, and any pending system bar hide is dropped.
        controlsVisible = true;
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(showControlsRunnable, 300);
    }

    GoogleMap.OnMapLoadedCallback mapLoadedListener = new GoogleMap.OnMapLoadedCallback()
    {
        @Override
        public void onMapLoaded()
        {
            // Needs fine or coarse location. With neither, the zone is not framed and the dismiss
            // button stays hidden.
            if ((ActivityCompat.checkSelfPermission(getBaseContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    &&
                    (ActivityCompat.checkSelfPermission(getBaseContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
            {
                Toast.makeText(getBaseContext(), "Allow locaton access", Toast.LENGTH_SHORT).show();
                return;
            }
            // The fix may be null, in which case moveCameraToZone frames the zone alone.
            lastLocation = findLastLocation();
            moveCameraToZone();
            // fromNotification was set in onMapReady, which is also where this callback is
            // registered.
            if(fromNotification)
                dismissButton.setVisibility(View.VISIBLE);
            else
                dismissButton.setVisibility(View.INVISIBLE);

        }
    };

    private Location findLastLocation()
    {
        locationManager = (LocationManager)getApplicationContext().getSystemService(getApplicationContext().LOCATION_SERVICE);
        // Only enabled providers are asked. The fix with the smallest accuracy radius wins, and
        // null is returned when no provider has a fix.
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers)
        {
            Location l;
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    &&
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
            {
                // permission for locations is needed
            }
            l = locationManager.getLastKnownLocation(provider);
            if (l != null)
            {
                if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy())
                {
                    bestLocation = l;
                }
            }
        }
        return bestLocation;
    }

    private void moveCameraToZone()
    {
        // get the zone details
        AlertDatabase db = new AlertDatabase(getBaseContext(),null,null,1);
        // A record must exist for alertId. The table is opened and read on every call.
        AlertRecord alertRecord = db.getAlertById(alertId);

        // Adjust to have both zone and current location
        LatLngBounds.Builder bounds;
        bounds = new LatLngBounds.Builder();

        bounds.include(alertRecord.toLatLng());

        // Adds a point one radius east of the centre, so the view spans from the centre to the
        // zone's eastern edge. The radius is in metres, so 500 becomes 0.5 km.
        bounds.include(offsetLatLng(alertRecord.toLatLng(),90,alertRecord.radius/1000.0));

        if(lastLocation != null)
        {
            bounds.include(new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude()));
        }

        // 250 is the padding in pixels around the bounds, and the camera animates to the new view
        // rather than jumping.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), 250);
        map.animateCamera(cu);
        drawZone(alertRecord);
    }

    /**
     * Computes the destination on a sphere of radius 6371 km from a start point, a bearing in
     * degrees clockwise from north and a distance in km. For example, from 0,0 heading 90 for 1
     * km, the angular distance is 1/6371, about 0.000157 rad; latitude stays 0 and longitude
     * becomes about 0.009 degrees.
     */
    private LatLng offsetLatLng(LatLng fromPos, double toDirection, double kilometres)
    {
        double originLatRadians = toRadians(fromPos.latitude);
        double originLngRadians = toRadians(fromPos.longitude);
        double angularDistance = kilometres / 6371;
        double trueCourse = toRadians(toDirection);
        double destLatRadians = Math.asin(
                sin(originLatRadians) * cos(angularDistance) +
                        cos(originLatRadians) * sin(angularDistance) * cos(trueCourse));

        double destLngRadians = originLngRadians +
                Math.atan2( sin(trueCourse) * sin(angularDistance) *
                                cos(originLatRadians),
                        cos(angularDistance) - sin(originLatRadians) *
                                sin(destLatRadians) );

        if (Double.isNaN(destLatRadians) || Double.isNaN(destLngRadians))
            return null;

        return new LatLng(toDegrees(destLatRadians), toDegrees(destLngRadians));
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        map = googleMap;
        // Read here, before the load callback is registered, because onMapLoaded depends on it.
        fromNotification = getIntent().getBooleanExtra(PrefKeys.NOTIFIED_IN_MAP_KEY,false);
        if(fromNotification)
        {
            // When opened from a notification, the alert's status is stored as false before the
            // service is started with BRING_FRONT.
            new AlertDatabase(getBaseContext(),null,null,1).setAlertStatus(alertId,false);
            // bring service in front while alerting.
            Intent serviceIntent = new Intent(getBaseContext(),AlertMeService.class);
            serviceIntent.putExtra("BRING_FRONT",true);
            startService(serviceIntent);
        }
        // With neither location permission, the location layer and the load callback are skipped,
        // so no zone is drawn.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
        {
            Toast.makeText(this, "Turn on GPS", Toast.LENGTH_SHORT).show();
        }
        else
        {
            // The location layer needs a location permission, which the check above ensures.
            map.setMyLocationEnabled(true);
            map.setOnMapLoadedCallback(mapLoadedListener);

        }
    }

    void drawZone(AlertRecord alertRecord)
    {
        // Removes earlier markers and circles so that redraws do not stack.
        map.clear();

        Marker myMarker = map.addMarker(new MarkerOptions().position(alertRecord.toLatLng()));
        myMarker.setTitle(alertRecord.address1);
        // Opens the title bubble without needing a tap.
        myMarker.showInfoWindow();

        // The circle radius is in metres. moveCameraToZone divides this same value by 1000 for its
        // offset.
        map.addCircle(new CircleOptions()
                .center(alertRecord.toLatLng())
                .radius(alertRecord.radius )
                .strokeColor(Color.BLACK)
                .strokeWidth(2.0F)
                .fillColor(0x40ff0000)); // leading 40 is the overlay transparency
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_alert_view_full);
        // init button container
        controlsVisible = true;
        controlsView = findViewById(R.id.fullscreen_content_controls);
        // for visibility toggle
        mapContainer = findViewById(R.id.map_fullsreen);
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_fullsreen);
        mapFragment.getMapAsync(this);

        // set click listener for UI toggle
        mapContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleControls();
            }
        });

        // delay the auto hide while the dummy button is touched
        findViewById(R.id.dummy_button).setOnTouchListener(touchListener);
        // identify the zone selection
        Intent callerIntent = getIntent();
        showAll = callerIntent.getBooleanExtra(PrefKeys.SHOW_ALL_KEY,false);
        alertId = callerIntent.getIntExtra(PrefKeys.ID_KEY,-1);

        dismissButton = (Button)findViewById(R.id.btnAlertDismiss);
        // Stays hidden until the map loads. onMapLoaded shows it only for launches from a
        // notification.
        dismissButton.setVisibility(View.INVISIBLE);
        dismissButton.setOnClickListener(dismissListener);

        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setCostAllowed(false);
        locationProvider = locationManager.getBestProvider(criteria, false);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // Hides the controls 100 ms after creation, so the map starts full screen.
        super.onPostCreate(savedInstanceState);
        // hide the controls shortly after the activity has been created
        scheduleHide(100);
    }

    // cancels the alert notification and closes the view
    View.OnClickListener dismissListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // Cancels only the zone notification. The push notification is left alone.
            nm.cancel(PrefKeys.ZONE_NOTIFICATION_ID);
            finish();
        }
    };

}
