/*
 * Backs MediaStore's authority with an in-memory SQLite database that holds one table per volume,
 * named after the first path segment of each URI. addRingtones registers the provider and inserts
 * each title as a ringtone row through the content resolver. It also tells ShadowMediaPlayer that
 * the resulting URI can be played. query then serves those rows, filtering item URIs by id.
 */
package galmera.alertme;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * MediaStore's audio provider as a device has it, for RingtoneManager: one table a volume.
 */
public class TestMediaProvider extends ContentProvider {

    /**
     * Created in onCreate; its rows exist only as long as this provider instance.
     */
    private SQLiteDatabase db;

    /** Registers the provider and adds the given ringtones, playable, to the internal volume. */
    static void addRingtones(String... titles) {
        // Registered first, because the inserts below reach it through the content resolver.
        Robolectric.setupContentProvider(TestMediaProvider.class, MediaStore.AUTHORITY);
        for (String title : titles) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, title);
            values.put("title_key", title);
            // RingtoneManager lists only rows flagged as ringtones, so each title needs this flag.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
            Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
            // A device's ringtones play: the media player can open each one.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database.
        db = SQLiteDatabase.create(null);
        for (String volume : new String[]{"internal", "external"}) {
            // Table names match the volume segment of MediaStore URIs, such as internal in
            // .../internal/audio/media.
            db.execSQL("CREATE TABLE " + volume + " (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT,"
                    + " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // An item URI (.../media/<id>) reads its one row, as a device's provider does.
        if (uri.getLastPathSegment().matches("\\d+")) {
            // The id is ANDed with any selection the caller gave, and its value is appended after
            // the caller's arguments, so the ? placeholders stay in order; for example .../media/2
            // with no selection gives _id = ? with args [2].
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            args = DatabaseUtils.appendSelectionArgs(args, new String[]{uri.getLastPathSegment()});
        }
        return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The row id from db.insert becomes the last segment of the returned URI, for example
        // .../media/1 for the first row.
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
