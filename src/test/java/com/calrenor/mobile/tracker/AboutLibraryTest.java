/*
 * Robolectric tests that open the About and Help entries of Activity_Main's drawer, and that check
 * helper routines directly: AES encryption and SHA-256, stream reading and writing, byte swapping,
 * Mercator conversion, tile URLs and CRC-32. Drawer tests start a logged-in main screen and click
 * a row by position. They optionally press a button in the dialog that appears, then build the
 * Activity_About that was started and read its body text.
 */
package com.calrenor.mobile.tracker;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calrenor.osmdroid.R;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.model.CustomXYTileSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.MapTileIndex;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

import trackerserver.TrackingServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13 (drawer items About and Help) and job 18 (the library calls), plus Crc32. */
@RunWith(RobolectricTestRunner.class)
public class AboutLibraryTest {
    Application app = RuntimeEnvironment.getApplication();

    ActivityController<Activity_Main> startMain() throws Exception {
        TestSupport.freshLogin(app);
        // freshLogin runs before the build so that Activity_Main's creation sees its state; setup
        // runs create, start and resume.
        return Robolectric.buildActivity(Activity_Main.class, new Intent(app, Activity_Main.class)).setup();
    }

    /** Clicks a drawer row (then the dialog's button, if any) and builds the Activity_About it starts. */
    Activity_About drawerItem(Activity_Main main, int position, int button, boolean about) {
        ListView list = (ListView) main.findViewById(R.id.drawerList);
        // getView supplies a row view for the click, and the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        if (button != 0)
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_About.class.getName(), next.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(about, next.getBooleanExtra("about", !about));
        return Robolectric.buildActivity(Activity_About.class, next).setup().get();
    }

    static String body(Activity_About screen) {
        return ((TextView) screen.findViewById(R.id.tv_body)).getText().toString();
    }

    static boolean hintShown(Activity_Main main) {
        // Only direct children of the content frame are checked for a ShowcaseView.
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof ShowcaseView && content.getChildAt(i).getParent() != null)
                return true;
        return false;
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Activity_Main main = startMain().get();
        // Row 10 opens About with no dialog in between (button 0) and with the extra about set to
        // true.
        assertTrue(body(drawerItem(main, 10, 0, true)).contains(app.getString(R.string.version)));
    }

    @Test
    public void helpRearmsTheHintsOnYes() throws Exception {
        ActivityController<Activity_Main> controller = startMain();
        Activity_Main main = controller.get();
        assertFalse(hintShown(main));
        // "no": the help text, hints left as they are
        assertEquals(app.getString(R.string.help_text), body(drawerItem(main, 11, R.id.bt_cancell, false)));
        // The hint state is checked after a pause and resume of the main screen.
        controller.pause().resume();
        assertFalse(hintShown(main));
        // "yes": the help text, and the main screen shows its hint again
        assertEquals(app.getString(R.string.help_text), body(drawerItem(main, 11, R.id.bt_ok, false)));
        controller.pause().resume();
        assertTrue(hintShown(main));
    }

    @Test
    public void aesRoundTripShaAndRandomIv() throws Exception {
        // The IV is 16 lowercase hex characters, and two calls give different values.
        String iv = AesEncryptDecrypt.generateRandomIV(16);
        assertTrue(iv.matches("[0-9a-f]{16}"));
        assertNotEquals(iv, AesEncryptDecrypt.generateRandomIV(16));
        String key = AesEncryptDecrypt.SHA256("secret", 32);
        AesEncryptDecrypt aes = new AesEncryptDecrypt();
        String sealed = aes.encrypt("*1234*G*G#", key, iv);
        // The same text under another IV gives another ciphertext.
        assertNotEquals(sealed, aes.encrypt("*1234*G*G#", key, AesEncryptDecrypt.generateRandomIV(16)));
        // A fresh instance decrypts, so decryption needs only the ciphertext, key and IV.
        assertEquals("*1234*G*G#", new AesEncryptDecrypt().decrypt(sealed, key, iv));
        // A shorter key after a longer one on the same instance: a new instance still opens it.
        aes.encrypt("*1234*G*G#", AesEncryptDecrypt.SHA256("secret", 64), iv);
        String shortKey = aes.encrypt("*1234*G*G#", "secret", iv);
        assertEquals("*1234*G*G#", new AesEncryptDecrypt().decrypt(shortKey, "secret", iv));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", AesEncryptDecrypt.SHA256("abc", 64));
        // The length argument is the number of hex characters kept: 32 gives the first half of the
        // 64-character digest.
        assertEquals("ba7816bf8f01cfea414140de5dae2223", AesEncryptDecrypt.SHA256("abc", 32));
    }

    @Test
    public void ioclassReadsAndWritesStreams() throws Exception {
        // LoadData returns the whole stream as a string.
        assertEquals("a,b\n1,2", Ioclass.LoadData(new ByteArrayInputStream("a,b\n1,2".getBytes(StandardCharsets.US_ASCII))));
        // available() gives only the first part of this stream
        assertEquals("a,b\n1,2", Ioclass.LoadData(new SequenceInputStream(new ByteArrayInputStream("a,b\n".getBytes(StandardCharsets.US_ASCII)),
                new ByteArrayInputStream("1,2".getBytes(StandardCharsets.US_ASCII)))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Ioclass.writeToFile("a,b\n1,2", new OutputStreamWriter(out, StandardCharsets.US_ASCII));
        // The text is already in out after writeToFile returns, so the writer's buffer was flushed
        // inside it.
        assertEquals("a,b\n1,2", out.toString("US-ASCII"));
    }

    @Test
    public void byteSwapAndMercator() {
        // swap reverses byte order for an int, a long, and the bit pattern of a float.
        assertEquals(0x44332211, Activity_Main.swap(0x11223344));
        assertEquals(0x0807060504030201L, Activity_Main.swap(0x0102030405060708L));
        assertEquals(Integer.reverseBytes(Float.floatToIntBits(1.5f)), Float.floatToIntBits(Activity_Main.swap(1.5f)));

        double[] xy = TrackingServer.toMercator(36.297, 59.606);
        // from_mercator takes x then y and returns latitude then longitude, round-tripping
        // toMercator to 1e-6 degrees.
        double[] degrees = Activity_Main.from_mercator(xy[0], xy[1]);
        assertEquals(36.297, degrees[0], 1e-6);
        assertEquals(59.606, degrees[1], 1e-6);
        // x = 6378137·π/4 on the equator is 45 degrees of longitude on a sphere of radius 6378137.
        assertArrayEquals(new double[]{0, 45}, Activity_Main.from_mercator(6378137 * Math.PI / 4, 0), 1e-9);
        // 3e7 is beyond 6378137·π ≈ 2.0037e7, the largest x for 180 degrees, and gives null.
        assertNull(Activity_Main.from_mercator(3e7, 0));
    }

    @Test
    public void tileUrlsAndCrc32() {
        CustomXYTileSource source = new CustomXYTileSource("GoldTrax", 0, 18, 512, ".png",
                new String[]{"http://mt0.google.com/vt/"}, "GoldTrax");
        // Zoom 4, x 3 and y 5 are appended to the base URL as x=3&y=5&z=4.
        assertEquals("http://mt0.google.com/vt/x=3&y=5&z=4", source.getTileURLString(MapTileIndex.getTileIndex(4, 3, 5)));

        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        Crc32 crc = new Crc32();
        crc.update(new byte[]{1, 2, 3}, 3);
        // start discards the earlier three-byte update, so the result covers only the check
        // string.
        crc.start();
        crc.update(check, check.length);
        // 0xCBF43926 is the standard CRC-32 check value for "123456789".
        assertEquals(0xCBF43926, crc.result());
    }
}
