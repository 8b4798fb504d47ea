/*
 * Holds one row of the alert table as public fields, and converts its coordinates to a map LatLng
 * or to a Location whose provider is an empty string and which has only latitude and longitude
 * set.
 */
package galmera.alertme;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class AlertRecord {
    public int id;
    public String alertTag;
    public double longitude;
    public double latitude;
    public double radius;
    public int status;
    public String address1;
    public String address2;
    public String address3;
    public int inOut;

    public LatLng toLatLng()
    {
        return new LatLng(latitude,longitude);
    }

    public Location toLocation()
    {
        Location loc = new Location("");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        return loc;

    }

}
