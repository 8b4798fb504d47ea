/*
 * Wraps a geocoder Address for display. It copies the locality, first address line and admin area
 * into fields and also keeps the Address itself.
 */
package galmera.alertme;

import android.location.Address;

public class AddressInfo
{
    // uses certain details of the geoCoded address
    public String locality;
    public String addressLine;
    public String adminArea;
    public Address address;

    public AddressInfo(Address address)
    {
        locality = address.getLocality();
        addressLine = address.getAddressLine(0);
        adminArea = address.getAdminArea();
        this.address = address;
    }
}
