/*
 * Robolectric tests for the tracker's Bluetooth features, driven through the static link fields
 * that Activity_Main and BluetoothDashboard share: the socket, its streams and the read threads.
 * Because those fields are static, reset clears them and logs in before each test, and close stops
 * the readers and clears them again afterwards. Helpers pair one shadow tracker, open its list
 * screen and connect. They then drain what the app wrote from the shadow socket's output sink, or
 * feed Base64 text as device input. SMS commands are checked both as messaging-app intents and as
 * SmsManager sends.
 */
package com.calrenor.mobile.tracker;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Environment;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calrenor.osmdroid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.calrenor.mobile.tracker.TestSupport.toast;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 9, 11, 7 (Bluetooth tab) and 17: the paired tracker, the RFCOMM link the app shares on
 * Activity_Main, what the device sends and the dashboard screens. The device's side of the link is
 * the shadow socket: what the app writes comes out of its sink, what the device sends is fed in.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Address of the one paired shadow tracker. Connecting saves it under the bluetoothADD pref,
     * and the main screen reconnects to it from there.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Fields, not locals, so close can end the reader threads of the screens a test built.
     */
    ActivityController<Activity_Main> main;
    BluetoothDashboard dashboard;

    @Before
    public void reset() throws Exception {
        // All three steps run before any screen is built in a test.
        TestSupport.startServer();
        resetLink();
        TestSupport.loggedIn(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() throws Exception {
        // main is null when a test never built the main screen.
        closeLink(main == null ? null : main.get(), dashboard);
    }

    static void resetLink() {
        // Every static link field is nulled so that a socket or stream from one test never reaches
        // the next.
        Activity_Main.db = null;
        Activity_Main.mBluetoothAdapter = null;
        Activity_Main.mBluetoothSocket = null;
        Activity_Main.mBluetoothDevice = null;
        Activity_Main.outputStream = null;
        Activity_Main.inStream = null;
        Activity_Main.showUpdate = false;
        BluetoothDashboard.mBluetoothSocket = null;
        BluetoothDashboard.outputStream = null;
        BluetoothDashboard.inStream = null;
    }

    /** Ends the read threads this test started (the app ends them only with their screens) and the link. */
    static void closeLink(Activity_Main main, BluetoothDashboard dashboard) throws Exception {
        if (main != null)
            ReflectionHelpers.setField(main, "readData", false);
        if (dashboard != null)
            dashboard.readData = false;
        if (Activity_Main.mBluetoothSocket != null)
            shadowOf(Activity_Main.mBluetoothSocket).getInputStreamFeeder().close();
        // Each reader gets up to five seconds to finish. Screens that were not built have no
        // thread.
        for (Thread reader : new Thread[]{main == null ? null : main.readDataThread,
                dashboard == null ? null : dashboard.readDataThread})
            if (reader != null)
                reader.join(5000);
        // Runs work the readers posted to the main thread before the fields are cleared beneath
        // it.
        ShadowLooper.idleMainLooper();
        resetLink();
    }

    /** Bluetooth on, one paired tracker. */
    static void pairTracker() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled adapter with exactly one bonded device, named GT-100701.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("GT-100701");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(device)));
    }

    /** Activity_bluetooth hands the paired tracker to the list screen it starts. */
    static BluetoothDeviceListActivity pairedList(Intent start) {
        pairTracker();
        // The list screen is built from the intent Activity_bluetooth started, so it gets whatever
        // that screen passed on.
        Activity_bluetooth bt = Robolectric.buildActivity(Activity_bluetooth.class, start).setup().get();
        return Robolectric.buildActivity(BluetoothDeviceListActivity.class,
                shadowOf(bt).getNextStartedActivity()).setup().get();
    }

    static View row(BluetoothDeviceListActivity list) {
        ListView rows = (ListView) list.findViewById(R.id.lv_paired);
        // A ListView creates child rows only during layout, so measure and layout come first;
        // otherwise getChildAt(0) would be null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows.getChildAt(0);
    }

    /** The row's connect button; returns once the streams are shared on Activity_Main. */
    static void connect(BluetoothDeviceListActivity list) throws Exception {
        row(list).findViewById(R.id.bt_pair).performClick();
        // Connecting finishes on another thread, and inStream being set is the sign that the
        // streams are shared.
        TestSupport.waitFor(() -> Activity_Main.inStream);
    }

    /** What the app wrote to the device since the last call. */
    static String sent(BluetoothSocket socket) throws IOException {
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        // Reads exactly what is available, draining the sink so the next call sees only newer
        // bytes. It gives an empty string when nothing was written.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Waits for the next bytes the app writes. */
    static String nextSent(BluetoothSocket socket) throws Exception {
        return TestSupport.waitFor(() -> {
            String s = sent(socket);
            // An empty read becomes null so that waitFor keeps polling.
            return s.isEmpty() ? null : s;
        });
    }

    /** The device sends a text, Base64-coded as the app's read threads decode it. */
    static void feed(String text) throws IOException {
        PipedOutputStream feeder = shadowOf(Activity_Main.mBluetoothSocket).getInputStreamFeeder();
        // Only the Base64 bytes are written, with no line ending, and flush hands them to the
        // reading side at once.
        feeder.write(java.util.Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8)));
        feeder.flush();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Job 9: drawer item 8, the paired tracker listed, "update" refused unlinked, connect shares the socket. */
    @Test
    public void drawerItem8ListsPairedTrackerAndConnectSharesItsSocket() throws Exception {
        main = Robolectric.buildActivity(Activity_Main.class).setup();
        // Drawer row 8 is the one that starts Activity_bluetooth.
        shadowOf((ListView) main.get().findViewById(R.id.drawerList)).performItemClick(8);
        Intent start = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Activity_bluetooth.class.getName(), start.getComponent().getClassName());
        BluetoothDeviceListActivity list = pairedList(start);
        assertEquals("GT-100701", text(row(list).findViewById(R.id.tv_bt_name)));
        assertEquals(ADDRESS, text(row(list).findViewById(R.id.tv_bt_address)));
        // Back on a list screen with Bluetooth off, when the adapter gives no bonded set: the list stays.
        ActivityController<BluetoothDeviceListActivity> again =
                Robolectric.buildActivity(BluetoothDeviceListActivity.class, list.getIntent()).setup();
        // The adapter now reports no bonded set. After pause and resume, the row built earlier
        // must still be shown.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(null);
        again.pause().resume();
        assertEquals("GT-100701", text(row(again.get()).findViewById(R.id.tv_bt_name)));

        // update_bt with no link shows the connect_with_bluetooth toast and leaves the screen
        // open.
        list.findViewById(R.id.update_bt).performClick();
        assertEquals(list.getString(R.string.connect_with_bluetooth), toast());
        assertFalse(list.isFinishing());

        connect(list);
        // A successful connect finishes the list screen and stores the address.
        assertTrue(list.isFinishing());
        assertEquals(ADDRESS, new Pref(list).get_pref("bluetoothADD"));
        BluetoothSocket socket = Activity_Main.mBluetoothSocket;
        assertTrue(socket.isConnected());
        // What the app writes through the shared output stream comes out of the socket's sink, and
        // a byte fed in is read back from the shared input stream.
        Activity_Main.outputStream.write("ping".getBytes());
        assertEquals("ping", sent(socket));
        shadowOf(socket).getInputStreamFeeder().write('k');
        assertEquals('k', Activity_Main.inStream.read());
    }

    /** The main screen links itself to the remembered tracker (pref bluetoothADD) and shows the link. */
    @Test
    public void mainScreenReconnectsTheRememberedTrackerOnStart() throws Exception {
        pairTracker();
        // The address is stored before the main screen is built, so its start-up finds it and
        // links without the list screen.
        new Pref(RuntimeEnvironment.getApplication()).set_pref("bluetoothADD", ADDRESS);
        main = Robolectric.buildActivity(Activity_Main.class).setup();
        TestSupport.waitFor(() -> Activity_Main.inStream);
        assertTrue(Activity_Main.mBluetoothSocket.isConnected());
        Activity_Main.outputStream.write("ping".getBytes());
        assertEquals("ping", sent(Activity_Main.mBluetoothSocket));
        ImageButton icon = (ImageButton) main.get().findViewById(R.id.bt_connect);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // Once linked, the connect icon is visible and drawn from bl_active.
        assertEquals(R.drawable.bl_active, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** Job 9: the SMS that turns the tracker's Bluetooth on, and the headset pairing SMS (prefilled next time). */
    @Test
    public void bluetoothScreensSendBluetoothOnAndHeadsetPairingSms() throws Exception {
        main = Robolectric.buildActivity(Activity_Main.class).setup();
        // Bluetooth is on but nothing is bonded, so Activity_bluetooth toasts that no device is
        // paired.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity_bluetooth bt = Robolectric.buildActivity(Activity_bluetooth.class,
                new Intent(main.get(), Activity_bluetooth.class)).setup().get();
        assertEquals("No Paired Devices Found", toast());
        bt.findViewById(R.id.bt_sms).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_number)).setText("09150000701");
        ((EditText) dialog.findViewById(R.id.et_code)).setText("1234");
        dialog.findViewById(R.id.bt_ok).performClick();
        // Code 1234 turns into the Bluetooth-on text "*1234*D*B*P#", sent as a messaging-app
        // intent.
        assertSms(shadowOf(bt).getNextStartedActivity(), "*1234*D*B*P#");

        BluetoothDeviceListActivity list = pairedList(new Intent(main.get(), Activity_bluetooth.class));
        list.findViewById(R.id.bt_headset).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_number)).setText("09150000701");
        ((EditText) dialog.findViewById(R.id.et_code)).setText("1234");
        ((EditText) dialog.findViewById(R.id.et_headset)).setText("AB12");
        dialog.findViewById(R.id.bt_paire).performClick();
        // Headset AB12 adds a field: "*1234*D*B*H*AB12#".
        assertSms(shadowOf(list).getNextStartedActivity(), "*1234*D*B*H*AB12#");
        list.findViewById(R.id.bt_headset).performClick();
        // Reopening the dialog shows the last headset code.
        assertEquals("AB12", text(ShadowDialog.getLatestDialog().findViewById(R.id.et_headset)));
    }

    /** The same SMS by SmsManager (isBazar off), on both screens: no number, a message; each report logs only its own SMS. */
    @Test
    public void bluetoothOnSmsBySmsManager() throws Exception {
        // isBazar is static, so it is put back to true in finally for the tests that follow.
        Activity_Main.isBazar = false;
        try {
            main = Robolectric.buildActivity(Activity_Main.class).setup();
            // Drops any SMS recorded while the main screen started, so later reads see only this
            // test's messages.
            shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
            BluetoothDeviceListActivity list = pairedList(new Intent(main.get(), Activity_bluetooth.class));
            Activity_bluetooth bt = Robolectric.buildActivity(Activity_bluetooth.class,
                    new Intent(main.get(), Activity_bluetooth.class)).setup().get();
            String label = bt.getString(R.string.bluetooth_sms);
            for (Activity screen : new Activity[]{bt, list}) {
                TextSmsParams[] sms = new TextSmsParams[2];
                // An empty number must give the err_send_sms toast and no SMS. The two others are
                // sent and kept by their last digit: 1 in sms[0], 2 in sms[1].
                for (String number : new String[]{"", "09150000701", "09150000702"}) {
                    screen.findViewById(R.id.bt_sms).performClick();
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    ((EditText) dialog.findViewById(R.id.et_number)).setText(number);
                    ((EditText) dialog.findViewById(R.id.et_code)).setText("1234");
                    dialog.findViewById(R.id.bt_ok).performClick();
                    if (number.isEmpty())
                        assertEquals(bt.getString(R.string.err_send_sms), toast());
                    else
                        sms[number.endsWith("1") ? 0 : 1] = CommandsTest.lastSms();
                }
                assertEquals("09150000701", sms[0].getDestinationAddress());
                // Reports arrive out of order, with the second SMS failing first. Each still logs
                // under its own label, and the later report heads logRows.
                CommandsTest.report(sms[1], true, Activity.RESULT_CANCELED);
                CommandsTest.report(sms[0], true, Activity.RESULT_OK);
                assertEquals("[" + label + " sent_ok, " + label + " send_err]", CommandsTest.logRows().subList(0, 2).toString());
            }
            // Two screens times two sent SMS; the empty number logs nothing.
            assertEquals(4, CommandsTest.logRows().size());
        } finally {
            Activity_Main.isBazar = true;
        }
    }

    /** Activity_Main.isBazar (always true): the text goes to the messaging app. */
    static void assertSms(Intent sms, String body) {
        // Checks the SENDTO action, the smsto: number and the sms_body extra.
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:09150000701", sms.getDataString());
        assertEquals(body, sms.getStringExtra("sms_body"));
    }

    /** Jobs 11 and 7: the main screen's read thread opens message dialogs and feeds Report_fragment's Bluetooth tab. */
    @Test
    public void readThreadOpensMessageDialogsAndFeedsTheBluetoothTab() throws Exception {
        main = Robolectric.buildActivity(Activity_Main.class).setup();
        Activity_Main screen = main.get();
        connect(pairedList(new Intent(screen, Activity_bluetooth.class)));
        BluetoothSocket socket = Activity_Main.mBluetoothSocket;
        // Pause and resume after the connect, so the main screen resumes with the link already
        // shared. Clearing started activities leaves only what the read thread opens.
        main.pause().resume();
        shadowOf(screen).clearNextStartedActivities();

        feed("Door opened");
        Intent message = TestSupport.waitFor(() -> shadowOf(screen).getNextStartedActivity());
        Dialog_activity dialog = Robolectric.buildActivity(Dialog_activity.class, message).setup().get();
        // Plain text opens Dialog_activity with the text as the body and the tracker's name in the
        // from line.
        assertEquals("Door opened", text(dialog.findViewById(R.id.tv_body)));
        assertEquals(screen.getString(R.string.msg_from, "GT-100701"), text(dialog.findViewById(R.id.tv_from)));
        feed("Car http://maps.google.com/?q=36.3,59.5");
        message = TestSupport.waitFor(() -> shadowOf(screen).getNextStartedActivity());
        // A text holding a maps.google.com link opens Dialog_map_activity instead.
        assertEquals(Dialog_map_activity.class.getName(), message.getComponent().getClassName());

        // Drawer item 5, first device: Report_fragment's Bluetooth tab polls and shows the fields.
        TestSupport.waitFor(() -> screen.getSharedPreferences("prefs", 0).getString("devices", null));
        // Row 5 opens a device picker filled from the devices pref, which the preceding wait made
        // sure was written.
        shadowOf((ListView) screen.findViewById(R.id.drawerList)).performItemClick(5);
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView devices = (RecyclerView) picker.findViewById(R.id.my_recycler_view);
        devices.measure(0, 0);
        // Layout gives the picker its row views. Clicking row 0 selects the first device, and OK
        // starts Report_fragment.
        devices.layout(0, 0, 480, 800);
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        picker.findViewById(R.id.bt_ok).performClick();
        Report_fragment report = Robolectric.buildActivity(Report_fragment.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        Fragment tab = null;
        for (Fragment f : report.getSupportFragmentManager().getFragments())
            if (f instanceof Bluetooth_dashBoard_frag)
                tab = f;
        // One second of main-looper time lets the tab's poll run; its first write is the text
        // monitor.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("monitor", sent(socket));

        feed("ID:100701#Bat:4.1V#Gsm:20#Loc:3618.7761,05931.6871#Sat:8#Spd:45#Alt:980#Time:12:00");
        LinearLayout rows = (LinearLayout) tab.getView().findViewById(R.id.ll_data);
        // Eight '#'-separated fields give eight rows, with Bat:4.1V as the second.
        assertTrue(TestSupport.waitFor(() -> rows.getChildCount() == 8));
        assertEquals("Bat:4.1V", text(rows.getChildAt(1)));
        Marker marker = null;
        for (Overlay o : ((MapView) tab.getView().findViewById(R.id.mapview)).getOverlays())
            if (o instanceof Marker)
                marker = (Marker) o;
        // Loc is in degrees and minutes: 36 + 18.7761/60 = 36.312935 and 59 + 31.6871/60 =
        // 59.528118.
        assertEquals(36.312935, marker.getPosition().getLatitude(), 1e-5);
        assertEquals(59.528118, marker.getPosition().getLongitude(), 1e-5);
    }

    /** The main screen is on the link, its reader waiting in read, when the host opens the dashboard over it. */
    ActivityController<BluetoothDashboard> dashboardOverMain() throws Exception {
        Thread mainReader = main.get().readDataThread;
        // TIMED_WAITING shows the main reader is waiting in its read before the dashboard opens on
        // the same link. The cleared start list then shows only what happens while the dashboard
        // is up.
        TestSupport.waitFor(() -> mainReader.getState() == Thread.State.TIMED_WAITING);
        main.pause();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ActivityController<BluetoothDashboard> opened = Robolectric.buildActivity(BluetoothDashboard.class).setup();
        dashboard = opened.get();
        return opened;
    }

    /** Waits until the dashboard shows the text the device sent. */
    void dashboardShows(String text) throws Exception {
        feed(text);
        // The text itself is the failure message if it never appears in tv_data.
        assertNotNull(text, TestSupport.waitFor(() -> text(dashboard.findViewById(R.id.tv_data)).contains(text)));
    }

    /** ota.bin in GoldTrax, the tracker linked on the list screen, then the main screen: returns the link's socket. */
    BluetoothSocket linkedWithOta(byte[] image) throws Exception {
        // The firmware file is written first, at GoldTrax/ota.bin on external storage. The main
        // screen is built after connecting, so it starts on the shared link.
        File dir = new File(Environment.getExternalStorageDirectory(), "GoldTrax");
        dir.mkdirs();
        Files.write(new File(dir, "ota.bin").toPath(), image);
        connect(pairedList(new Intent(RuntimeEnvironment.getApplication(), Activity_bluetooth.class)));
        main = Robolectric.buildActivity(Activity_Main.class).setup();
        return Activity_Main.mBluetoothSocket;
    }

    /**
     * Job 17: BluetoothDashboard on the app's link: AT command, device text, OTA parts, reconnect. While it is open
     * every device text is the dashboard's, none opens Activity_Main's message dialog; once it has closed, they are
     * Activity_Main's again.
     */
    @Test
    public void dashboardScreenTalksOverTheAppsLinkAndSendsOta() throws Exception {
        byte[] image = FirmwareTest.firmware(4, 3);
        BluetoothSocket socket = linkedWithOta(image);

        ActivityController<BluetoothDashboard> first = dashboardOverMain();
        // Opening the dashboard sends monitor.
        assertEquals("monitor", sent(socket));
        ((EditText) dashboard.findViewById(R.id.et_at)).setText("AT+VER?");
        dashboard.findViewById(R.id.bt_send_at).performClick();
        // The AT command goes out exactly as typed.
        assertEquals("AT+VER?", sent(socket));
        dashboardShows("VER 2.1");
        dashboardShows("100701#36.297#59.606#0#1200#82#48000");
        dashboardShows("100701#36.298#59.607#12#1201#81#48000");
        // Three device texts arrived while the dashboard was open, and none started an activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        first.pause().stop().destroy();
        main.resume();
        feed("Door open");
        // With the dashboard destroyed and the main screen resumed, device text opens
        // Dialog_activity again, with its text in the body extra.
        Intent shown = TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Dialog_activity.class.getName(), shown.getComponent().getClassName());
        assertEquals("Door open", shown.getStringExtra("body"));

        dashboardOverMain();
        assertEquals("monitor", sent(socket));
        // Part 1 goes out two seconds after bt_ota. With no reply, part 2 follows within twenty
        // more seconds, and the reply OTA:3 is answered with part 4.
        dashboard.findViewById(R.id.bt_ota).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(FirmwareTest.packet(1, image), sent(socket));
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(FirmwareTest.packet(2, image), sent(socket));
        feed("OTA:3");
        assertEquals(FirmwareTest.packet(4, image), nextSent(socket));
        // The OTA replies started no activity either.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Reconnect: a new RFCOMM socket (after reset the shadow gives a new one, as Android does), polled at once.
        ShadowBluetoothDevice.reset();
        dashboard.findViewById(R.id.reconnect).performClick();
        BluetoothSocket fresh = TestSupport.waitFor(() ->
                BluetoothDashboard.mBluetoothSocket != socket ? BluetoothDashboard.mBluetoothSocket : null);
        // The socket is a new one, not the old one, and monitor is the first thing written on it.
        assertNotSame(socket, fresh);
        assertEquals("monitor", nextSent(fresh));
    }

    /** Job 17: an OTA reply may end its line, OTA:499 ends the upload, and a screen left mid-upload sends no more. */
    @Test
    public void dashboardOtaEndsAtPart499AndStopsWithTheScreen() throws Exception {
        byte[] image = FirmwareTest.firmware(4, 3);
        BluetoothSocket socket = linkedWithOta(image);
        ActivityController<BluetoothDashboard> screen = dashboardOverMain();
        dashboard.findViewById(R.id.bt_ota).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Drains part 1 so the next check sees only what the reply triggers; OTA:2 followed by CR
        // LF still gets an answer.
        sent(socket);
        feed("OTA:2\r\n");
        assertEquals(FirmwareTest.packet(2, image), nextSent(socket));
        feed("OTA:499");
        // OTA:499 ends the upload: the dashboard shows OTA finished 499, and fifteen seconds pass
        // with nothing written.
        assertNotNull(TestSupport.waitFor(() -> text(dashboard.findViewById(R.id.tv_data)).contains("OTA finished 499")));
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals("", sent(socket));

        // A new upload, left with a resend pending.
        dashboard.findViewById(R.id.bt_ota).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(FirmwareTest.packet(1, image), sent(socket));
        feed("OTA:4");
        assertEquals(FirmwareTest.packet(4, image), nextSent(socket));
        // The screen is destroyed with a resend pending, and twenty seconds later nothing more has
        // been written.
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals("", sent(socket));
    }
}
