/*
 * Robolectric tests drive the main screen's firmware update over a Bluetooth link set up with
 * BluetoothTest. chooseFile() connects on the device list and taps update there. Back on the main
 * screen, it returns the intent that the file button starts for a result. A result naming a .bin
 * file while the link is up opens the update dialog. That dialog sends the image in 256-byte parts
 * shaped as packet() builds them, and the device's OTA:n replies, fed in through
 * BluetoothTest.feed, choose the next part. firmware() makes an image with one block all 0xFF, so
 * the skipping of such a block can be checked.
 */
package com.calrenor.mobile.tracker;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.calrenor.osmdroid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import static com.calrenor.mobile.tracker.BluetoothTest.feed;
import static com.calrenor.mobile.tracker.BluetoothTest.sent;
import static com.calrenor.mobile.tracker.BluetoothTest.text;
import static com.calrenor.mobile.tracker.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the main screen's firmware update over Bluetooth, with the file picked in Filechoosermain. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    /**
     * Kept so close() can pass the main screen to BluetoothTest.closeLink; it is null when a test
     * never built one.
     */
    ActivityController<Activity_Main> main;

    @Before
    public void reset() throws Exception {
        TestSupport.startServer();
        BluetoothTest.resetLink();
        TestSupport.loggedIn(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() throws Exception {
        BluetoothTest.closeLink(main == null ? null : main.get(), null);
    }

    /** A firmware image of 256-byte blocks, block ff made only of 0xFF. */
    static byte[] firmware(int blocks, int ff) {
        byte[] image = new byte[blocks * 256];
        for (int i = 0; i < image.length; i++)
            image[i] = (byte) (i / 256 == ff - 1 ? 0xFF : i * 7 + i / 256);
        return image;
    }

    /** What the device expects for a part: part#CRC-32 (unsigned decimal)@the block in upper-case hex. */
    static String packet(int part, byte[] image) {
        CRC32 crc = new CRC32();
        // Checksums only the part's own block, e.g. part 2 covers bytes 256 to 511.
        crc.update(image, (part - 1) * 256, 256);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 256; i++)
            hex.append(String.format("%02X", image[(part - 1) * 256 + i]));
        // getValue is non-negative, so the decimal has no sign; the hex is 512 characters, two per
        // byte.
        return part + "#" + crc.getValue() + "@" + hex;
    }

    /** Connected on the list screen, "update" there, back on the main screen: its dialog's file button. */
    Intent chooseFile() throws Exception {
        main = Robolectric.buildActivity(Activity_Main.class).setup();
        BluetoothDeviceListActivity list = BluetoothTest.pairedList(new Intent(main.get(), Activity_bluetooth.class));
        BluetoothTest.connect(list);
        // update_bt finishes the list screen; pausing and resuming the main screen then replays
        // the return to it, after which its dialog is shown.
        list.findViewById(R.id.update_bt).performClick();
        assertTrue(list.isFinishing());
        main.pause().resume();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_choose_file).performClick();
        // The returned intent is reused later as the request passed to receiveResult.
        return shadowOf(main.get()).getNextStartedActivityForResult().intent;
    }

    static int indexOf(ListView files, String name) {
        for (int i = 0; i < files.getCount(); i++)
            if (name.equals(files.getItemAtPosition(i)))
                return i;
        return -1;
    }

    /** Job 10: "update", Filechoosermain, then part#crc@hex parts driven by OTA:n replies up to 499. */
    @Test
    public void updateSendsTheChosenBinInPartsDrivenByTheDevicesReplies() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        File folder = new File(ext, "fw");
        folder.mkdirs();
        byte[] image = firmware(4, 3);
        File bin = new File(folder, "gt.bin");
        Files.write(bin.toPath(), image);
        new File(ext, "a.txt").createNewFile();

        Intent choose = chooseFile();
        Filechoosermain chooser = Robolectric.buildActivity(Filechoosermain.class, choose).setup().get();
        ListView files = (ListView) chooser.findViewById(R.id.lv_files);
        // Row 0 is ".." for the parent folder, and folders, shown with a trailing slash, come
        // before files.
        assertEquals("..", files.getItemAtPosition(0));
        assertTrue(indexOf(files, "fw/") < indexOf(files, "a.txt"));
        shadowOf(files).performItemClick(indexOf(files, "fw/"));
        assertEquals(folder.getAbsolutePath(), text(chooser.findViewById(R.id.tv_path)));
        // Row 0 goes up one level, back to external storage.
        shadowOf(files).performItemClick(0);
        assertEquals(ext.getAbsolutePath(), text(chooser.findViewById(R.id.tv_path)));
        shadowOf(files).performItemClick(indexOf(files, "fw/"));
        shadowOf(files).performItemClick(indexOf(files, "gt.bin"));
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Robolectric does not deliver a finished activity's result, so the test hands the
        // chooser's result intent to the main screen.
        shadowOf(main.get()).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals(bin.getAbsolutePath(), text(update.findViewById(R.id.tv_path)));
        update.findViewById(R.id.bt_addnum).performClick();
        BluetoothSocket socket = Activity_Main.mBluetoothSocket;
        // Two seconds of looper time lets the first part go out.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(packet(1, image), sent(socket));
        // No reply within 20 s: the timed sender sends the next part, from the file's next block.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(packet(2, image), sent(socket));
        // The device asks for part 3, made only of 0xFF: part 4 goes instead.
        feed("OTA:3");
        // Part 3 is all 0xFF, so the request for it gets part 4 instead, and the counter shows "4/
        // 498".
        assertEquals(packet(4, image), BluetoothTest.nextSent(socket));
        assertEquals("4/ 498", text(update.findViewById(R.id.tv_parts)));
        // A reply that ends its line asks the same.
        feed("OTA:2\r\n");
        assertEquals(packet(2, image), BluetoothTest.nextSent(socket));
        feed("OTA:499");
        // OTA:499 ends the update: the dialog closes by itself and update_finished is toasted.
        assertTrue(TestSupport.waitFor(() -> !update.isShowing()));
        assertEquals(update.getContext().getString(R.string.update_finished), toast());
    }

    /** Once the main screen is gone, its update timer stops, its read thread ends and its receivers go. */
    @Test
    public void closedMainScreenStopsTheUpdateAndItsReadThread() throws Exception {
        byte[] image = firmware(4, 3);
        File bin = new File(Environment.getExternalStorageDirectory(), "gt.bin");
        Files.write(bin.toPath(), image);
        Intent choose = chooseFile();
        shadowOf(main.get()).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("file_path", bin.getAbsolutePath()));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_addnum).performClick();
        BluetoothSocket socket = Activity_Main.mBluetoothSocket;
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(packet(1, image), sent(socket));

        // After destroy, idling past the 20-second wait must send nothing; the download-complete
        // receiver must be gone and the read thread must end.
        main.pause().stop().destroy();
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals("", sent(socket));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        // A line is fed before the join, and the read thread gets up to five seconds to end.
        feed("Door open");
        main.get().readDataThread.join(5000);
        assertFalse(main.get().readDataThread.isAlive());
    }

    /** A chosen file that is not a .bin, or a .bin once the link is down: a message, no update dialog. */
    @Test
    public void chosenFileMustBeABinAndTheLinkUp() throws Exception {
        Intent choose = chooseFile();
        Dialog chooserDialog = ShadowDialog.getLatestDialog();
        // The .txt path gets file_error; the next path is a .bin, but the socket is closed first,
        // so first_connect_blutooth shows instead.
        shadowOf(main.get()).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("file_path", "/sdcard/notes.txt"));
        assertEquals(main.get().getString(R.string.file_error), toast());
        Activity_Main.mBluetoothSocket.close();
        shadowOf(main.get()).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("file_path", "/sdcard/gt.bin"));
        assertEquals(main.get().getString(R.string.first_connect_blutooth), toast());
        // No new dialog appeared, and the file dialog is no longer showing.
        assertEquals(chooserDialog, ShadowDialog.getLatestDialog());
        assertFalse(chooserDialog.isShowing());
    }
}
