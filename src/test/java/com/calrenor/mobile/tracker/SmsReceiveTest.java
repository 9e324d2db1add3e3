/*
 * Builds SMS PDUs by hand and sends them in an SMS_RECEIVED broadcast, then checks how the
 * receiver treats them. A message from the number stored with device 100701 is saved with that
 * serial and shown in a dialog activity. A maps link opens a map dialog, and a reply split into
 * parts is joined into one message. An unknown number is dropped. Status words show toasts and
 * change stored state while the main screen is open. Senders are given in international form
 * (+98...) while setUp stores 09150000701, and the tests expect the two to be matched.
 */
package com.calrenor.mobile.tracker;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrenor.osmdroid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: an SMS from a tracker, as the system hands it to smsrecive. */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiveTest {
    Application app;
    DBadapter db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // add_pass stores the serial, password and phone number, which makes that number a known
        // sender.
        db = new DBadapter(app);
        db.add_pass("100701", "1234", "09150000701");
    }

    /** A GSM SMS-DELIVER PDU from an international number, the text in UCS-2. */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The address length is the count of digits, not of bytes.
        String digits = from.replace("+", "");
        out.write(0x00);                              // no SMSC
        out.write(0x04);                              // SMS-DELIVER
        out.write(digits.length());
        out.write(0x91);                              // international
        // Two digits are packed per byte, the first in the low nibble. For example, "98" becomes
        // 0x89, and an odd last digit gets 0xF in its high nibble.
        for (int i = 0; i < digits.length(); i += 2) // semi-octets, low nibble first
            out.write((digits.charAt(i) - '0') | (i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4);
        out.write(0x00);                              // protocol
        out.write(0x08);                              // UCS-2
        // Seven bytes of service-centre timestamp. No test reads the time back.
        byte[] time = {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00};
        out.write(time, 0, time.length);
        // For UCS-2 the user-data length counts bytes, so "Engine off", 10 characters, is written
        // as 20.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    /** One SMS, in as many parts (PDUs) as bodies are given. */
    void receive(String from, String... parts) {
        // Each part becomes its own PDU from the same sender, all in the "pdus" extra.
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++)
            pdus[i] = pdu(from, parts[i]);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", pdus);
        app.sendBroadcast(sms);
        // Robolectric delivers the broadcast on the main looper, so idling it runs the receiver
        // before this returns.
        ShadowLooper.idleMainLooper();
    }

    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // The app's toast uses its own view, so its text is read from tv_toast. The result is null
        // only when no toast has been shown at all.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    @Test
    public void knownDeviceSmsIsStoredAndShown() {
        receive("+989150000701", "Engine off");
        ArrayList<Log_class> in = db.get_in_sms();
        assertEquals(1, in.size());
        assertEquals("Engine off", in.get(0).getMatn());
        assertEquals("100701", in.get(0).getSerial());
        // The stored sender keeps the + form as received, while the serial comes from the stored
        // device.
        assertEquals("+989150000701", in.get(0).getNumder());
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(Dialog_activity.class.getName(), shown.getComponent().getClassName());
        // The dialog is started from the receiver rather than from an activity, hence the new-task
        // flag.
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("+989150000701", shown.getStringExtra("from"));
        assertEquals("100701", shown.getStringExtra("serial"));
        Dialog_activity dialog = Robolectric.buildActivity(Dialog_activity.class, shown).setup().get();
        assertEquals("Engine off", ((TextView) dialog.findViewById(R.id.tv_body)).getText().toString());

        // A body holding a maps link with q=lat,lng opens the map dialog instead, with its first
        // overlay a marker at those coordinates.
        receive("+989150000701", "http://maps.google.com/maps?q=36.29700,59.60600");
        shown = shadowOf(app).getNextStartedActivity();
        assertEquals(Dialog_map_activity.class.getName(), shown.getComponent().getClassName());
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Dialog_map_activity map = Robolectric.buildActivity(Dialog_map_activity.class, shown).setup().get();
        Marker marker = (Marker) ((MapView) map.findViewById(R.id.mapview)).getOverlays().get(0);
        assertEquals(36.297, marker.getPosition().getLatitude(), 1e-6);
        assertEquals(59.606, marker.getPosition().getLongitude(), 1e-6);

        // A long reply comes in two parts, its link split between them: one message, one map dialog.
        receive("+989150000701", "Position http://maps.goo", "gle.com/maps?q=36.29700,59.60600");
        // The parts are joined in order before storing. Row 0 is the newest of the three stored so
        // far.
        assertEquals("Position http://maps.google.com/maps?q=36.29700,59.60600", db.get_in_sms().get(0).getMatn());
        assertEquals(3, db.get_in_sms().size());
        shown = shadowOf(app).getNextStartedActivity();
        assertEquals(Dialog_map_activity.class.getName(), shown.getComponent().getClassName());
        // Only one activity starts for the joined message, not one per part.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unknownNumberIsIgnored() {
        receive("+989150000999", "Engine off");
        // Nothing is stored and nothing is started.
        assertEquals(0, db.get_in_sms().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void statusRepliesReachTheMainScreen() throws Exception {
        TestSupport.freshLogin(app);
        // LocalBroadcastManager keeps its instance, and the receivers of earlier tests' screens, in a static
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The main screen must be running for the status replies below to show their toasts.
        Robolectric.buildActivity(Activity_Main.class, new Intent(app, Activity_Main.class)).setup();

        receive("+989150000701", "INVALID PASSWORD!");
        assertEquals(app.getString(R.string.wrong_pass), toastText());
        // INVALID PASSWORD! shows wrong_pass and clears the stored password of the sender's
        // device.
        assertEquals("", db.get_pass("100701"));

        // The password is forgotten, the tracker's number is not: its next SMS is still stored and shown.
        shadowOf(app).clearNextStartedActivities();
        receive("+989150000701", "INCORRECT MESSAGE!");
        assertEquals(app.getString(R.string.incorrect_message), toastText());
        assertEquals("INCORRECT MESSAGE!", db.get_in_sms().get(0).getMatn());
        assertEquals(Dialog_activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        receive("+989150000701", "IGNORING YOU!");
        // IGNORING YOU! stores "IgnorNumber" as smsmobilenumber and shows the wrong_pass toast as
        // well.
        assertEquals("IgnorNumber", app.getSharedPreferences("prefs", 0).getString("smsmobilenumber", ""));
        assertEquals(app.getString(R.string.wrong_pass), toastText());
    }
}
