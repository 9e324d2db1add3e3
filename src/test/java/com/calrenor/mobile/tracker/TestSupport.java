package com.calrenor.mobile.tracker;

import android.content.Context;
import android.widget.TextView;

import com.calrenor.osmdroid.R;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import trackerserver.TrackingServer;

/** Shared by the tests: the tracking-server replacement, a stored login, waiting on the app's threads. */
public class TestSupport {
    static HttpServer server;

    /** Starts the server replacement once, on the port the build gives (tracker.port). */
    public static void startServer() throws Exception {
        if (server == null)
            server = TrackingServer.start(Integer.getInteger("tracker.port"),
                    Paths.get(System.getProperty("tracker.data")));
    }

    /** What a successful login of the sample user demo stores (Activity_Start_logo). */
    public static void loggedIn(Context context) {
        context.getSharedPreferences("prefs", 0).edit().putString("user", "demo").putString("pass", "1234")
                .putString("imei", "0").putString("nUserId", "7").putString("logedin", "1").commit();
    }

    /** The server replacement, a stored login of demo, and no database or Bluetooth socket left by an earlier test. */
    public static void freshLogin(Context context) throws Exception {
        startServer();
        Activity_Main.db = null;
        Activity_Main.mBluetoothSocket = null;
        loggedIn(context);
    }

    /** Runs the main looper until the condition gives a non-null, non-false value (10 s at most). */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(50);
        }
        return null;
    }

    /** The text of the last custom toast (Custom_toast), or null when none was shown. */
    public static String toast() {
        if (ShadowToast.getLatestToast() == null)
            return null;
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    /** The sent-command log uploads the server replacement received, one per line. */
    public static String serverLogs() throws Exception {
        try (InputStream in = new URL(System.getProperty("tracker.server") + "/logs").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
