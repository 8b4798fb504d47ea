package galmera.alertme;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * MediaStore's audio provider as a device has it, for RingtoneManager: one table a volume.
 */
public class TestMediaProvider extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers the provider and adds the given ringtones to the internal volume. */
    static void addRingtones(String... titles) {
        Robolectric.setupContentProvider(TestMediaProvider.class, MediaStore.AUTHORITY);
        for (String title : titles) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, title);
            values.put("title_key", title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String volume : new String[]{"internal", "external"}) {
            db.execSQL("CREATE TABLE " + volume + " (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT,"
                    + " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return "audio/ogg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
