/*
 * Shows live readings from a Bluetooth device whose socket and output stream are held statically
 * by Activity_Main, and plots a reported position on an osmdroid map. While the fragment is
 * resumed, a handler keeps writing "monitor" to the device. Replies come back as local broadcasts
 * with the action "bluetooth" and a "text" extra, and the receiver splits each one on '#' into one
 * TextView row per field. A field containing "Loc:" is also drawn on the map as a marker.
 * onCreateView must run before onResume, because polling and the receiver use contx, ll_data and
 * mapView, which it sets.
 */
package com.calrenor.mobile.tracker;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrenor.osmdroid.R;
import com.material.Set_font;
import com.model.CustomXYTileSource;

import java.text.DateFormat;
import java.util.Date;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class Bluetooth_dashBoard_frag extends Fragment {
    private Context contx;
    private jajalicalender jalalc = new jajalicalender();
    LayoutInflater inflater;
    Dialog ch_dl;
    Button bt_cancel;
    Toast t;
    String user, pass, imei, location;
    EditText tv_code;
    Handler hdl = new Handler();
    // Polls the device for monitor data, faster until enough lines have arrived
    private Runnable rbDashboard = new Runnable() {
        @Override
        public void run() {
            // Pending callbacks are removed before each repost, so only one poll is ever queued.
            // While the socket is down the runnable keeps rescheduling itself every 10 s, so
            // polling picks up again once it reconnects.
            if (Activity_Main.mBluetoothSocket != null && Activity_Main.mBluetoothSocket.isConnected()) {
                hdl.removeCallbacks(rbDashboard);
                try {
                    // A failed write is only printed, and the next poll is still scheduled below.
                    Activity_Main.outputStream.write("monitor".getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The row count comes from the last reply. A reply with 3 fields means a poll
                // every 5 s, and one with 5 or more fields means a poll every 10 s.
                if (ll_data.getChildCount() < 5) {
                    hdl.postDelayed(rbDashboard, 5000);
                } else {
                    hdl.postDelayed(rbDashboard, 10000);
                }
            } else {
                hdl.removeCallbacks(rbDashboard);
                hdl.postDelayed(rbDashboard, 10000);
            }
        }
    };

    LinearLayout ll_data;
    private MapView mapView;
    private IMapController mMapController;

    public Bluetooth_dashBoard_frag() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contx = inflater.getContext();
        View view = inflater.inflate(R.layout.bluetooth_dashboard_info, container, false);
        Set_font.setkoodakFont(contx, view);
        ll_data = view.findViewById(R.id.ll_data);
        mapView = view.findViewById(R.id.mapview);
        // Tiles span zoom levels 0 to 18 at 512 px each, and are fetched from four interchangeable
        // base URLs.
        mapView.setTileSource(new CustomXYTileSource("GoldTrax", 0, 18, 512, ".png", new String[]{"http://mt0.google.com/vt/", "http://mt1.google.com/vt/", "http://mt2.google.com/vt/", "http://mt3.google.com/vt/"}, "GoldTrax"));
        mapView.setClickable(false);
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        mMapController = mapView.getController();
        mMapController.setZoom(17);
        mapView.setUseDataConnection(true);
        return view;
    }

    public static Bluetooth_dashBoard_frag newInstance() {
        return new Bluetooth_dashBoard_frag();
    }

    // Converts an NMEA value (dddmm.mmmm) to decimal degrees
    Double GisNmeaToDegree(Double nmea) {
        // Worked example: 3542.5 gives degree 35 and 42.5 minutes, so the result is 35 + 42.5/60 ≈
        // 35.7083. The cast truncates toward zero, so negative input keeps its sign on both parts.
        int degree = (int) (nmea / 100);
        return degree + ((nmea - (degree * 100)) / 60);
    }

    private void ShowOnMap(String[] location, String speed) {
        // At least two comma-separated numbers are needed. A short array or a parse failure
        // throws, and the receiver's catch handles it.
        Double lat = Double.parseDouble(location[0].trim());
        Double lon = Double.parseDouble(location[1].trim());

        lat = GisNmeaToDegree(lat);
        lon = GisNmeaToDegree(lon);

        Drawable marker = getResources().getDrawable(R.drawable.pointer);
        final Marker startMarker = new Marker(mapView);
        GeoPoint gp = new GeoPoint(lat, lon);
        startMarker.setPosition(gp);
        startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

        String dateTimeTemp = DateFormat.getDateTimeInstance().format(new Date());

        startMarker.setTitle(lat + "\n" + lon + "\n" + speed + "\n" + dateTimeTemp);
        startMarker.setIcon(marker);
        // Each location replaces the marker of the one before.
        mapView.getOverlays().clear();
        mapView.getOverlays().add(startMarker);
        // The map is centered at once and again 500 ms later. The later call goes through a new
        // handler on the thread that received the broadcast.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mMapController.setCenter(gp);
            }
        }, 500);
        mMapController.setCenter(gp);

    }


    private BroadcastReceiver recever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The fragment must be attached, because ShowOnMap calls getResources.
            if (!isAdded()) {
                return;
            }
            try {
                // Rows from the previous reply are cleared, so the list shows only the latest
                // message.
                ll_data.removeAllViews();
                // If the "text" extra is missing, data is null and the code fails before any row
                // is added. The catch below logs that failure.
                String data = intent.getStringExtra("text");
                Log.e("_blue", data);
                String strings[] = data.split("#");
                for (int i = 0; i < strings.length; i++) {
                    TextView tv_child = new TextView(context);
                    tv_child.setText(strings[i]);
                    tv_child.setTextColor(Color.BLACK);
                    tv_child.setTextSize(15);
                    tv_child.setPadding(0, 0, 0, 10);
                    if (strings[i].contains("Loc:")) {
                        String loc = strings[i].replace("Loc:", "");
                        // Speed is the fourth field from the end. With 8 fields it is strings[4].
                        // With fewer than 4 fields the index is negative and the throw skips the
                        // location row and every later row.
                        String speed = strings[strings.length - 4];
                        ShowOnMap(loc.split(","), speed);
                    }
                    ll_data.addView(tv_child);
                }
            } catch (Exception e) {
                Log.e("_blue", e.toString());
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onResume() {
        // Polling starts only if the socket is connected at resume time. Otherwise nothing is
        // scheduled until the next resume.
        if (Activity_Main.mBluetoothSocket != null && Activity_Main.mBluetoothSocket.isConnected()) {
            hdl.postDelayed(rbDashboard, 1000);
        }
        LocalBroadcastManager.getInstance(contx).registerReceiver(recever,
                new IntentFilter("bluetooth"));

        super.onResume();
    }

    @Override
    public void onPause() {
        // Polling and the receiver both stop here, so no writes or view updates happen while the
        // fragment is paused.
        hdl.removeCallbacks(rbDashboard);
        LocalBroadcastManager.getInstance(contx).unregisterReceiver(recever);
        super.onPause();
    }

}
