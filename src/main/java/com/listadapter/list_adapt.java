/*
 * Single-choice device picker over a RecyclerView, whose selection lives in the static
 * Activity_Main.selected_devices flags rather than in the adapter. A snapshot of the list taken at
 * construction maps each shown Device to its flag index, so the shown list can be filtered without
 * shifting selections. A click raises one flag, clears the rest and moves the checked radio
 * button, which is tracked across rows by the static lastChecked.
 */
package com.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrenor.mobile.tracker.Activity_Main;
import com.calrenor.mobile.tracker.Device;
import com.calrenor.osmdroid.R;
import com.material.Set_font;

import java.util.ArrayList;

public class list_adapt extends RecyclerView.Adapter<list_adapt.ViewHolder> {

    /**
     * Static, so it outlives one adapter. It is compared only by identity with the clicked row's
     * button.
     */
    public static CompoundButton lastChecked = null;
    private ArrayList<Device> list;
    // The order Activity_Main.selected_devices is indexed by; the shown list is filtered in place.
    private ArrayList<Device> original;
    private Context context;
    private String mode;

    public list_adapt(ArrayList<Device> list, Context context, String mode) {
        this.list = list;
        this.original = new ArrayList<Device>(list);
        this.context = context;
        this.mode = mode;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        RadioButton rb_device;
        TextView tv_dev_name;
        TextView tv_dev_serial;

        public ViewHolder(View v) {
            super(v);
            rb_device = (RadioButton) v.findViewById(R.id.rb_device);
            tv_dev_name = (TextView) v.findViewById(R.id.tv_dev_name);
            tv_dev_serial = (TextView) v.findViewById(R.id.tv_dev_serial);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_row, parent, false);
        Set_font.setkoodakFont(context, v);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Device dev = list.get(position);
        // With original [A, B, C] and the shown list filtered to [C], position 0 maps to index 2,
        // so this row reads and writes selected_devices[2].
        final int index = originalIndex(dev);
        holder.tv_dev_name.setText(dev.getDevname());
        holder.tv_dev_serial.setText(dev.getDevserial());
        // Set on every bind because a recycled holder still shows the previous row's checked
        // state.
        holder.rb_device.setChecked(Activity_Main.selected_devices[index]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastChecked != null && lastChecked != holder.rb_device)
                    lastChecked.setChecked(false);
                holder.rb_device.setChecked(true);
                lastChecked = holder.rb_device;
                for (int i = 0; i < Activity_Main.selected_devices.length; i++)
                    Activity_Main.selected_devices[i] = (i == index);
            }
        });
    }

    private int originalIndex(Device dev) {
        // Matches by reference, not equals, so two equal-looking Device objects keep separate
        // flags.
        for (int i = 0; i < original.size(); i++)
            if (original.get(i) == dev)
                return i;
        return -1;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
