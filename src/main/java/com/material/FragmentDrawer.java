/*
 * Navigation drawer fragment that lists the nav_drawer_labels strings and passes each row click,
 * with its row view and position, to the listener the host registers. The position is the label's
 * index in that array. setDrawerListener has to be called before the first click, because the
 * click handler calls the listener directly.
 */
package com.material;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.calrenor.osmdroid.R;

public class FragmentDrawer extends Fragment {

    private FragmentDrawerListener drawerListener;

    public interface FragmentDrawerListener {
        void onDrawerItemSelected(View view, int position);
    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        ListView drawerList = (ListView) layout.findViewById(R.id.drawerList);
        String[] titles = getResources().getStringArray(R.array.nav_drawer_labels);
        drawerList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.nav_drawer_row, R.id.tv_drawer_title, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The font is applied on every getView because ArrayAdapter inflates rows lazily
                // and reuses them while scrolling.
                View row = super.getView(position, convertView, parent);
                Set_font.setkoodakFont(getContext(), row);
                return row;
            }
        });
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerListener.onDrawerItemSelected(view, position);
            }
        });
        // Covers the views of the drawer layout outside the list rows.
        Set_font.setkoodakFont(getActivity(), layout);
        return layout;
    }
}
