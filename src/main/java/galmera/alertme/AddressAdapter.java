/*
 * Feeds a list view with geocoded addresses. Each row shows the locality, first address line and
 * administrative area of the AddressInfo at that position. The row count is read from the stored
 * list reference, so it follows the list the caller passed in.
 */
package galmera.alertme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class AddressAdapter extends BaseAdapter
{
    Context context;
    List<AddressInfo> addresses;

    AddressAdapter(Context context,List<AddressInfo> users)
    {
        this.context = context;
        this.addresses = users;
    }
    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row view is inflated on every call. The position must lie between 0 and
        // getCount()-1, or addresses.get throws.
        View holder = inflater.inflate(R.layout.address, null);
        TextView tvArea = (TextView)holder.findViewById(R.id.tvArea);
        TextView tvAddress = (TextView)holder.findViewById(R.id.tvAddress);
        TextView tvCity = (TextView)holder.findViewById(R.id.tvCity);
        AddressInfo currentAddress = addresses.get(position);
        tvArea.setText(currentAddress.locality);
        tvAddress.setText(currentAddress.addressLine);
        tvCity.setText(currentAddress.adminArea);
        return holder;
    }
}
