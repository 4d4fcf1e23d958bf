/*
 * Overrides ArrayAdapter's row building, which expects a plain TextView, so the given layout can
 * hold separate bt_name and bt_mac views for each BluetoothInfo.
 */
package com.example.admin.thermalprinter.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.admin.thermalprinter.R;
import com.example.admin.thermalprinter.entity.BluetoothInfo;

/**
 * Lists Bluetooth devices, each row of the given layout showing the name and the MAC.
 */
public class BluetoothAdapter extends ArrayAdapter<BluetoothInfo> {
    private int mResource;

    public BluetoothAdapter(Context context, int resource) {
        super(context, resource);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled in place; a new row is inflated without attaching it, since
        // the list adds it to the parent itself.
        View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        BluetoothInfo info = getItem(position);
        ((TextView) v.findViewById(R.id.bt_name)).setText(info.getName());
        ((TextView) v.findViewById(R.id.bt_mac)).setText(info.getMac());
        return v;
    }
}
