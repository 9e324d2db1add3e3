/*
 * Robolectric tests drive the device-command screen from the main screen's drawer. main() builds
 * the main screen and waits until demo's devices are stored. pick() then taps a drawer item,
 * chooses a row in the device picker and returns the intent the main screen starts, and commands()
 * builds Operation_fragment from that intent with a password typed in. Tests click buttons inside
 * the pager's fragments and check what was sent: the SMS captured by the shadow SmsManager, the
 * messaging-app intent, or bytes on a Bluetooth stream. report() fires the captured SMS reports,
 * logRows() reads the resulting log, and waitForUpload() polls the test server's log.
 */
package com.calrenor.mobile.tracker;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.calrenor.osmdroid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.calrenor.mobile.tracker.TestSupport.toast;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the device-command pages reached from drawer item 4 (and job 12's profile on them). */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the stored login, the statics and the last captured SMS never
        // carry over from an earlier test.
        fresh();
    }

    /** Back to the store build and no Bluetooth link, as other tests expect. */
    @After
    public void tearDown() {
        // These fields are static and outlive each test instance, so they are put back here even
        // when a test fails.
        Activity_Main.isBazar = true;
        Activity_Main.mBluetoothSocket = null;
        Activity_Main.outputStream = null;
    }

    /** Fresh statics, a stored login of demo and the non-store build, where Settings.INAPPSMS decides. */
    static void fresh() throws Exception {
        TestSupport.freshLogin(RuntimeEnvironment.getApplication());
        Activity_Main.outputStream = null;
        Activity_Main.isBazar = false;
        // Clears the shadow's captured message, so assertNull(lastSms()) in a test means nothing
        // was sent by SmsManager during that test.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** The main screen once RefreshDevices has stored demo's devices, its permission requests set aside. */
    static Activity_Main main() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the screen's
        // startup work has begun before the wait below.
        final Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        // The device list is stored after setup returns, so waitFor polls the "prefs" file until
        // its "devices" key has a value; the drawer's device picker depends on it.
        TestSupport.waitFor(() -> main.getSharedPreferences("prefs", 0).getString("devices", null));
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }

    static void drawer(Activity_Main main, int item) {
        // The shadow fires the drawer's item-click listener as a tap at that zero-based position
        // would.
        shadowOf((ListView) main.findViewById(R.id.drawerList)).performItemClick(item);
    }

    /** Main screen, drawer item, a row of the device picker, OK: the intent the main screen starts. */
    static Intent pick(int drawerItem, int device) throws Exception {
        Activity_Main main = main();
        drawer(main, drawerItem);
        // The latest dialog is the device picker that the drawer item just opened.
        Dialog picker = ShadowDialog.getLatestDialog();
        // Rows are zero-based, so device 1 is the second row; rows() lays the list out first so
        // that getChildAt can find it.
        rows(picker).getChildAt(device).performClick();
        picker.findViewById(R.id.bt_ok).performClick();
        // The shadow records the started activity instead of launching it, so callers build the
        // activity themselves from this intent.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The dialog's list (my_recycler_view), laid out so its rows exist. */
    static RecyclerView rows(Dialog dialog) {
        RecyclerView rows = (RecyclerView) dialog.findViewById(R.id.my_recycler_view);
        // Measuring and laying the list out in a 480x800 box makes it bind its visible rows as
        // child views.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    /** Drawer item 4, demo's second device (100702, 09150000702), password 1234 typed in. */
    static Operation_fragment commands() throws Exception {
        // pick(4, 1) is drawer item 4 and the picker's second row; setup() also creates the
        // pager's fragments that button() searches.
        Operation_fragment op = Robolectric.buildActivity(Operation_fragment.class, pick(4, 1)).setup().get();
        ((EditText) op.findViewById(R.id.et_mobile_pass)).setText("1234");
        return op;
    }

    static View button(FragmentActivity activity, Class<? extends Fragment> page, int id) {
        // Returns the view with that id from the first attached fragment of the given class; if no
        // fragment of that class is attached, the AssertionError fails the test.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (page.isInstance(f))
                return f.getView().findViewById(id);
        throw new AssertionError(page + " not in the pager");
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    static TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** Fires the SMS's sent or delivered report with the given result, as the radio would. */
    static void report(TextSmsParams sms, boolean sent, int result) throws Exception {
        (sent ? sms.getSentIntent() : sms.getDeliveryIntent()).send(result);
        // PendingIntent.send posts the broadcast to the main looper; idling runs the app's
        // receiver before the caller checks the log.
        ShadowLooper.idleMainLooper();
    }

    /** The logged commands, newest first, as "label status". */
    static ArrayList<String> logRows() {
        ArrayList<String> rows = new ArrayList<String>();
        // Each row is getMatn, a space, then getSmsStatuse, so a single sent command prints as
        // e.g. "[label sent_ok]".
        for (Log_class log : Activity_Main.db.get_log_user())
            rows.add(log.getMatn() + " " + log.getSmsStatuse());
        return rows;
    }

    static void waitForUpload(String... parts) throws Exception {
        // All parts must be on one server log line, so "serial=100702" in one upload and
        // "status=sent_ok" in another would not match; a null from waitFor fails the assertion.
        assertTrue(TestSupport.waitFor(() -> {
            for (String line : TestSupport.serverLogs().split("\n")) {
                boolean all = true;
                for (String part : parts)
                    all &= line.contains(part);
                if (all)
                    return true;
            }
            return false;
        }) != null);
    }

    @Test
    public void turnOnIsConfirmedThenSentBySmsManagerLoggedAndUploaded() throws Exception {
        // The intent carries the picked device's fields as string extras, TypeId included; only
        // DEV_TYPE is an int.
        Intent intent = pick(4, 1);
        assertEquals(Operation_fragment.class.getName(), intent.getComponent().getClassName());
        assertEquals("100702", intent.getStringExtra("serial"));
        assertEquals("وانت شرکت", intent.getStringExtra("name"));
        assertEquals("09150000702", intent.getStringExtra("number"));
        assertEquals("2", intent.getStringExtra("TypeId"));
        assertEquals("GT-200", intent.getStringExtra("TypeName"));
        assertEquals(Device.TYPE_COMPANY, intent.getIntExtra(Device.DEV_TYPE, -1));
        Operation_fragment op = Robolectric.buildActivity(Operation_fragment.class, intent).setup().get();
        assertEquals("09150000702", ((EditText) op.findViewById(R.id.et_mobile_no)).getText().toString());
        assertEquals(op.getString(R.string.ly_tab_sim), ((TextView) op.findViewById(R.id.tb_2)).getText().toString());
        ((EditText) op.findViewById(R.id.et_mobile_pass)).setText("1234");

        // bt_on is in Specail1_frag and only opens a confirm dialog; lastSms stays null until OK
        // is clicked.
        button(op, Specail1_frag.class, R.id.bt_on).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(op.getString(R.string.realy_on), ((TextView) confirm.findViewById(R.id.tv_body)).getText().toString());
        assertNull(lastSms());
        click(confirm, R.id.bt_ok);
        TextSmsParams sms = lastSms();
        assertEquals("09150000702", sms.getDestinationAddress());
        // The command text is built around the typed password 1234, and that password is also
        // stored against serial 100702.
        assertEquals("*1234*A*E*1#", sms.getText());
        assertEquals("1234", Activity_Main.db.get_pass("100702"));

        // The sent report logs the row as sent_ok; the delivery report then changes that same row
        // to deliver_ok instead of adding a second row.
        report(sms, true, Activity.RESULT_OK);
        String label = op.getString(R.string.turn_switch_on);
        assertEquals("[" + label + " sent_ok]", logRows().toString());
        report(sms, false, Activity.RESULT_OK);
        assertEquals("[" + label + " deliver_ok]", logRows().toString());
        // Every listed key=value pair must appear on one upload line, including status=sent_ok.
        waitForUpload("serial=100702", "label=" + label, "number=09150000702", "nUserId=7", "status=sent_ok");
    }

    @Test
    public void newPasswordFromItsDialogGoesByTheMessagingApp() throws Exception {
        // With the non-store build set by fresh(), INAPPSMS "0" sends through the messaging app
        // instead of SmsManager.
        new Pref(RuntimeEnvironment.getApplication()).set_pref(Settings.INAPPSMS, "0");
        Operation_fragment op = commands();
        button(op, Specail1_frag.class, R.id.bt_pass).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_code)).setText("567");
        // A three-digit code gets the pass_len toast and starts nothing; the same dialog is then
        // reused for the retry below.
        click(dialog, R.id.bt_ok);
        assertEquals(op.getString(R.string.pass_len), toast());
        assertNull(shadowOf(op).getNextStartedActivity());

        ((EditText) dialog.findViewById(R.id.et_code)).setText("5678");
        click(dialog, R.id.bt_ok);
        // ACTION_SENDTO with an smsto: URI and an sms_body extra hands the text to the messaging
        // app; no report is fired, yet the row already reads deliver_ok.
        Intent sms = shadowOf(op).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:09150000702", sms.getDataString());
        assertEquals("*1234*P*5678#", sms.getStringExtra("sms_body"));
        assertNull(lastSms());
        String label = op.getString(R.string.change_device_pass);
        assertEquals("[" + label + " deliver_ok]", logRows().toString());
        waitForUpload("serial=100702", "label=" + label);
    }

    @Test
    public void simCommandGoesByBluetoothUnlessSmsOnlyIsChecked() throws Exception {
        Operation_fragment op = commands();
        // A connected socket plus a ByteArrayOutputStream as the link's output lets the command's
        // bytes be read back as text.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        socket.connect();
        Activity_Main.mBluetoothSocket = socket;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Activity_Main.outputStream = bytes;
        // Opens the SIM tab, whose Specail2_frag holds bt_change_sim.
        op.findViewById(R.id.tb_2).performClick();

        button(op, Specail2_frag.class, R.id.bt_change_sim).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.bt_irancell);
        // With the link up, the command goes out as bytes on the stream, tv_bl is shown, and no
        // SMS is captured.
        assertEquals("*1234*M*S*I#", bytes.toString());
        assertEquals(View.VISIBLE, op.findViewById(R.id.tv_bl).getVisibility());
        assertNull(lastSms());

        ((CheckBox) op.findViewById(R.id.ch_only)).setChecked(true);
        button(op, Specail2_frag.class, R.id.bt_change_sim).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.bt_mci);
        assertEquals("*1234*M*S*M#", lastSms().getText());
        assertEquals("*1234*M*S*I#", bytes.toString());
        assertEquals(View.GONE, op.findViewById(R.id.tv_bl).getVisibility());
    }

    @Test
    public void passwordNotFourCharactersSendsNothing() throws Exception {
        Operation_fragment op = commands();
        ((EditText) op.findViewById(R.id.et_mobile_pass)).setText("123");
        button(op, Specail1_frag.class, R.id.bt_reset).performClick();
        assertEquals(op.getString(R.string.correct_pass), toast());
        Dialog before = ShadowDialog.getLatestDialog();
        // Clears the first toast, so the next assertion shows that bt_charg raised its own.
        ShadowToast.reset();
        button(op, Specail2_frag.class, R.id.bt_charg).performClick();
        assertEquals(op.getString(R.string.correct_pass), toast());
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNull(lastSms());
        assertNull(shadowOf(op).getNextStartedActivity());
        assertTrue(Activity_Main.db.get_log_user().isEmpty());
    }

    @Test
    public void profileDecidesTheButtons() throws Exception {
        Pref pref = new Pref(RuntimeEnvironment.getApplication());
        Intent intent = pick(4, 1);
        // PROFILE is read when each activity is created, so the same intent gives different
        // buttons: profile 4 shows bt_openDoor and hides bt_SetPin, while profile 1 hides
        // bt_openDoor and shows bt_on.
        pref.set_pref(Settings.PROFILE, "4");
        Operation_fragment door = Robolectric.buildActivity(Operation_fragment.class, intent).setup().get();
        assertEquals(View.VISIBLE, button(door, Specail1_frag.class, R.id.bt_openDoor).getVisibility());
        assertEquals(View.GONE, button(door, Specail1_frag.class, R.id.bt_SetPin).getVisibility());
        pref.set_pref(Settings.PROFILE, "1");
        Operation_fragment normal = Robolectric.buildActivity(Operation_fragment.class, intent).setup().get();
        assertEquals(View.GONE, button(normal, Specail1_frag.class, R.id.bt_openDoor).getVisibility());
        assertEquals(View.VISIBLE, button(normal, Specail1_frag.class, R.id.bt_on).getVisibility());
    }

    /** Each SMS report updates only its own command's row, on either page, also when a second command goes out first. */
    @Test
    public void eachSmsReportLogsOnlyItsOwnCommand() throws Exception {
        // Reset and park go out back to back. Reset's two reports leave it at deliver_ok. The SIM
        // command from bt_mci gets sent_ok and then a canceled delivery, giving deliver_err.
        // Park's late sent report still finds its own row and sets sent_ok. Park leads the
        // newest-first list, so the order park, SIM, reset follows when each sent report arrived,
        // not when the commands went out.
        Operation_fragment op = commands();
        button(op, Specail1_frag.class, R.id.bt_reset).performClick();
        TextSmsParams reset = lastSms();
        button(op, Specail1_frag.class, R.id.bt_parkOn).performClick();
        TextSmsParams park = lastSms();
        report(reset, true, Activity.RESULT_OK);
        report(reset, false, Activity.RESULT_OK);
        button(op, Specail2_frag.class, R.id.bt_change_sim).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.bt_mci);
        TextSmsParams sim = lastSms();
        report(sim, true, Activity.RESULT_OK);
        report(sim, false, Activity.RESULT_CANCELED);
        report(park, true, Activity.RESULT_OK);
        assertEquals("[" + op.getString(R.string.active_park) + " sent_ok, "
                + op.getString(R.string.send_valid_number) + " deliver_err, "
                + op.getString(R.string.reset_device) + " deliver_ok]", logRows().toString());
    }
}
