/*
 * Drives the home screen: a speed gauge fed by broadcasts from AlertMeService, a seek bar for the
 * user's speed limit, and a list of saved alerts read from AlertDatabase. Two toggle buttons work
 * as a pair. Each click expands one ExpandableLayout, collapses the other and flips the other
 * toggle, so the two stay in opposite states. A change to the limit, an alert's on/off state or a
 * deletion is written to storage first, and then AlertMeService is started again with a
 * BRING_FRONT extra. LoadAlertsTask reloads the alert list off the main thread on each resume and
 * after each delete, and each row widget carries its alert id in its tag for the click listeners.
 */
package galmera.alertme;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.github.anastr.speedviewlib.SpeedView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

public class HomeFragment extends Fragment {

    View rootView;
    SpeedView speedView;
    ListView alertList;
    AlertAdapter alertAdapter;
    String TAG = "ALERTME";
    /**
     * Limit in km/h as last set from the seek bar. onStopTrackingTouch saves it as the text of a
     * double, so progress 60 is stored as "60.0".
     */
    double speedLimit =0;
    /**
     * Each toggle belongs to one ExpandableLayout. The listeners below keep the two toggles in
     * opposite checked states.
     */
    ToggleButton speedToggle,alertToggle;
    ExpandableLayout speedLayout,alertLayout;
    SeekBar speedSeekBar;
    TextView limitText;


    /**
     * Opens the alert detail screen for the tapped row. The id comes from the tag set in
     * AlertAdapter.getView, and SHOW_ALL_KEY is always passed as false.
     */
    View.OnClickListener alertItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = (Integer) view.getTag();
            Intent moveToSaveIntent = new Intent(rootView.getContext(), alertView_full.class);
            moveToSaveIntent.putExtra(PrefKeys.ID_KEY,id);
            moveToSaveIntent.putExtra(PrefKeys.SHOW_ALL_KEY,false);
            startActivity(moveToSaveIntent);
        }
    };

    /**
     * Follows the drag live but persists only on release. A drag from 40 to 80 therefore writes
     * one preference and starts the service once, not once per step.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int startVal, boolean fromUser) {
            // While dragging, the label shows the bar's integer progress, such as "MY LIMIT : 80
            // KM/HR". initViews and onResume show the stored double instead, such as "80.0".
            limitText.setText("MY LIMIT : " + seekBar.getProgress() + " KM/HR");
            speedLimit = startVal;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A limit of 0 counts as switched off, so any speed notification already posted is
            // cancelled.
            if(seekBar.getProgress() == 0){
                Toast.makeText(rootView.getContext(), "Speed alert will be disabled.!", Toast.LENGTH_SHORT).show();
                NotificationManager notifmgr = (NotificationManager) getActivity()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notifmgr.cancel(PrefKeys.SPEED_NOTIFICATION_ID);
            }
            // initViews and onResume read this text back with Double.parseDouble and cast it to
            // int for the bar. So "60.0" becomes 60.0 and then progress 60.
            PrefUtils.setPreference(rootView.getContext(), PrefKeys.SPEED_KEY,String.valueOf(speedLimit));
            // This is the same intent startAlertService() builds, and it is sent on every release,
            // whether or not the limit is 0.
            Intent myService = new Intent(getActivity(), AlertMeService.class);
            myService.putExtra("BRING_FRONT",true);
            getActivity().startService(myService);
        }
    };

    /**
     * Deletes the alert whose id is in the tapped button's tag, then refreshes the list
     * asynchronously and restarts the service. The list on screen changes only when LoadAlertsTask
     * finishes.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = (Integer) view.getTag();
            AlertDatabase db = new AlertDatabase(rootView.getContext(),null,null,1);
            db.deleteAlert(id);
            new LoadAlertsTask().execute(new String[]{"Dummy"});
            startAlertService();
        }
    };

    /**
     * Saves the switch's new checked state for the alert id in its tag and then restarts the
     * service. It then dims the row icon to match what getView draws: alpha 1 when on, 0.4 when
     * off.
     */
    View.OnClickListener alertSwitchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = (Integer) view.getTag();
            Switch sw = (Switch) view;
            boolean isOn = sw.isChecked();
            AlertDatabase db = new AlertDatabase(rootView.getContext(),null,null,1);
            db.setAlertStatus(id,isOn);
            startAlertService();
            try {
                // The icon is taken from the switched row itself, whatever the alert ids are.
                View theParent = (View) view.getParent();
                ImageView theIcon = (ImageView) theParent.findViewById(R.id.btnalertIcon_row);
                if (isOn) {
                    theIcon.setAlpha(1f);
                } else {
                    theIcon.setAlpha((float) 0.4);
                }
            }
            catch (Exception e){
                Log.d(TAG,"Exception while updating image" + e.getMessage());
            }
        }
    };

    /**
     * Checked expands the speed section and collapses the alert section; unchecked does the
     * reverse. toggle() on the other button changes its state without firing its click listener,
     * so the two listeners never call each other.
     */
    View.OnClickListener speedToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ToggleButton tb = (ToggleButton) view;
            Boolean isOn = tb.isChecked();
            if (isOn){
                speedLayout.expand(true);
                alertLayout.collapse(true);
            }
            else{
                speedLayout.collapse(true);
                alertLayout.expand(true);
            }
            alertToggle.toggle();
        }
    };
    /**
     * Mirror of speedToggleListener with the two sections swapped.
     */
    View.OnClickListener alertToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ToggleButton tb = (ToggleButton) view;
            Boolean isOn = tb.isChecked();
            if (isOn){
                alertLayout.expand(true);
                speedLayout.collapse(true);

            }
            else{
                alertLayout.collapse(true);
                speedLayout.expand(true);
            }
            speedToggle.toggle();
        }
    };

    /**
     * Moves the gauge to each speed AlertMeService broadcasts, animating over 3000 ms. A broadcast
     * without the speed extra drives the needle to 0.
     */
    private BroadcastReceiver speedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            double actualSpeed = intent.getDoubleExtra(PrefKeys.EXTRA_SPEED_KEY, 0.0);
            speedView.speedTo((float) actualSpeed, 3000);
            Log.d(TAG,"Speed broadcasted received " + actualSpeed);
        }
    };


    @Override
    public void onAttach(Context context) {
        Log.d(TAG,"Home page attached");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"Home page created");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG,"Home page view created");
        rootView = inflater.inflate(R.layout.fragment_home_page, container, false);
        initViews();
        // The receiver is removed again in onPause().
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(speedReceiver,new IntentFilter(AlertMeService.ACTION_SPEED_UPDATE));
        return rootView;
    }

    /**
     * Called after each alert delete or on/off change. startService on a service that is already
     * running delivers a new start command rather than creating a second instance.
     */
    void startAlertService(){
        Intent myService = new Intent(getActivity(), AlertMeService.class);
        myService.putExtra("BRING_FRONT",true);
        getActivity().startService(myService);
    }

    /**
     * Must run after rootView is inflated, because every lookup goes through it. The stored limit
     * must parse as a number, or Double.parseDouble throws and the view is never built.
     */
    void initViews(){

        speedToggle = (ToggleButton) rootView.findViewById(R.id.btn_toggle_speed_view);
        alertToggle = (ToggleButton) rootView.findViewById(R.id.btn_toggle_alert_view);
        speedLayout = (ExpandableLayout) rootView.findViewById(R.id.speed_expandable_layout);
        alertLayout = (ExpandableLayout) rootView.findViewById(R.id.alert_expandable_layout);
        speedView = (SpeedView) rootView.findViewById(R.id.speedView);
        alertList = (ListView) rootView.findViewById(R.id.listAlerts);
        speedSeekBar = (SeekBar) rootView.findViewById(R.id.seekBarSpeedSet);
        limitText = (TextView) rootView.findViewById(R.id.tvSpeedSet);
        double limit = Double.parseDouble(PrefUtils.getPreference(getActivity(), PrefKeys.SPEED_KEY));
        speedSeekBar.setProgress((int) limit);
        limitText.setText("MY LIMIT : " + limit + " KM/HR");
        // The listener is attached below, so it missed this setProgress: keep the saved limit.
        speedLimit = limit;

        speedSeekBar.setOnSeekBarChangeListener(seekBarListener);
        speedToggle.setOnClickListener(speedToggleListener);
        alertToggle.setOnClickListener(alertToggleListener);

        // The ad app id comes from a string resource. Each page in this app initialises MobileAds
        // and loads its own banner.
        String adID = getResources().getString(R.string.banner_ad_app);
        MobileAds.initialize(getActivity(),adID);
        AdView mAdView = (AdView) rootView.findViewById(R.id.adView_home);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Opens the screen with the alert section showing. toggle() flips alertToggle without
        // running alertToggleListener, and the layouts are set directly.
        alertToggle.toggle();
        speedLayout.collapse();
        alertLayout.expand();
    }

    @Override
    public void onDetach() {
        Log.d(TAG,"Home page attached");
        super.onDetach();
    }

    @Override
    public void onStart(){
        super.onStart();
        Log.d(TAG,"Home tab visible");
    }

    /**
     * Re-registers the receiver removed in onPause, reloads the alerts and re-reads the saved
     * limit, so changes stored while the page was paused appear on return.
     */
    @Override
    public void onResume(){
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(speedReceiver,new IntentFilter(AlertMeService.ACTION_SPEED_UPDATE));
        new LoadAlertsTask().execute(new String[]{"dummy"});
        double limit = Double.parseDouble(PrefUtils.getPreference(getActivity(), PrefKeys.SPEED_KEY));
        // The listener is attached by now, so a changed progress also updates speedLimit through
        // onProgressChanged. The next line then replaces that label with the stored double form.
        speedSeekBar.setProgress((int) limit);
        limitText.setText("MY LIMIT : " + limit + " KM/HR");
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(speedReceiver);
    }

    /**
     * Binds AlertRecord rows to list items. getItem and getItemId return no data, so the listeners
     * rely on the alert id stored in each row widget's tag.
     */
    public class AlertAdapter extends BaseAdapter{
        Context context;
        List<AlertRecord> alerts;

        AlertAdapter(Context context,List<AlertRecord> alerts){
            this.context = context;
            this.alerts = alerts;
        }


        @Override
        public int getCount() {
            return alerts.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Inflates a fresh row on every call and does not reuse the recycled view argument. Status
         * 1 shows the switch on with a full-opacity icon, status 0 shows it off at 0.4 alpha, and
         * any other status leaves the layout defaults.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.list_item_alert,null);

            GridLayout glAlert = (GridLayout) rowView.findViewById(R.id.glAlertItem);

            ImageView alertIcon = (ImageView) rowView.findViewById(R.id.btnalertIcon_row);

            TextView tvtag = (TextView) rowView.findViewById(R.id.tvTag);
            TextView tvAdd1 = (TextView) rowView.findViewById(R.id.tvAdd1);
            TextView tvAdd2 = (TextView) rowView.findViewById(R.id.tvAdd2);
            TextView tvAdd3 = (TextView) rowView.findViewById(R.id.tvAdd3);
            Switch switchStatus = (Switch) rowView.findViewById(R.id.swStatus);


            AlertRecord curRecord = alerts.get(i);

            tvtag.setText(curRecord.alertTag);
            tvAdd1.setText(curRecord.address1);
            tvAdd2.setText(curRecord.address2);
            tvAdd3.setText(curRecord.address3);

            if (curRecord.status == 1) {
                switchStatus.setChecked(true);
                alertIcon.setAlpha(1f);
            }
            if (curRecord.status == 0){
                switchStatus.setChecked(false);
                alertIcon.setAlpha((float) 0.4);
            }


            ImageButton deleteAlert = (ImageButton) rowView.findViewById(R.id.imgButtomDeleteAlert);
            // The same id goes into three tags. Each listener casts it back with (Integer), so it
            // must be stored as an int.
            deleteAlert.setTag(curRecord.id);
            deleteAlert.setOnClickListener(deleteClickListener);

            switchStatus.setOnClickListener(alertSwitchListener);
            switchStatus.setTag(curRecord.id);

            glAlert.setOnClickListener(alertItemClickListener);
            glAlert.setTag(curRecord.id);
            return rowView;
        }
    }

    /**
     * Reads alerts in doInBackground off the main thread and binds them in onPostExecute on the
     * main thread. Each load needs a new instance, because an AsyncTask can execute only once.
     */
    private class LoadAlertsTask extends AsyncTask {

        protected List<AlertRecord> loadAlerts(String... urls) {
            AlertDatabase db = new AlertDatabase(rootView.getContext(),null,null,1);
            List<AlertRecord> alertList = db.getAlerts(true);
            return  alertList;
        }

        protected void showAlerts(List<AlertRecord> alertRecords) {
            if (alertRecords!=null && alertRecords.size() == 0){
            }
            // An empty result hides the list with INVISIBLE, which keeps its space in the layout.
            // A non-empty result replaces the adapter outright instead of updating the old one.
            if (alertRecords.size() > 0) {
                alertList.setVisibility(View.VISIBLE);
                alertAdapter = new AlertAdapter(rootView.getContext(),alertRecords);
                alertList.setAdapter(alertAdapter);

            }
            else{
                alertList.setVisibility(View.INVISIBLE);
            }
        }
        @Override
        protected Object doInBackground(Object[] params) {
            // The raw Object[] params is cast to String[]. Both callers pass a String array, so
            // the cast holds.
            return loadAlerts((String[]) params);
        }
        @Override
        protected void onPostExecute(Object alertRecords) {
            showAlerts((List<AlertRecord>) alertRecords);
        }
    }
}
