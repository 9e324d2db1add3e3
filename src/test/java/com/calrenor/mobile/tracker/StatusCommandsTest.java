/*
 * The status command is checked from the device's command page. The first entry under drawer item
 * 5 must open the report activity with the device's serial. While the password field is empty, the
 * status button only shows a toast and sends no SMS. With a password, the command goes by SMS to
 * the device's number. Each delivery report then adds exactly one log row, which is also uploaded
 * to the server replacement. Reopening the page must show the password and number that were used.
 */
package com.calrenor.mobile.tracker;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.calrenor.osmdroid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 7, its command page: drawer item 5, Report_fragment with Report1_frag. */
@RunWith(RobolectricTestRunner.class)
public class StatusCommandsTest {

    @Before
    public void setUp() throws Exception {
        // This reuses CommandsTest's preparation, so this class starts from the same state as
        // those tests.
        CommandsTest.fresh();
    }

    /** Back to the store build other tests expect. */
    @After
    public void tearDown() {
        // Activity_Main.isBazar is static and outlives each test, so a value left here would carry
        // into later test classes.
        Activity_Main.isBazar = true;
    }

    @Test
    public void statusCommandNeedsThePasswordThenIsSentLoggedUploadedAndRemembered() throws Exception {
        // pick(5, 0) opens drawer item 5 and takes its first entry.
        Intent intent = CommandsTest.pick(5, 0);
        assertEquals(Report_fragment.class.getName(), intent.getComponent().getClassName());
        assertEquals("100701", intent.getStringExtra("serial"));
        // Building the activity from the picked intent hands it the serial extra.
        Report_fragment report = Robolectric.buildActivity(Report_fragment.class, intent).setup().get();
        EditText pass = (EditText) report.findViewById(R.id.et_mobile_pass);
        assertEquals("", pass.getText().toString());
        // The password field was checked empty above, so this click must be refused with the toast
        // and no message.
        CommandsTest.button(report, Report1_frag.class, R.id.bt_status).performClick();
        assertEquals(report.getString(R.string.correct_pass), TestSupport.toast());
        assertNull(CommandsTest.lastSms());

        pass.setText("1234");
        CommandsTest.button(report, Report1_frag.class, R.id.bt_status).performClick();
        // The text is built around the typed password. With 1234 the result is *1234*D*G*S#.
        TextSmsParams sms = CommandsTest.lastSms();
        assertEquals("09150000701", sms.getDestinationAddress());
        assertEquals("*1234*D*G*S#", sms.getText());
        // This simulates the sent-report callback. RESULT_OK becomes the status sent_ok, and
        // RESULT_CANCELED becomes send_err.
        CommandsTest.report(sms, true, Activity.RESULT_OK);
        String label = report.getString(R.string.get_device_status);
        assertEquals("[" + label + " sent_ok]", CommandsTest.logRows().toString());
        // The upload runs in the background, so this waits until the server's log holds a line
        // with all three fields.
        CommandsTest.waitForUpload("serial=100701", "label=" + label, "status=sent_ok");

        // Two more go out before either report: each report logs only its own command.
        CommandsTest.button(report, Report1_frag.class, R.id.bt_status).performClick();
        // The first message's params are kept now, because the next click replaces the last-sent
        // SMS.
        TextSmsParams first = CommandsTest.lastSms();
        CommandsTest.button(report, Report1_frag.class, R.id.bt_status).performClick();
        // The reports arrive in the opposite order to the sends: the second is cancelled and
        // becomes send_err, then the first is OK and becomes sent_ok. The rows follow report
        // order, each carrying its own command.
        CommandsTest.report(CommandsTest.lastSms(), true, Activity.RESULT_CANCELED);
        CommandsTest.report(first, true, Activity.RESULT_OK);
        assertEquals("[" + label + " sent_ok, " + label + " send_err, " + label + " sent_ok]", CommandsTest.logRows().toString());

        // A fresh instance from the same intent shows the password and number already filled, so
        // both were stored for this serial.
        Report_fragment again = Robolectric.buildActivity(Report_fragment.class, intent).setup().get();
        assertEquals("1234", ((EditText) again.findViewById(R.id.et_mobile_pass)).getText().toString());
        assertEquals("09150000701", ((EditText) again.findViewById(R.id.et_mobile_no)).getText().toString());
    }
}
