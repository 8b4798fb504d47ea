/*
 * Stores location alerts in one SQLite table named alert, kept in the file AlertMe.db, on top of
 * SQLiteOpenHelper. The constructor fixes the file and schema version; onCreate builds the table
 * the first time the file is opened, and onUpgrade drops and rebuilds it. The read methods map
 * rows to AlertRecord objects, and the write methods create, re-flag or delete rows by their
 * integer ID. Every public method opens the database itself and closes it before it returns, so
 * calls hold no shared connection between them.
 */
package galmera.alertme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Address;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class AlertDatabase extends SQLiteOpenHelper {


    /**
     * The helper always opens AlertMe.db at schema version 1; SQLiteOpenHelper calls onUpgrade
     * only when this number is higher than the version stored in the file.
     */
    public AlertDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context,"AlertMe.db",factory,1);
    }

    /**
     * Builds one AlertRecord per row, copying every column of the table into the matching field.
     */
    public List<AlertRecord> getAlerts(boolean getAllAlerts) {

        List<AlertRecord> alertRecords = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        // With getAllAlerts false, only active alerts (STATUS = 1) are returned. Each call opens
        // the database and closes it and the cursor again.
        if(getAllAlerts) {
            String sqlQueryString = "SELECT * FROM alert";
            cursor = db.rawQuery(sqlQueryString, null);
        }
        else
        {
            String sqlQueryString = "SELECT * FROM alert WHERE STATUS = 1";
            cursor = db.rawQuery(sqlQueryString, null);
        }
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        //Get records as a list
        while(!cursor.isAfterLast()){
            AlertRecord alertRec = new AlertRecord();
            // These column names must match the ones created in onCreate, because getColumnIndex
            // looks each one up by name on every row.
            alertRec.id = cursor.getInt(cursor.getColumnIndex("ID"));
            alertRec.alertTag = cursor.getString(cursor.getColumnIndex("ALERT_TAG"));
            alertRec.longitude = cursor.getDouble(cursor.getColumnIndex("LON"));
            alertRec.latitude = cursor.getDouble(cursor.getColumnIndex("LAT"));
            alertRec.radius = cursor.getDouble(cursor.getColumnIndex("RAD"));
            alertRec.status = cursor.getInt(cursor.getColumnIndex("STATUS"));
            alertRec.address1 = cursor.getString(cursor.getColumnIndex("ADDRESS1"));
            alertRec.address2 = cursor.getString(cursor.getColumnIndex("ADDRESS2"));
            alertRec.address3 = cursor.getString(cursor.getColumnIndex("ADDRESS3"));
            alertRec.inOut = cursor.getInt(cursor.getColumnIndex("INOUT"));
            alertRecords.add(alertRec);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();

        return alertRecords;
    }

    /**
     * ID is the primary key, so the loop reads at most one row. If no row matches, the fresh
     * record is returned with its defaults: id 0, zero coordinates and null strings.
     */
    public AlertRecord getAlertById(int id) {

        AlertRecord alertRecord = new AlertRecord();
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQueryString = "SELECT * FROM alert WHERE ID = " + id;
        Cursor cursor = db.rawQuery(sqlQueryString, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            alertRecord.id = cursor.getInt(cursor.getColumnIndex("ID"));
            alertRecord.longitude = cursor.getDouble(cursor.getColumnIndex("LON"));
            alertRecord.latitude = cursor.getDouble(cursor.getColumnIndex("LAT"));
            alertRecord.radius = cursor.getDouble(cursor.getColumnIndex("RAD"));
            alertRecord.status = cursor.getInt(cursor.getColumnIndex("STATUS"));
            alertRecord.address1 = cursor.getString(cursor.getColumnIndex("ADDRESS1"));
            alertRecord.address2 = cursor.getString(cursor.getColumnIndex("ADDRESS2"));
            alertRecord.address3 = cursor.getString(cursor.getColumnIndex("ADDRESS3"));
            alertRecord.inOut = cursor.getInt(cursor.getColumnIndex("INOUT"));
            cursor.moveToNext();
        }
        cursor.close();
        db.close();

        return alertRecord;
    }

    /**
     * Stores true as STATUS 1 and false as 0, the same values getAlerts(false) filters on. An id
     * with no row leaves the table unchanged.
     */
    public void setAlertStatus(int id, boolean active) {

        ContentValues values = new ContentValues();

        if (active) {

            values.put("STATUS", 1);
        } else {
            values.put("STATUS", 0);
        }

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("alert", values, "ID=" + id, null);
        db.close();
    }

    /**
     * New alerts are saved as active (STATUS 1) with INOUT 0. The three address columns take the
     * locality, the first address line and the administrative area of the geocoded address.
     */
    public void insertAlert(Address address, String alertTag, double radius) {

        ContentValues values = new ContentValues();

        values.put("ALERT_TAG", alertTag);
        values.put("LON", address.getLongitude());
        values.put("LAT", address.getLatitude());
        values.put("RAD", radius);
        values.put("STATUS", 1);
        values.put("ADDRESS1", address.getLocality());
        values.put("ADDRESS2", address.getAddressLine(0));
        values.put("ADDRESS3", address.getAdminArea());
        values.put("INOUT", 0);

        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("alert", null, values);
        db.close();
    }

    /**
     * Used when no geocoded address is available: ADDRESS1 is left empty and the coordinates are
     * written as text into ADDRESS2 and ADDRESS3 instead.
     */
    public void insertAlert(LatLng latLng, String alertTag, double radius) {

        ContentValues values = new ContentValues();

        values.put("ALERT_TAG", alertTag);
        values.put("LON", latLng.longitude);
        values.put("LAT", latLng.latitude);
        values.put("RAD", radius);
        values.put("STATUS", 1);
        values.put("ADDRESS1", "");
        // This keeps the first 7 characters of each coordinate, so 12.971598 becomes "12.9715" and
        // -122.0840575 becomes "-122.08". A shorter text such as "0.0" is kept whole.
        values.put("ADDRESS2", "Latitude:" + String.valueOf(latLng.latitude).substring(0,Math.min(7,String.valueOf(latLng.latitude).length())));
        values.put("ADDRESS3", "Longitude:" + String.valueOf(latLng.longitude).substring(0,Math.min(7,String.valueOf(latLng.longitude).length())));
        values.put("INOUT", 0);

        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("alert", null, values);
        db.close();
    }

    /**
     * A SQLException from the delete is logged and swallowed, so the database is still closed
     * afterwards and callers never see the failure.
     */
    public void deleteAlert(int id) {

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.delete("alert", "ID = " + id, null);
        } catch (SQLException e) {
            Log.w("APP", e.getMessage(), null);
        }

        db.close();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        try {

            // ID INTEGER PRIMARY KEY makes ID the SQLite rowid, so the inserts above, which give
            // no ID, get a new unique value assigned by SQLite.
            String sqlString = "CREATE TABLE alert(" +
                    "ID INTEGER PRIMARY KEY," +
                    "ALERT_TAG TAG," +
                    "LON REAL," +
                    "LAT REAL," +
                    "RAD REAL," +
                    "STATUS INTEGER," +
                    "ADDRESS1 TEXT," +
                    "ADDRESS2 TEXT," +
                    "ADDRESS3 TEXT," +
                    "INOUT INTEGER)";

            db.execSQL(sqlString);


        } catch (SQLException e) {
            Log.w("ALERT", "Table Not created" + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Upgrading discards every stored alert, because the table is dropped before onCreate
        // makes it again.
        db.execSQL("DROP TABLE IF EXISTS alert");
        onCreate(db);
    }
}
