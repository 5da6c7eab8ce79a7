/*
 * Builds each row in code rather than from a layout: a vertical LinearLayout whose child 0 holds
 * the name and child 1 the address. getView reuses a row passed in as convertView and only
 * rewrites the two texts, so it relies on that child order.
 */
package com.galdedex.splant.UILevel;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Lists Bluetooth devices, one row each with the name above the address. It shows the caller's
 * list itself, so the caller changes that list and then calls notifyDataSetChanged.
 */
public class System_Bluetooth_DeviceList_Adapter extends BaseAdapter {

    private Context context;
    private List<BluetoothDevice> devices;

    public System_Bluetooth_DeviceList_Adapter(Context context, List<BluetoothDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            // 10 dp of padding by display density, 20 px at density 2; text size 16 is in sp, the
            // TextView default unit.
            int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            TextView tv_name = new TextView(context);
            tv_name.setTextSize(16);
            row.addView(tv_name);
            row.addView(new TextView(context));
        }
        BluetoothDevice device = devices.get(position);
        ((TextView) row.getChildAt(0)).setText(device.getName());
        ((TextView) row.getChildAt(1)).setText(device.getAddress());
        return row;
    }
}
