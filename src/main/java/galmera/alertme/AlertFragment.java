/*
 * Lets the user choose a place and radius on a map and save it as an alert. onCreateView calls
 * initViews, which wires the widgets and asks for the map; onMapReady then centres on the best
 * last known position and turns on map taps. A place can be chosen in three ways: a map tap, which
 * starts GeocodeTask for a reverse lookup; a pick from the list filled by SearchTask; or the
 * current location. Each of these sets selectedLatLng and locationSelected, and the first two also
 * set or clear selectedAddress. The alert button's dialog then writes the choice and the radius
 * through AlertDatabase and starts AlertMeService.
 */
package galmera.alertme;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for Alert page
 */
public class AlertFragment extends Fragment implements OnMapReadyCallback {

    View rootView = null;
    String TAG = "ALERTME";
    SearchView searchView;
    ListView addressList;
    AddressAdapter addressAdapter;
    SeekBar radiusSeekBar;
    TextView radiusValue;

    Marker marker = null;
    LatLng selectedLatLng = null;
    MarkerOptions markerOptions = null;
    GoogleMap map;

    /**
     * Radius in metres, shared by the seek bar, the drawn circle and the alert that is saved. It
     * starts at 100 m, which is also the smallest value the seek bar allows.
     */
    double radius = 100.0;
    AlertDatabase alertDatabase;
    ImageButton alertButton;
    Address selectedAddress;
    String alertTag;
    /**
     * Gates the radius bar and the alert button. It is set by a map tap, a search pick or by
     * moveToMyLocation, and all of those also set selectedLatLng first.
     */
    boolean locationSelected;
    boolean addressLookupRunning = false;
    Circle radiusCircle;

    private LocationManager locationManager;
    Location currentLocation;

    ArrayList<AddressInfo> searchResults;

    /**
     * A tap selects the point at once and shows a placeholder title. GeocodeTask later replaces
     * the title with the address it finds and updates selectedAddress.
     */
    GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            locationSelected = true;

            selectedLatLng = latLng;
            showMarker(latLng, "Getting Info...", false);

            new GeocodeTask().execute(latLng);

        }
    };

    View.OnClickListener alertClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Without a selected location there is no marker or circle to save, so only a hint is
            // shown.
            if (!locationSelected) {

                Toast.makeText(rootView.getContext(), "Please select location", Toast.LENGTH_SHORT).show();
            }
            else
            {
                showAlertDialog();
            }

        }
    };

    SeekBar.OnSeekBarChangeListener radiusChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            if (locationSelected) {

                // Progress maps linearly onto 0 to 2000 m with integer division. For example,
                // progress 37 gives 74000 / 100 = 740 m, and progress 5 gives exactly 100 m.
                radius = (2000 * i) / 100;
                // Values under 100 m are refused by moving the bar back to 5. That call fires this
                // listener again with radius 100, which then updates the circle and the labels.
                if(radius<100)
                {
                    seekBar.setProgress(5);
                    return;
                }
                radiusCircle.setRadius(radius);
                marker.setTitle("R=" + radius + " Meters");
                marker.showInfoWindow();
                radiusValue.setText(String.valueOf(radius) + " m");
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            if (!locationSelected) {

                Toast.makeText(rootView.getContext(), "Please select location by taping on the map", Toast.LENGTH_SHORT).show();
            }

        }
    };

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {

            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Each change of more than two characters starts a separate SearchTask, so typing
            // "Pari" then "Paris" runs two geocoder searches, and the results of whichever
            // finishes last stay on screen.
            if (s.length() > 2 && s != null && !s.equals("")) {
                new SearchTask().execute(s);
            }
            // Clearing the query hides the suggestion list but keeps any location already
            // selected.
            if (s.length() == 0)
                addressList.setVisibility(ListView.INVISIBLE);
            return false;
        }
    };

    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {

            Log.d(TAG, "Focus changed " + b);
            if (b) {
                view.setBackgroundColor(R.color.colorSecondary);
            } else {
                view.setBackgroundColor(R.color.colorText);
            }
        }
    };

    AdapterView.OnItemClickListener addressClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int i, long l) {

            // The row index matches searchResults because the adapter in SearchTask is built
            // directly on that list.
            selectedAddress = searchResults.get(i).address;
            selectedLatLng = new LatLng(selectedAddress.getLatitude(), selectedAddress.getLongitude());
            // The first address line is used only when the address has more than one line;
            // otherwise the title starts with ", " followed by the country name.
            String addressText = String.format("%s, %s", selectedAddress.getMaxAddressLineIndex() > 0 ? selectedAddress.getAddressLine(0) : "", selectedAddress.getCountryName());

            showMarker(selectedLatLng, addressText, true);
            locationSelected = true;
            addressList.setVisibility(ListView.INVISIBLE);

        }


    };


    private void initViews() {
        // Nothing is selected until the map, the search or the current location supplies a point.
        locationSelected = false;
        searchView = rootView.findViewById(R.id.searchView1);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        addressList = rootView.findViewById(R.id.listViewAddress);
        addressList.setVisibility(ListView.INVISIBLE);

        radiusSeekBar = rootView.findViewById(R.id.seekRadius);
        //Calculate progress
        int progress = (int) (radius * 100) / 2000;
        radiusSeekBar.setProgress(progress);

        radiusValue = rootView.findViewById(R.id.seekValue);
        radiusValue.setText(String.valueOf(radius) + " m");
        addressList.setOnItemClickListener(addressClickListener);
        searchView.setOnQueryTextListener(queryListener);

        radiusSeekBar.setOnSeekBarChangeListener(radiusChangeListener);

        alertButton = rootView.findViewById(R.id.btnSetAlert);
        alertButton.setOnClickListener(alertClickListener);

        // The name and version arguments passed here are not used to choose the file or schema
        // version, which are fixed inside AlertDatabase.
        alertDatabase = new AlertDatabase(rootView.getContext(), null, null, 1);


    }

    /**
     * Returns the most accurate last fix among the enabled providers, or null if none has a fix.
     * With no enabled providers the loop never runs, so it returns null without asking for
     * permission.
     */
    private Location findLastKnownLocation() {

        locationManager = (LocationManager) rootView.getContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {


            // If neither location permission is granted, it asks for coarse location with request
            // code 1 and gives up for now. onRequestPermissionsResult below calls moveToMyLocation
            // when the first result is granted.
            if (ActivityCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) rootView.getContext(),new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},1);
                return null;
            }

            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // A smaller getAccuracy value is a tighter error radius, so the fix with the lowest
            // value is kept.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    /**
     * The dialog cannot be dismissed by touching outside it, so it ends only through OK or Cancel.
     */
    private void showAlertDialog() {

        LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        View alertInfo = inflater.inflate(R.layout.dlg_alert_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext(), R.style.MyDialogTheme);
        builder.setView(alertInfo);
        final EditText editText = (EditText) alertInfo.findViewById(R.id.editTextDialogAlertInfo);
        builder.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        alertTag = editText.getText().toString();
                        // An empty tag falls back to "Destination", so a stored alert always has a
                        // name.
                        if (alertTag.isEmpty()) {
                            alertTag = "Destination";
                        }
                        // A geocoded address is preferred because it fills the readable address
                        // columns. Otherwise only the raw coordinates are saved.
                        if(selectedAddress!=null)
                            alertDatabase.insertAlert(selectedAddress, alertTag, radius);
                        else
                            alertDatabase.insertAlert(selectedLatLng, alertTag, radius);

                        Toast.makeText(rootView.getContext(), "Alert added.!", Toast.LENGTH_SHORT).show();


                        AlertMeApplication alertMeApplication = (AlertMeApplication) getActivity().getApplicationContext();
                        alertMeApplication.viewPager.setCurrentItem(2);
                        alertMeApplication.viewPager.setCurrentItem(0);


                        // The analytics event records the place as a map search URL built from the
                        // coordinates and uses the alert tag as its label.
                        String uriString = "https://www.google.com/maps/search/?api=1&query=" + selectedLatLng.latitude + "," + selectedLatLng.longitude;

                        //Analytics
                        Tracker t = AlertMeApplication.getTracker();
                        t.setScreenName("ADD_ALERT");

                        t.send(new HitBuilders.EventBuilder().setCategory("ALERTS").setAction(uriString).setLabel(alertTag).build());


                        // The BRING_FRONT extra is passed to AlertMeService along with the start
                        // request.
                        Intent serviceIntent = new Intent(getActivity(), AlertMeService.class);
                        serviceIntent.putExtra("BRING_FRONT",true);
                        getActivity().startService(serviceIntent);

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        alertTag = "";

                        // Cancelling keeps the selected place on the map and only clears the tag
                        // and the address's extras bundle.
                        if(selectedAddress!=null && selectedAddress.getExtras()!=null)
                            selectedAddress.getExtras().clear();

                    }
                });
        builder.create().show();

    }

    public AlertFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "Alert page view created");
        rootView = inflater.inflate(R.layout.fragment_alert_page, container, false);
        locationManager = (LocationManager) rootView.getContext().getSystemService(Context.LOCATION_SERVICE);
        //initialize UI components
        initViews();
        return rootView;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array means the request was interrupted, so it is treated like a
        // denial.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            moveToMyLocation();

        }
    }

    @Override
    public void onAttach(Context context) {

        Log.d(TAG, "Alert page attached");
        super.onAttach(context);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Alert page created");
        searchResults = new ArrayList<>();


    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // If neither location permission is granted, the tap listener is never attached, so
        // tapping the map selects nothing.
        if (ActivityCompat.checkSelfPermission(rootView.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(rootView.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            Toast.makeText(rootView.getContext(), "Allow locaton access", Toast.LENGTH_SHORT).show();
        } else {
            map.setMyLocationEnabled(true);
            currentLocation = findLastKnownLocation();
            moveToMyLocation();
            map.setOnMapClickListener(mapClickListener);

        }


    }

    /**
     * Every call clears the map first, so at most one marker and one circle are shown. The circle
     * is centred on selectedLatLng rather than on latLng, so callers set selectedLatLng before
     * calling this.
     */
    void showMarker(LatLng latLng, String text, boolean zoom) {
        map.clear();

        marker = map.addMarker(new MarkerOptions().position(latLng));
        marker.setTitle(text);
        marker.showInfoWindow();
        if(zoom) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));

        }
        // No circle is drawn until a point has been selected. The fill colour is red with alpha 64
        // of 255, so the circle is about one quarter opaque.
        if(selectedLatLng != null) {
            radiusCircle = map.addCircle(new CircleOptions()
                    .center(selectedLatLng)
                    .radius(radius)
                    .strokeColor(Color.BLACK)
                    .strokeWidth(2.0f)
                    .fillColor(Color.argb(64, 255, 0, 0)));

        }


    }
    /**
     * If no last known fix exists, the map and the current selection are left as they are.
     */
    void moveToMyLocation()
    {
        currentLocation = findLastKnownLocation();
        if(currentLocation != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 15));

            selectedLatLng = new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude());
            showMarker(selectedLatLng,"My Location",true);

            locationSelected = true;

        }

    }

    @Override
    public void onDetach() {

        Log.d(TAG, "Alert page attached");

        super.onDetach();
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "Alert tab visible");

    }

    private class GeocodeTask extends AsyncTask<LatLng, Void, Address> {

        /**
         * Looks up the address of the given position.
         *
         * @return the first address found, or null if none
         */
        @Override
        protected Address doInBackground(LatLng... params) {

            // Remember the selected position
            selectedLatLng = params[0];

            // Reads params[0], so only the first position passed to execute is looked up.
            publishProgress();
            // Create a list to contain the result address
            List<Address> addresses = null;
            Address address = null;

            // Try to get an address for the current location. Catch IO or network problems.
            try {

                Geocoder geocoder = new Geocoder(rootView.getContext(), Locale.getDefault());
                // The result is limited to one address. An IOException, for example when there is
                // no network, leaves addresses null, and the task then returns null.
                addresses = geocoder.getFromLocation(params[0].latitude, params[0].longitude,
                        1);

            } catch (IOException e1) {


                e1.printStackTrace();

            }


            // If the reverse geocode returned an address
            if (addresses != null && addresses.size() > 0) {

                // Get the first address
                address = addresses.get(0);

                return address;
            }


            return address;
        }

        protected void showAddress(Address addressText)
        {
            // With no address, selectedAddress is cleared so the alert dialog saves the tapped
            // coordinates instead of an earlier address.
            if(addressText == null)
            {
                Toast.makeText(rootView.getContext(),"No address found",Toast.LENGTH_SHORT).show();
                showMarker(selectedLatLng,"",false);
                selectedAddress = null;


            }
            else {

                showMarker(selectedLatLng, addressText.getAddressLine(0), false);
                selectedAddress = addressText;
            }

        }

        protected void reportProgress(Void... values)
        {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Address addressText) {
            // Display the current address in the UI
            showAddress(addressText);

        }

        @Override
        protected void onProgressUpdate(Void... values){
            reportProgress(values);
        }
    }

    private class SearchTask extends AsyncTask<String, Void, List<Address>> {



        /**
         * Asks the geocoder for up to 10 places matching the query text. It returns null if the
         * lookup throws an IOException.
         */
        protected List<Address> searchAddresses (String... params)
        {
        // Create a Geocoder instance
            Geocoder geocoder = new Geocoder(rootView.getContext());
            List<Address> addresses = null;

            try {
                // Call getFromLocationName() to get addresses list based on name of place/address
                addresses = geocoder.getFromLocationName(params[0], 10);
            } catch (IOException ex) {
                ex.printStackTrace();
            }



            return addresses;
        }

        protected void showSearchResults(final List<Address> results)
        {
            // A search that finds nothing keeps the previous list, the marker and the selection
            // unchanged.
            if(results==null || results.size() == 0 )
            {
                Toast.makeText(rootView.getContext(),"No Location found",Toast.LENGTH_SHORT).show();
                return;
            }

            // A successful search removes the current marker and circle from the map, but
            // locationSelected and selectedLatLng keep their values.
            map.clear();
            addressList.setVisibility(ListView.INVISIBLE);
            // searchResults is cleared and refilled in place because addressClickListener reads
            // the picked row from this same list.
            searchResults.clear();
            for(int i=0;i<results.size();i++) {
                Address addressResult = results.get(i);
                searchResults.add(new AddressInfo(addressResult));

            }
            if(results.size()>0)
            {
                addressList.setVisibility(ListView.VISIBLE);
                addressAdapter = new AddressAdapter(rootView.getContext(),searchResults);
                addressList.setAdapter(addressAdapter);

            }



        }
        @Override
        protected List<Address> doInBackground(String... params) {
            return searchAddresses(params);
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            showSearchResults(addresses);
        }
    }
}
