/*
 * Tests three drawer features of the main screen using data written straight into
 * Activity_Main.db: the sent-command and received-SMS lists, the Settings screen, and log out.
 * Each test starts from CommandsTest.fresh(), opens the main screen with CommandsTest.main(), and
 * opens drawer items by index (6, 7, 9, 12). It then reads the dialog or started activity each
 * item produces. Settings choices are checked by their effect on the command page. Log out is
 * checked by the exact set of preference keys left, the emptied tables, and the launcher showing
 * its form again.
 */
package com.calrenor.mobile.tracker;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrenor.osmdroid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 (sent-command log, received SMS), 12 (Settings) and 14 (log out). */
@RunWith(RobolectricTestRunner.class)
public class LogsSettingsTest {

    @Before
    public void setUp() throws Exception {
        CommandsTest.fresh();
    }

    /** Back to the store build other tests expect. */
    @After
    public void tearDown() {
        Activity_Main.isBazar = true;
    }

    /**
     * Position is a child index among the rows currently attached to the list, not an adapter
     * position, so it matches adapter order only while the list shows from its top.
     */
    static String rowText(RecyclerView rows, int position, int id) {
        return ((TextView) rows.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void sentCommandsAndReceivedSmsAreListedOrNoMessage() throws Exception {
        Activity_Main main = CommandsTest.main();
        // With nothing logged yet, item 6 shows only the no_msg toast and no list.
        CommandsTest.drawer(main, 6);
        assertEquals(main.getString(R.string.no_msg), TestSupport.toast());

        // The final "0.5" is the key that update_deliver uses on the next line, so the row must
        // show the updated deliver_ok status rather than sent_ok.
        Activity_Main.db.add_log("روشن کردن", 1, 1, "09150000701", "7", 0, 0, "100701", "sent_ok", "0.5");
        Activity_Main.db.update_deliver("0.5", "deliver_ok");
        // A received SMS is stored as well, yet item 6 lists exactly one row: received messages
        // are kept apart and are listed by item 7.
        Activity_Main.db.set_sms_in("Status: ON", "100702", "+989150000702", 0);
        CommandsTest.drawer(main, 6);
        RecyclerView rows = CommandsTest.rows(ShadowDialog.getLatestDialog());
        assertEquals(1, rows.getChildCount());
        assertEquals("روشن کردن", rowText(rows, 0, R.id.tv_msg_text));
        assertEquals("09150000701", rowText(rows, 0, R.id.tv_msg_number));
        assertEquals("100701", rowText(rows, 0, R.id.tv_msg_serial));
        assertEquals("deliver_ok", rowText(rows, 0, R.id.tv_msg_status));

        CommandsTest.drawer(main, 7);
        rows = CommandsTest.rows(ShadowDialog.getLatestDialog());
        assertEquals(1, rows.getChildCount());
        assertEquals("Status: ON", rowText(rows, 0, R.id.tv_msg_text));
        assertEquals("100702", rowText(rows, 0, R.id.tv_msg_serial));
    }

    @Test
    public void settingsChoicesAreUsedByTheCommandPage() throws Exception {
        Activity_Main main = CommandsTest.main();
        // Item 9 starts Settings, which is built here from the intent the main screen sent. In-app
        // SMS starts checked, the click turns it off, and the company profile is chosen.
        CommandsTest.drawer(main, 9);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        CheckBox inApp = (CheckBox) settings.findViewById(R.id.ch_inappsms);
        assertTrue(inApp.isChecked());
        inApp.performClick();
        settings.findViewById(R.id.rb_company).performClick();

        // The command page reflects both choices. The on button is hidden. Reset no longer sends
        // from inside the app, so CommandsTest.lastSms() stays null; instead it hands an
        // ACTION_SENDTO intent with the company-format body to another SMS app.
        Operation_fragment op = CommandsTest.commands();
        assertEquals(View.GONE, CommandsTest.button(op, Specail1_frag.class, R.id.bt_on).getVisibility());
        CommandsTest.button(op, Specail1_frag.class, R.id.bt_reset).performClick();
        Intent sms = shadowOf(op).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("*1234*c*s*8#", sms.getStringExtra("sms_body"));
        assertNull(CommandsTest.lastSms());
    }

    @Test
    public void logOutKeepsUserInAppSmsAndHintsOnlyAndClosesTheScreen() throws Exception {
        Activity_Main main = CommandsTest.main();
        SharedPreferences prefs = main.getSharedPreferences("prefs", 0);
        // The preferences are seeded so that log out can be seen to keep some keys (in-app SMS,
        // the created flag) and drop others (the profile).
        prefs.edit().putString(Settings.INAPPSMS, "0").putString(Pref.CREATED, "true").putString(Settings.PROFILE, "4").commit();
        // A stored device password and a sent-command row, both of which are expected to be
        // erased.
        Activity_Main.db.add_pass("100701", "1234", "09150000701");
        Activity_Main.db.add_log("روشن کردن", 1, 1, "09150000701", "7", 0, 0, "100701", "sent_ok", "0.5");
        // Item 12 only asks for confirmation: the screen stays open until OK is pressed.
        CommandsTest.drawer(main, 12);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertFalse(main.isFinishing());
        confirm.findViewById(R.id.bt_ok).performClick();

        // Exactly these four keys remain. Although logedin is kept, the launcher started below
        // shows its form with the user filled in instead of skipping to the main screen.
        assertEquals(new HashSet<String>(Arrays.asList("user", Settings.INAPPSMS, Pref.CREATED, "logedin")),
                prefs.getAll().keySet());
        assertEquals("demo", prefs.getString("user", null));
        assertEquals("0", prefs.getString(Settings.INAPPSMS, null));
        assertTrue(Activity_Main.db.get_log_user().isEmpty());
        // get_pass gives an empty string for a serial whose password is gone.
        assertEquals("", Activity_Main.db.get_pass("100701"));
        assertTrue(main.isFinishing());

        Activity_Start_logo logo = Robolectric.buildActivity(Activity_Start_logo.class).setup().get();
        assertNull(shadowOf(logo).getNextStartedActivity());
        assertEquals("demo", ((TextView) logo.findViewById(R.id.et_user)).getText().toString());
    }
}
