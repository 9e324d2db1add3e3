/*
 * Each step of the app's start is taken in turn, with real threads and the shared main looper.
 * Login reaches the server replacement in the background, and the reply comes back through the
 * main looper. So the launcher is polled, draining the looper, until it records the intent it
 * started. That intent then builds the main screen, whose texts are printed and whose views are
 * rendered to an image. The try/finally keeps the server port from staying bound after a failure.
 */
package com.calrenor.mobile.tracker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calrenor.osmdroid.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import trackerserver.TrackingServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as the host starts it: the tracking-server replacement on 127.0.0.1 with its
 * sample data, the launcher Activity_Start_logo, a login with -Dstart.user / -Dstart.pass, then
 * Activity_Main; prints the texts the screen shows and writes target/start-screen.png.
 * Run by name only (README); it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port and data directory come from system properties the build passes in. The server
        // must be listening before the login click, because the login request goes to it.
        HttpServer server = TrackingServer.start(Integer.getInteger("tracker.port"),
                Paths.get(System.getProperty("tracker.data")));
        try {
            // setup() takes the activity through create, start and resume, so its views exist
            // before the fields are filled.
            Activity_Start_logo logo = Robolectric.buildActivity(Activity_Start_logo.class).setup().get();
            ((EditText) logo.findViewById(R.id.et_user)).setText(System.getProperty("start.user", "demo"));
            ((EditText) logo.findViewById(R.id.et_pass)).setText(System.getProperty("start.pass", "1234"));
            // The click only begins the login; the result arrives later through the main looper.
            logo.findViewById(R.id.bt_login).performClick();
            Intent next = null;
            // At most 100 rounds of a 100 ms sleep followed by a looper drain, about 10 s in all.
            // The loop stops at the first round in which the launcher has started another
            // activity.
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
                next = shadowOf(logo).getNextStartedActivity();
            }
            if (next == null) {
                // On failure the launcher's visible texts, such as an error message, are printed
                // before the error is thrown.
                print(logo.getWindow().getDecorView());
                throw new AssertionError("login did not reach the main screen");
            }
            // The main screen is built from the captured intent, so it receives whatever extras
            // the launcher put in.
            Activity_Main main = Robolectric.buildActivity(Activity_Main.class, next).setup().get();
            // The second of sleep and the drain let background loads post their results before the
            // texts are printed.
            Thread.sleep(1000);
            ShadowLooper.idleMainLooper();
            View root = main.getWindow().getDecorView();
            print(root);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            // The decor view has no real window size here. Measuring and laying out at exactly
            // 480x800 gives every view its bounds before draw.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory. FileOutputStream fails if the target
            // directory is missing.
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + main.getClass().getSimpleName() + ", picture: " + png.getAbsolutePath());
        } finally {
            server.stop(0);
        }
    }

    /**
     * This is a depth-first walk. A view that is not VISIBLE is skipped together with its whole
     * subtree. Any non-empty TextView is printed with a two-space indent, and that includes
     * subclasses such as EditText and Button.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
