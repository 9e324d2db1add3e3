package com.calrenor.mobile.tracker;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calrenor.osmdroid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 and 4: last position, last hour and last 24 hours of a device, from drawer items 0, 1, 2. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    ActivityController<Activity_Main> controller;
    Activity_Main main;
    MapView map;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshLogin(RuntimeEnvironment.getApplication());
        open();
    }

    void open() throws Exception {
        controller = MainMapTest.startMain();
        main = controller.get();
        map = (MapView) main.findViewById(R.id.mapview);
        TestSupport.waitFor(() -> main.getSharedPreferences("prefs", 0).getString("devices", null));
    }

    /** Opens the drawer with the menu button, clicks a drawer item: the device picker it shows. */
    static Dialog drawer(Activity_Main main, int item) {
        main.findViewById(R.id.bt_menu).performClick();
        shadowOf((ListView) main.findViewById(R.id.drawerList)).performItemClick(item);
        return ShadowDialog.getLatestDialog();
    }

    /** The picker's list, laid out so its rows exist. */
    static RecyclerView rows(Dialog picker) {
        RecyclerView rows = (RecyclerView) picker.findViewById(R.id.my_recycler_view);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    /** Clicks a shown row of the picker, then OK. */
    static void choose(Dialog picker, int row) {
        rows(picker).findViewHolderForAdapterPosition(row).itemView.performClick();
        picker.findViewById(R.id.bt_ok).performClick();
    }

    List<Marker> markers() {
        List<Marker> found = new ArrayList<>();
        for (Overlay o : map.getOverlays())
            if (o instanceof Marker)
                found.add((Marker) o);
        return found;
    }

    Polyline line() {
        for (Overlay o : map.getOverlays())
            if (o instanceof Polyline)
                return (Polyline) o;
        return null;
    }

    /** Item 0, filtered to the second device by name: its last position as a marker; "online" polls every 20 s. */
    @Test
    public void lastPositionOfFilteredDeviceAndOnlinePolling() throws Exception {
        Dialog picker = drawer(main, 0);
        assertEquals(2, rows(picker).getAdapter().getItemCount());
        ((EditText) picker.findViewById(R.id.et_manual_serial)).setText("وانت");
        assertEquals(1, rows(picker).getAdapter().getItemCount());
        choose(picker, 0); // the only row shown: 100702, second in the full list
        assertFalse(picker.isShowing());

        assertNotNull(TestSupport.waitFor(() -> !markers().isEmpty()));
        Marker m = markers().get(0);
        assertEquals(36.3120, m.getPosition().getLatitude(), 1e-5);
        assertEquals(59.5650, m.getPosition().getLongitude(), 1e-5);
        String title = m.getTitle();
        assertTrue(title, title.contains("= وانت شرکت\n"));
        assertTrue(title, title.contains("=36.312000\n") && title.contains("=59.565000\n"));
        assertTrue(title, title.contains(main.getString(R.string.speed) + "=0"));
        assertTrue(title, title.contains(main.getString(R.string.altitude) + "=972"));
        assertTrue(title, title.contains(main.getString(R.string.batterycharge) + "=69 %"));
        assertTrue(title, title.contains(main.getString(R.string.simcharge) + "=30000"));
        assertTrue(title, title.matches("(?s).*" + main.getString(R.string.time) + "=  \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d$"));

        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_online).getVisibility());
        main.findViewById(R.id.ch_online).performClick();
        map.getOverlays().clear();
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(19));
        Thread.sleep(500); // time for an answer, had a request gone out
        ShadowLooper.idleMainLooper();
        assertTrue(markers().isEmpty());
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull("polled after 20 s", TestSupport.waitFor(() -> !markers().isEmpty()));
        assertEquals(36.3120, markers().get(0).getPosition().getLatitude(), 1e-5);

        controller.pause(); // leaving the screen stops polling and saves the position shown
        assertFalse(((CheckBox) main.findViewById(R.id.ch_online)).isChecked());
        SharedPreferences prefs = main.getSharedPreferences("prefs", 0);
        assertEquals(36.3120, Double.parseDouble(prefs.getString("lastLat", null)), 1e-5);
        assertEquals(59.5650, Double.parseDouble(prefs.getString("lastLng", null)), 1e-5);
    }

    /** A user with one device (ali): item 0 reports it at once, without the picker. */
    @Test
    public void singleDeviceReportedWithoutPicker() throws Exception {
        main.getSharedPreferences("prefs", 0).edit().clear().putString("user", "ali").putString("pass", "56&78")
                .putString("imei", "0").putString("nUserId", "8").putString("logedin", "1").commit();
        open();
        assertEquals("200801", main.getSharedPreferences("prefs", 0).getString("devices", null));
        main.findViewById(R.id.bt_menu).performClick();
        shadowOf((ListView) main.findViewById(R.id.drawerList)).performItemClick(0);
        Dialog shown = ShadowDialog.getLatestDialog(); // send_Report's progress, no picker
        assertTrue(shown == null || shown.findViewById(R.id.my_recycler_view) == null);
        assertNotNull(TestSupport.waitFor(() -> !markers().isEmpty()));
        assertTrue(markers().get(0).getTitle().contains("= موتور\n"));
        assertEquals(36.3340, markers().get(0).getPosition().getLatitude(), 1e-5);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_online).getVisibility());
    }

    /** Items 1 and 2 for the first device: a route of the hour's / day's points; "show points" adds and removes markers. */
    @Test
    public void lastHourAndDayRoutesWithShowPoints() throws Exception {
        choose(drawer(main, 2), 0);
        assertNotNull(TestSupport.waitFor(() -> line()));
        assertEquals(10, line().getActualPoints().size());

        choose(drawer(main, 1), 0); // 6 points in the hour after the server's start, fewer later on
        assertNotNull(TestSupport.waitFor(() -> line() != null && line().getActualPoints().size() < 10));
        int hour = line().getActualPoints().size();
        assertTrue(hour > 1);
        assertEquals(1, markers().size()); // the start only
        CheckBox showPoints = (CheckBox) main.findViewById(R.id.ch_show_point_type);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_show_point_type).getVisibility());
        assertFalse(showPoints.isChecked());

        showPoints.performClick();
        assertTrue(markers().size() > hour);
        assertEquals(36.2970, markers().get(markers().size() - 1).getPosition().getLatitude(), 1e-5);
        showPoints.performClick();
        assertEquals(2, markers().size()); // first and last
        assertEquals(hour, line().getActualPoints().size());
    }

    /** OK with nothing chosen asks for a device; a serial typed in picks that device; no point in the hour: a message. */
    @Test
    public void pickerRulesAndNoPointMessage() throws Exception {
        Dialog picker = drawer(main, 1);
        picker.findViewById(R.id.bt_ok).performClick();
        assertEquals(main.getString(R.string.choose_device), TestSupport.toast());
        assertTrue(picker.isShowing());

        ((EditText) picker.findViewById(R.id.et_manual_serial)).setText("100702");
        assertEquals(1, rows(picker).getAdapter().getItemCount()); // filtered by serial too
        picker.findViewById(R.id.bt_ok).performClick();
        String noPoint = main.getString(R.string.no_point);
        assertNotNull(TestSupport.waitFor(() -> noPoint.equals(TestSupport.toast())));
    }
}
