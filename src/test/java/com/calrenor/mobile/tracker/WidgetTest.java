/*
 * The widget is driven through Robolectric's AppWidgetManager shadow. Each test creates a widget
 * id with its layout, saves the configuration screen for that id, and then clicks views in the
 * layout the shadow renders for it. Commands leave as an in-app SMS, as a messaging intent, or
 * over a Bluetooth socket. Which one depends on a stored preference and on the static socket
 * fields of Activity_Main, which setUp clears. The refresh and last-point buttons query the
 * tracking-server replacement and need a stored login; without one, the login screen is opened.
 */
package com.calrenor.mobile.tracker;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrenor.osmdroid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the home-screen widget, its configuration screen and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    Application app;
    ShadowAppWidgetManager widgets;
    /**
     * This is the widget that configure() and widget() act on. The first test reassigns it to
     * reach a second widget.
     */
    int id;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A socket left by an earlier test would route commands over Bluetooth instead of SMS.
        Activity_Main.mBluetoothSocket = null;
        Activity_Main.outputStream = null;
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // This registers a widget instance of the provider with this layout. The shadow keeps the
        // rendered view for the returned id.
        id = widgets.createWidget(GoldTraxWidget.class, R.layout.gold_trax_widget);
    }

    /** Fills and saves the configuration screen the widget host starts (it opens with the saved values); returns it. */
    Activity configure(String phone, String pass, String serial, boolean clickSmsPanel) {
        // The id travels as the widget host passes it, and the screen saves its values under that
        // id.
        Intent start = new Intent(app, GoldTraxWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity screen = Robolectric.buildActivity(GoldTraxWidgetConfigureActivity.class, start).setup().get();
        ((EditText) screen.findViewById(R.id.WetMobile)).setText(phone);
        ((EditText) screen.findViewById(R.id.Wetpass)).setText(pass);
        ((EditText) screen.findViewById(R.id.WetSerial)).setText(serial);
        // A click toggles the box rather than setting it, so configuring twice with true turns it
        // back off.
        if (clickSmsPanel)
            screen.findViewById(R.id.chSmsPanel).performClick();
        // The looper is drained so the widget update posted by the save is applied before any view
        // is read.
        screen.findViewById(R.id.add_button).performClick();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * The lookup is made afresh from the shadow's current view for the current id on every call.
     */
    View widget(int viewId) {
        return widgets.getViewFor(id).findViewById(viewId);
    }

    /**
     * Returns null when no toast was shown. Otherwise it reads the custom toast layout's tv_toast.
     */
    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    @Test
    public void configureSavesAndShowsTheWidget() {
        // The first two saves are refused: the screen stays open and each adds one toast.
        Activity screen = configure("0915", "1234", "100701", true);
        assertFalse(screen.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
        screen = configure("09150000701", "12345", "100701", true);
        assertFalse(screen.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // After both refusals nothing has been stored, neither the widget's preferences nor the
        // device password.
        assertEquals("", GoldTraxWidgetConfigureActivity.loadTitlePref(app, id)[0]);
        assertEquals("", new DBadapter(app).get_pass("100701"));

        // An accepted save finishes with RESULT_OK and stores phone, password, serial and "1" for
        // the checked box. The password is also stored in the database under the serial.
        screen = configure("09150000701", "1234", "100701", true);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertArrayEquals(new String[]{"09150000701", "1234", "100701", "1"},
                GoldTraxWidgetConfigureActivity.loadTitlePref(app, id));
        assertEquals("1234", new DBadapter(app).get_pass("100701"));
        assertTrue(((TextView) widget(R.id.WtvSerial)).getText().toString().endsWith(": 100701"));
        assertEquals(View.VISIBLE, widget(R.id.ll_sms).getVisibility());
        configure("09150000701", "1234", "100701", true); // the box was checked: now off
        assertEquals(View.GONE, widget(R.id.ll_sms).getVisibility());

        // A second widget: each one's settings button opens the configuration of its own id.
        int first = id;
        // From here, configure() and widget() target the second widget.
        id = widgets.createWidget(GoldTraxWidget.class, R.layout.gold_trax_widget);
        configure("09150000702", "4321", "100702", false);
        // Clearing first means the loop sees only the intents produced by the settings clicks.
        shadowOf(app).clearNextStartedActivities();
        for (int widgetId : new int[]{first, id}) {
            widgets.getViewFor(widgetId).findViewById(R.id.imBtnSettings).performClick();
            Intent settings = shadowOf(app).getNextStartedActivity();
            assertEquals(GoldTraxWidgetConfigureActivity.class.getName(), settings.getComponent().getClassName());
            assertEquals(widgetId, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        }
    }

    /**
     * Returns the drawable resource behind the Bluetooth icon, which the tests use to tell the
     * inactive and active states apart.
     */
    int blueIcon() {
        return shadowOf(((ImageView) widget(R.id.imBlue)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void buttonsSendTheirCommands() throws Exception {
        configure("09150000701", "1234", "100701", true);
        // When this preference is "1", commands go through SmsManager. It is set to "0" further
        // down to test the messaging-app path.
        new Pref(app).set_pref(Settings.INAPPSMS, "1");
        widget(R.id.imBtnCurrent).performClick();
        ShadowLooper.idleMainLooper();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertEquals("09150000701", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("*1234*G*G#", sms.getLastSentTextMessageParams().getText());
        // With no socket, the icon stays inactive.
        assertEquals(R.drawable.bl_inactive_2, blueIcon());

        // A phone hands the widget a receiver context that may not register receivers: still sent in-app.
        ContextWrapper restricted = new ContextWrapper(app) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                // Every registration attempt fails, as it does for such a context. The widget
                // still has to send the SMS and handle its sent report.
                throw new ReceiverCallNotAllowedException("BroadcastReceiver components are not allowed to register to receive intents");
            }
        };
        // Clearing lets the later read see only the message sent from the restricted context.
        sms.clearLastSentTextMessageParams();
        // onReceive is called directly with the action and extras the current-point button would
        // deliver.
        new GoldTraxWidget().onReceive(restricted, new Intent("Golgtrax.Manager.Current")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("TODO", "CurrentPoint"));
        // No activity is started, so the message went in-app rather than through a messaging app.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Firing the sent PendingIntent with RESULT_OK must still end in the success toast.
        sms.getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.send_successfull), toastText());

        // With the preference at "0", the widget opens a SENDTO intent to an smsto: address with
        // the text in sms_body. NEW_TASK is required because a widget starts activities from a
        // non-Activity context.
        new Pref(app).set_pref(Settings.INAPPSMS, "0");
        widget(R.id.imBtnGoPark).performClick();
        ShadowLooper.idleMainLooper();
        Intent messaging = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, messaging.getAction());
        assertEquals("smsto:09150000701", messaging.getDataString());
        assertEquals("*1234*A*F*A#", messaging.getStringExtra("sms_body"));
        assertTrue((messaging.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The shadow socket captures all writes in an output sink. Putting it and its stream into
        // Activity_Main's static fields makes the next command go over Bluetooth.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket.connect();
        Activity_Main.mBluetoothSocket = socket;
        Activity_Main.outputStream = socket.getOutputStream();
        widget(R.id.imBtnOutPark).performClick();
        ShadowLooper.idleMainLooper();
        // available() gives the number of bytes written so far, and all of them are read at once.
        byte[] sent = new byte[shadowOf(socket).getOutputStreamSink().available()];
        shadowOf(socket).getOutputStreamSink().read(sent);
        assertEquals("*1234*A*F*D#", new String(sent));
        assertEquals(R.drawable.bl_active_2, blueIcon());
    }

    @Test
    public void refreshShowsBatteryAndCreditAndLastPointOpensTheMap() throws Exception {
        // This test queries the server replacement, so it must be running.
        TestSupport.startServer();
        // ali's password has a character that a query must encode
        app.getSharedPreferences("prefs", 0).edit().putString("user", "ali").putString("pass", "56&78")
                .putString("imei", "0").putString("nUserId", "8").putString("logedin", "1").commit();
        // The serial belongs to the stored user's device in the server's sample data, which
        // supplies battery, credit and last point.
        configure("09150000801", "1234", "200801", false);
        widget(R.id.btUpdate).performClick();
        final TextView battery = (TextView) widget(R.id.tvBattery);
        // The refresh answers asynchronously. waitFor treats false as "not yet" and keeps draining
        // the looper for up to 10 s.
        assertNotNull(TestSupport.waitFor(() -> battery.getText().toString().equals("76%")));
        assertTrue(((TextView) widget(R.id.tvcharge)).getText().toString().startsWith("11500 "));

        // The last-point reply opens the map screen in a new task, with a coordinate link at five
        // decimals, the speed, the point's date and the serial.
        widget(R.id.btlast).performClick();
        Intent map = TestSupport.waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Dialog_map_activity.class.getName(), map.getComponent().getClassName());
        assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(map.getStringExtra("body"), map.getStringExtra("body").startsWith("http://maps.google.com/maps?q=36.33400,59.55000"));
        assertEquals(10.0, map.getDoubleExtra("speed", -1), 0);
        assertNotNull(map.getStringExtra("lastpointdate"));
        assertEquals("200801", map.getStringExtra("serial"));
    }

    @Test
    public void notLoggedInAsksToLogIn() throws Exception {
        // No login was stored in this test, so the preferences hold no user.
        configure("09150000701", "1234", "100701", false);
        widget(R.id.btUpdate).performClick();
        Intent login = TestSupport.waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Activity_Start_logo.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Only the opening characters of the prompt are compared.
        assertTrue(toastText().startsWith("\u0644\u0637\u0641\u0627 \u062f\u0631 \u0628\u0631\u0646\u0627\u0645\u0647"));
    }
}
