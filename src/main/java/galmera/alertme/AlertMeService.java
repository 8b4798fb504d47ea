/*
 * Turns GPS fixes into speed broadcasts and alert notifications. onStartCommand chooses foreground
 * or background and registers the service as a GPS listener using the saved interval and distance.
 * onLocationChanged broadcasts the speed locally, compares it with the saved limit and checks
 * every active zone in AlertDatabase. raiseAlert posts a notification built by buildNotification,
 * then plays the tone and vibrates. Preferences are read again on every fix, so a changed limit,
 * tone or vibrate setting applies to the next fix without a restart.
 */
package galmera.alertme;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Follows the device's GPS position. Each fix's speed goes to the Home gauge; a speed above the
 * saved limit raises the speed alert, and a fix inside an active zone its zone alert.
 */
public class AlertMeService extends Service implements LocationListener {

    /**
     * Local broadcast action whose double extra under PrefKeys.EXTRA_SPEED_KEY is the speed in
     * km/h. Receivers must register with LocalBroadcastManager, not with the system.
     */
    public static final String ACTION_SPEED_UPDATE = "galmera.alertme.ACTION_SPEED_UPDATE";
    /**
     * Every notification built here uses this channel, including the foreground one and both alert
     * kinds.
     */
    static final String CHANNEL_ID = "ALERTME";

    private LocationManager locationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "AlertMe", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * Every start re-reads the GPS settings. BRING_FRONT true keeps the service in front with an
     * ongoing notification; otherwise it runs in the background.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart by the system delivers a null intent, which takes the background
        // branch.
        if (intent != null && intent.getBooleanExtra("BRING_FRONT", false)) {
            Notification notification = buildNotification(PrefKeys.SERVICE_NOTIFICATION_ID, "AlertMe is watching your alerts", new Intent(this, MainActivity.class));
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(PrefKeys.SERVICE_NOTIFICATION_ID, notification);
        } else {
            // Passing true also removes the ongoing notification left by an earlier foreground
            // start.
            stopForeground(true);
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With neither location permission, no updates are requested and the service sits idle
        // until started again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Both values are stored as text, and a value that does not parse throws here. For
            // example, "3000" and "100" ask for fixes at most every 3000 ms and 100 m apart.
            long minInterval = Long.parseLong(PrefUtils.getPreference(this, PrefKeys.GPS_MIN_INTERVAL_KEY));
            float minDistance = Float.parseFloat(PrefUtils.getPreference(this, PrefKeys.GPS_MIN_DIST_KEY));
            // Each start drops the previous registration, so the newly read interval and distance
            // replace the old ones.
            locationManager.removeUpdates(this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minInterval, minDistance, this);
        }
        // START_STICKY makes the system recreate the service after killing it and call
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // locationManager is set only in onStartCommand, so a service destroyed before its first
        // start has nothing to unregister.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Location speed is in m/s; the gauge and the limit are in km/h.
        double speed = location.getSpeed() * 3.6;
        Intent speedUpdate = new Intent(ACTION_SPEED_UPDATE);
        speedUpdate.putExtra(PrefKeys.EXTRA_SPEED_KEY, speed);
        LocalBroadcastManager.getInstance(this).sendBroadcast(speedUpdate);

        // A limit of 0 or less switches the speed check off. For example, with limit "50.0" and a
        // fix at 20 m/s, speed is 72 km/h, which is above 50, so the text reads "Speed limit 50
        // KM/HR crossed: 72 KM/HR". The int casts truncate rather than round.
        double speedLimit = Double.parseDouble(PrefUtils.getPreference(this, PrefKeys.SPEED_KEY));
        if (speedLimit > 0 && speed > speedLimit) {
            Intent resetIntent = new Intent(this, MainActivity.class);
            resetIntent.putExtra("RESET_SPEED", true);
            raiseAlert(PrefKeys.SPEED_NOTIFICATION_ID, "Speed limit " + (int) speedLimit + " KM/HR crossed: " + (int) speed + " KM/HR", resetIntent);
        }

        // A new AlertDatabase is opened on every fix, and getAlerts(false) returns only active
        // zones. Every match reuses ZONE_NOTIFICATION_ID, so when several zones match, the last
        // one's notification replaces the others, while the tone and vibration repeat once per
        // match.
        for (AlertRecord alertRecord : new AlertDatabase(this, null, null, 1).getAlerts(false)) {
            // distanceTo returns metres and radius is in metres; a fix exactly on the edge still
            // counts as inside.
            if (location.distanceTo(alertRecord.toLocation()) <= alertRecord.radius) {
                Intent mapIntent = new Intent(this, alertView_full.class);
                mapIntent.putExtra(PrefKeys.ID_KEY, alertRecord.id);
                mapIntent.putExtra(PrefKeys.NOTIFIED_IN_MAP_KEY, true);
                raiseAlert(PrefKeys.ZONE_NOTIFICATION_ID, "You are near " + alertRecord.alertTag, mapIntent);
            }
        }
    }

    /**
     * Posts the alert under its notification id, sounds the saved tone and vibrates when that is on.
     */
    void raiseAlert(int notificationId, String text, Intent tapIntent) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, buildNotification(notificationId, text, tapIntent));

        // The saved tone name is resolved to a URI. A null URI or a ringtone that cannot be loaded
        // means the alert is silent.
        Uri toneUri = PrefUtils.findRingtoneUri(this, PrefUtils.getPreference(this, PrefKeys.ALERT_TONE_KEY));
        Ringtone ringtone = toneUri == null ? null : RingtoneManager.getRingtone(this, toneUri);
        if (ringtone != null) {
            ringtone.play();
        }
        // Boolean.valueOf is true only for the text "true" in any letter case; anything else,
        // including null, means no vibration.
        if (Boolean.valueOf(PrefUtils.getPreference(this, PrefKeys.VIBRATE_STATUS_KEY))) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
        }
    }

    /**
     * The notification id is also the request code, so each notification keeps its own tap intent.
     */
    Notification buildNotification(int notificationId, String text, Intent tapIntent) {
        // NEW_TASK is needed to start an activity from outside one. CLEAR_TOP reuses an instance
        // of the target activity already in the task and drops what is above it.
        tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a repeated zone alert opens the newest zone's id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.app_icon_round)
                .setContentTitle("AlertMe")
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * These empty callbacks exist only because LocationListener declares them; provider changes
     * are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
