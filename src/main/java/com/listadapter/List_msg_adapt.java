/*
 * RecyclerView adapter that shows each Log_class entry of the given list as a msg_row with five
 * text fields. The adapter reads the list it was handed on every bind and count, so the caller
 * changes that list and notifies the adapter to refresh rows.
 */
package com.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrenor.mobile.tracker.Log_class;
import com.calrenor.osmdroid.R;
import com.material.Set_font;

import java.util.ArrayList;

public class List_msg_adapt extends RecyclerView.Adapter<List_msg_adapt.ViewHolder> {

    private ArrayList<Log_class> list;
    private Context context;

    public List_msg_adapt(ArrayList<Log_class> list, Context context) {
        this.list = list;
        this.context = context;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_number;
        TextView tv_serial;
        TextView tv_matn;
        TextView tv_date;
        TextView tv_status;

        /**
         * Looks the five TextViews up once per inflated row, so binding a recycled row does no
         * view search.
         */
        public ViewHolder(View v) {
            super(v);
            tv_number = (TextView) v.findViewById(R.id.tv_msg_number);
            tv_serial = (TextView) v.findViewById(R.id.tv_msg_serial);
            tv_matn = (TextView) v.findViewById(R.id.tv_msg_text);
            tv_date = (TextView) v.findViewById(R.id.tv_msg_date);
            tv_status = (TextView) v.findViewById(R.id.tv_msg_status);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The font is set here,
        // once per new row, and recycled rows keep it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.msg_row, parent, false);
        Set_font.setkoodakFont(context, v);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position indexes the held list directly, with no filtering or offset.
        Log_class log = list.get(position);
        holder.tv_number.setText(log.getNumder());
        holder.tv_serial.setText(log.getSerial());
        holder.tv_matn.setText(log.getMatn());
        holder.tv_date.setText(log.getDate());
        holder.tv_status.setText(log.getSmsStatuse());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
