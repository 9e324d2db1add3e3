package com.calrenor.mobile.tracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calrenor.osmdroid.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 5: the track between two Jalali dates (drawer item 3), and the calendar it rests on. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    Activity_Main main;
    HttpServer relay;
    String trackUrl;
    final List<String> queries = new CopyOnWriteArrayList<>();
    long now;

    /** Track requests go through a relay on 127.0.0.1 that keeps their queries and passes them to the server replacement. */
    @Before
    public void setUp() throws Exception {
        TestSupport.freshLogin(RuntimeEnvironment.getApplication());
        relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        relay.createContext("/", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            queries.add(query);
            byte[] body;
            try (InputStream in = new URL(System.getProperty("tracker.server") + "/tracklog?" + query).openStream()) {
                body = in.readAllBytes();
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        relay.start();
        trackUrl = Variable.URL_Tracklog;
        Variable.URL_Tracklog = "http://127.0.0.1:" + relay.getAddress().getPort() + "/tracklog?";
        now = Calendar.getInstance().getTimeInMillis();
        SystemClock.setCurrentTimeMillis(now); // the device clock (Robolectric's starts in 1970) set to the real time
        main = MainMapTest.openMain();
        TestSupport.waitFor(() -> main.getSharedPreferences("prefs", 0).getString("devices", null));
    }

    @After
    public void tearDown() {
        Variable.URL_Tracklog = trackUrl;
        relay.stop(0);
    }

    /** Drawer item 3, the first device: the date/time dialog. */
    Dialog timeDialog() {
        ReportsTest.choose(ReportsTest.drawer(main, 3), 0);
        return ShadowDialog.getLatestDialog();
    }

    /** Today plus some days, as a Gregorian calendar at hh:mm:00 local time. */
    Calendar day(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The Jalali date of a day as {year, month, day}. */
    static int[] jalali(Calendar c) {
        jajalicalender j = new jajalicalender();
        j.setGregorianDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        String[] p = j.getIranianDate().split("/");
        return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
    }

    static String text(int[] date) {
        return String.format("%d/%02d/%02d", date[0], date[1], date[2]);
    }

    /** Clicks a field of the dialog, sets the picker it opens (DialogFragment by tag) and confirms. */
    void pick(View field, String tag, int... values) {
        field.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog picker = (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog();
        ViewGroup row = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0); // its set view
        for (int i = 0; i < values.length; i++)
            ((NumberPicker) row.getChildAt(i)).setValue(values[i]);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Start two days back at hh:00 through the Persian pickers, end now: the request's epoch seconds and the route. */
    @Test
    public void trackBetweenChosenDatesDrawsRoute() throws Exception {
        Dialog dialog = timeDialog();
        TextView dateS = (TextView) dialog.findViewById(R.id.et_date_s);
        TextView timeE = (TextView) dialog.findViewById(R.id.et_time_e);
        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(now);
        assertEquals(text(jalali(day(0, 0, 0))), ((TextView) dialog.findViewById(R.id.et_date_e)).getText().toString());
        assertEquals(text(jalali(day(-1, 0, 0))), dateS.getText().toString());
        assertEquals(String.format("%02d:%02d", clock.get(Calendar.HOUR_OF_DAY), clock.get(Calendar.MINUTE)), timeE.getText().toString());

        int hour = clock.get(Calendar.HOUR_OF_DAY);
        int[] start = jalali(day(-2, 0, 0));
        pick(dateS, "Datepickerdialog", start[0], start[1], start[2]);
        assertEquals(text(start), dateS.getText().toString());
        TextView timeS = (TextView) dialog.findViewById(R.id.et_time_s);
        pick(timeS, "timePicker", hour, 0);
        assertEquals(String.format("%02d:00", hour), timeS.getText().toString());

        dialog.findViewById(R.id.bt_ok).performClick();
        String[] end = timeE.getText().toString().split(":");
        long startSec = day(-2, hour, 0).getTimeInMillis() / 1000;
        long endSec = day(0, Integer.parseInt(end[0]), Integer.parseInt(end[1])).getTimeInMillis() / 1000;
        MapView map = (MapView) main.findViewById(R.id.mapview);
        Polyline line = TestSupport.waitFor(() -> {
            for (Overlay o : map.getOverlays())
                if (o instanceof Polyline)
                    return (Polyline) o;
            return null;
        });
        assertEquals(1, queries.size());
        assertTrue(queries.get(0), queries.get(0).startsWith("userId=7&deviceSerial=100701&startDate=" + startSec + "&endDate=" + endSec + "&"));
        assertNotNull(line);
        assertEquals(11, line.getActualPoints().size()); // the points of the last 33 h; the one 50 h back is out
        assertEquals(36.2970, line.getActualPoints().get(10).getLatitude(), 1e-6);
        Marker first = null; // the start marker: its time, then its date
        for (Overlay o : map.getOverlays())
            if (o instanceof Marker && first == null)
                first = (Marker) o;
        assertTrue(first.getTitle(), first.getTitle().matches(
                "(?s).*= خودرو سفید\n.*" + main.getString(R.string.time) + "=\\d\\d:\\d\\d:\\d\\d \\d{4}/\\d\\d/\\d\\d$"));
    }

    /** Over about 3 days, a start after the end, or a date not of the form yyyy/mm/dd: a message and no request. */
    @Test
    public void badRangesShowMessageAndSendNothing() {
        Dialog dialog = timeDialog();
        TextView dateS = (TextView) dialog.findViewById(R.id.et_date_s);
        String[][] cases = {
                {text(jalali(day(-4, 0, 0))), main.getString(R.string.too_long)},
                {text(jalali(day(1, 0, 0))), main.getString(R.string.correct_time)},
                {"14/01/01", main.getString(R.string.correct_time)}};
        for (String[] c : cases) {
            ShadowToast.reset();
            dateS.setText(c[0]);
            dialog.findViewById(R.id.bt_ok).performClick();
            assertEquals(c[0], c[1], TestSupport.toast());
            assertTrue(dialog.isShowing());
        }
        ShadowLooper.idleMainLooper();
        assertTrue(queries.isEmpty());
    }

    /** Gregorian to Jalali and back at known days: Nowruz 1403, a day of Azar 1404, the leap day ending 1403. */
    @Test
    public void jalaliCalendarKnownDays() {
        int[][] pairs = {{2024, 3, 20, 1403, 1, 1}, {2025, 12, 17, 1404, 9, 26}, {2025, 3, 20, 1403, 12, 30},
                {2025, 3, 21, 1404, 1, 1}, {2023, 3, 20, 1401, 12, 29}};
        for (int[] p : pairs) {
            jajalicalender j = new jajalicalender();
            j.setGregorianDate(p[0], p[1], p[2]);
            assertEquals(p[3] + "/" + p[4] + "/" + p[5], j.getIranianDate());
            j.setIranianDate(p[3], p[4], p[5]);
            assertEquals(p[0] + "/" + p[1] + "/" + p[2], j.getGregorianDate());
        }
    }
}
