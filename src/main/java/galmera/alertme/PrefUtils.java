/*
 * Static helpers for string settings and ringtones. The settings are kept in the private
 * SharedPreferences file named MyPREFERENCES. Ringtones are matched by their title, using the
 * ringtone list from RingtoneManager.
 */
package galmera.alertme;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

public final class PrefUtils {

    /**
     * Returns the title of the first row in the ringtone list, which is used as the default name.
     */
    public static String getDefaultRingtoneName(Context context) {

        RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor alarmsCursor = ringtoneManager.getCursor();
        alarmsCursor.moveToFirst();
        return alarmsCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
    }

    public static String getPreference(Context context,String key) {

        SharedPreferences sharedpreferences = context.getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
        if(sharedpreferences == null)
            return "";
        else {
            // A key that has never been set reads as the empty string, not null.
            String value = sharedpreferences.getString(key,"");
            return value;
        }
    }

    public static void setPreference(Context context,String key,String value) {

        SharedPreferences sharedpreferences = context.getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(key,value);
        // commit writes the value synchronously, so a getPreference call made right after this one
        // sees the new value.
        editor.commit();

    }

    public static Uri findRingtoneUri(Context context,String ringtoneName) {

        Uri ringtoneUri=null;
        RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor alarmsCursor = ringtoneManager.getCursor();
        // Scans the ringtones in order and returns the URI of the first one whose title equals
        // ringtoneName exactly, with case counted. It returns null if no title matches.
        while(alarmsCursor.moveToNext())
        {
            if(alarmsCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX).compareTo(ringtoneName)==0)
            {
                ringtoneUri = ringtoneManager.getRingtoneUri(alarmsCursor.getPosition());
                break;
            }
        }

        return ringtoneUri;
    }


}
