package com.calrenor.mobile.tracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.calrenor.osmdroid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.calrenor.mobile.tracker.TestSupport.toast;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher Activity_Start_logo and its login against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
    }

    /** Types user and password into the launcher's form and presses the login button. */
    static Activity_Start_logo login(String user, String pass) {
        Activity_Start_logo logo = Robolectric.buildActivity(Activity_Start_logo.class).setup().get();
        ((EditText) logo.findViewById(R.id.et_user)).setText(user);
        ((EditText) logo.findViewById(R.id.et_pass)).setText(pass);
        logo.findViewById(R.id.bt_login).performClick();
        return logo;
    }

    /** The text of the app's custom toast last shown (Custom_toast), or null. */
    /** demo/1234 is accepted: the login is stored in "prefs" and the main screen is opened. */
    @Test
    public void loginStoresAccountAndOpensMain() throws Exception {
        final Activity_Start_logo logo = login("demo", "1234");
        Intent next = TestSupport.waitFor(() -> shadowOf(logo).getNextStartedActivity());
        assertNotNull("main screen opened", next);
        assertEquals(Activity_Main.class.getName(), next.getComponent().getClassName());
        assertTrue(logo.isFinishing());
        assertEquals("demo", prefs.getString("user", null));
        assertEquals("1234", prefs.getString("pass", null));
        assertEquals("7", prefs.getString("nUserId", null));
        assertEquals("1", prefs.getString("logedin", null));
        assertFalse(prefs.getString("imei", "").isEmpty());
    }

    /** An empty field is refused at once, a wrong password after the server's answer: a message, no login. */
    @Test
    public void emptyFieldOrWrongPasswordShowsMessageAndStaysOut() throws Exception {
        Activity_Start_logo logo = login("demo", "");
        assertEquals(logo.getString(R.string.login_empty), toast());

        logo = login("demo", "9999");
        String refused = logo.getString(R.string.login_refused);
        assertNotNull(TestSupport.waitFor(() -> refused.equals(toast())));
        assertNull(shadowOf(logo).getNextStartedActivity());
        assertFalse(logo.isFinishing());
        assertFalse(prefs.contains("logedin"));
        assertFalse(prefs.contains("nUserId"));
    }

    /** A stored login goes straight to the main screen; after a log-out (logedin stored as int 0) the form shows. */
    @Test
    public void storedLoginSkipsFormUntilLogOut() {
        TestSupport.loggedIn(RuntimeEnvironment.getApplication());
        Activity_Start_logo logo = Robolectric.buildActivity(Activity_Start_logo.class).setup().get();
        Intent next = shadowOf(logo).getNextStartedActivity();
        assertEquals(Activity_Main.class.getName(), next.getComponent().getClassName());
        assertTrue(logo.isFinishing());

        prefs.edit().clear().putInt("logedin", 0).putString("user", "demo").commit();
        logo = Robolectric.buildActivity(Activity_Start_logo.class).setup().get();
        assertNull(shadowOf(logo).getNextStartedActivity());
        assertEquals("demo", ((EditText) logo.findViewById(R.id.et_user)).getText().toString());
    }

    /** The first start arms the hints; a later start (hint already shown) leaves them as they are. */
    @Test
    public void firstStartArmsHintsOnce() {
        Robolectric.buildActivity(Activity_Start_logo.class).setup();
        assertEquals("true", prefs.getString(Pref.CREATED, null));
        for (String hint : new String[]{Pref.MENU, Pref.HOME, Pref.SET1, Pref.SET2, Pref.SET3})
            assertEquals(hint, "1", prefs.getString(hint, null));

        prefs.edit().putString(Pref.HOME, "0").commit(); // the home hint has been shown
        Robolectric.buildActivity(Activity_Start_logo.class).setup();
        assertEquals("0", prefs.getString(Pref.HOME, null));
    }
}
