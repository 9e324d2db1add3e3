/*
 * A ListView adapter that shows one row per Bluetooth device, with its name, its address and a
 * pair button that passes the row position to a listener. setData must be called before the list
 * is shown, because getCount reads the list directly. The listener must be set before any pair
 * button is tapped. New rows are inflated and given the font once; every getView then rebinds the
 * texts and the click handler for the current position.
 */
package com.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrenor.osmdroid.R;
import com.material.Set_font;

import java.util.List;

public class BluetoothDeviceListAdapter extends BaseAdapter {

    private Context context;
    private List<BluetoothDevice> data;
    private OnPairButtonClickListener listener;

    public interface OnPairButtonClickListener {
        void onPairButtonClick(int position);
    }

    public BluetoothDeviceListAdapter(Context context) {
        this.context = context;
    }

    // Keeps the list itself: the activity refills it in place and calls notifyDataSetChanged.
    public void setData(List<BluetoothDevice> data) {
        this.data = data;
    }

    public void setListener(OnPairButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change when the list is refilled.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The font is applied only when a row is first inflated; recycled rows already carry
            // it.
            convertView = LayoutInflater.from(context).inflate(R.layout.bt_device_row, parent, false);
            Set_font.setkoodakFont(context, convertView);
        }
        BluetoothDevice device = data.get(position);
        ((TextView) convertView.findViewById(R.id.tv_bt_name)).setText(device.getName());
        ((TextView) convertView.findViewById(R.id.tv_bt_address)).setText(device.getAddress());
        // The listener is replaced on each bind, so a recycled row reports its current position
        // rather than the one it was first built for.
        convertView.findViewById(R.id.bt_pair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPairButtonClick(position);
            }
        });
        return convertView;
    }
}
