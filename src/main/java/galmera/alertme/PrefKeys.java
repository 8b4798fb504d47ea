/*
 * Shared constant names used as string keys, plus four integer ids whose names mark them for
 * notifications. The ids are distinct, from 0 to 3, so none of them collides with another.
 */
package galmera.alertme;

public class PrefKeys {
    public static String ALERT_TONE_KEY="ALERT_TONE";
    public static String MAP_TYPE_KEY="MAP_TYPE";
    public static String VIBRATE_STATUS_KEY="VIBRATE_STATUS";


    public static String SPEED_KEY="SPEED";
    public static String GPS_MIN_DIST_KEY="GPS_MIN_DIST";
    public static String GPS_MIN_INTERVAL_KEY="GPS_MIN_INTERVAL";
    public static String GPS_STATE_NOTIFICATION_KEY="GPS_STATE_NOTIFICATION_STICK";
    public static String ID_KEY="ID";
    public static String SHOW_ALL_KEY="SHOW_ALL";
    public static String NOTIFIED_IN_MAP_KEY="NOTIFIED_IN_MAP";

    public static String EXTRA_SPEED_KEY="EXTRA_SPEED";
    public static int SPEED_NOTIFICATION_ID=0;
    public static int ZONE_NOTIFICATION_ID=1;
    public static int SERVICE_NOTIFICATION_ID=2;
    public static int PUSH_NOTIFICATION_ID=3;


}
