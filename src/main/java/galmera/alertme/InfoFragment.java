/*
 * Fills the info page with share, social and demo-video buttons, the installed app version and a
 * banner ad. onCreateView inflates the layout and then calls setupViews, which looks up every
 * widget in rootView, so setupViews must run after inflation. The Google and message buttons send
 * the same plain-text share. The Facebook button opens a web page, and both demo buttons play the
 * same video.
 */
package galmera.alertme;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.appinvite.AppInviteInvitation;

public class InfoFragment extends Fragment {

    View rootView;

    ImageButton inviteFacebookButton, inviteMessageButton;
    ImageButton demoButton;
    ImageButton inviteGoogleButton,demoImageButton;
    TextView versionText;

    String TAG = "ALERTME";
    /**
     * Request code passed with the App Invite intent that inviteListener starts.
     */
    int requestCode = 1;

    /**
     * Sends a plain-text share whose body ends with the invitation deep link from resources.
     * createChooser shows the app picker on every tap rather than falling back to a default app.
     */
    View.OnClickListener shareTextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,"AlertMe is amazing");
            sendIntent.putExtra(Intent.EXTRA_TEXT,"AlertMe is amazing app.\n Try yourself " + getResources().getString(R.string.invitation_deep_link));
            startActivity(Intent.createChooser(sendIntent,"Share AlertMe"));
        }
    };

    /**
     * Builds a Google App Invite intent whose title, message, deep link, image and call-to-action
     * text all come from string resources. It starts the intent for a result tagged with
     * requestCode.
     */
    View.OnClickListener inviteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                    .setMessage(getString(R.string.invitation_message))
                    .setDeepLink(Uri.parse(getString(R.string.invitation_deep_link)))
                    .setCustomImage(Uri.parse(getString(R.string.invitation_custom_image)))
                    .setCallToActionText(getString(R.string.invitation_cta))
                    .build();
            startActivityForResult(intent, requestCode);
        }
    };

    /**
     * Opens the page URL with ACTION_VIEW, so whichever installed app handles web links shows it.
     */
    View.OnClickListener facebookListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.page/"));
            startActivity(browserIntent);
        }
    };

    /**
     * Both demo buttons open the same video link. Without an app that handles the vnd.youtube
     * scheme, the video's web page opens instead.
     */
    View.OnClickListener youtubeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent ytvideoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://EXAMPLE_VIDEO"));
            try {
                startActivity(ytvideoIntent);
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=EXAMPLE_VIDEO")));
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        Log.d(TAG,"Info page attached");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"Info page created");
        super.onCreate(savedInstanceState);
    }

    /**
     * Two buttons share one listener object here, so a change to shareTextListener affects both.
     */
    private void setupViews(){
        inviteGoogleButton = (ImageButton) rootView.findViewById(R.id.btn_invite_google);
        inviteGoogleButton.setOnClickListener(shareTextListener);

        inviteFacebookButton = (ImageButton) rootView.findViewById(R.id.btn_invite_fb);
        inviteFacebookButton.setOnClickListener(facebookListener);

        inviteMessageButton = (ImageButton) rootView.findViewById(R.id.btn_invite_msg);
        inviteMessageButton.setOnClickListener(shareTextListener);

        demoButton = (ImageButton) rootView.findViewById(R.id.btn_demo);
        demoButton.setOnClickListener(youtubeListener);

        demoImageButton = (ImageButton) rootView.findViewById(R.id.btnImageDemo2);
        demoImageButton.setOnClickListener(youtubeListener);

        versionText = (TextView) rootView.findViewById(R.id.tv_app_ver);

        PackageManager pm = getActivity().getPackageManager();
        try {
            // Flags 0 asks only for the basic PackageInfo, which already holds versionName and
            // versionCode, both shown in one line.
            PackageInfo pi = pm.getPackageInfo( getActivity().getPackageName(), 0);
            versionText.setText( "App Version " + pi.versionName + " | Code Version " + pi.versionCode );
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Same ad setup as the other pages, using this layout's own AdView.
        String adID = getResources().getString(R.string.banner_ad_app);
        MobileAds.initialize(getActivity(),adID);
        AdView mAdView = (AdView) rootView.findViewById(R.id.adView_about);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG,"Info page View Created");
        rootView = inflater.inflate(R.layout.fragment_info_page, container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG,"Info tab visible");
    }


    @Override
    public void onDetach() {
        Log.d(TAG,"Info page detached");
        super.onDetach();
    }
}
