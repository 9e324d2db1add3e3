package com.calrenor.mobile.tracker;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calrenor.osmdroid.R;

/**
 * The device-command screen: Report_fragment's screen and fields with the device commands
 * (Specail1_frag) and SIM-card commands (Specail2_frag) as its two pages. The public static
 * fields Specail1_frag and Specail2_frag read as Operation_fragment.number, pass, serial,
 * ch_only, bl_view and devType are the ones Report_fragment declares and its onCreate fills.
 */
public class Operation_fragment extends Report_fragment {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Report_fragment names tab 2 after its Bluetooth page and hides it for serials below
        // 71000; both pages apply to every device here. Tab 1 keeps the layout's "device" title.
        tab2.setText(R.string.ly_tab_sim);
        tab2.setVisibility(View.VISIBLE);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // Replaces Report_fragment's adapter before the first layout, so none of its pages is
        // created. The deprecated constructor keeps setUserVisibleHint, which Specail2_frag uses.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                if (position == 0)
                    return Specail1_frag.newInstance(serial.getText().toString());
                return Specail2_frag.newInstance();
            }
        });
        // Report_fragment hides the info block on page 1; the SIM-card page needs its number and
        // password, so it is shown again (this listener runs after Report_fragment's).
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                info_view.setVisibility(View.VISIBLE);
            }
        });
    }
}
