/*
 * Plots the point from a maps link on an osmdroid map. The title is built from "from" and
 * "serial", and an info block shows speed and last-point time when they are given. The map uses a
 * custom tile source at zoom 16. If the body holds a "q=" pair, a marker is placed there and the
 * map is centred on it; otherwise the map shows no marker and keeps its default centre.
 */
package com.calrenor.mobile.tracker;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calrenor.osmdroid.R;
import com.material.Set_font;
import com.model.CustomXYTileSource;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the position of a maps link (extra "body", its "q=latitude,longitude" part) on a map,
 * with extras "from", "serial" and, when given, "speed" and "lastpointdate".
 */
public class Dialog_map_activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_map_activity);
        Set_font.setkoodakFont(this, (ViewGroup) getWindow().getDecorView());
        String from = getIntent().getStringExtra("from");
        String serial = getIntent().getStringExtra("serial");
        // The widget passes the serial as both "from" and "serial".
        String title = from == null || from.equals(serial) ? serial : from + " - " + serial;
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        String info = "";
        // hasExtra keeps an absent speed from showing as 0.
        if (getIntent().hasExtra("speed"))
            info += getString(R.string.speed) + ": " + getIntent().getDoubleExtra("speed", 0) + getString(R.string.speedparam) + "\n";
        if (getIntent().hasExtra("lastpointdate"))
            info += getString(R.string.time) + ": " + getIntent().getStringExtra("lastpointdate");
        TextView tv_info = (TextView) findViewById(R.id.tv_info);
        // trim drops the trailing newline when only the speed line is present.
        tv_info.setText(info.trim());
        // The block is hidden when neither extra was given.
        tv_info.setVisibility(info.length() == 0 ? View.GONE : View.VISIBLE);
        MapView mapView = (MapView) findViewById(R.id.mapview);
        mapView.setTileSource(new CustomXYTileSource("GoldTrax", 0, 18, 512,
                ".png", new String[]{"http://mt0.google.com/vt/",
                "http://mt1.google.com/vt/",
                "http://mt2.google.com/vt/",
                "http://mt3.google.com/vt/"}, "GoldTrax"));
        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(16);
        // For "...?q=35.70,-51.40" group 1 is "35.70" and group 2 is "-51.40"; the minus sign
        // covers south and west.
        Matcher m = Pattern.compile("q=(-?[0-9.]+),(-?[0-9.]+)").matcher(getIntent().getStringExtra("body"));
        // find uses the first "q=" pair in the body.
        if (m.find()) {
            GeoPoint point = new GeoPoint(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
            Marker marker = new Marker(mapView);
            marker.setPosition(point);
            // Bottom-centre anchoring puts the tip of the pin on the point.
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            marker.setIcon(getResources().getDrawable(R.drawable.pointer));
            marker.setTitle(title);
            mapView.getOverlays().add(marker);
            mapView.getController().setCenter(point);
        }
        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
