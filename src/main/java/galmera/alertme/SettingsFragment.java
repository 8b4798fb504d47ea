/*
 * Shows and saves three settings: whether alerts vibrate, which map type to use, and which
 * ringtone plays as the alert tone. setupViews runs from onCreateView. It loads each saved value
 * through PrefUtils into its widget and then attaches the listener that writes changes back, all
 * stored as strings. The tone picker lists device ringtones by title, plays a preview of each
 * tapped one, and stores the title only when Yes is pressed. After saving its value, the vibrate
 * switch also starts AlertMeService.
 */
package galmera.alertme;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

public class SettingsFragment extends Fragment {

    View rootView;
    Switch vibrateSwitch;
    Spinner mapTypeSpinner;
    Button toneButton;

    String TAG = "ALERTME";


    /**
     * Tone dialog state. toneItems mirrors toneTitles index for index. selectedTone is the last
     * tapped title, and ringtone is the current preview, shared by the item handler and both
     * button handlers.
     */
    CharSequence[] toneItems;
    ArrayList<String> toneTitles;
    String selectedTone,savedTone;
    Ringtone ringtone;

    /**
     * Stores the index of the chosen type, so "Satellite" is saved as "1". setupViews reads it
     * back with Integer.parseInt into setSelection, so the stored value must stay within 0 to 3.
     */
    AdapterView.OnItemSelectedListener mapTypeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            PrefUtils.setPreference(getActivity(), PrefKeys.MAP_TYPE_KEY,String.valueOf(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    View.OnClickListener selectToneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showToneDialog();
        }
    };

    /**
     * Saves "true" or "false" and then starts AlertMeService. Unlike HomeFragment, it adds no
     * BRING_FRONT extra.
     */
    View.OnClickListener vibrateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String isChecked = vibrateSwitch.isChecked()? "true":"false";
            PrefUtils.setPreference(getActivity(), PrefKeys.VIBRATE_STATUS_KEY,isChecked);
            Intent myService = new Intent(getActivity(), AlertMeService.class);
            getActivity().startService(myService);
        }

    };


    private void setupViews(){

        toneButton = (Button) rootView.findViewById(R.id.btn_selectTone);
        toneButton.setOnClickListener(selectToneListener);

        vibrateSwitch = (Switch) rootView.findViewById(R.id.tv_setting_switch_vibrate);
        vibrateSwitch.setOnClickListener(vibrateListener);
        mapTypeSpinner = (Spinner) rootView.findViewById(R.id.spin_select_map_type);

        // Boolean.valueOf returns true only for text equal to "true", ignoring case. Any other or
        // missing value leaves the switch off.
        Boolean isVibrate = Boolean.valueOf(PrefUtils.getPreference(getActivity(), PrefKeys.VIBRATE_STATUS_KEY));
        vibrateSwitch.setChecked(isVibrate);
        savedTone = PrefUtils.getPreference(getActivity(),PrefKeys.ALERT_TONE_KEY);
        // The button shows the saved tone's title, because the dialog stores titles rather than
        // URIs.
        toneButton.setText(savedTone);

        // Stored indexes map to these names by position. Reordering the array changes which type a
        // saved index means.
        String[] mapTypeNames={"Normal","Satellite","Terrain","Hybrid"};
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, mapTypeNames);
        mapTypeSpinner.setAdapter(spinnerArrayAdapter);
        int mapType = Integer.parseInt(PrefUtils.getPreference(getActivity(), PrefKeys.MAP_TYPE_KEY));
        mapTypeSpinner.setSelection(mapType);
        mapTypeSpinner.setOnItemSelectedListener(mapTypeListener);
        String adID = getResources().getString(R.string.banner_ad_app);
        MobileAds.initialize(getActivity(),adID);
        AdView mAdView = (AdView) rootView.findViewById(R.id.adView_setting);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Rebuilds the tone list each time the dialog opens, so it matches the ringtones on the device
     * at that moment. No item starts selected (-1).
     */
    private void showToneDialog(){
        loadTones();
        toneItems = toneTitles.toArray(new CharSequence[toneTitles.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogCustom);
        builder.setTitle("Select Alert Tone");
        builder.setIcon(R.drawable.ic_add_alert);

        builder.setSingleChoiceItems(toneItems, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each tap resolves the title to a URI, stops the preview still playing and starts
                // the new one, so at most one preview from this dialog plays at a time.
                Uri uri = PrefUtils.findRingtoneUri(getActivity(),toneItems[which].toString());
                if (ringtone != null){
                    ringtone.stop();
                }
                ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                if (ringtone != null) {
                    ringtone.play();
                }
                selectedTone = toneTitles.get(which);
            }
        });

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The setting is saved only while ringtone holds a preview. If the last tapped
                // tone could not be loaded, Yes leaves the saved tone unchanged.
                if (ringtone != null) {
                    Toast.makeText(getActivity(), selectedTone + " is set.", Toast.LENGTH_SHORT).show();
                    ringtone.stop();
                    toneButton.setText(selectedTone);
                    PrefUtils.setPreference(getActivity(), PrefKeys.ALERT_TONE_KEY,selectedTone);
                }
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (ringtone != null){
                    ringtone.stop();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG,"Setting page View Created");
        rootView = inflater.inflate(R.layout.fragment_setting_page, container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG,"Setting page Attached");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"Setting page created");
        super.onCreate(savedInstanceState);
    }

    /**
     * Fills toneTitles from the TYPE_RINGTONE cursor in cursor order. Each dialog item's index is
     * its position in this list, which the item handler relies on.
     */
    public void loadTones() {
        toneTitles = new ArrayList<String>();
        RingtoneManager manager = new RingtoneManager(getActivity());
        manager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor cursor = manager.getCursor();
        while (cursor.moveToNext()) {
            String notificationTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            toneTitles.add(notificationTitle);
        }
    }

    @Override
    public void onDetach() {
        Log.d(TAG,"Setting page detached");

        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG,"Setting tab visible");
    }
}
