/*
 * Runs the tracker's main map screen: it refreshes the user's device list from the login service,
 * lets the user pick a device and report type from the drawer and dialogs, downloads point or
 * track-log reports on background threads, and draws them on an osmdroid map through ProcessData,
 * show_route and markerInfo, in that order. Area-alarm and owner-number commands go to devices as
 * SMS through sendSMS, whose one-shot receivers log results, while MessageReciever reacts to the
 * outcome broadcasts. The Bluetooth serial link lives in static fields shared with other screens:
 * connect threads fill the socket and streams, and a read thread Base64-decodes incoming text for
 * ParsBluetoothData. The same link carries firmware updates, which send a chosen .bin file in
 * 256-byte parts tagged with part number and CRC, paced by timers and by OTA replies. The *_save
 * fields keep the last route for redraws, and the "prefs" SharedPreferences hold credentials,
 * device lists and the last map position across runs.
 */
package com.calrenor.mobile.tracker;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.gsm.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.calrenor.mobile.logger.Error_check;
import com.calrenor.osmdroid.R;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.listadapter.List_decorator;
import com.listadapter.List_msg_adapt;
import com.listadapter.list_adapt;
import com.material.Custom_progress;
import com.material.Custom_toast;
import com.material.FragmentDrawer;
import com.material.Set_font;
import com.model.CustomXYTileSource;
import com.model.Get_class;
import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.time.RadialPickerLayout;
import com.mohamadamin.persianmaterialdatetimepicker.time.TimePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class Activity_Main extends AppCompatActivity implements
        FragmentDrawer.FragmentDrawerListener, Runnable {
    String TAG = "_blue";
    public static boolean isParak = false;
    public static boolean isBazar = true;
    public static int serial_main = 70424;
    public static Boolean tracking_is_on = true;
    /**
     * Raised by Reconnect for the length of its retry loop and lowered when the loop ends;
     * CheckBluetoothConnecting and the read thread look at it before starting another Reconnect.
     */
    public static Boolean connecting = false;
    /**
     * Shared Bluetooth state: the adapter, the RFCOMM socket, the device it was made for and its
     * two streams are static, so every instance of this screen sees the same link; a new socket
     * replaces the old one only in run() and in Reconnect.
     */
    public static BluetoothAdapter mBluetoothAdapter;
    public static BluetoothSocket mBluetoothSocket;
    public static BluetoothDevice mBluetoothDevice;
    /**
     * Set only after a socket connects, by mHandler or by Reconnect; firmware packets are written
     * to outputStream, and the read loop sleeps while inStream is still null.
     */
    public static OutputStream outputStream;
    public static InputStream inStream;
    /**
     * Database helper created in onCreate from the application context; it is static, so other
     * classes can reach it as Activity_Main.db.
     */
    public static DBadapter db;
    public static String version;
    /**
     * Address of the device last passed to ConnectToDevice.
     */
    public static String connectedBlurtoothAddress;
    /**
     * One flag per entry of device_dialog's device list, all false when the dialog opens; the OK
     * and set-area buttons read it by the same index as that list.
     */
    public static Boolean[] selected_devices;
    /**
     * Preference key and the three role values; RefreshDevices stores NORMAL_USER under ADMIN_TYPE
     * after each accepted login.
     */
    public static String ADMIN_TYPE = "Admin";
    public static String ADMIN_USER = "0";
    public static String SEMI_ADMIN_USER = "1";
    public static String NORMAL_USER = "2";
    /**
     * Checked and cleared in onResume, which then opens the firmware file prompt once.
     */
    public static boolean showUpdate = false;
    /**
     * Progress dialog shown by sendSMS; the sent and delivered receivers dismiss whatever this
     * field holds when they fire.
     */
    Dialog Dialog;
    private FragmentDrawer drawerFragment;
    private DrawerLayout mDrawerLayout;
    /**
     * This group keeps copies of the arguments of the last show_route call; the show-point row and
     * checkbox call show_route again with them so the same route is redrawn with or without
     * per-point markers.
     */
    private String deviceName_save;
    private String lastdeviceSerial_save;
    private String Routtype_save;
    private String user;
    private String pass;
    private String imei;
    private boolean log_save;
    private boolean reagen_save;
    private boolean type_save;
    private double reg_m_save;
    /**
     * Password box of the area dialog, bound when device_dialog opens the reagen layout; both the
     * set-area and the OK handlers read it.
     */
    private EditText device_pass;
    private ArrayList<IGeoPoint> points_save;
    private ArrayList<GeoPoint> wpts_save;
    private ArrayList<JSONObject> jss_save;
    /**
     * Root view of the device-list dialog last inflated by device_dialog; activation_changed and
     * MessageReciever change its bt_ok label and ll_activeReagon visibility, so they act on
     * whichever list dialog was built last.
     */
    View layout;
    private MapView mapView;
    private IMapController mMapController;
    private LocationManager locationManager;
    private ItemizedIconOverlay<OverlayItem> currentLocationOverlay;
    private String datetype_save;
    private CheckBox _chShowPoint;
    private RelativeLayout _rlShowPoint;
    private Thread t = null;
    /**
     * Sent as the code parameter of the update check in update_checker.
     */
    private String appcode = "10";
    ProgressBar updateProgress;
    public ProgressDialog _progressDialog;
    /**
     * Calendar converter used by show_time_dialog: each use first sets a Gregorian or Iranian date
     * and then reads the other form, so one conversion must finish before the next begins.
     */
    private jajalicalender jalalc = new jajalicalender();
    /**
     * Serial, number and, for set-distance, the distance of the device the last area command went
     * to; replaced whenever a new command is prepared.
     */
    private JSONObject to_reagen = new JSONObject();
    ImageButton bt_connect;
    View ll_online;
    CheckBox ch_online;
    /**
     * Request codes: CHHOSE_FILE is matched in onActivityResult for the firmware file picker;
     * BLUTOOTH_ON tags the enable-Bluetooth request, whose outcome mReceiver picks up from the
     * adapter state broadcast instead.
     */
    int CHHOSE_FILE = 1000;
    int BLUTOOTH_ON = 2000;
    /**
     * Service record UUID used for every RFCOMM socket this class creates, both in run() and in
     * Reconnect.
     */
    private UUID applicationUUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    // false while BluetoothDashboard is open (its reader alone reads the link then) and once this screen is destroyed.
    static boolean readData = true;
    /**
     * Current read loop of this screen; CheckBluetoothConnecting and onResume start a new one only
     * when this is null or has finished.
     */
    Thread readDataThread;
    // The screen whose reader reads the link when no BluetoothDashboard is open.
    static Activity_Main reader;
    /**
     * Formatters assigned each time show_time_dialog opens.
     */
    SimpleDateFormat sdfy;
    SimpleDateFormat sdfm;
    SimpleDateFormat sdfd;
    SimpleDateFormat sdftime;
    /**
     * Last toast shown by the SMS receivers; each new one cancels it first so messages don't queue
     * up behind each other.
     */
    Toast toast;
    TextView tv2;
    /**
     * Part numbers of the update file whose 256 bytes are all 0xFF, filled by findFfParts before
     * sending starts; ParsBluetoothData skips these parts when the device asks for the next one.
     */
    ArrayList<Integer> ffParts = new ArrayList<>();
    /**
     * DownloadManager and the id of the update download it enqueued; downloadReceiver compares
     * finished downloads against this id.
     */
    private DownloadManager downloadManager;
    private long downloadReference;
    /**
     * Paired devices gathered by ConnectBlOldDevice; each call appends the current bonded set
     * again.
     */
    private ArrayList<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();
    private RelativeLayout rl;
    /**
     * Serial, name and report type of the last lastinfo request; runOnlineTracker repeats exactly
     * that request while online tracking is on.
     */
    String last_serial;
    String last_name;
    String last_report;
    /**
     * Runs sendAgain, the 15-second resend of the part the device last asked for.
     */
    Handler sendHdl = new Handler();
    /**
     * Firmware part number: 0 before the first send, 1 to 498 while sending, and 499 marks the end
     * of the update in every timer and in ParsBluetoothData.
     */
    int part = 0;
    /**
     * Runs rbUpdate, the 20-second timer that sends parts in order until the device starts
     * answering.
     */
    Handler hdl_update = new Handler();
    /**
     * Firmware dialog built by ShowUpdateDialog, with its file path and parts label; the timers
     * and ParsBluetoothData update and dismiss them.
     */
    Dialog updateDialog;
    String updateFile;
    TextView updateParts;
    ShowcaseView scvHome;
    /**
     * Last point shown on the map, updated by ProcessData for each parsed point and written to
     * prefs in onPause; its initial value matches the defaults used when the map is centered on
     * start.
     */
    GeoPoint last_location = new GeoPoint(36.312935, 59.528118);
    Road road;

    /**
     * Runs runOnlineTracker every 20 seconds while the online checkbox is ticked.
     */
    Handler hdlOnline = new Handler();
    /**
     * GPS listener registered with a 10-second interval and no distance limit; each new location
     * replaces the own-position marker.
     */
    private LocationListener locListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            Log.d("Your location", location.toString());

            Marker myMarker = new Marker(mapView);
            myMarker.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
            myMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            myMarker.setIcon(getResources().getDrawable(R.drawable.mypoint));
            // The title carries the word that this loop and LocateMe search for to find the
            // own-position marker, so no other marker title may contain it.
            myMarker.setTitle("موقعیت شما\n\n" + location.getLatitude() + " " + location.getLongitude());
            // Stops at the first match: the overlay list is being iterated, and leaving the loop
            // right after remove() keeps the iterator from stepping on the changed list; one old
            // own-position marker goes per update.
            for (Overlay marker : mapView.getOverlays())
                if (marker instanceof Marker && ((Marker) marker).getTitle().contains("شما")) {
                    mapView.getOverlays().remove(marker);
                    break;
                }
            mapView.getOverlays().add(myMarker);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };
    /**
     * Online tracking: re-requests the last lastinfo report for last_serial and reposts itself, so
     * ticking the box at time 0 fetches at 20 s, 40 s, 60 s and so on until onPause, device_dialog
     * or the checkbox removes it.
     */
    private Runnable runOnlineTracker = new Runnable() {
        @Override
        public void run() {
            Log.d("_ONLINE ", "Get a location");
            SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
            String id = settings.getString("nUserId", "0");
            // The reply reaches ProcessData on the UI thread through getLocation; user and
            // password are URI-encoded, while imei is appended as stored.
            getLocation(Variable.URL_Report + "nUserId=" + id + "&deviceSerial=" + last_serial + "&reportType=" + last_report + "&isManager=true&username=" + Uri.encode(user) + "&password=" + Uri.encode(pass) + "&imei=" + imei, last_name);
            hdlOnline.postDelayed(runOnlineTracker, 20000);
        }
    };
    /**
     * Resends the current part every 15 seconds while the device has not asked for another; the
     * next OTA reply removes it before posting a fresh one.
     */
    private Runnable sendAgain = new Runnable() {
        public void run() {
            sendPart(part);
            // Part 499 has just ended the update inside sendPart, so no further resend is queued.
            if (part != 499)
                sendHdl.postDelayed(sendAgain, 15000);
        }
    };
    /**
     * Bound to the main thread because it is created with the activity; run() sends message 0 here
     * after connect() succeeds, so icon, widget and streams change on the UI thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // If the socket dropped again before this message ran, icon and streams stay as they
            // were.
            if (mBluetoothSocket.isConnected()) {
                try {
                    bt_connect.setImageResource(R.drawable.bl_active);
                    WidgetRefresh();
                    Toast.makeText(Activity_Main.this, "SocketConnected",
                            Toast.LENGTH_LONG).show();
                    // Only now do the static streams point at the new socket; the read loop picks
                    // up inStream on its next pass.
                    outputStream = mBluetoothSocket.getOutputStream();
                    inStream = mBluetoothSocket.getInputStream();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    };
    /**
     * Registered in CheckBluetoothConnecting when no socket exists yet; once the adapter reports
     * STATE_ON, for example after the user accepts the enable request, the saved device is
     * connected.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    // ConnectBlOldDevice unregisters this receiver, so it acts at most once per
                    // registration.
                    ConnectBlOldDevice();
                }
            }

        }
    };
    /**
     * First phase of a firmware update: sends parts 1, 2, 3 … in order, one every 20 seconds,
     * until sendPart removes it after the device's first OTA reply or part 499 is reached.
     */
    private Runnable rbUpdate = new Runnable() {
        public void run() {
            // Drops any other pending copy so only one timer chain exists.
            hdl_update.removeCallbacks(rbUpdate);
            try {
                // Incremented before use, so the first run after ShowUpdateDialog resets part to 0
                // sends part 1.
                part++;

                // Header text of the packet: for part 7 these are the bytes of "7#".
                byte[] PART_BYTE = (String.valueOf(part) + "#").getBytes();
                byte[] DATA = new byte[256];
                File file = new File(updateFile);
                FileInputStream fileInputStream = new FileInputStream(file);

                // Part n starts at byte (n - 1) × 256, so part 1 reads from 0 and part 3 from 512;
                // the file is reopened for every part.
                fileInputStream.skip((part - 1) * 256);
                // A short last part leaves the rest of the fresh buffer at zero, and the CRC and
                // hex payload still cover all 256 bytes.
                fileInputStream.read(DATA, 0, 256);
                fileInputStream.close();

                Crc32 crc32 = new Crc32();

                crc32.start();
                crc32.update(DATA, 256);
                // Keeps the low 32 bits as a non-negative long, so the CRC is written as a
                // positive decimal; an int result of -1, for example, becomes 4294967295.
                long crc = crc32.result() & 0xFFFFFFFFL;

                byte[] CRC_BYTE = (String.valueOf(crc) + "@").getBytes();
                // The payload is the hex text of the 256 bytes, made by
                // BluetoothDashboard.bytesToHex.
                byte[] data = BluetoothDashboard.bytesToHex(DATA).getBytes();

                // Header, CRC text and payload are copied back to back into one buffer and written
                // with a single call.
                int Size = PART_BYTE.length + CRC_BYTE.length + data.length;

                // Packet layout: part number, '#', CRC, '@', hex payload
                byte[] mBuffer = new byte[Size];
                System.arraycopy(PART_BYTE, 0, mBuffer, 0, PART_BYTE.length);
                System.arraycopy(CRC_BYTE, 0, mBuffer, PART_BYTE.length, CRC_BYTE.length);
                System.arraycopy(data, 0, mBuffer, PART_BYTE.length + CRC_BYTE.length, data.length);

                Log.d(TAG, "BT SEND (0)-> " + mBuffer.length + " " + data.length + " crc = " + crc);

                outputStream.write(mBuffer);
                // After writing the packet for part 499 this run closes the dialog and returns
                // without reposting; earlier parts update the label, which counts out of 498.
                if (part == 499) {
                    updateDialog.dismiss();
                    Custom_toast.showCustomAlert(Activity_Main.this, getString(R.string.update_finished));
                    return;
                } else {
                    updateParts.setText(part + "/ 498");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Also reached after an exception; part has already been incremented, so the next run
            // sends the following part.
            hdl_update.postDelayed(rbUpdate, 20000);
        }
    };
    /**
     * Opens the package installer on the downloaded APK when the download started by start_update
     * finishes.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            long referenceId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Only the download whose id start_update saved is handled; other finished downloads
            // are ignored.
            if (downloadReference == referenceId) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(
                        downloadManager.getUriForDownloadedFile(downloadReference),
                        "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    };
    /**
     * Reacts to "activiate" broadcasts carrying a device number: the state stored under that
     * number sets the area button label and whether the area row shows; an unknown state shows the
     * activate label with the row hidden.
     */
    private BroadcastReceiver activation_changed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("activiate")) {
                // The state is looked up by phone number here, while MessageReciever stores states
                // under the device serial.
                String number = intent.getExtras().getString(
                        "devicenumber");
                SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
                if (settings.getString(number, "").equals("isactive")) {
                    // reagoncondition mirrors the last state seen, whichever device it came from.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("reagoncondition", "isactive");
                    editor.commit();
                    ((Button) layout.findViewById(R.id.bt_ok))
                            .setText(R.string.active);
                    ((LinearLayout) layout
                            .findViewById(R.id.ll_activeReagon))
                            .setVisibility(View.VISIBLE);
                } else if (settings.getString(number, "").equals(
                        "isdeactive")) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("reagoncondition", "isdeactive");
                    editor.commit();
                    ((Button) layout.findViewById(R.id.bt_ok))
                            .setText(R.string.deactive);
                    ((LinearLayout) layout
                            .findViewById(R.id.ll_activeReagon))
                            .setVisibility(View.GONE);
                } else {
                    ((Button) layout.findViewById(R.id.bt_ok))
                            .setText(R.string.active);
                    ((LinearLayout) layout
                            .findViewById(R.id.ll_activeReagon))
                            .setVisibility(View.GONE);
                }

            }
        }
    };
    /**
     * Handles local "Message" broadcasts that report a device's SMS reply; the message text
     * selects the toast, any password or state change, and follow-up SMS commands.
     */
    private BroadcastReceiver MessageReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE).edit();

            if (intent.getAction().equals("Message")) {
                String message = intent.getExtras().getString("message");
                // The stored password for the reported serial is deleted.
                if (message.equals("Invalid!")) {
                    Custom_toast.CustomAlert(Activity_Main.this, getLayoutInflater(), getString(R.string.wrong_pass)).show();
                    db.delet_pass(intent.getExtras().getString("deviceserial"));
                }
                if (message.equals("Incorrect!")) {
                    Custom_toast.CustomAlert(Activity_Main.this, getLayoutInflater(), getString(R.string.incorrect_message)).show();
                }
                // Marks the SMS number as ignored; device_dialog's area branch then does nothing
                // until smsmobilenumber changes.
                if (message.equals("Ignore!")) {
                    editor.putString("smsmobilenumber", "IgnorNumber");
                    editor.commit();
                    Custom_toast.CustomAlert(Activity_Main.this, getLayoutInflater(), getString(R.string.wrong_pass)).show();
                }
                // Owner number accepted: serial and number go into to_reagen and, by the type
                // extra, an activate (*pass*F*1#) or deactivate (*pass*F*0#) SMS follows with the
                // password stored for that serial.
                if (message.equals("sendNumberSuccssesfull!")) {
                    Custom_toast.showCustomAlert(Activity_Main.this, getLayoutInflater(), getString(R.string.Owner_ok));
                    to_reagen = new JSONObject();
                    try {
                        to_reagen.put("serial", intent.getExtras().getString("deviceserial"));
                        to_reagen.put("number", intent.getExtras().getString("devicenumber"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String devPass = db.get_pass(intent.getExtras().getString("deviceserial"));
                    if (intent.getExtras().getString("type").equals("isactive")) {
                        // Both branches record the serial as "isdeactive" before sending;
                        // "isactive" is stored only when IsActiveReagonSuccssesfull! arrives.
                        editor.putString(intent.getExtras().getString("deviceserial"), "isdeactive");
                        editor.commit();
                        sendSMS(intent.getExtras().getString("devicenumber"), "*" + devPass + "*F*1#", getString(R.string.active_reagon), EventType.ActiveReagon, LogTypes.activeArea, intent.getExtras().getString("deviceserial"), devPass);
                    } else if (intent.getExtras().getString("type").equals("isdeactive")) {
                        editor.putString(intent.getExtras().getString("deviceserial"), "isdeactive");
                        editor.commit();
                        sendSMS(intent.getExtras().getString("devicenumber"), "*" + devPass + "*F*0#", getString(R.string.deactive_reagon), EventType.DeactiveReagon, LogTypes.deactiveArea, intent.getExtras().getString("deviceserial"), devPass);
                    }
                } else if (message.equals("IsActiveReagonSuccssesfull!")) {
                    editor.putString(intent.getExtras().getString("deviceserial"), "isactive");
                    editor.commit();
                    ((LinearLayout) layout
                            .findViewById(R.id.ll_activeReagon))
                            .setVisibility(View.VISIBLE);
                    ((Button) layout.findViewById(R.id.bt_ok)).setText(R.string.deactive);
                    Custom_toast.showCustomAlert(Activity_Main.this, getLayoutInflater(), getString(R.string.active_ok));
                } else if (message.equals("IsDeactiveReagonSuccssesfull!")) {
                    editor.putString(intent.getExtras().getString("deviceserial"), "isdeactive");
                    editor.commit();
                    ((LinearLayout) layout
                            .findViewById(R.id.ll_activeReagon))
                            .setVisibility(View.GONE);
                    ((Button) layout.findViewById(R.id.bt_ok)).setText(R.string.active);
                    Custom_toast.showCustomAlert(Activity_Main.this, getLayoutInflater(), getString(R.string.deactive_ok));
                } else if (message.equals("IsSetDistanceSuccssesfull!")) {
                    Custom_toast.showCustomAlert(Activity_Main.this, getLayoutInflater(), getString(R.string.Reagon_ok));
                }
            }
        }
    };
    /**
     * Checked redraws the saved route with markers only at its ends and without clearing the map;
     * unchecked repaints it with a marker for every point.
     */
    CheckBox.OnCheckedChangeListener listener = new CheckBox.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (isChecked) {
                show_route(points_save, wpts_save, jss_save, reagen_save,
                        reg_m_save, log_save, type_save,
                        "notshowmarker_rout", lastdeviceSerial_save,
                        deviceName_save, false, false);

            } else {
                show_route(points_save, wpts_save, jss_save, reagen_save,
                        reg_m_save, log_save, type_save,
                        "showmarker", lastdeviceSerial_save, deviceName_save,
                        true, false);
            }

        }

    };

    /**
     * Reverses the byte order of a float by swapping its IEEE-754 bit pattern with swap(int) and
     * reading the result back as a float.
     */
    public static float swap(float in) {
        return Float.intBitsToFloat(swap(Float.floatToIntBits(in)));
    }


    /**
     * Back first closes the right-hand drawer if it is open; only a press with the drawer closed
     * leaves the screen, with the slide animation.
     */
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT))
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        else {
            super.onBackPressed();
            overridePendingTransition(R.anim.in_left, R.anim.out_right);
        }
    }


    /**
     * On API 30 and later osmdroid's base folder moves into app-private storage under
     * files/osmdroid; earlier versions keep the library's default path.
     */
    private void setOsmdroidBasePath(ContextWrapper cw) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        File base = cw.getFilesDir();
        File osmdroid = new File(base, "osmdroid");
        osmdroid.mkdirs();
        org.osmdroid.config.Configuration.getInstance().setOsmdroidBasePath(osmdroid);
    }

    /**
     * Sets up the screen in a fixed order: saved credentials, background map copy, views and
     * listeners, Bluetooth, map and database, receivers, log upload, permissions, restoring the
     * last map position, device refresh and location updates. bt_connect must be assigned before
     * CheckBluetoothConnecting runs, and db before the first database call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Re-arms the static flag that onDestroy or an open BluetoothDashboard cleared, so this
        // screen's read loop and Reconnect can run.
        readData = true;

        // Sent with its dots removed in the update check.
        version = getString(R.string.version);
        setOsmdroidBasePath(this);
        SharedPreferences settings = getApplicationContext()
                .getSharedPreferences("prefs", MODE_PRIVATE);
        user = settings.getString("user", "");
        pass = settings.getString("pass", "");
        imei = settings.getString("imei", "");
        boolean maps = settings.getBoolean("maps", false);

        // The bundled map archive is copied on a background thread on every start until copy_maps
        // has once succeeded and set "maps" to true.
        if (!maps) {
            new Thread(new Runnable() {
                public void run() {
                    copy_maps();
                }
            }).start();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bt_connect = (ImageButton) findViewById(R.id.bt_connect);
        bt_connect.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBluetoothConnecting();

            }
        });
        // Hidden until CheckBluetoothConnecting finds a saved Bluetooth address of more than five
        // characters.
        bt_connect.setVisibility(View.GONE);

        Set_font.setkoodakFont(this,
                (ViewGroup) this.getWindow().getDecorView());

        this.findViewById(R.id.bt_menu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT))
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                else
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        });
        // Runs before the map and database exist; its connection work runs on other threads or
        // waits for the adapter broadcast.
        CheckBluetoothConnecting();

        tracking_is_on = false;
        ll_online = findViewById(R.id.ll_online);
        ch_online = (CheckBox) findViewById(R.id.ch_online);
        // Tapping the row toggles the checkbox and then applies the new state, while the
        // checkbox's own listener handles a direct tap. Ticked keeps the screen on and starts the
        // 20-second online polling; unticked clears the flag and stops the polling.
        ll_online.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox ch = (CheckBox) v.findViewById(R.id.ch_online);
                ch.toggle();
                if (ch.isChecked()) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Log.d("_ONLINE ", "Getting  locations");
                    hdlOnline.postDelayed(runOnlineTracker, 20000);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Log.d("_ONLINE ", "Removing  locations");
                    hdlOnline.removeCallbacks(runOnlineTracker);
                }

            }
        });
        ch_online.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ch_online.isChecked()) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Log.d("_ONLINE ", "Getting  locations");
                    hdlOnline.postDelayed(runOnlineTracker, 20000);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Log.d("_ONLINE ", "Removing  locations");
                    hdlOnline.removeCallbacks(runOnlineTracker);
                }
            }
        });

        // The drawer fragment reports item taps to onDrawerItemSelected.
        drawerFragment = (FragmentDrawer) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setDrawerListener(this);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mapView = (MapView) findViewById(R.id.mapview);
        // Replaces the default tile source with a custom one that spreads requests over four tile
        // server bases.
        mapView.setTileSource(new CustomXYTileSource("GoldTrax", 0, 18, 512,
                ".png", new String[]{"http://mt0.google.com/vt/",
                "http://mt1.google.com/vt/",
                "http://mt2.google.com/vt/",
                "http://mt3.google.com/vt/"}, "GoldTrax"));
        // Created here, after CheckBluetoothConnecting and before any database call below.
        db = new DBadapter(getApplicationContext());
        mapView.setClickable(false);
        mapView.setBuiltInZoomControls(true);


        mapView.setMultiTouchControls(true);
        mMapController = mapView.getController();
        // Starts at a wide zoom; the delayed task below switches to zoom 12 on the saved position.
        mMapController.setZoom(6);
        mapView.setUseDataConnection(true);
        _chShowPoint = (CheckBox) findViewById(R.id.ch_show_point_type);
        _rlShowPoint = (RelativeLayout) findViewById(R.id.rl_show_point_type);
        // Show-point row: tapping toggles the checkbox. Unchecked repaints the saved route with
        // markers only at both ends; checked adds a marker for every point on top of the current
        // map without clearing it.
        _rlShowPoint.setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CheckBox ch = (CheckBox) v.findViewById(R.id.ch_show_point_type);
                        ch.toggle();
                        if (!ch.isChecked()) {
                            show_route(points_save, wpts_save, jss_save, reagen_save,
                                    reg_m_save, log_save, type_save,
                                    "notshowmarker_rout", lastdeviceSerial_save,
                                    deviceName_save, true, false);

                        } else {
                            show_route(points_save, wpts_save, jss_save, reagen_save,
                                    reg_m_save, log_save, type_save,
                                    "showmarker", lastdeviceSerial_save,
                                    deviceName_save, false, false);
                        }


                    }
                });
        // Same as the row, for a tap on the checkbox itself, whose state has already changed when
        // onClick runs.
        _chShowPoint.setOnClickListener
                (new OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         if (!_chShowPoint.isChecked()) {
                             show_route(points_save, wpts_save, jss_save, reagen_save,
                                     reg_m_save, log_save, type_save,
                                     "notshowmarker_rout", lastdeviceSerial_save,
                                     deviceName_save, true, false);

                         } else {
                             show_route(points_save, wpts_save, jss_save, reagen_save,
                                     reg_m_save, log_save, type_save,
                                     "showmarker", lastdeviceSerial_save,
                                     deviceName_save, false, false);
                         }


                     }
                 }
                );
        // Registered for the life of the screen and removed in onDestroy.
        IntentFilter filter = new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, filter);
        // MessageReciever listens on the local broadcast manager only, so it sees "Message"
        // intents sent inside the app.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                this.MessageReciever, new IntentFilter("Message"));
        try {
            // Stored errors are read and the local log table is emptied on every start; a failure
            // here goes to Error_check and does not stop setup.
            db.get_err();
            db.RunCommand("delete from log_table");
        } catch (Exception e) {
            e.printStackTrace();
            Error_check.error_check(e, "1");
        }
        // With a connection, queued logs are uploaded; without one, a one-button notice is shown
        // and setup continues.
        if (DetectConnection.checkInternetConnection(Activity_Main.this))
            Send_log.send_log_to_server();
        else {
            final Dialog ch_dl = new Dialog(Activity_Main.this);
            ch_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater
                    .inflate(R.layout.alert_dialog, null);
            Set_font.setkoodakFont(Activity_Main.this, layout);
            ch_dl.setContentView(layout);
            TextView alerttxt = (TextView) layout.findViewById(R.id.alerttxt);
            alerttxt.setText(R.string.noInternetconnection);
            Button bt_ok = (Button) layout.findViewById(R.id.bt_okk);
            bt_ok.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ch_dl.dismiss();

                }
            });
            ch_dl.show();

        }
        // Asks for Bluetooth and location permissions not yet granted; the location result comes
        // back in onRequestPermissionsResult with code 2.
        requestBluetoothAndLocationPermissions();

        // Waits half a second so the map view is laid out before it is centered on the saved
        // position at zoom 12.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
                // lastLat and lastLng are saved as strings by onPause; on a first start the
                // default coordinates are parsed instead.
                GeoPoint last = new GeoPoint(Double.parseDouble(settings.getString("lastLat", "36.312935")), Double.parseDouble(settings.getString("lastLng", "59.528118")));
                mMapController.setCenter(last);
                mMapController.setZoom(12);
            }
        }, 500);
        // Refreshes the saved device lists in the background; get_devices reads whatever was saved
        // last.
        RefreshDevices();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Updates start only if at least one location permission is already granted; otherwise
        // they start from onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestBluetoothAndLocationPermissions();
        } else {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 10000, 0, locListener);
            LocateMe();
        }
        // LocateMe checks the permission itself, so the button also works once it is granted later.
        findViewById(R.id.btMylocation).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LocateMe();
            }
        });

    }

    /**
     * Places the own-position marker at the last known location and centers the map on it; does
     * nothing without fine location permission or when no provider has a location.
     */
    private void LocateMe() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                // Tries GPS, then network, then passive, keeping the first non-null result.
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }
                if (location != null) {
                    Log.d("Your location", location.toString());

                    Marker myMarker = new Marker(mapView);
                    myMarker.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
                    myMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                    myMarker.setIcon(getResources().getDrawable(R.drawable.mypoint));
                    myMarker.setTitle("موقعیت شما\n\n" + location.getLatitude() + " " + location.getLongitude());
                    // Removes the previous own-position marker, found by the word in its title,
                    // before the new one is added.
                    for (Overlay marker : mapView.getOverlays())
                        if (marker instanceof Marker && ((Marker) marker).getTitle().contains("شما")) {
                            mapView.getOverlays().remove(marker);
                            break;
                        }
                    mapView.getOverlays().add(myMarker);

                    // A copy the Runnable can capture, since location is reassigned above.
                    Location finalLocation = location;
                    // Centering is posted to the main looper, so it runs after the marker has been
                    // added.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mMapController.setCenter(new GeoPoint(finalLocation.getLatitude(), finalLocation.getLongitude()));
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only request code 2, the location request, is handled; if fine location is now granted, GPS
     * updates start and the map moves to the last known location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2)
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 10000, 0, locListener);
                LocateMe();
            }
    }

    /**
     * Shows the menu hint on the menu button when Pref reports it pending; it is reached only
     * after the home hint is closed.
     */
    private void ShowMenuHint() {
        Pref p = new Pref(this);
        if (p.GetAndClearHint(Pref.MENU))
            new ShowcaseView.Builder(this)
                    .setTarget(new ViewTarget(R.id.bt_menu, this))
                    .setContentTitle(R.string.hint_menu_title)
                    .setContentText(R.string.hint_menu)
                    .setStyle(R.style.CustomShowcaseTheme).hideOnTouchOutside().build();

    }

    /**
     * Requests the Bluetooth group with code 1 when any of BLUETOOTH, BLUETOOTH_CONNECT or
     * BLUETOOTH_SCAN is not granted, and both location permissions with code 2 when fine location
     * is not granted.
     */
    private void requestBluetoothAndLocationPermissions() {
        // check permission is given
        int bluetooth = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH);
        int blt_connect = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
        int blt_scan = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
        if (bluetooth != PackageManager.PERMISSION_GRANTED || blt_connect != PackageManager.PERMISSION_GRANTED || blt_scan != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.WAKE_LOCK, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE}, 1);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        }

    }

    // --------------------------------------------
    // Bluetooth
    // --------------------------------------------
    public void CheckBluetoothConnecting() {
        // Acts only when a saved Bluetooth address longer than five characters exists. With no
        // socket yet it watches adapter state and either asks to enable Bluetooth or connects the
        // paired device; with a dropped socket it starts Reconnect on a new thread unless one is
        // running. In both cases it starts a read loop when none is alive.
        Pref p = new Pref(this);
        String adr = p.get_pref("bluetoothADD");
        Log.d(TAG, "Connecting to " + adr);
        if (adr.length() > 5) {
            if (bt_connect != null)
                bt_connect.setVisibility(View.VISIBLE);
            // A null socket means no connection was made in this process yet; after that the
            // static socket is only reused or reconnected.
            if (mBluetoothSocket == null) {
                final IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Must come before ConnectBlOldDevice, which unregisters this receiver.
                this.registerReceiver(mReceiver, filter);
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBluetooth = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Without BLUETOOTH_CONNECT the enable request is not made and the method
                    // returns before starting a read loop.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    startActivityForResult(enableBluetooth, BLUTOOTH_ON);
                } else {
                    ConnectBlOldDevice();
                }
            } else {
                // A connected socket needs no work.
                if (mBluetoothSocket.isConnected()) {

                } else {
                    // reconnect
                    if (!connecting)
                        new Thread(new Runnable() {
                            public void run() {
                                Reconnect();
                            }
                        }).start();
                }

            }
            // Starts a read loop only if none of this screen's loops is alive, so onCreate and
            // onResume don't stack loops.
            if (readDataThread == null || !readDataThread.isAlive()) {
                readDataThread = null;
                beginListenForData();
            }

        }

    }

    /**
     * Reconnects the saved device until it succeeds or readData turns false: shows the inactive
     * icon, closes the old socket if still marked connected, opens a new RFCOMM socket and swaps
     * in its streams. It runs on a background thread, either CheckBluetoothConnecting's or the
     * read loop itself, which stays blocked here until the link is back.
     */
    private void Reconnect() {
        Activity_Main.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    bt_connect.setImageResource(R.drawable.bl_inactive);
                    WidgetRefresh();
                } catch (Exception e) {
                }
            }
        });
        // Set before the loop and cleared after it, so callers that check connecting don't start a
        // second loop while this one retries.
        connecting = true;
        // A failed connect is tried again 2 s later, while this screen reads the link.
        while (readData) try {
            Log.e("_blue", "reconnecting");
            // An old socket still marked connected is closed first.
            if (mBluetoothSocket.isConnected()) {
                Log.e("_blue", "was open");
                mBluetoothSocket.close();
            }
            Log.e("_blue", "reconn");
            // Uses mBluetoothDevice, which ConnectToDevice set.
            mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(applicationUUID);
            mBluetoothSocket.connect();
            // The new streams replace the old ones for the read loop and for firmware writes.
            outputStream = mBluetoothSocket.getOutputStream();
            inStream = mBluetoothSocket.getInputStream();
            Log.e("_blue", "reconnected :)");
            Activity_Main.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        bt_connect.setImageResource(R.drawable.bl_active);
                        WidgetRefresh();
                    } catch (Exception e) {
                    }
                }
            });
            // A successful connect leaves the retry loop.
            break;
        } catch (Exception e) {
            Log.e("_blue", "reconnecting -->" + e.toString());
            e.printStackTrace();
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
                e.printStackTrace();
            }
        }
        // Cleared also when readData ended the loop without a connection.
        connecting = false;
    }

    /**
     * Connects the saved device from the bonded set: every paired device whose address equals the
     * saved bluetoothADD gets ConnectToDevice. It may be reached only while mReceiver is
     * registered, as it unregisters it first.
     */
    private void ConnectBlOldDevice() {
        Log.d(TAG, "Connecting to Old devices");
        unregisterReceiver(mReceiver);
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                .getBondedDevices();

        if (pairedDevices == null || pairedDevices.size() == 0) {
            // Only a notice; the code goes on with the result as returned.
            Custom_toast.showCustomAlert(this, "No Paired Devices Found");
        }

        ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        devices.addAll(pairedDevices);

        mDeviceList.addAll(pairedDevices);
        Pref p = new Pref(this);
        String adr = p.get_pref("bluetoothADD");

        // Each match starts its own connect thread.
        for (BluetoothDevice bd : mDeviceList)
            if (bd.getAddress().equals(adr))
                ConnectToDevice(bd);
    }

    /**
     * Starts this screen's read thread and claims the link by setting reader to this screen; when
     * another screen later calls this, the older loop ends at its next check.
     */
    private void beginListenForData() {
        reader = this;
        readDataThread = new Thread(new Runnable() {

            public void run() {
                while (readData && reader == Activity_Main.this) {
                    if (inStream != null)
                        try {

                            // One read of at most 512 bytes is treated as a whole Base64 message.
                            byte[] data = new byte[512];
                            DataInputStream datain = new DataInputStream(inStream);
                            int result = datain.read(data);
                            Log.d("_blue", result + "->" + new String(data, "UTF-8"));
                            byte[] newValue = Base64.decode(data, Base64.NO_WRAP);
                            // The decoded bytes are read as UTF-8 text.
                            String txt = new String(newValue, "UTF-8");
                            // A text read once the dashboard had opened is the dashboard's.
                            if (readData)
                                ParsBluetoothData(txt);
                            else
                                BluetoothDashboard.open.ParsBluetoothData(txt);
                        } catch (IOException e) {
                            // A read failure runs Reconnect on this same thread unless the screen
                            // is closing or another Reconnect is running; the loop then reads from
                            // the new stream.
                            if (readData && !connecting) {
                                Log.e(TAG, "recon try " + e.toString());
                                Reconnect();
                            }
                        } catch (Exception e) {
                            Log.e("_blue", e.toString());

                        }
                    else
                        try {
                            // Polls once a second until a connection sets inStream.
                            Thread.sleep(1000);
                        } catch (Exception e) {

                        }
                }
            }
        });

        readDataThread.start();
    }

    /**
     * Sorts one decoded Bluetooth text on the UI thread: OTA replies drive the firmware update,
     * texts with fewer than seven '#' fields open a message dialog, and longer ones are broadcast
     * locally as "bluetooth" with the text in the "text" extra.
     */
    void ParsBluetoothData(final String txt) {
        Log.d("_blue Parsing", txt);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An OTA reply names the part the device wants next; "OTA: 12" makes part 12 the
                // next to send.
                if (txt.contains("OTA:")) {
                    sendHdl.removeCallbacks(sendAgain);
                    // If part 499 was already reached, all timers stop and the dialog closes.
                    if (part == 499) {
                        sendHdl.removeCallbacks(sendAgain);
                        hdl_update.removeCallbacks(rbUpdate);
                        updateDialog.dismiss();
                        Custom_toast.showCustomAlert(Activity_Main.this, getString(R.string.update_finished));
                    } else {
                        // The number after the first ':' is trimmed and parsed.
                        part = Integer.parseInt(txt.split(":")[1].trim());
                        // Parts made only of 0xFF bytes are not sent
                        while (ffParts.contains(part))
                            part++;
                        // sendPart also removes rbUpdate, so from the first OTA reply on, the
                        // device paces the update.
                        sendPart(part);
                        // Until a new OTA reply arrives, the same part is sent again every 15
                        // seconds.
                        sendHdl.postDelayed(sendAgain, 15000);
                    }
                } else if (txt.split("#").length < 7) {
                    // split drops trailing empty fields, so "1#2#3#4#5#6#" counts as 6 fields and
                    // opens the dialog, while seven non-empty fields go to the broadcast.
                    show_sms_dialog(mBluetoothDevice.getName(), txt, mBluetoothDevice.getName(), Activity_Main.this);
                } else {
                    // Receivers registered for "bluetooth" on the local broadcast manager get the
                    // full text.
                    Intent intent = new Intent("bluetooth");
                    intent.putExtra("text", txt);
                    LocalBroadcastManager.getInstance(Activity_Main.this).sendBroadcast(intent);

                }
            }
        });
    }

    /**
     * Opens the message screen as a new task with sender, body and serial extras; a text
     * containing a map link opens the map variant.
     */
    private void show_sms_dialog(String adress, String text, String name,
                                 Context context) {
        Intent dialogIntent = null;
        if (text.contains("http://maps.google.com"))
            dialogIntent = new Intent(context,
                    Dialog_map_activity.class);
        else
            dialogIntent = new Intent(context,
                    Dialog_activity.class);
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.putExtra("from", adress);
        dialogIntent.putExtra("body", text);
        dialogIntent.putExtra("serial", name);
        context.startActivity(dialogIntent);
    }

    /**
     * Sends one firmware part in the same packet layout as rbUpdate and updates the label and
     * progress bar; part 499 instead closes the dialog and stops both timers. rbUpdate is removed
     * on every call, so the ordered sending stops once the device answers.
     */
    private void sendPart(int part) {
        try {
            if (part == 499) {
                updateDialog.dismiss();
                sendHdl.removeCallbacks(sendAgain);
                hdl_update.removeCallbacks(rbUpdate);

                Custom_toast.showCustomAlert(this, getString(R.string.update_finished));
                return;
            }
            updateParts.setText(part + "/ 498");
            updateProgress.setProgress(part);
            hdl_update.removeCallbacks(rbUpdate);

            File file = new File(updateFile);
            FileInputStream fileInputStream = new FileInputStream(file);

            byte[] PART_BYTE = (String.valueOf(part) + "#").getBytes();
            byte[] DATA = new byte[256];

            // Part n is read from byte (n - 1) × 256; part 10, for example, starts at 2304.
            fileInputStream.skip((part - 1) * 256);
            fileInputStream.read(DATA, 0, 256);
            fileInputStream.close();

            Crc32 crc32 = new Crc32();

            crc32.start();
            crc32.update(DATA, 256);
            long crc = crc32.result() & 0xFFFFFFFFL;

            byte[] CRC_BYTE = (String.valueOf(crc) + "@").getBytes();
            byte[] data = BluetoothDashboard.bytesToHex(DATA).getBytes();

            int Size = PART_BYTE.length + CRC_BYTE.length + data.length;

            byte[] mBuffer = new byte[Size];
            System.arraycopy(PART_BYTE, 0, mBuffer, 0, PART_BYTE.length);
            System.arraycopy(CRC_BYTE, 0, mBuffer, PART_BYTE.length, CRC_BYTE.length);
            System.arraycopy(data, 0, mBuffer, PART_BYTE.length + CRC_BYTE.length, data.length);

            Log.d(TAG, "BT SEND-(" + part + ")-> " + mBuffer.length + " " + data.length + " crc = " + crc);

            outputStream.write(mBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Collects into ffParts the numbers of 256-byte blocks that are all 0xFF. The first block is
     * read before the loop and not tested, so tested numbers start at 2. The loop ends after the
     * first read shorter than 256 bytes; that block is tested with the rest of its buffer at zero,
     * so it is never listed.
     */
    private void findFfParts(String Path) {
        try {
            ffParts.clear();
            File file = new File(Path);
            FileInputStream fileInputStream = new FileInputStream(file);
            int len = fileInputStream.read(new byte[256], 0, 256);
            int counter = 1;
            while (len == 256) {
                byte[] value = new byte[256];
                counter++;
                len = fileInputStream.read(value, 0, 256);
                Log.d("_blue", value.toString());
                // The scan continues only while bytes are 0xFF, and reaching index 255 means all
                // 256 were.
                for (int i = 0; i < 256 && value[i] == (byte) 0xFF; i++) {
                    if (i == 255)
                        ffParts.add(counter);
                }
            }
            fileInputStream.close();
            Log.d("_blue", ffParts.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the device and its address, then connects on a new thread through this activity's
     * run().
     */
    private void ConnectToDevice(BluetoothDevice device) {
        try {
            connectedBlurtoothAddress = device.getAddress();
            mBluetoothDevice = device;
            // connect() blocks, so it runs on this new thread and the UI thread stays free.
            new Thread(this).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connect thread: creates an RFCOMM socket for mBluetoothDevice, cancels any discovery in
     * progress, connects, and tells mHandler on success. On failure it closes the socket and,
     * after 4 seconds, calls ConnectToDevice again from the UI thread, so attempts repeat until
     * one succeeds.
     */
    @Override
    public void run() {
        try {
            mBluetoothSocket = mBluetoothDevice
                    .createRfcommSocketToServiceRecord(applicationUUID);

            mBluetoothAdapter.cancelDiscovery();
            mBluetoothSocket.connect();
            // Streams and UI are set on the main thread by mHandler.
            mHandler.sendEmptyMessage(0);
        } catch (IOException eConnectException) {
            Log.d(TAG, "CouldNotConnectToSocket", eConnectException);
            closeSocket(mBluetoothSocket);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(4000);
                        Activity_Main.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ConnectToDevice(mBluetoothDevice);
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();

            return;
        }
    }

    /**
     * Closes a socket, logging a failed close instead of throwing.
     */
    private void closeSocket(BluetoothSocket nOpenSocket) {
        try {
            nOpenSocket.close();
            Log.d(TAG, "SocketClosed");
        } catch (IOException ex) {
            Log.d(TAG, "CouldNotCloseSocket");
        }
    }


    /***
     * User selected items from the NavigationDrawer.
     */
    @Override
    public void onDrawerItemSelected(View view, int position) {
        // Positions 0–5 open the device picker for lastinfo, 1hour, 24hours, speed, special1 and
        // special2; 6 and 7 list user logs and incoming SMS; 8 opens the Bluetooth screen, 9
        // settings, 10 about; 11 asks whether to show the help again; any other position asks to
        // log out.
        mDrawerLayout.closeDrawer(GravityCompat.END);

        if (position == 0) {
            device_dialog(get_devices(), "lastinfo");
            mDrawerLayout.closeDrawer(GravityCompat.END);
        } else if (position == 1) {
            device_dialog(get_devices(), "1hour");
            mDrawerLayout.closeDrawer(GravityCompat.END);
        } else if (position == 2) {
            device_dialog(get_devices(), "24hours");
            mDrawerLayout.closeDrawer(GravityCompat.END);
        } else if (position == 3) {
            device_dialog(get_devices(), "speed");
            mDrawerLayout.closeDrawer(GravityCompat.END);
        } else if (position == 4) {
            device_dialog(get_devices(), "special1");
            mDrawerLayout.closeDrawer(GravityCompat.END);
        } else if (position == 5) {
            device_dialog(get_devices(), "special2");
            mDrawerLayout.closeDrawer(GravityCompat.END);
        } else if (position == 6) {
            show_log(db.get_log_user());

        } else if (position == 7) {
            show_log(db.get_in_sms());
        } else if (position == 8) {
            startActivity(new Intent(this, Activity_bluetooth.class));

        } else if (position == 9) {
            Intent inSetting = new Intent(Activity_Main.this, Settings.class);
            startActivity(inSetting);
        } else if (position == 10) {
            Intent i = new Intent(Activity_Main.this, Activity_About.class);
            i.putExtra("about", true);
            startActivity(i);
        } else if (position == 11) {

            // Help dialog: OK re-creates the hints before opening the about screen in help mode;
            // cancel opens it without them.
            final Dialog ex_dl = new Dialog(Activity_Main.this);
            ex_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater
                    .inflate(R.layout.yes_no_dialog, null);
            Set_font.setkoodakFont(Activity_Main.this, layout);
            ex_dl.setContentView(layout);
            TextView alerttxt = (TextView) layout
                    .findViewById(R.id.textView1);
            alerttxt.setText(R.string.help_title);

            TextView message = (TextView) layout.findViewById(R.id.tv_body);
            message.setText(R.string.show_help_again);
            Button bt_ok = (Button) layout.findViewById(R.id.bt_ok);

            bt_ok.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ex_dl.dismiss();
                    // CreateHints re-arms the hints that onResume and ShowMenuHint show.
                    new Pref(Activity_Main.this).CreateHints();
                    Intent i = new Intent(Activity_Main.this, Activity_About.class);
                    i.putExtra("about", false);
                    startActivity(i);
                }
            });
            Button bt_cancell = (Button) layout.findViewById(R.id.bt_cancell);
            bt_cancell.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ex_dl.dismiss();
                    Intent i = new Intent(Activity_Main.this, Activity_About.class);
                    i.putExtra("about", false);
                    startActivity(i);
                }
            });

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(ex_dl.getWindow()
                    .getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            ex_dl.show();
            ex_dl.getWindow().setAttributes(lp);
            ex_dl.getWindow().setGravity(Gravity.CENTER);
        } else {

            // Logout confirmation.
            final Dialog ex_dl = new Dialog(Activity_Main.this);
            ex_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater
                    .inflate(R.layout.yes_no_dialog, null);
            Set_font.setkoodakFont(Activity_Main.this, layout);
            ex_dl.setContentView(layout);
            Button bt_ok = (Button) layout.findViewById(R.id.bt_ok);

            bt_ok.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clears all prefs but keeps the user name and the in-app SMS setting, sets
                    // logedin to 0 and Pref.CREATED to "true", wipes the database and closes this
                    // screen.
                    SharedPreferences settings = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    String inapp = settings.getString(Settings.INAPPSMS, "1");
                    editor.clear();
                    editor.putInt("logedin", 0);
                    editor.putString("user", user);
                    editor.putString(Settings.INAPPSMS, inapp);
                    editor.putString(Pref.CREATED, "true");
                    editor.commit();
                    Activity_Main.db.ClearDb();
                    finish();
                }
            });
            Button bt_cancell = (Button) layout.findViewById(R.id.bt_cancell);
            bt_cancell.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ex_dl.dismiss();
                }
            });

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(ex_dl.getWindow()
                    .getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            ex_dl.show();
            ex_dl.getWindow().setAttributes(lp);
            ex_dl.getWindow().setGravity(Gravity.CENTER);

        }
    }

    /**
     * Builds the non-cancelable firmware dialog for a .bin path; it opens only while the Bluetooth
     * socket is connected, otherwise a connect-first notice shows. OK resets part to 0, scans the
     * file for all-0xFF blocks and starts rbUpdate two seconds later; the choose-file button goes
     * back to the picker.
     */
    void ShowUpdateDialog(String path) {
        if (mBluetoothSocket != null && mBluetoothSocket.isConnected()) {
            // Only one update dialog is kept; a showing one is closed first.
            if (updateDialog != null && updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
            updateDialog = new Dialog(Activity_Main.this);
            updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater
                    .inflate(R.layout.dialog_update_firmware, null);
            Set_font.setkoodakFont(Activity_Main.this, layout);
            updateDialog.setContentView(layout);
            updateDialog.setCancelable(false);
            updateProgress = (ProgressBar) layout.findViewById(R.id.progress);
            updateParts = (TextView) layout.findViewById(R.id.tv_parts);
            Button bt_choosefile = (Button) layout.findViewById(R.id.bt_choose_file);

            layout.findViewById(R.id.bt_choose_file).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Intent fileChooserIntent = new Intent(
                                    Activity_Main.this, Filechoosermain.class);
                            fileChooserIntent.putExtra("path", "");
                            // The picker result comes back through onActivityResult, which
                            // rebuilds this dialog with the new path.
                            startActivityForResult(fileChooserIntent, CHHOSE_FILE);
                            updateDialog.dismiss();

                        }
                    });

            TextView tv_path = (TextView) layout.findViewById(R.id.tv_path);
            tv_path.setText(path);
            View vi_update = layout.findViewById(R.id.ll_parts);
            Button bt_ok = (Button) layout.findViewById(R.id.bt_addnum);
            Button bt_cancel = (Button) layout.findViewById(R.id.bt_cancell);
            bt_ok.setVisibility(View.VISIBLE);
            bt_ok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = new File(path);
                    // OK does nothing for a path that no longer exists.
                    if (!file.exists()) {
                    } else {
                        updateParts.setText("0/498");
                        updateProgress.setProgress(0);
                        vi_update.setVisibility(View.VISIBLE);
                        bt_cancel.setVisibility(View.GONE);
                        bt_ok.setVisibility(View.GONE);
                        bt_choosefile.setVisibility(View.GONE);
                        TextView tv_body = (TextView) layout.findViewById(R.id.tv_body);
                        tv_body.setText(R.string.updating_wait);
                        // Reset so rbUpdate's first increment sends part 1.
                        part = 0;
                        try {
                            updateFile = path;
                            // findFfParts runs before the first OTA reply can arrive, since that
                            // reply skips the parts it lists.
                            findFfParts(path);
                            // Any pending rbUpdate is dropped before the new one is posted,
                            // keeping a single timer chain.
                            hdl_update.removeCallbacks(rbUpdate);
                            hdl_update.postDelayed(rbUpdate, 2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            });
            bt_cancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                }
            });

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(updateDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            updateDialog.show();
            updateDialog.getWindow().setAttributes(lp);
            updateDialog.getWindow().setGravity(Gravity.CENTER);
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            Custom_toast.showCustomAlert(this, getString(R.string.first_connect_blutooth));
        }
    }

    /**
     * Only successful results are handled; a picked path that contains ".bin" reopens the update
     * dialog with it, and any other path shows a file error.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CHHOSE_FILE) {
                String path = data.getExtras().getString("file_path");
                if (path != null && path.contains(".bin"))
                    ShowUpdateDialog(path);
                else
                    Custom_toast.showCustomAlert(this, getString(R.string.file_error));
            }
        }
    }

    /**
     * Rebuilds the device list from comma lists in prefs, one Device per serial, matched by index
     * across the lists. A device whose entries are absent or whose type isn't a number is skipped.
     * With nothing saved every list is [" "], parseInt(" ") throws, and the result is empty.
     */
    private ArrayList<Device> get_devices() {
        SharedPreferences settings = getApplicationContext()
                .getSharedPreferences("prefs", MODE_PRIVATE);
        // Two saved devices "A,B" with names "n1,n2" give two Device objects pairing A with n1 and
        // B with n2.
        String[] serials = settings.getString("devices", " ").split(",");
        String[] names = settings.getString("devicesname", " ").split(",");
        String[] phones = settings.getString("devicesnum", " ").split(",");

        String[] typeNames = settings.getString("TypeName", " ").split(",");
        String[] typeIds = settings.getString("TypeId", " ").split(",");
        String[] devType = settings.getString(Device.DEV_TYPE, " ").split(",");
        ArrayList<Device> devlist = new ArrayList<Device>();
        for (int i = 0; i < serials.length; i++) {

            Device dev = new Device();
            try {
                dev.setDev(serials[i]);
                dev.setDevname(names[i]);
                dev.setDevnumber(phones[i]);
                // A TypeId list of one entry, the " " default or a single device, leaves type id
                // and name empty.
                if (typeIds.length == 1) {
                    dev.setDevTypeId("");
                    dev.setDevTypeName("");
                } else {
                    dev.setDevTypeId(typeIds[i]);
                    dev.setDevTypeName(typeNames[i]);
                }
                dev.setDevType(Integer.parseInt(devType[i]));
                devlist.add(dev);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return devlist;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Any menu item only opens the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mDrawerLayout.openDrawer(Gravity.RIGHT);
        return true;
    }

    /**
     * Draws a route: saves the arguments for later redraws, clears the map when repaint is set and
     * adds a blue polyline through wpts, then builds markers. Routtype containing "notshowmarker"
     * marks only the first and last points; otherwise each point gets a marker whose icon depends
     * on position, online tracking and Routtype. It then locks the orientation, zooms in when
     * recentering and shows the show-point toggle for routes of more than one point. wpts and jss
     * must be parallel lists.
     */
    private void show_route(ArrayList<IGeoPoint> points, ArrayList<GeoPoint> wpts, ArrayList<JSONObject> jss,
                            boolean reagen, Double reg_m, boolean log, boolean type,
                            String Routtype, String lastdeviceSerial,
                            String deviceName, boolean repaint, boolean recenter) {
        InfoWindow.closeAllInfoWindowsOn(mapView);
        // Saved before drawing so the show-point toggles can replay this exact call.
        wpts_save = wpts;
        jss_save = jss;
        points_save = points;
        Routtype_save = Routtype;
        lastdeviceSerial_save = lastdeviceSerial;
        reagen_save = reagen;
        reg_m_save = reg_m;
        log_save = log;
        type_save = type;
        deviceName_save = deviceName;
        if (repaint) {
            mapView.getOverlays().clear();
            for (int i = mapView.getOverlays().size() - 1; i > -1; i--)
                try {
                    mapView.getOverlays().remove(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        if (repaint) {
            Polyline line = new Polyline(mapView);
            line.setPoints(wpts);
            line.setColor(Color.BLUE);
            line.setVisible(true);
            line.setWidth(5);
            Log.d("LINE_IS", mapView.getOverlays().size() + "  " + line.getPoints().size() + " " + line.getWidth());

            // Added last, so on a repainted map the line is the only overlay until the markers
            // come.
            mapView.getOverlays().add(
                    mapView.getOverlays().size(), line);
        }
        Drawable marker = getResources().getDrawable(R.drawable.pointer);
        Drawable marker_s = getResources().getDrawable(R.drawable.startpointer);
        if (Routtype.contains("notshowmarker")) {

            // Only the first and last points get a marker
            for (int location = 0; location < wpts.size(); location++) {
                try {
                    Marker addpoint;
                    String singlepoint = jss.get(location).getString(
                            "lastpointdate");
                    // Only the ends are built, but every point's date is still read; a point
                    // without lastpointdate ends its iteration in the catch.
                    if (location == 0 || location == wpts.size() - 1) {
                        addpoint = new Marker(mapView);
                        addpoint.setPosition(wpts.get(location));
                        addpoint.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                        // The first point gets the start icon only when the route has more than
                        // one point.
                        if (location == 0 && wpts.size() > 1)
                            addpoint.setIcon(marker_s);
                        markerInfo(singlepoint, lastdeviceSerial, wpts, jss, location, addpoint, log, type, deviceName);
                    }

                    // When recenter is set, each point with a date centers the map on the last
                    // point.
                    if (!singlepoint.equals("null") && recenter)
                        mMapController.setCenter(wpts.get(wpts.size() - 1));
                } catch (Exception e) {
                    Error_check.error_check(e, "1");
                }
            }
        } else {
            for (int location = 0; location < wpts.size(); location++) {
                Marker addpoint = new Marker(mapView);
                addpoint.setPosition(wpts.get(location));
                addpoint.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

                // Start icon only when the polyline is the only overlay so far, which holds for
                // the first point right after a repaint.
                if (location == 0 && mapView.getOverlays().size() == 1)
                    addpoint.setIcon(marker_s);
                else if (ch_online.isChecked()) {
                    addpoint.setIcon(marker);
                } else {
                    // Otherwise non-last points get the pointer only for Routtype "showmarker";
                    // the last point keeps the library's default marker icon.
                    if (location != wpts.size() - 1)
                        if (Routtype.equals("showmarker")) {
                            addpoint.setIcon(marker);
                        }
                }
                try {

                    String singlepoint = jss.get(location).getString(
                            "lastpointdate");
                    // A marker reaches the map only through markerInfo, so with a Routtype other
                    // than "showmarker", such as ProcessData's "showmarker_on", only the first
                    // point is drawn.
                    if (Routtype.equals("showmarker") || location == 0) {
                        markerInfo(singlepoint, lastdeviceSerial, wpts, jss, location, addpoint, log, type, deviceName);
                    }
                } catch (Exception e) {
                    Error_check.error_check(e, "1");
                }
            }
            // Recentering is posted to the main looper so it runs after the markers have been
            // added.
            if (wpts.size() != 0)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (recenter)
                            mMapController.setCenter(wpts
                                    .get(wpts.size() - 1));
                    }
                });
        }
        // Locks the screen to its current orientation.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The device is currently in landscape mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (wpts.size() != 0) {
            // Zoom 16 only when recentering.
            if (recenter)
                mMapController.setZoom(16);
            // The toggle appears only for routes of more than one point, and its tick shows
            // whether Routtype is exactly "showmarker".
            if (!Routtype.equals("notshowmarker_onlinetracking") && wpts.size() > 1) {
                if (!Routtype.equals("showmarker"))
                    _chShowPoint.setChecked(false);
                else _chShowPoint.setChecked(true);
                _rlShowPoint.setVisibility(View.VISIBLE);
            }
        } else {
            // An empty route only shows a notice.
            Custom_toast.showCustomAlert(this, getLayoutInflater(), getString(R.string.Toast_noPoint));
            if (mapView.getZoomLevel() == 2)
                mMapController.setZoom(2);
            else if (mapView.getZoomLevel() == 16)
                mMapController.setZoom(16);
        }
        mapView.invalidate();

    }

    // Converts spherical Mercator x/y (metres) to latitude/longitude in degrees
    public static double[] from_mercator(double lat, double lon) {
        // The first argument is used as the easting (x) and the second as the northing (y); coord
        // comes back as {latitude, longitude}, or null for inputs outside these bounds. Example:
        // (0, 0) gives phi = π/2 − 2·atan(1) = 0, every sine term is 0, and the result is {0, 0}.
        if (lat < -2.0237883E07 || lat > 2.0237883E07 || lon < -2.342174E07 || lon > 2.342174E07)
            return null;

        double[] coord = new double[2];

        // Inverse Mercator of the northing with a radius of 6378137 m; the sine series on the next
        // line adjusts phi into the latitude returned.
        double phi = 1.5707963267948966 - Math.atan(1.0 / Math.exp((lon - 0.0) / 6.378137E06)) * 2.0;
        coord[0] = Math.sin(2.0 * phi) * 0.003356551468879694 + phi
                + Math.sin(4.0 * phi) * 6.57187271079536e-06
                + Math.sin(6.0 * phi) * 1.764564338702e-08
                + Math.sin(phi * 8.0) * 5.328478445e-11;
        coord[1] = (lat - 0.0) / 6.378137E06 + 0.0;
        // Wraps the longitude into −π to π by adding or subtracting 2π.
        if (coord[1] > 3.141592653589793)
            coord[1] -= 6.283185307179586;
        if (coord[1] < -3.141592653589793)
            coord[1] += 6.283185307179586;

        // Radians to degrees, multiplying by 180/π.
        coord[0] *= 57.29577951308232;
        coord[1] *= 57.29577951308232;
        return coord;
    }

    /**
     * Fetches one report URL off the UI thread behind a non-cancelable progress dialog. url[0] is
     * the request and url[1] the device name; flags read from the URL text tell ProcessData how to
     * convert and label the points.
     */
    private class send_Report extends AsyncTask<String, String, String> {
        private Dialog Dialog = new Dialog(Activity_Main.this);
        String deviceName;
        boolean reagen = false;
        boolean log = false;
        boolean type = false;
        double reagen_meter;

        @Override
        protected void onPreExecute() {
            // The progress dialog is kept in the activity field and dismissed in onPostExecute.
            _progressDialog = new ProgressDialog(Activity_Main.this);
            _progressDialog.setMessage(getText(R.string.wait));
            _progressDialog.setCancelable(false);
            _progressDialog.show();
        }

        @Override
        protected String doInBackground(String... url) {
            String result = "err";

            try {
                deviceName = url[1];
                // "lastinfo" anywhere in the URL switches marker titles to the full set with
                // altitude, battery and SIM charge.
                if (url[0].contains("lastinfo"))
                    type = true;
                // The area variant is rewritten to plain lastinfo before the request; reagen_meter
                // is parsed from url[1], and if that text is not a number it stays 0.
                if (url[0].contains("lastinforeagen")) {
                    url[0] = url[0].replace("lastinforeagen", "lastinfo");
                    reagen = true;
                    try {
                        reagen_meter = Double.parseDouble(url[1]);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
                // Track-log URLs from show_time_dialog contain endDate; their coordinates are read
                // as degrees, not Mercator.
                if (url[0].contains("endDate"))
                    log = true;
                result = new Get_class().get_connection(url[0], null);
                // The service wraps its JSON in an XML string element; stripping the opening
                // element and </string> leaves the JSON, or the plain text "null".
                result = result
                        .replace(
                                "<?xml version=\"1.0\" encoding=\"utf-8\"?><string xmlns=\"http://tracker-host.example/\">",
                                "").replace("</string>", "");

            } catch (Exception e) {
                e.printStackTrace();
                Error_check.error_check(e, "send_Report()-MainActivity");
                // Any failure becomes "err", which ProcessData shows as no connection.
                return "err";
            }
            return result;
        }

        protected void onPostExecute(String result_string) {
            _progressDialog.dismiss();
            ProcessData(result_string, reagen, reagen_meter, log, type, deviceName);
            super.onPostExecute(result_string);
        }
    }

    /**
     * Shows the Bluetooth button for a saved address, sets its icon and the widget from the socket
     * state, restarts this screen's read loop when connected and the loop has ended, opens a
     * pending firmware prompt, and shows the home hint whose click leads to the menu hint.
     */
    @Override
    protected void onResume() {

        if (new Pref(this).get_pref("bluetoothADD").length() > 5)
            bt_connect.setVisibility(View.VISIBLE);
        if (mBluetoothSocket != null && mBluetoothSocket.isConnected()) {
            bt_connect.setVisibility(View.VISIBLE);
            bt_connect.setImageResource(R.drawable.bl_active);
            WidgetRefresh();
            // Restarting the loop also sets reader back to this screen.
            if (readDataThread == null || !readDataThread.isAlive()) {
                readDataThread = null;
                beginListenForData();
            }

        } else {
            bt_connect.setImageResource(R.drawable.bl_inactive);
            WidgetRefresh();
        }
        if (showUpdate) {
            showUpdate = false;
            ShowUpdateDialod();
        }
        // Home hint on the logo; its click hides it and then shows the menu hint.
        if (new Pref(this).GetAndClearHint(Pref.HOME))
            scvHome = new ShowcaseView.Builder(this)
                    .setTarget(new ViewTarget(R.id.gold_logo, this))
                    .setContentTitle(R.string.hint_home_title)
                    .setContentText(R.string.hint_home)
                    .setStyle(R.style.CustomShowcaseTheme).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            scvHome.hide();
                            ShowMenuHint();
                        }
                    }).build();
        super.onResume();
    }

    /**
     * Sends APPWIDGET_UPDATE with every placed widget id to the widget class, so widgets redraw
     * with the current state.
     */
    private void WidgetRefresh() {
        Intent intent = new Intent(this, GoldTraxWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), GoldTraxWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    /**
     * Firmware prompt opened from onResume when showUpdate is set: only file choice and cancel are
     * offered, and the chosen file comes back through onActivityResult to ShowUpdateDialog.
     */
    private void ShowUpdateDialod() {
        final Dialog ch_dl = new Dialog(Activity_Main.this);
        ch_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_update_firmware, null);
        Set_font.setkoodakFont(Activity_Main.this, view);
        ch_dl.setContentView(view);

        view.findViewById(R.id.bt_choose_file).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Intent fileChooserIntent = new Intent(
                                Activity_Main.this, Filechoosermain.class);
                        fileChooserIntent.putExtra("path", "");
                        startActivityForResult(fileChooserIntent, CHHOSE_FILE);
                        ch_dl.dismiss();

                    }
                });
        Button ok = (Button) view.findViewById(R.id.bt_addnum);
        // OK stays hidden here; a file has to be chosen first.
        ok.setVisibility(View.GONE);
        Button cancel = (Button) view.findViewById(R.id.bt_cancell);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ch_dl.dismiss();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(ch_dl.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        ch_dl.show();
        ch_dl.getWindow().setAttributes(lp);
        ch_dl.getWindow().setGravity(Gravity.CENTER);
        mDrawerLayout.closeDrawer(Gravity.RIGHT);
    }

    /**
     * Stops location updates, refreshes the widget, ends this screen's read loop and any Reconnect
     * loop through readData, unregisters the download and message receivers and drops pending
     * firmware timers.
     */
    @Override
    protected void onDestroy() {
        Log.d("distyroing", "onDestroy");
        // Stops the GPS listener registered in onCreate or onRequestPermissionsResult.
        locationManager.removeUpdates(locListener);
        WidgetRefresh();
        // The read thread ends after its current read; receivers and update timers go with the screen.
        readData = false;
        unregisterReceiver(downloadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(MessageReciever);
        hdl_update.removeCallbacks(rbUpdate);
        sendHdl.removeCallbacks(sendAgain);
        super.onDestroy();
    }

    /**
     * Leaving the screen always stops online tracking and unticks its box, saves last_location for
     * the next start's centering, and refreshes the widget.
     */
    @Override
    protected void onPause() {
        ch_online.setChecked(false);
        hdlOnline.removeCallbacks(runOnlineTracker);
        SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("lastLat", last_location.getLatitude() + "");
        editor.putString("lastLng", last_location.getLongitude() + "");
        editor.commit();
        WidgetRefresh();
        super.onPause();
    }

    /**
     * True when any running service's class name equals the given class's name.
     */
    private boolean isMyServiceRunning(Class<?> classs) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (classs.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the bundled map archive from assets to osmd.zip in the osmdroid folder on external
     * storage in 1 KB chunks; "maps" becomes true only after the whole copy succeeds, so a failure
     * is retried on the next start.
     */
    private void copy_maps() {
        try {
            InputStream in = getAssets().open("mashhad_new.zip");
            File f = new File("/sdcard/osmdroid/", "osmd.zip");
            OutputStream out = new FileOutputStream(f);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
            SharedPreferences settings = getApplicationContext()
                    .getSharedPreferences("prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("maps", true);
            editor.commit();
        } catch (Exception e) {
            Error_check.error_check(e, "3");
        }
    }


    /**
     * Asks the update service on a background thread whether a newer build exists; a JSON reply
     * whose url field has more than five characters opens start_update on the UI thread. A failed
     * request leaves ans empty, the JSON parse then throws, and the error goes to Error_check.
     */
    private void update_checker() {

        new Thread(new Runnable() {
            public void run() {

                String ans = "";
                try {
                    // The version is sent with its dots removed, together with appcode.
                    String url = "http://updates.example/service/update.php?ver=" + version.replace(".", "")
                            + "&code=" + appcode;
                    URL automaileurl = new URL(url);
                    // The connection is wrapped for Firebase Performance monitoring.
                    URLConnection connection = (URLConnection) FirebasePerfUrlConnection
                            .instrument(automaileurl.openConnection());
                    connection.setRequestProperty(
                            "Authorization",
                            "Basic "
                                    + Base64.encodeToString(
                                    ("USERNAME" + ":" + "PASSWORD")
                                            .getBytes(), Base64.NO_WRAP));
                    // Connect and read each time out after 30 seconds.
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            connection.getInputStream()));
                    String line = null;
                    while ((line = br.readLine()) != null)
                        ans = ans + line;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject json = new JSONObject(ans);
                    final String updateUrl = json.optString("url");
                    if (updateUrl.length() > 5)
                        Activity_Main.this.runOnUiThread(new Runnable() {
                            public void run() {
                                start_update(updateUrl);
                            }
                        });

                } catch (Exception e) {
                    e.printStackTrace();
                    Error_check.error_check(e, "2");

                }
            }
        }).start();
    }

    /**
     * Offers the update; accepting enqueues a download of the given URL over Wi-Fi only and not
     * while roaming, into the app's external Downloads folder. downloadReference keeps the id so
     * downloadReceiver can open the finished APK.
     */
    private void start_update(final String ans) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("\u00d8\u00aa\u00d9\u02c6\u00d8\u00ac\u00d9\u2021 !");
        TextView tv = new TextView(getApplicationContext());
        LinearLayout ll = new LinearLayout(getApplicationContext());
        ll.setGravity(Gravity.RIGHT);
        tv.setText(R.string.update_av);
        tv.setPadding(5, 15, 5, 15);
        ll.addView(tv);
        builder.setView(ll);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // dont do anything on cancel
            }
        });
        builder.setPositiveButton(R.string.get_up, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                Uri uri = Uri.parse(ans);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setAllowedNetworkTypes
                        (DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(false);
                request.setTitle("Update Download");
                request.setDestinationInExternalFilesDir(Activity_Main.this, Environment.DIRECTORY_DOWNLOADS, "Righphone.apk");
                downloadReference = downloadManager.enqueue(request);

            }
        });
        builder.create().show();
    }

    /**
     * Online-tracking fetch: requests the URL on a new thread, strips the XML wrapper and hands
     * the body to ProcessData on the UI thread with area off and 300 m. Unlike send_Report it
     * shows no progress dialog, and a failed request only goes to Error_check.
     */
    private void getLocation(final String stringUrlFinal, final String name) {
        new Thread(new Runnable() {
            public void run() {
                final String deviceName;
                final boolean type;
                final boolean log;
                String result;
                try {
                    deviceName = name;
                    type = stringUrlFinal.contains("lastinfo");
                    log = stringUrlFinal.contains("endDate");
                    result = new Get_class().get_connection(stringUrlFinal, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    Error_check.error_check(e, "send_Report()-MainActivity");
                    return;
                }
                final String result_string = result
                        .replace(
                                "<?xml version=\"1.0\" encoding=\"utf-8\"?><string xmlns=\"http://tracker-host.example/\">",
                                "").replace("</string>", "");
                Activity_Main.this.runOnUiThread(new Runnable() {
                    public void run() {
                        ProcessData(result_string, false, 300.0, log, type, deviceName);
                    }
                });
            }
        }).start();
    }

    /**
     * Turns a report body into map points. "err" means the request failed; "null" means no points
     * and clears the map; anything else is parsed as a JSON array of points with latitude and
     * longitude, converted, collected into parallel lists and passed to show_route.
     */
    private void ProcessData(String result_string, boolean reagen, double reagen_meter, boolean log, boolean type, String deviceName) {
        try {
            Log.d("_osm", result_string);
            if (result_string.equals("err")) {
                InfoWindow.closeAllInfoWindowsOn(mapView);
                Custom_toast.showCustomAlert(this, getLayoutInflater(),
                        getString(R.string.no_connection));
            } else if (result_string.equals("null")) {
                InfoWindow.closeAllInfoWindowsOn(mapView);

                Custom_toast.showCustomAlert(this, getLayoutInflater(),
                        getString(R.string.no_point));
                // Removes every overlay, from the end so indexes stay valid.
                for (int i = mapView.getOverlays().size() - 1; i > -1; i--)
                    try {
                        mapView.getOverlays().remove(i);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                mapView.invalidate();
            } else {
                // A body that is no JSON array lands in the outer catch, which shows the body and
                // the error.
                JSONArray result = new JSONArray(result_string);
                ArrayList<IGeoPoint> points = new ArrayList<IGeoPoint>();

                ArrayList<GeoPoint> wpts = new ArrayList<GeoPoint>();
                ArrayList<JSONObject> jss = new ArrayList<JSONObject>();

                for (int i = 0; i < result.length(); i++) {
                    try {
                        JSONObject temp = result.getJSONObject(i);
                        Log.d("_osm jsonresult", temp.toString());
                        double[] coord = new double[2];
                        double lat = temp.getDouble("latitude");
                        double lng = temp.getDouble("longitude");
                        // Track logs are already in degrees, other reports in Mercator
                        if (log)
                            coord = new double[]{lat, lng};
                        else
                            coord = from_mercator(lat, lng);
                        // A null result from from_mercator fails here, and the point is dropped
                        // through the inner catch.
                        GeoPoint point = new GeoPoint(coord[0], coord[1]);
                        GeoPoint wpt = new GeoPoint(coord[0], coord[1]);
                        wpts.add(wpt);
                        // After the loop this holds the last valid point, the position onPause
                        // saves.
                        last_location = wpt;
                        points.add(point);
                        jss.add(temp);
                    } catch (Exception e) {
                        // A bad point shows the body and error as toasts and is left out; the
                        // other points still draw.
                        Custom_toast.showCustomAlert(this, getLayoutInflater(), result_string);
                        Custom_toast.showCustomAlert(this, getLayoutInflater(), e.toString());
                        Custom_toast.showCustomAlert(this, getLayoutInflater(), e.getMessage());
                        InfoWindow.closeAllInfoWindowsOn(mapView);

                        Custom_toast.showCustomAlert(this, getLayoutInflater(),
                                getString(R.string.err_connect));
                        Log.e("_osm point", e.toString());
                        e.printStackTrace();
                        Error_check.error_check(e,
                                "send_Report().onPostExecute-MainActivity");
                    }
                }
                Log.d("_osm shoing", "showing ");
                // While the online box is ticked repaint is off, so earlier points stay; recenter
                // is always on, and "showmarker_on" means only the first point gets a marker
                // through markerInfo.
                show_route(points, wpts, jss, reagen, reagen_meter, log,
                        type, "showmarker_on", "1", deviceName, !ch_online.isChecked(), true);

            }
        } catch (Exception e) {
            InfoWindow.closeAllInfoWindowsOn(mapView);

            Custom_toast.showCustomAlert(this, getLayoutInflater(), result_string);
            Custom_toast.showCustomAlert(this, getLayoutInflater(), e.toString());
            Custom_toast.showCustomAlert(this, getLayoutInflater(), e.getMessage());
            Log.d("_osm point added", e.toString());
            e.printStackTrace();
            Error_check.error_check(e, "send_Report().onPostExecute-MainActivity");

        }
    }

    /**
     * Picks the device for a report type. A single device with any type but "reagen" skips the
     * dialog and goes to single_device; otherwise a list dialog with a search box opens, and OK or
     * set-area act on the ticked devices. The online-tracking and show-point rows are hidden first
     * and come back only with a new lastinfo request or route.
     */
    private void device_dialog(ArrayList<Device> device_item, final String report_type) {
        ll_online.setVisibility(View.GONE);
        _rlShowPoint.setVisibility(View.GONE);
        if (device_item.size() == 1 && !report_type.equals("reagen")) {
            ll_online.setVisibility(View.GONE);
            ch_online.setChecked(false);
            hdlOnline.removeCallbacks(runOnlineTracker);
            single_device(device_item.get(0), report_type);
        } else {
            // Fresh all-false flags sized to the full list.
            selected_devices = new Boolean[device_item.size()];
            for (int a = 0; a < device_item.size(); a++) {
                selected_devices[a] = false;
            }
            list_adapt.lastChecked = null;
            LayoutInflater inflater = (LayoutInflater) Activity_Main.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The area layout adds password, distance and area controls to the list.
            if (report_type.equals("reagen"))
                layout = inflater.inflate(R.layout.device_list_reagen, null);
            else
                layout = inflater.inflate(R.layout.device_list, null);
            final EditText manual_serial = (EditText) layout.findViewById(R.id.et_manual_serial);
            View ll_dev_serial = layout.findViewById(R.id.ll_dev_serial);

            // The manual serial row shows only for lists of ten or more devices.
            if (device_item.size() < 10) if (ll_dev_serial != null)
                ll_dev_serial.setVisibility(View.GONE);
            Set_font.setkoodakFont(Activity_Main.this, layout);
            final Button bt_ok = (Button) layout.findViewById(R.id.bt_ok);
            Button bt_cancel = (Button) layout.findViewById(R.id.bt_cancel);
            RecyclerView my_recycler_view = (RecyclerView) layout.findViewById(R.id.my_recycler_view);
            my_recycler_view.addItemDecoration(new List_decorator(getResources()));
            my_recycler_view.setLayoutManager(new LinearLayoutManager(this));
            // The adapter shows this copy, which the search box refilters; device_item itself
            // stays unchanged.
            final ArrayList<Device> tempdev_item = new ArrayList<Device>();
            tempdev_item.addAll(device_item);
            RecyclerView.Adapter mAdapter;
            if (report_type.equals("reagen")) {
                mAdapter = new list_adapt(tempdev_item, getApplicationContext(), "reagon");
                my_recycler_view.setAdapter(mAdapter);
            } else {
                mAdapter = new list_adapt(tempdev_item, getApplicationContext(), "rout");
                my_recycler_view.setAdapter(mAdapter);
            }
            final Dialog ch_dl = new Dialog(Activity_Main.this);
            ch_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ch_dl.setContentView(layout);
            // Only the buttons close it.
            ch_dl.setCancelable(false);

            ch_dl.show();

            if (report_type.equals("reagen")) {
                // Area only: device_pass is bound here for both buttons.
                device_pass = (EditText) layout.findViewById(R.id.et_reagen_pass);

                final Button bt_setReagon = (Button) layout
                        .findViewById(R.id.bt_setReagon);

                // Set distance: needs a password of at least 4 characters and a distance above
                // 200; then the password is stored for the first ticked device and
                // *pass*F*T*distance# goes to it by SMS, so 500 gives *pass*F*T*500#. With no
                // ticked device, get(0) throws and the catch shows an error.
                bt_setReagon.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            ArrayList<Device> selected_dev = new ArrayList<Device>();
                            for (int a = 0; a < selected_devices.length; a++)
                                if (selected_devices[a])
                                    selected_dev.add(device_item.get(a));
                            SharedPreferences settings = getSharedPreferences(
                                    "prefs", MODE_PRIVATE);
                            final EditText et_reagon = (EditText) layout
                                    .findViewById(R.id.et_reagen);
                            if (device_pass.getText().toString().isEmpty()) {
                                Custom_toast.showCustomAlert(Activity_Main.this, getLayoutInflater(),
                                        getString(R.string.Alert_addpass));
                            } else if (device_pass.getText().toString().length() < 4) {
                                Custom_toast.showCustomAlert(Activity_Main.this, getLayoutInflater(),
                                        getString(R.string.Alert_add4character));
                            } else {
                                // Distance must be non-empty and above 200; 200 or less shows
                                // reg_small, and text that isn't a number throws into the catch
                                // below.
                                if (et_reagon.getText().toString().isEmpty()) {

                                    Custom_toast.showCustomAlert(Activity_Main.this, getLayoutInflater(),
                                            getString(R.string.Alert_adddistance));
                                } else if (Double.parseDouble(et_reagon.getText().toString().trim()) > 200) {
                                    to_reagen = new JSONObject();
                                    to_reagen.put("serial", selected_dev.get(0)
                                            .getDevserial());
                                    to_reagen.put("number", selected_dev.get(0)
                                            .getDevnumber());
                                    to_reagen.put("reagen", et_reagon.getText()
                                            .toString());
                                    db.add_pass(selected_dev.get(0).getDevserial(),
                                            device_pass.getText().toString().trim(), selected_dev.get(0)
                                                    .getDevnumber());
                                    sendSMS(selected_dev.get(0).getDevnumber(),
                                            "*" + device_pass.getText().toString().trim() + "*F*T*"
                                                    + et_reagon.getText().toString() + "#",
                                            getString(R.string.set_reagon), EventType.SetReagon,
                                            LogTypes.activeAreabyMeter, selected_dev.get(0).getDevserial(), device_pass.getText().toString().trim());
                                    ch_dl.cancel();
                                } else {
                                    Custom_toast.showCustomAlert(Activity_Main.this, getLayoutInflater(),
                                            getString(R.string.reg_small));
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Custom_toast.showCustomAlert(Activity_Main.this, getLayoutInflater(),
                                    getString(R.string.err_set_reagon));
                            Custom_toast.showCustomAlert(Activity_Main.this, getLayoutInflater(), e.toString());
                        }

                    }

                });
            }

            manual_serial.setImeActionLabel("Ok", EditorInfo.IME_ACTION_DONE);
            // Search box: filters the displayed list by name or serial as the user types.
            manual_serial.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Filter the list by name or serial
                    tempdev_item.clear();
                    // Case-sensitive substring match on name or serial, so typing "12" keeps every
                    // device whose name or serial contains "12"; empty text restores the full
                    // list.
                    if (s.toString().length() > 0)
                        for (Device dev : device_item)
                            if (dev.getDevname().contains(s.toString())
                                    || dev.getDevserial().contains(
                                    s.toString()))
                                tempdev_item.add(dev);
                            else {
                            }
                    else
                        tempdev_item.addAll(device_item);
                    mAdapter.notifyDataSetChanged();

                }
            });
            // Done on the keyboard, or Enter, acts like OK.
            manual_serial.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    bt_ok.performClick();

                    return true;
                }
            });
            manual_serial.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
                    // If the event is a key-down event on the "enter" button
                    if ((keyevent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        bt_ok.performClick();
                        return true;
                    }
                    return false;
                }
            });
            bt_cancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ch_dl.cancel();

                }
            });
            // OK: collects ticked devices by index; with none ticked and more than two characters
            // typed, the device whose trimmed serial equals the typed text is used. The report
            // type then decides between special screens, area commands, a time-range dialog and a
            // direct report request.
            bt_ok.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    ArrayList<Device> selected_dev = new ArrayList<Device>();
                    for (int a = 0; a < selected_devices.length; a++)
                        if (selected_devices[a])
                            selected_dev.add(device_item.get(a));
                    if (selected_dev.isEmpty() && manual_serial != null && manual_serial.getText().toString().length() > 2) {
                        for (Device d : device_item) {
                            if (d.getDevserial().trim().equals(manual_serial.getText().toString().trim()))
                                selected_dev.add(d);
                        }
                    }
                    SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
                    // Every action below uses the first selected device only.
                    if (selected_dev.size() > 0) {
                        ll_online.setVisibility(View.GONE);

                        ch_online.setChecked(false);
                        hdlOnline.removeCallbacks(runOnlineTracker);

                        // Opens the operation screen, passing serial, name, number, type id and
                        // name, and device type.
                        if (report_type.equals("special1")) {
                            ch_dl.cancel();
                            Intent i = new Intent(Activity_Main.this, Operation_fragment.class);
                            i.putExtra("serial", selected_dev.get(0).getDevserial());
                            i.putExtra("name", selected_dev.get(0).getDevname());
                            i.putExtra("number", selected_dev.get(0).getDevnumber());
                            i.putExtra("TypeId", selected_dev.get(0).getDevTypeId());
                            i.putExtra("TypeName", selected_dev.get(0).getDevTypeName());
                            i.putExtra(Device.DEV_TYPE, selected_dev.get(0).getDevType());
                            startActivity(i);
                            overridePendingTransition(R.anim.in_left, R.anim.out_right);
                        } else if (report_type.equals("special2")) {
                            ch_dl.cancel();
                            Intent i = new Intent(Activity_Main.this, Report_fragment.class);
                            i.putExtra("serial", selected_dev.get(0).getDevserial());
                            i.putExtra("name", selected_dev.get(0).getDevname());
                            i.putExtra("number", selected_dev.get(0).getDevnumber());
                            i.putExtra("TypeId", selected_dev.get(0).getDevTypeId());
                            i.putExtra("TypeName", selected_dev.get(0).getDevTypeName());
                            i.putExtra(Device.DEV_TYPE, selected_dev.get(0).getDevType());
                            startActivity(i);
                            overridePendingTransition(R.anim.in_left, R.anim.out_right);
                        } else if (report_type.equals("reagen")) {
                            try {
                                // Area commands need the owner SMS number from settings;
                                // "IgnorNumber", set by the Ignore! reply, makes this branch do
                                // nothing.
                                SharedPreferences preferences = getSharedPreferences("prefs", MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                String nat = preferences.getString("smsmobilenumber", "");
                                if (!nat.equals("IgnorNumber")) {
                                    // An empty number or password opens an alert naming the first
                                    // of the two that is empty.
                                    if (nat.equals("") || device_pass.getText().toString().isEmpty()) {
                                        final Dialog ch_dl2 = new Dialog(Activity_Main.this);
                                        ch_dl2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        LayoutInflater inflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        View view = inflater2
                                                .inflate(R.layout.dialog_alert, null);
                                        Set_font.setkoodakFont(Activity_Main.this, view);
                                        ch_dl2.setContentView(view);
                                        TextView alerttxt = (TextView) view.findViewById(R.id.alerttxt);
                                        if (nat.equals("")) {
                                            alerttxt.setText(R.string.Alert_addNumber);
                                        } else if (device_pass.getText().toString().equals("")) {
                                            alerttxt.setText(R.string.Alert_addpass);
                                        }
                                        Button bt_ok = (Button) view.findViewById(R.id.bt_okk);
                                        bt_ok.setOnClickListener(new OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                ch_dl2.dismiss();
                                            }

                                        });
                                        ch_dl2.show();
                                    } else if (device_pass.getText().toString().length() < 4) {
                                        Custom_toast.showCustomAlert(Activity_Main.this, getLayoutInflater(),
                                                getString(R.string.Alert_add4character));
                                    } else {
                                        // OldSmsNumber is saved on delivery of an owner-number SMS
                                        // and ends with a flag digit; only its first 11 characters
                                        // are compared with the current number, and a shorter
                                        // saved value throws into the catch.
                                        String oldnumber = preferences.getString("OldSmsNumber", "");
                                        if (!oldnumber.equals(""))
                                            oldnumber = oldnumber.substring(0, 11);
                                        // Same number already delivered and a known state for this
                                        // serial: the command toggles the area alarm, storing the
                                        // password and sending *pass*F*1# for isdeactive or
                                        // *pass*F*0# for isactive.
                                        if (oldnumber.equals(nat) && !oldnumber.equals("") && !preferences.getString(selected_dev.get(0).getDevserial(), "").equals("")) {
                                            if (preferences.getString(selected_dev.get(0).getDevserial(), "").equals("isdeactive")) {
                                                to_reagen = new JSONObject();
                                                to_reagen.put("serial", selected_dev.get(0).getDevserial());
                                                to_reagen.put("number", selected_dev.get(0).getDevnumber());
                                                db.add_pass(selected_dev.get(0).getDevserial(),
                                                        device_pass.getText().toString().trim(), selected_dev.get(0)
                                                                .getDevnumber());
                                                sendSMS(selected_dev.get(0).getDevnumber(), "*" + device_pass.getText().toString().trim() + "*F*1#",
                                                        getString(R.string.active_reagon), EventType.ActiveReagon, LogTypes.activeArea, selected_dev.get(0).getDevserial(),
                                                        device_pass.getText().toString().trim());
                                                Log.d("_Reagon", "active ");

                                            } else if (preferences.getString(selected_dev.get(0).getDevserial(), "").equals("isactive")) {
                                                to_reagen = new JSONObject();
                                                to_reagen.put("serial", selected_dev.get(0).getDevserial());
                                                to_reagen.put("number", selected_dev.get(0).getDevnumber());
                                                db.add_pass(selected_dev.get(0).getDevserial(),
                                                        device_pass.getText().toString().trim(), selected_dev.get(0)
                                                                .getDevnumber());
                                                sendSMS(selected_dev.get(0).getDevnumber(), "*" + device_pass.getText().toString().trim() + "*F*0#",
                                                        getString(R.string.deactive_reagon), EventType.DeactiveReagon, LogTypes.deactiveArea, selected_dev.get(0).getDevserial(),
                                                        device_pass.getText().toString().trim());
                                                Log.d("_Reagon", "deactive ");
                                                // Only the deactivate path closes the list dialog
                                                // here.
                                                ch_dl.dismiss();
                                            }
                                        } else {
                                            // Otherwise the owner number is sent first; the button
                                            // label picks the trailing flag, #0# under the
                                            // deactivate label and #1# under activate, and
                                            // MessageReciever sends the activation command when
                                            // sendNumberSuccssesfull! arrives.
                                            db.add_pass(selected_dev.get(0).getDevserial(),
                                                    device_pass.getText().toString().trim(), selected_dev.get(0)
                                                            .getDevnumber());
                                            if (bt_ok.getText().toString().trim()
                                                    .equals(getString(R.string.deactive))) {
                                                sendSMS(selected_dev.get(0).getDevnumber(),
                                                        "*"
                                                                + device_pass.getText().toString()
                                                                .trim() + "*M*O*"
                                                                + nat + "#0#", getString(R.string.send_owner_number),
                                                        EventType.SendOwner, LogTypes.SendOwner, selected_dev.get(0).getDevserial(),
                                                        device_pass.getText().toString().trim());

                                            } else if (bt_ok.getText().toString()
                                                    .trim().equals(getString(R.string.active)))
                                                sendSMS(selected_dev.get(0).getDevnumber(),
                                                        "*"
                                                                + device_pass.getText().toString()
                                                                .trim() + "*M*O*"
                                                                + nat + "#1#", getString(R.string.send_owner_number),
                                                        EventType.SendOwner, LogTypes.SendOwner, selected_dev.get(0).getDevserial(),
                                                        device_pass.getText().toString().trim());
                                            Log.d("_Reagon", "send number");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Custom_toast.showCustomAlert(Activity_Main.this, getLayoutInflater(), e.toString());
                            }
                        } else if (report_type.equals("trafik")
                                || report_type.equals("speed")) {
                            // Speed and trafik reports need a time range first.
                            ch_dl.cancel();
                            show_time_dialog(selected_dev.get(0).getDevserial(), selected_dev.get(0)
                                    .getDevname());
                        } else {
                            // Only lastinfo remembers the device and shows the online-tracking
                            // row, so runOnlineTracker always repeats a lastinfo request.
                            if (report_type == "lastinfo") {
                                last_report = "lastinfo";
                                last_serial = selected_dev.get(0).getDevserial();
                                last_name = selected_dev.get(0).getDevname();
                                ll_online.setVisibility(View.VISIBLE);
                            }
                            // Other types are requested directly, with the report type placed in
                            // the URL as given.
                            new send_Report()
                                    .execute(Variable.URL_Report + "nUserId="
                                            + settings.getString("nUserId", "0") + "&deviceSerial="
                                            + selected_dev.get(0).getDevserial() + "&reportType="
                                            + report_type + "&isManager=true&username="
                                            + Uri.encode(user) + "&password=" + Uri.encode(pass) + "&imei=" + imei, selected_dev.get(0).getDevname());

                            ch_dl.cancel();
                        }
                    } else
                        Custom_toast.showCustomAlert(Activity_Main.this,
                                getLayoutInflater(),
                                getString(R.string.choose_device));
                    Log.d("_gps", "ok");
                }
            });

        }
    }

    /**
     * Same routing as device_dialog's OK, for a device chosen without a dialog: special screens,
     * the time-range dialog or a direct report; "special" also opens the operation screen.
     */
    private void single_device(final Device dev, String report_type) {

        SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
        if (report_type.equals("special")) {
            Intent i = new Intent(Activity_Main.this, Operation_fragment.class);
            i.putExtra("serial", dev.getDevserial());
            i.putExtra("name", dev.getDevname());
            i.putExtra("number", dev.getDevnumber());
            i.putExtra("TypeName", dev.getDevTypeName());
            i.putExtra("TypeId", dev.getDevTypeId());
            i.putExtra(Device.DEV_TYPE, dev.getDevType());
            startActivity(i);
            overridePendingTransition(R.anim.in_left, R.anim.out_right);
        } else if (report_type.equals("special1")) {
            Intent i = new Intent(Activity_Main.this, Operation_fragment.class);
            i.putExtra("serial", dev.getDevserial());
            i.putExtra("name", dev.getDevname());
            i.putExtra("number", dev.getDevnumber());
            i.putExtra("TypeName", dev.getDevTypeName());
            i.putExtra("TypeId", dev.getDevTypeId());
            i.putExtra(Device.DEV_TYPE, dev.getDevType());
            startActivity(i);
            overridePendingTransition(R.anim.in_left, R.anim.out_right);
        } else if (report_type.equals("special2")) {
            Intent i = new Intent(Activity_Main.this, Report_fragment.class);
            i.putExtra("serial", dev.getDevserial());
            i.putExtra("name", dev.getDevname());
            i.putExtra("number", dev.getDevnumber());
            i.putExtra("TypeName", dev.getDevTypeName());
            i.putExtra("TypeId", dev.getDevTypeId());
            i.putExtra(Device.DEV_TYPE, dev.getDevType());
            startActivity(i);
            overridePendingTransition(R.anim.in_left, R.anim.out_right);
        } else if (report_type.equals("trafik")
                || report_type.equals("speed")) {
            show_time_dialog(dev.getDevserial(), dev.getDevname());
        } else {
            // lastinfo alone arms online tracking, as in device_dialog.
            if (report_type == "lastinfo") {
                last_report = "lastinfo";
                last_serial = dev.getDevserial();
                last_name = dev.getDevname();
                ll_online.setVisibility(View.VISIBLE);
            }
            new send_Report()
                    .execute(Variable.URL_Report + "nUserId="
                            + settings.getString("nUserId", "0") + "&deviceSerial="
                            + dev.getDevserial() + "&reportType="
                            + report_type + "&isManager=true&username="
                            + Uri.encode(user) + "&password=" + Uri.encode(pass) + "&imei=" + imei, dev.getDevname());

        }

    }

    /**
     * Time-range dialog for track logs: dates show in the Iranian calendar, the end as today and
     * the start as 24 hours ago, and both times show the time of day from 24 hours ago. OK
     * converts both ends to Gregorian epoch seconds and requests URL_Tracklog for the range.
     * Ranges over 86500 s check free heap first; ranges over 259500 s or below zero are refused.
     */
    private void show_time_dialog(final String serial, final String deviceName) {
        sdfy = new SimpleDateFormat("yyyyy");
        sdfm = new SimpleDateFormat("MM");
        sdfd = new SimpleDateFormat("dd");
        sdftime = new SimpleDateFormat("HH:mm");
        Time now = new Time(Time.getCurrentTimezone());

        now.setToNow();
        // Time months are 0-based, so 1 is added before converting.
        jalalc.setGregorianDate(now.year, now.month + 1, now.monthDay);
        final Dialog ch_dl = new Dialog(Activity_Main.this);
        ch_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.date_time_dialog, null);
        Set_font.setkoodakFont(Activity_Main.this, view);
        final TextView date_s = (TextView) view.findViewById(R.id.et_date_s);
        final TextView date_e = (TextView) view.findViewById(R.id.et_date_e);
        final TextView hour_s = (TextView) view.findViewById(R.id.et_time_s);
        final TextView hour_e = (TextView) view.findViewById(R.id.et_time_e);
        date_e.setText(change_dateformat(jalalc.getIranianDate()));
        // now moves back 24 hours; the start date and both time fields come from it.
        now.set(System.currentTimeMillis() - (24 * 60 * 60 * 1000));
        jalalc.setGregorianDate(now.year, now.month + 1, now.monthDay);
        String hour = String.valueOf(now.hour);
        String minute = String.valueOf(now.minute);

        date_s.setText(change_dateformat(jalalc.getIranianDate()));
        // Zero-pads hour and minute, so 9 and 5 give "09:05" and 14 and 7 give "14:07".
        if (now.hour < 10)
            hour = "0" + String.valueOf(now.hour);
        if (now.minute < 10)
            minute = "0" + String.valueOf(now.minute);
        hour_s.setText(hour + ":" + minute);
        hour_e.setText(hour + ":" + minute);
        ch_dl.setContentView(view);
        ch_dl.setCancelable(false);
        ch_dl.show();
        Button bt_ok = (Button) view.findViewById(R.id.bt_ok);
        bt_ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                String[] rep_dates = date_s.getText().toString().split("/");
                String[] rep_times = hour_s.getText().toString().split(":");
                String[] repe_dates = date_e.getText().toString().split("/");
                String[] repe_times = hour_e.getText().toString().split(":");

                // Requires a four-digit year and non-empty month, day, hour and minute on both
                // sides.
                if (rep_dates[0].length() != 4 || repe_dates[0].length() != 4
                        || rep_dates[1].length() == 0
                        || repe_dates[1].length() == 0
                        || rep_dates[2].length() == 0
                        || repe_dates[2].length() == 0
                        || rep_times[0].length() == 0
                        || rep_times[1].length() == 0
                        || repe_times[0].length() == 0
                        || repe_times[1].length() == 0) {
                    Custom_toast.CustomAlert(Activity_Main.this,
                            getLayoutInflater(),
                            getString(R.string.correct_time)).show();
                } else {
                    try {
                        // Iranian date to a Gregorian "y/m/d" string, then a local Time at second
                        // 0 with the month made 0-based.
                        jalalc.setIranianDate(
                                Integer.parseInt(rep_dates[0]),
                                Integer.parseInt(rep_dates[1]),
                                Integer.parseInt(rep_dates[2]));
                        String[] gr_dateS = jalalc.getGregorianDate().split(
                                "/");
                        Time time = new Time();
                        time.set(0, Integer.parseInt(rep_times[1]),
                                Integer.parseInt(rep_times[0]),
                                Integer.parseInt(gr_dateS[2]),
                                Integer.parseInt(gr_dateS[1]) - 1,
                                Integer.parseInt(gr_dateS[0]));

                        long start_mili, end_mili;
                        // toMillis(true) / 1000 gives epoch seconds, the unit the URL uses.
                        start_mili = time.toMillis(true) / 1000;

                        jalalc.setIranianDate(Integer.parseInt(repe_dates[0]),
                                Integer.parseInt(repe_dates[1]),
                                Integer.parseInt(repe_dates[2]));
                        gr_dateS = jalalc.getGregorianDate().split(
                                "/");
                        time.set(0, Integer.parseInt(repe_times[1]),
                                Integer.parseInt(repe_times[0]),
                                Integer.parseInt(gr_dateS[2]),
                                Integer.parseInt(gr_dateS[1]) - 1,
                                Integer.parseInt(gr_dateS[0]));
                        end_mili = time.toMillis(true) / 1000;
                        final long durs = end_mili - start_mili;
                        // A two-day range is 172800 s, above 86500 (24 hours plus 100 s), so the
                        // heap check runs; a range of exactly one day, 86400 s, skips it.
                        if (durs > 24 * 60 * 60 + 100) {
                            final Runtime runtime = Runtime.getRuntime();
                            // Used heap is total minus free; available is max heap minus used, all
                            // in MB.
                            final long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
                            final long maxHeapSizeInMB = runtime.maxMemory() / 1048576L;
                            final long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;
                            Log.d("mems", runtime.totalMemory() + " "
                                    + usedMemInMB + "  " + maxHeapSizeInMB
                                    + " " + availHeapSizeInMB);
                            // Under 50 MB available a warning offers change date, which only
                            // closes it, or go, which runs the same range checks and request.
                            if (availHeapSizeInMB < 50) {
                                final Dialog ex_dl = new Dialog(Activity_Main.this);
                                ex_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View layout = inflater
                                        .inflate(R.layout.yes_no_dialog, null);
                                Set_font.setkoodakFont(Activity_Main.this, layout);
                                ex_dl.setContentView(layout);
                                TextView alerttxt = (TextView) layout
                                        .findViewById(R.id.textView1);
                                alerttxt.setText(R.string.warning2);

                                TextView message = (TextView) layout.findViewById(R.id.tv_body);
                                message.setText(R.string.lowmemory);
                                Button bt_ok = (Button) layout.findViewById(R.id.bt_ok);
                                bt_ok.setText(R.string.chage_date);
                                bt_ok.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        ex_dl.dismiss();
                                    }
                                });
                                Button bt_cancell = (Button) layout.findViewById(R.id.bt_cancell);
                                bt_cancell.setText(R.string.go);
                                bt_cancell.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        ex_dl.dismiss();
                                        // 259500 s is three days plus 300 s; longer ranges are
                                        // refused as too long.
                                        if (end_mili - start_mili > 259500L) {
                                            Custom_toast.CustomAlert(
                                                    Activity_Main.this,
                                                    getLayoutInflater(),
                                                    getString(R.string.too_long))
                                                    .show();
                                        } else if ((end_mili - start_mili) < 0) {
                                            Custom_toast.CustomAlert(
                                                    Activity_Main.this,
                                                    getLayoutInflater(),
                                                    getString(R.string.correct_time))
                                                    .show();
                                        } else {
                                            ch_dl.dismiss();
                                            SharedPreferences settings = getSharedPreferences(
                                                    "prefs", MODE_PRIVATE);
                                            new send_Report()
                                                    .execute(Variable.URL_Tracklog
                                                                    + "userId="
                                                                    + settings.getString(
                                                                    "nUserId", "0")
                                                                    + "&deviceSerial=" + serial
                                                                    + "&startDate="
                                                                    + start_mili
                                                                    + "&endDate="
                                                                    + end_mili
                                                                    + "&isManager=true&username=" + Uri.encode(user)
                                                                    + "&password=" + Uri.encode(pass) + "&imei=" + imei,
                                                            deviceName);

                                        }
                                    }
                                });

                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                lp.copyFrom(ex_dl.getWindow()
                                        .getAttributes());
                                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                ex_dl.show();
                                ex_dl.getWindow().setAttributes(lp);
                                ex_dl.getWindow().setGravity(Gravity.CENTER);
                                // the report goes out only if the user picks "go"
                                return;
                            }
                        }
                        // A range from 10:00 to 09:00 on the same day gives −3600 s and the
                        // correct_time notice; exactly three days, 259200 s, is accepted.
                        if (durs > 259500L) {
                            Custom_toast.CustomAlert(Activity_Main.this,
                                    getLayoutInflater(),
                                    getString(R.string.too_long)).show();
                        } else if (durs < 0) {
                            Custom_toast.CustomAlert(Activity_Main.this,
                                    getLayoutInflater(),
                                    getString(R.string.correct_time)).show();
                        } else {
                            ch_dl.dismiss();
                            SharedPreferences settings = getSharedPreferences(
                                    "prefs", MODE_PRIVATE);
                            new send_Report()
                                    .execute(Variable.URL_Tracklog
                                                    + "userId="
                                                    + settings.getString(
                                                    "nUserId", "0")
                                                    + "&deviceSerial=" + serial
                                                    + "&startDate="
                                                    + start_mili
                                                    + "&endDate="
                                                    + end_mili
                                                    + "&isManager=true&username=" + Uri.encode(user)
                                                    + "&password=" + Uri.encode(pass) + "&imei=" + imei,
                                            deviceName);

                        }

                    } catch (Exception e) {
                        // Non-numeric fields or a failed calendar conversion show correct_time.
                        Custom_toast.CustomAlert(
                                Activity_Main.this,
                                getLayoutInflater(),
                                getString(R.string.correct_time)).show();
                    }
                }

            }
        });

        Button bt_cancel = (Button) view.findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ch_dl.dismiss();
            }
        });

        final PersianCalendar now2 = new PersianCalendar();
        date_s.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String[] sstart = date_s.getText().toString().split("/");
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                // The picker's month is 0-based, so it is passed in −1 and shown
                                // +1; month and day are zero-padded to two digits.
                                date_s.setText(year + "/" + String.format("%02d", monthOfYear + 1) + "/" + String.format("%02d", dayOfMonth));
                            }
                        },
                        Integer.parseInt(sstart[0]),
                        Integer.parseInt(sstart[1]) - 1,
                        Integer.parseInt(sstart[2])
                );
                datePickerDialog.show(getFragmentManager(), "Datepickerdialog");


            }
        });
        date_e.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String[] sstart = date_e.getText().toString().split("/");
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                date_e.setText(year + "/" + String.format("%02d", monthOfYear + 1) + "/" + String.format("%02d", dayOfMonth));
                            }
                        },
                        Integer.parseInt(sstart[0]),
                        Integer.parseInt(sstart[1]) - 1,
                        Integer.parseInt(sstart[2])
                );
                datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
            }

        });

        hour_s.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String[] sstart = hour_s.getText().toString().split(":");
                // 24-hour picker seeded from the field's current text.
                TimePickerDialog timePicker = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                                                                               @Override
                                                                               public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                                                                                   hour_s.setText(String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute));
                                                                               }
                                                                           }, Integer.parseInt(sstart[0]), Integer.parseInt(sstart[1]), true
                );
                timePicker.show(getFragmentManager(), "timePicker");
            }
        });
        hour_e.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String[] sstart = hour_e.getText().toString().split(":");
                TimePickerDialog timePicker = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                                                                               @Override
                                                                               public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                                                                                   hour_e.setText(String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute));
                                                                               }
                                                                           }, Integer.parseInt(sstart[0]), Integer.parseInt(sstart[1]), true
                );
                timePicker.show(getFragmentManager(), "timePicker");

            }
        });

    }

    /**
     * Shows log rows in a non-cancelable list dialog closed by OK, or a no-messages notice when
     * the list is empty.
     */
    private void show_log(ArrayList<Log_class> logs) {
        if (logs.size() > 0) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.device_msg_list, null);
            Set_font.setkoodakFont(Activity_Main.this, view);
            Button bt_ok = (Button) view.findViewById(R.id.bt_ok);
            RecyclerView my_recycler_view = (RecyclerView) view.findViewById(R.id.my_recycler_view);
            my_recycler_view.addItemDecoration(new List_decorator(getResources()));
            my_recycler_view.setLayoutManager(new LinearLayoutManager(this));
            my_recycler_view.setAdapter(new List_msg_adapt(logs, getApplicationContext()));
            final Dialog ch_dl = new Dialog(Activity_Main.this);
            ch_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ch_dl.setContentView(view);
            ch_dl.setCancelable(false);
            ch_dl.show();
            bt_ok.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ch_dl.dismiss();
                }
            });
        } else {
            Custom_toast.showCustomAlert(this, getLayoutInflater(), getString(R.string.no_msg));
        }
    }

    /**
     * Zero-pads month and day of a y/m/d string, so y/3/7 becomes y/03/07; the year is left as is.
     */
    private String change_dateformat(String date) {
        String[] k = date.split("/");
        String y = k[0];
        String m = k[1];
        String d = k[2];
        if (Integer.valueOf(d) < 10)
            d = "0" + d;
        if (Integer.valueOf(m) < 10)
            m = "0" + m;
        return y + "/" + m + "/" + d;
    }

    /**
     * Same for a date plus an h:m:s time, joined by a space; 5:4:9 becomes 05:04:09.
     */
    private String change_dateformat(String date, String time) {
        String[] k = date.split("/");
        String y = k[0];
        String m = k[1];
        String d = k[2];
        if (Integer.valueOf(d) < 10)
            d = "0" + d;
        if (Integer.valueOf(m) < 10)
            m = "0" + m;
        String time_f = y + "/" + m + "/" + d;
        String[] s = time.split(":");
        String h = s[0];
        String mm = s[1];
        String ss = s[2];
        if (Integer.valueOf(h) < 10)
            h = "0" + h;
        if (Integer.valueOf(mm) < 10)
            mm = "0" + mm;
        if (Integer.valueOf(ss) < 10)
            ss = "0" + ss;

        String time_t = h + ":" + mm + ":" + ss;
        return time_f + " " + time_t;
    }

    /**
     * Zero-pads each part of h:m:s.
     */
    private String change_timeformat(String time) {
        String[] s = time.split(":");
        String h = s[0];
        String mm = s[1];
        String ss = s[2];
        if (Integer.valueOf(h) < 10)
            h = "0" + h;
        if (Integer.valueOf(mm) < 10)
            mm = "0" + mm;
        if (Integer.valueOf(ss) < 10)
            ss = "0" + ss;

        String time_t = h + ":" + mm + ":" + ss;
        return time_t;
    }

    /**
     * Builds a marker's multi-line title from the point's JSON and coordinates, then adds the
     * marker to the map and centers on its point. Track logs show speed and a reformatted time and
     * date; lastinfo adds altitude, battery and SIM charge; other reports show speed and time. A
     * JSON field that can't be read leaves the marker off the map.
     */
    private void markerInfo(String singlepoint, String lastdeviceSerial, ArrayList<GeoPoint> wpts,
                            ArrayList<JSONObject> jss, int location, Marker addpoint, boolean log, boolean type, String deviceName) {
        try {
            String d = "";

            // singlepoint has the form "y/m/d h:m:s"; for non-log reports the literal "null"
            // leaves the time blank.
            if (!singlepoint.equals("null"))
                if (!log) {
                    String[] time = singlepoint.split(" ");
                    d = change_dateformat(time[0], time[1]);

                }
            // Track-log dates and times are padded separately and shown time first.
            if (log) {
                String[] time = singlepoint.split(" ");
                String d2 = time[0], t2 = time[1];
                d2 = change_dateformat(d2);
                t2 = change_timeformat(t2);
                addpoint.setTitle(getString(R.string.devicename) + "= " + deviceName + "\n"
                        + getString(R.string.latitude) + "=" + String.format("%.6f", wpts.get(location).getLatitude())
                        + "\n" + getString(R.string.longitude) + "=" + String.format("%.6f", wpts.get(location).getLongitude())
                        + "\n" + getString(R.string.speed) + "=" + (jss.get(location).getInt("speed"))
                        + getString(R.string.speedparam) + "\n"
                        + getString(R.string.time) + "=" + t2 + " " + d2);
            } else if (type) {
                addpoint.setTitle(getString(R.string.devicename) + "= " + deviceName + "\n"
                        +
                        getString(R.string.latitude) + "="
                        + String.format("%.6f", wpts.get(location).getLatitude())
                        + "\n" + getString(R.string.longitude) + "="
                        + String.format("%.6f", wpts.get(location).getLongitude())
                        + "\n" + getString(R.string.speed) + "="
                        + (jss.get(location).getInt("speed"))
                        + getString(R.string.speedparam) + "\n"
                        + getString(R.string.altitude) + "="
                        + (jss.get(location).getInt("altitude"))
                        + getString(R.string.meter)
                        + "\n" + getString(R.string.batterycharge) + "="
                        + (jss.get(location).getInt("batterycharge"))
                        + " %\n" + getString(R.string.simcharge) + "=" + (jss.get(location).getInt("simcardcharge"))
                        + getString(R.string.rial) + " " + "\n"
                        + getString(R.string.time) + "=  " + d);
            } else {
                addpoint.setTitle(getString(R.string.devicename) + "= " + deviceName + "\n" +
                        getString(R.string.latitude) + "="
                        + String.format("%.6f", wpts.get(location).getLatitude())
                        + "\n" + getString(R.string.longitude) + "="
                        + String.format("%.6f", wpts.get(location).getLongitude())
                        + "\n" + getString(R.string.speed) + "="
                        + (jss.get(location).getInt("speed"))
                        + getString(R.string.speedparam) + "\n"
                        + getString(R.string.time) + "=  " + d);

            }
            // The only place route markers join the overlays; centering on each point leaves the
            // map on the last one handled.
            mapView.getOverlays().add(addpoint);
            mMapController.setCenter(wpts.get(location));
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Sends one SMS command and follows it: shows a progress dialog, registers one-shot receivers
     * for the sent and delivered reports under actions made unique by a random id, and passes that
     * id to add_log and the delivery update so the database row can be matched. Delivery of
     * owner-number, area or distance commands closes the progress dialog; failures show a toast
     * and close it too.
     */
    @SuppressWarnings("deprecation")
    public void sendSMS(String phoneNumber, String message, String type, int eventType, int logType, String deviceSerial, String pass) {
        Dialog = Custom_progress
                .showCustomprogress(
                        this,
                        getLayoutInflater(),
                        getString(R.string.progress_message) + " "
                                + type);
        Dialog.show();
        // The random value is written into the action names and the log id as its decimal text.
        final double unique_id = Math.random();
        if (toast != null)
            toast.cancel();
        Log.d("osm number", phoneNumber);
        // The actions carry unique_id, so each send's reports reach only its own receivers.
        String SENT = "SMS_SENT_DEVICE" + unique_id;
        String DELIVERED = "SMS_DELIVERED_DEVICE" + unique_id;
        SmsManager sms = SmsManager.getDefault();
        // Each PendingIntent wraps an action containing unique_id, so broadcasts of one send match
        // only that send's receivers.
        PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0,
                new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(getApplicationContext(),
                0, new Intent(DELIVERED), 0);

        // ---when the SMS has been sent---
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {

                // Sent report: success logs sent_ok and leaves the dialog for the delivery report;
                // every other result code logs send_err and closes the dialog.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        if (toast != null)
                            toast.cancel();
                        add_log(phoneNumber, eventType, logType, type, deviceSerial, "sent_ok", String
                                .valueOf(unique_id));
                        break;
                    default:
                        if (toast != null)
                            toast.cancel();
                        toast = Custom_toast
                                .CustomAlert(
                                        getApplicationContext(),
                                        (LayoutInflater) getApplicationContext()
                                                .getSystemService(
                                                        Context.LAYOUT_INFLATER_SERVICE),
                                        getString(R.string.err_send_sms));
                        add_log(phoneNumber, eventType, logType, type, deviceSerial, "send_err", String
                                .valueOf(unique_id));
                        toast.show();
                        Dialog.dismiss();
                        break;
                }
                // Each receiver removes itself after its first report.
                unregisterReceiver(this);
            }
        }, new IntentFilter(SENT));

        // ---when the SMS has been delivered---
        registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Delivery report: RESULT_OK marks the row deliver_ok, RESULT_CANCELED marks it
                // deliver_err; other codes only unregister.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        if (toast != null)
                            toast.cancel();
                        toast = Custom_toast
                                .CustomAlert(
                                        getApplicationContext(),
                                        (LayoutInflater) getApplicationContext()
                                                .getSystemService(
                                                        Context.LAYOUT_INFLATER_SERVICE),
                                        getString(R.string.deliver_successfull));
                        toast.show();
                        try {
                            db.update_deliver(String.valueOf(unique_id), "deliver_ok");
                            Log.d("_reg", "in delivery");
                            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // For owner-number messages the delivered number is remembered unless
                            // another owner-number delivery came within the last 10 seconds,
                            // judged by the "time" pref; the current time is stored either way.
                            if (type.equals(getString(R.string.send_owner_number))) {
                                Log.d("_reg", "in delivery send number");

                                // if sendnumber set number to pref
                                SharedPreferences preferences = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);

                                Long timeInMillis = System.currentTimeMillis();
                                String timer = preferences.getString("time", "");
                                if (!timer.equals("") && timeInMillis - Long.valueOf(timer) <= 10000) {
                                    Dialog.dismiss();
                                } else {
                                    // Removing "*pass*M*O*" and every '#' from "*pass*M*O*N#1#"
                                    // leaves N followed by the flag digit; device_dialog compares
                                    // the first 11 characters of this value.
                                    editor.putString("OldSmsNumber", message.replace("*" + pass + "*M*O*", "").replace("#", ""));
                                    editor.commit();
                                    Dialog.dismiss();
                                }
                                SharedPreferences.Editor editor1 = preferences.edit();
                                editor1.putString("time", String.valueOf(timeInMillis));
                                editor1.commit();
                            }
                            if (type.equals(getString(R.string.active_reagon))) {
                                Log.d("_reg", "in delivery activate");

                                Dialog.dismiss();
                            } else if (type.equals(getString(R.string.deactive_reagon))) {
                                Log.d("_reg", "in delivery deactivate");

                                Dialog.dismiss();
                            } else if (type.equals(getString(R.string.set_reagon))) {
                                Dialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        if (toast != null)
                            toast.cancel();
                        toast = Custom_toast
                                .CustomAlert(
                                        getApplicationContext(),
                                        (LayoutInflater) getApplicationContext()
                                                .getSystemService(
                                                        Context.LAYOUT_INFLATER_SERVICE),
                                        getString(R.string.err_deliver_sms));
                        db.update_deliver(String.valueOf(unique_id), "deliver_err");
                        toast.show();
                        Dialog.dismiss();
                        break;
                }
                unregisterReceiver(this);
            }
        }, new IntentFilter(DELIVERED));
        // Both receivers are registered before the send starts.
        sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
    }

    /**
     * Stores one SMS log row with user id, the current time twice, serial, result and unique id,
     * then uploads logs if a connection exists.
     */
    private void add_log(String number, int eventType, int logType, String msgType, String deviceSerial, String result_to_save, String id) {
        SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
        db.add_log(msgType, logType, eventType, number, settings.getString("nUserId", "0"), System.currentTimeMillis(), System.currentTimeMillis(), deviceSerial, result_to_save, id);
        if (DetectConnection.checkInternetConnection(Activity_Main.this))
            Send_log.send_log_to_server();
    }


    /**
     * Reverses the four bytes of an int, so 0x12345678 becomes 0x78563412.
     */
    public static int swap(int value) {
        int b1 = (value >> 0) & 0xff;
        int b2 = (value >> 8) & 0xff;
        int b3 = (value >> 16) & 0xff;
        int b4 = (value >> 24) & 0xff;

        // Each byte was masked with 0xff first, so sign bits from the shifts can't leak into other
        // bytes.
        return b1 << 24 | b2 << 16 | b3 << 8 | b4 << 0;
    }

    /**
     * Reverses all eight bytes of a long, so 0x0102030405060708L becomes 0x0807060504030201L.
     */
    public static long swap(long value) {
        long b1 = (value >> 0) & 0xff;
        long b2 = (value >> 8) & 0xff;
        long b3 = (value >> 16) & 0xff;
        long b4 = (value >> 24) & 0xff;
        long b5 = (value >> 32) & 0xff;
        long b6 = (value >> 40) & 0xff;
        long b7 = (value >> 48) & 0xff;
        long b8 = (value >> 56) & 0xff;

        return b1 << 56 | b2 << 48 | b3 << 40 | b4 << 32
                | b5 << 24 | b6 << 16 | b7 << 8 | b8 << 0;
    }

    /**
     * Logs in with the saved credentials on a background thread and, for a user id above 0, saves
     * the manager's devices as parallel comma lists of serial, name, phone, type name, type id and
     * device type for get_devices. Any exception, including no network, leaves the saved lists
     * unchanged.
     */
    private void RefreshDevices() {


        new Thread(new Runnable() {
            public void run() {
                try {
                    Log.d("_REFRESH", "REFRESH");
                    String url = Variable.URL_LOGIN + "username=" +
                            Uri.encode(new Pref(Activity_Main.this).get_pref("user"))
                            + "&password=" + Uri.encode(new Pref(Activity_Main.this).get_pref("pass")) + "&imei="
                            + new Pref(Activity_Main.this).get_pref("imei");
                    Log.d("_REFRESH", Variable.URL_LOGIN + "username=" +
                            new Pref(Activity_Main.this).get_pref("user") + "&imei="
                            + new Pref(Activity_Main.this).get_pref("imei"));
                    String dev_list = new Get_class().get_connection(url, null);
                    // Strips the same XML wrapper as the report requests, leaving the JSON object.
                    dev_list = dev_list
                            .replace(
                                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><string xmlns=\"http://tracker-host.example/\">",
                                    "").replace("</string>", "");
                    Log.d("_REFRESH", dev_list);
                    JSONObject js = new JSONObject(dev_list);
                    // A user id of 0 or less saves nothing.
                    int a = Integer.parseInt(js.getString("userid"));
                    if (a > 0) {
                        JSONArray json_array = new JSONArray(js.getString("manageruserdevices"));

                        // Device fields are stored as comma separated lists
                        String serials = "", phones = "", names = "", tn = "", ti = "", devType = "" + Device.TYPE_NORMAL;
                        for (int i = 0; i < json_array.length(); i++) {
                            // "null" array entries are skipped.
                            if (!json_array.getString(i).equals("null")) {
                                JSONObject temp = json_array.getJSONObject(i);
                                // The first device starts each list and later ones add a comma, so
                                // two devices give "s1,s2" and "n1,n2" with matching indexes.
                                if (i == 0) {
                                    serials += temp.getString("serial");
                                    names += temp.getString("name");
                                    phones += temp.getString("phonenumber");
                                    tn += temp.getString("typename");
                                    ti += temp.getString("typeid");
                                    // devType starts as TYPE_NORMAL for the first device and is
                                    // replaced if it has its own; later devices without one add
                                    // TYPE_NORMAL, keeping one entry per device.
                                    if (temp.has("devType"))
                                        devType = temp.getString("devType");
                                } else {
                                    serials += ("," + temp.getString("serial"));
                                    names += ("," + temp.getString("name"));
                                    phones += ("," + temp.getString("phonenumber"));
                                    tn += ("," + temp.getString("typename"));
                                    ti += ("," + temp.getString("typeid"));
                                    if (temp.has("devType"))
                                        devType += ("," + temp.getString("devType"));
                                    else
                                        devType += ("," + Device.TYPE_NORMAL);

                                }

                            }
                        }
                        Log.d("_REFRESH", serials + "   " + phones);

                        SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // The role is always saved as NORMAL_USER here.
                        editor.putString(ADMIN_TYPE, NORMAL_USER + "");
                        editor.putString("devices", serials);
                        editor.putString("devicesname", names);
                        editor.putString("devicesnum", phones);
                        editor.putString("TypeName", tn);
                        editor.putString("TypeId", ti);
                        editor.putString(Device.DEV_TYPE, devType);
                        // apply() updates the in-memory prefs at once and writes to disk in the
                        // background.
                        editor.apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


}
