/*
 * Activity hosting the tracker command screen: it fills the number, password and serial fields and
 * publishes them, with the device type, Bluetooth indicator and ch_only checkbox, through public
 * static fields that Report1_frag reads. A ViewPager shows Report1_frag on the first page and
 * Bluetooth_dashBoard_frag on the second, and for serials below 71000 the second page and its tab
 * are dropped. Tab clicks move the pager, and page changes restyle the tabs and show the info area
 * only on the first page.
 */
package com.calrenor.mobile.tracker;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calrenor.osmdroid.R;
import com.material.Set_font;

public class Report_fragment extends AppCompatActivity {
    LinearLayout main;
    /**
     * Static so Report1_frag can read the current values without a reference to this activity;
     * they hold the views set by the latest onCreate.
     */
    public static EditText number, pass;
    public static TextView serial;
    /**
     * Index compared with the Device.TYPE_ constants in Report1_frag.
     */
    public static int devType;
    /**
     * Bluetooth indicator, shown here by socket state and switched by Report1_frag.sendSMS2 on
     * each send.
     */
    public static View bl_view;
    public static CheckBox ch_only;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the exit animation after the back press finishes the activity.
        overridePendingTransition(R.anim.in_right, R.anim.out_left);
    }

    TextView tab1, tab2, tab3;
    View info_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.operation_fragment);
        info_view = findViewById(R.id.frglinear);
        Set_font.setkoodakFont(Report_fragment.this, (ViewGroup) getWindow().getDecorView());
        serial = (TextView) findViewById(R.id.tv_serial);
        // The intent's type is only a starting value: the PROFILE preference replaces it with its
        // number minus one, e.g. "2" gives 1, and any parse failure sets TYPE_NORMAL.
        devType = getIntent().getIntExtra(Device.DEV_TYPE, Device.TYPE_NORMAL);
        try {
            devType = Integer.parseInt(new Pref(Report_fragment.this).get_pref(Settings.PROFILE)) - 1;
        } catch (Exception e) {
            devType = Device.TYPE_NORMAL;
            e.printStackTrace();
        }
        bl_view = findViewById(R.id.tv_bl);
        // INVISIBLE rather than GONE keeps the indicator's space in the layout when no socket is
        // connected.
        if (Activity_Main.mBluetoothSocket != null && Activity_Main.mBluetoothSocket.isConnected()) {
            findViewById(R.id.tv_bl).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tv_bl).setVisibility(View.INVISIBLE);
        }
        // Set before the adapter is attached, since getCount and Report1_frag both parse this
        // serial.
        serial.setText(getIntent().getStringExtra("serial"));
        main = (LinearLayout) findViewById(R.id.frglinear);
        pager = (ViewPager) this.findViewById(R.id.pager);
        pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        tab1 = (TextView) findViewById(R.id.tb_1);
        tab2 = (TextView) findViewById(R.id.tb_2);
        tab3 = (TextView) findViewById(R.id.tb_3);
        ch_only = (CheckBox) findViewById(R.id.ch_only);
        // The third tab stays hidden because the adapter returns at most two pages; the second tab
        // is relabeled for the Bluetooth page.
        tab3.setVisibility(View.GONE);
        tab2.setText(R.string.bluetoothReport);
        number = (EditText) findViewById(R.id.et_mobile_no);
        pass = (EditText) findViewById(R.id.et_mobile_pass);
        number.setText(getIntent().getStringExtra("number"));
        // A stored number replaces the intent's only when longer than five characters, so a short
        // or missing entry keeps the intent value.
        String num = Activity_Main.db.get_number(getIntent().getStringExtra("serial"));
        if (num != null && num.length() > 5) {
            number.setText(num);
        }
        // Applies to whichever number won: twelve characters gain a leading plus, e.g.
        // "123456789012" becomes "+123456789012", while other lengths stay as they are.
        if (number.getText().toString().length() == 12)
            number.setText("+" + number.getText().toString());
        // The password comes only from the database for this serial, which Report1_frag updates on
        // each command.
        pass.setText(Activity_Main.db.get_pass(getIntent().getStringExtra("serial")));
        Typename = getIntent().getStringExtra("TypeName");
        Typeid = getIntent().getStringExtra("TypeId");
        try {
            // Below 71000 the Bluetooth tab is hidden, matching getCount's single page; a serial
            // that is not a number leaves the tab and both pages in place.
            if (Double.parseDouble(Report_fragment.serial.getText().toString()) < 71000) {
                tab2.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        View.OnClickListener o = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                switch (view.getId()) {
                    case R.id.bt_back:
                        onBackPressed();
                        break;
                    case R.id.tb_1:
                        pager.setCurrentItem(0);
                        break;
                    case R.id.tb_2:
                        pager.setCurrentItem(1);
                        break;
                    case R.id.tb_3:
                        pager.setCurrentItem(2);
                        break;
                }
            }
        };
        tab1.setOnClickListener(o);
        tab2.setOnClickListener(o);
        tab3.setOnClickListener(o);
        Button bt_back = (Button) findViewById(R.id.bt_back);
        bt_back.setOnClickListener(o);
        // Keeps the highlighted tab in step with the page, whether moved by a tab click or a
        // swipe; info_view shows on page 0 and hides on page 1, and page 2 leaves it as it was.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        tab1.setBackgroundResource(R.drawable.tab_back_select);
                        tab2.setBackgroundResource(R.drawable.tab_back);
                        tab3.setBackgroundResource(R.drawable.tab_back);
                        info_view.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        tab2.setBackgroundResource(R.drawable.tab_back_select);
                        tab1.setBackgroundResource(R.drawable.tab_back);
                        tab3.setBackgroundResource(R.drawable.tab_back);
                        info_view.setVisibility(View.GONE);
                        break;
                    case 2:
                        tab3.setBackgroundResource(R.drawable.tab_back_select);
                        tab1.setBackgroundResource(R.drawable.tab_back);
                        tab2.setBackgroundResource(R.drawable.tab_back);

                        break;
                }
                invalidateOptionsMenu();
            }
        });
        pager.setCurrentItem(0);
    }

    private ViewPager pager;
    private PagerAdapter mPagerAdapter;
    String Typename, Typeid;

    /**
     * Creates a new fragment when the pager asks for a position; positions other than 0 and 1 fall
     * back to the Bluetooth dashboard.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Returns 1 for serials below 71000, e.g. "70500", and 2 otherwise, including when the
            // serial is not a number.
            try {
                if (Double.parseDouble(Report_fragment.serial.getText().toString()) < 71000) {
                    return 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return Report1_frag.newInstance();
                case 1:
                    return Bluetooth_dashBoard_frag.newInstance();
            }
            return Bluetooth_dashBoard_frag.newInstance();
        }
    }
}
