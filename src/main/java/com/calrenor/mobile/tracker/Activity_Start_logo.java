/*
 * Launcher screen that arms the tutorial hints on first run, skips to Activity_Main when a login
 * is stored, and otherwise shows the login form. Login runs on a worker thread. It sends the user,
 * password and device id to the login URL and strips an XML wrapper from the reply. It then reads
 * "userid" from the JSON that remains. A positive id stores the credentials and the login flag,
 * then opens the main screen. Every other outcome shows a toast on the UI thread.
 */
package com.calrenor.mobile.tracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.calrenor.osmdroid.R;
import com.material.Custom_toast;
import com.material.Set_font;
import com.model.Get_class;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Launcher: logo, title and the login form. A stored login goes straight to Activity_Main.
 */
public class Activity_Start_logo extends AppCompatActivity {
    EditText et_user, et_pass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only CreateHints writes CREATED, so an empty value means the hints were never armed.
        if (new Pref(this).get_pref(Pref.CREATED).length() == 0)
            new Pref(this).CreateHints();
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // Log-out stores "logedin" as the int 0, so the value is compared as text.
        if ("1".equals(String.valueOf(prefs.getAll().get("logedin")))) {
            open_main();
            // Returning here skips setting up the layout in an activity that is already finishing.
            return;
        }
        setContentView(R.layout.activity_start_logo);
        Set_font.setkoodakFont(this, (ViewGroup) getWindow().getDecorView());
        et_user = (EditText) findViewById(R.id.et_user);
        et_pass = (EditText) findViewById(R.id.et_pass);
        // Prefills the last user name that logged in; the password field stays empty.
        et_user.setText(prefs.getString("user", ""));
        findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(et_user.getText().toString(), et_pass.getText().toString());
            }
        });
    }

    private void open_main() {
        startActivity(new Intent(this, Activity_Main.class));
        finish();
    }

    private void login(final String user, final String pass) {
        // Empty fields are rejected before any thread or network work starts.
        if (user.length() == 0 || pass.length() == 0) {
            Custom_toast.showCustomAlert(this, getString(R.string.login_empty));
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                String msg;
                try {
                    // ANDROID_ID is sent and stored as the "imei" value; a null id falls back to
                    // "0".
                    String imei = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                    if (imei == null)
                        imei = "0";
                    // User and password are URL-encoded; the device id is appended as it is.
                    String answer = new Get_class().get_connection(Variable.URL_LOGIN + "username=" + URLEncoder.encode(user, "UTF-8")
                            + "&password=" + URLEncoder.encode(pass, "UTF-8") + "&imei=" + imei, null);
                    // The reply is JSON inside an XML string element; removing the opening and
                    // closing tags leaves text that JSONObject can parse.
                    answer = answer
                            .replace(
                                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><string xmlns=\"http://tracker-host.example/\">",
                                    "").replace("</string>", "");
                    // A reply with no numeric userid throws and ends in the no-connection message,
                    // the same as a network failure.
                    int id = Integer.parseInt(new JSONObject(answer).getString("userid"));
                    // An id of 0 or below means the server refused the login.
                    if (id > 0) {
                        // commit writes synchronously, so the flag is stored before the main
                        // screen opens; "1" as a string passes the text comparison in onCreate.
                        getSharedPreferences("prefs", MODE_PRIVATE).edit().putString("user", user).putString("pass", pass)
                                .putString("imei", imei).putString("nUserId", String.valueOf(id)).putString("logedin", "1").commit();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                open_main();
                            }
                        });
                        // Returning skips the failure toast below.
                        return;
                    }
                    msg = getString(R.string.login_refused);
                } catch (Exception e) {
                    e.printStackTrace();
                    msg = getString(R.string.no_connection);
                }
                final String text = msg;
                // The toast must be shown on the UI thread, so it is posted there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Custom_toast.showCustomAlert(Activity_Start_logo.this, text);
                    }
                });
            }
        }).start();
    }
}
