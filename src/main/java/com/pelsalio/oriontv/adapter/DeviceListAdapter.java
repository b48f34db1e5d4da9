/*
 * Fills a list with discovered devices, one row per DiscoveredDevice, showing its friendly name
 * and IP address from the discover_device_row_item layout. Rows are recycled with the view-holder
 * pattern: a newly inflated row stores its two looked-up TextViews in its tag, and a reused row
 * reads them back instead of searching the layout again.
 */
package com.pelsalio.oriontv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.model.DiscoveredDevice;

import java.util.ArrayList;

public class DeviceListAdapter extends ArrayAdapter<DiscoveredDevice> implements View.OnClickListener {

    public DeviceListAdapter(ArrayList<DiscoveredDevice> data, Context context) {
        super(context, R.layout.discover_device_row_item, data);
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        DiscoveredDevice discoveredDevice = getItem(position);
    }

    private static class ViewHolder {
        TextView txtName;
        TextView txtIpAddress;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DiscoveredDevice item = getItem(position);
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // Only a missing convertView triggers inflation; a recycled row already carries its
        // ViewHolder as its tag, so findViewById runs once per row view.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // attachToRoot is false because the ListView attaches the returned row itself.
            convertView = inflater.inflate(R.layout.discover_device_row_item, parent, false);
            viewHolder.txtName = convertView.findViewById(R.id.friendlyName);
            viewHolder.txtIpAddress = convertView.findViewById(R.id.ipAddress);

            result = convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        // Text is set on every call, new or recycled, so a reused row never keeps the previous
        // device's values.
        viewHolder.txtName.setText(item.getFriendlyName());
        viewHolder.txtIpAddress.setText(item.getIpAddress());
        // Return the completed view to render on screen
        return result;
    }
}
