package com.calrenor.mobile.tracker;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calrenor.osmdroid.R;
import com.material.Custom_toast;
import com.model.Get_class;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class GoldTraxWidget extends AppWidgetProvider {

    /**
     * Kept on the instance so the report receivers registered in sendSMS2 can cancel the toast
     * that is showing before they show the next one.
     */
    Toast toast;

    /**
     * Builds a full RemoteViews for one widget, pushes it, then schedules a data refresh. Called
     * from onUpdate for each id, and by the configure activity after it saves.
     */
    static void updateAppWidget(final Context ctx, final AppWidgetManager appWidgetManager,
                                final int appWidgetId) {

        String[] lists = GoldTraxWidgetConfigureActivity.loadTitlePref(ctx, appWidgetId);
        Log.d("WIDGET", "--" + lists[0] + "---" + lists[1]);

        // An unconfigured widget reads all four values as "", so it returns here and the host
        // keeps its current layout. It stops only when both phone and password are under two
        // characters; one filled field is enough to continue.
        if (lists[0].length() < 2 && lists[1].length() < 2) {
            return;
        }

        RemoteViews views = new RemoteViews(ctx.getPackageName(),
                R.layout.gold_trax_widget);

        //current
        Intent intentM = new Intent(ctx, GoldTraxWidget.class);
        // All five button intents use appWidgetId as the request code, so their distinct actions
        // are what keep PendingIntent from treating them as one.
        intentM.setAction("Golgtrax.Manager.Current");
        intentM.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        intentM.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // onReceive reads this extra to choose the command, so the value must match a case in
        // updateOneAppWidget.
        intentM.putExtra("TODO", "CurrentPoint");
        PendingIntent pendingIntentCurrent = PendingIntent.getBroadcast(ctx, appWidgetId,
                intentM, PendingIntent.FLAG_UPDATE_CURRENT);

        //EN_PArk
        Intent intentPAREN = new Intent(ctx, GoldTraxWidget.class);
        intentPAREN.setAction("Golgtrax.Manager.ParkEN");
        intentPAREN.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentPAREN.putExtra("TODO", "ENParkFence");
        PendingIntent pendingIntentEN = PendingIntent.getBroadcast(ctx, appWidgetId,
                intentPAREN, PendingIntent.FLAG_UPDATE_CURRENT);

        //DE_Park
        Intent intentPARDE = new Intent(ctx, GoldTraxWidget.class);
        intentPARDE.setAction("Golgtrax.Manager.ParkDE");
        intentPARDE.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentPARDE.putExtra("TODO", "DEParkFence");
        PendingIntent pendingIntentDE = PendingIntent.getBroadcast(ctx, appWidgetId,
                intentPARDE, PendingIntent.FLAG_UPDATE_CURRENT);

        //  Update_API
        Intent intentUpdate = new Intent(ctx, GoldTraxWidget.class);
        intentUpdate.setAction("Golgtrax.Manager.Refresh");
        intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentUpdate.putExtra("TODO", "Refresh");
        PendingIntent pendingIntentUpdate = PendingIntent.getBroadcast(ctx, appWidgetId,
                intentUpdate, PendingIntent.FLAG_UPDATE_CURRENT);

        //Refresh_LAST_API
        Intent intentUpdateLast = new Intent(ctx, GoldTraxWidget.class);
        intentUpdateLast.setAction("Golgtrax.Manager.RefreshLast");
        intentUpdateLast.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentUpdateLast.putExtra("TODO", "RefreshLast");
        PendingIntent pendingIntentUpdateLast = PendingIntent.getBroadcast(ctx, appWidgetId,
                intentUpdateLast, PendingIntent.FLAG_UPDATE_CURRENT);


        views.setOnClickPendingIntent(R.id.imBtnOutPark, pendingIntentDE);
        views.setOnClickPendingIntent(R.id.imBtnGoPark, pendingIntentEN);
        views.setOnClickPendingIntent(R.id.imBtnCurrent, pendingIntentCurrent);
        views.setOnClickPendingIntent(R.id.btUpdate, pendingIntentUpdate);
        views.setOnClickPendingIntent(R.id.btlast, pendingIntentUpdateLast);

        // The Bluetooth icon shows the socket state only at this moment; updateOneAppWidget checks
        // it again on every button press.
        if (Activity_Main.mBluetoothSocket != null && Activity_Main.mBluetoothSocket.isConnected())
            views.setImageViewResource(R.id.imBlue,
                    R.drawable.bl_active_2);
        else
            views.setImageViewResource(R.id.imBlue,
                    R.drawable.bl_inactive_2);

        // Create an intent to launch the configuration activity
        Intent intent = new Intent(ctx, GoldTraxWidgetConfigureActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The settings button reopens the configure screen for this same widget id, so its stored
        // values can be edited.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, appWidgetId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Log.d("WIDGET", "Setting Serial to " + lists[2]);
        // The label is a fixed prefix followed by lists[2], the stored serial.
        views.setTextViewText(R.id.WtvSerial, "\u0633\u0631\u06cc\u0627\u0644 : " + lists[2]);
        views.setOnClickPendingIntent(R.id.imBtnSettings, pendingIntent);

        // The SMS button row is shown only when the stored flag is exactly "1"; "" or "0" hides
        // it.
        if (lists[3].equals("1"))
            views.setViewVisibility(R.id.ll_sms, View.VISIBLE);
        else views.setViewVisibility(R.id.ll_sms, View.GONE);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);


        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            Handler mhandler = new Handler();
            mhandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ctx.sendBroadcast(intentUpdate);
                }
            }, 5000);
        }
    }

    /**
     * Sends a device command by the first available route. With a connected Bluetooth socket the
     * text goes to BlueToothClass and number is not used. Otherwise the INAPPSMS setting chooses
     * between SmsManager and the system composer.
     */
    public void sendSMS(String number, String msg, Context context) {
        if (Activity_Main.mBluetoothSocket != null && Activity_Main.mBluetoothSocket.isConnected()) {
            Log.d("_blue", "sending bl " + msg);
            BlueToothClass blueToothClass = new BlueToothClass(context);
            blueToothClass.send_data(msg);
        } else {
            // If in-app sending throws, for example without SMS permission, it falls back to the
            // composer so the message can still be sent by hand.
            if (new Pref(context).get_pref(Settings.INAPPSMS).equals("1")) {
                try {
                    sendSMS2(number, msg, context);
                } catch (Exception e) {
                    double id = Math.random();
                    Uri smsUri = Uri.parse("smsto:" + number);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
                    intent.putExtra("sms_body", msg);
                    // The context here may belong to a receiver rather than an Activity, and
                    // starting an activity from a non-Activity context needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    DBadapter dBadapter = new DBadapter(context);
                    dBadapter.update_deliver(String.valueOf(id), "deliver_ok");
                }
            } else {
                double id = Math.random();
                Uri smsUri = Uri.parse("smsto:" + number);
                Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
                intent.putExtra("sms_body", msg);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

                DBadapter dBadapter = new DBadapter(context);
                dBadapter.update_deliver(String.valueOf(id), "deliver_ok");
            }
        }
    }

    /**
     * Sends through SmsManager and shows progress toasts: one at the start, then one each when the
     * sent report and the delivery report arrive.
     */
    public void sendSMS2(final String number, final String msg, final Context contx) {
        toast = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE), contx.getString(R.string.sending_sms));
        toast.show();

        Log.d("osm number", number);
        Log.d("osm msg", msg);

        // Unique actions, so each send's reports reach only its own receivers. These are
        // registered on the application context: a widget's receiver context may not register.
        double id = Math.random();
        String SENT = "SMS_SENT_DEVICE" + id;
        String DELIVERED = "SMS_DELIVERED_DEVICE" + id;
        SmsManager sms = SmsManager.getDefault();

        PendingIntent sentPI = PendingIntent.getBroadcast(contx, 0, new Intent(SENT), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(contx, 0,
                new Intent(DELIVERED), 0);

        // Each receiver unregisters itself after its first report, so it handles a single result
        // and does not stay registered.
        contx.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Any result other than RESULT_OK, such as a generic or radio-off failure, shows
                // the send-error toast.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        if (toast != null) toast.cancel();

                        toast = Custom_toast.CustomAlert(contx,
                                (LayoutInflater) contx
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                                contx.getString(R.string.send_successfull));
                        toast.show();
                        break;
                    default:
                        if (toast != null) toast.cancel();

                        toast = Custom_toast.CustomAlert(contx,
                                (LayoutInflater) contx
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                                contx.getString(R.string.err_send_sms));
                        toast.show();
                        break;
                }
                contx.getApplicationContext().unregisterReceiver(this);
            }
        }, new IntentFilter(SENT));

        // ---when the SMS has been delivered---
        contx.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Only RESULT_OK and RESULT_CANCELED show a toast; other codes show nothing, but
                // the receiver still unregisters.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        if (toast != null) toast.cancel();

                        toast = Custom_toast.CustomAlert(contx,
                                (LayoutInflater) contx
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                                contx.getString(R.string.deliver_successfull));
                        toast.show();
                        break;
                    case Activity.RESULT_CANCELED:
                        if (toast != null) toast.cancel();

                        toast = Custom_toast.CustomAlert(contx,
                                (LayoutInflater) contx
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                                contx.getString(R.string.err_deliver_sms));
                        toast.show();

                        break;
                }
                contx.getApplicationContext().unregisterReceiver(this);
            }
        }, new IntentFilter(DELIVERED));

        // Sending comes after both registrations, so a fast report cannot arrive before its
        // receiver exists.
        sms.sendTextMessage(number, null, msg, sentPI, deliveredPI);

    }

    /**
     * Fetches the latest report for this widget's serial and shows battery and SIM credit; with
     * showMap it also opens the map screen at the last position. The network work runs on a new
     * thread, and every widget change is posted back through handler to the thread that called
     * this method.
     */
    private void UpdateData(final Context context, final int appWidgetId,
                            final boolean showMap) {
        final RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.gold_trax_widget);
        final AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);

        // The in-progress icon is pushed at once, so the tap gives feedback before the request
        // finishes.
        views.setImageViewResource(R.id.btUpdate, R.drawable.ref_inprog);
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // Created on the calling thread, the main thread in onReceive, so that posts from the
        // worker run there.
        final Handler handler = new Handler();
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    // Login details come from the "prefs" file, not from the per-widget
                    // preferences; an empty default means no login is stored.
                    SharedPreferences prefs = context.getSharedPreferences(
                            "prefs", Context.MODE_PRIVATE);
                    final String user = prefs.getString("user", "");
                    final String pass = prefs.getString("pass", "");
                    final String imei = prefs.getString("imei", "");

                    // With no username or password it shows a toast, restores the normal refresh
                    // icon, opens Activity_Start_logo, and stops before any network call.
                    if (user.length() < 1 || pass.length() < 1) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Custom_toast.showCustomAlert(context,
                                        "\u0644\u0637\u0641\u0627 \u062f\u0631 \u0628\u0631\u0646\u0627\u0645\u0647 \u0627\u0635\u0644\u06cc \u0648\u0627\u0631\u062f \u0634\u0648\u06cc\u062f");
                                views.setImageViewResource(R.id.btUpdate,
                                        R.drawable.refresh_icon);
                                appWidgetManager.updateAppWidget(appWidgetId,
                                        views);
                                context.startActivity(new Intent(context,
                                        Activity_Start_logo.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        });
                        return;
                    }

                    // Set before the request so a successful push shows the normal icon; the catch
                    // blocks replace it with the red one.
                    views.setImageViewResource(R.id.btUpdate,
                            R.drawable.refresh_icon);

                    String[] lists = GoldTraxWidgetConfigureActivity
                            .loadTitlePref(context, appWidgetId);

                    String id = prefs.getString("nUserId", "0");
                    String serial = lists[2];

                    // Serial, username and password are URL-encoded because they may contain
                    // reserved characters; nUserId defaults to "0" when absent.
                    String url = Variable.URL_Report + "nUserId=" + id
                            + "&deviceSerial=" + Uri.encode(serial)
                            + "&reportType=" + "lastinfo" + "&isManager=true"
                            + "&username=" + Uri.encode(user) + "&password=" + Uri.encode(pass)
                            + "&imei=" + imei;

                    String result = new Get_class().get_connection(url, null);
                    Log.d("line", result);
                    // The JSON array arrives wrapped in an XML string element, and removing the
                    // opening and closing wrappers leaves text that JSONArray can parse. If the
                    // prefix differs, parsing throws and the catch turns the icon red.
                    result = result.replace(
                            "<?xml version=\"1.0\" encoding=\"utf-8\"?><string xmlns=\"http://tracker-host.example/\">",
                            "");
                    result = result.replace("</string>", "");

                    final JSONArray jsonArray = new JSONArray(result);

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Only the first array element is used; an empty array changes
                                // nothing.
                                if (jsonArray.length() > 0) {
                                    JSONObject jsonObject = jsonArray
                                            .getJSONObject(0);
                                    // Missing fields stay 0: for batterycharge 87 and no
                                    // simcardcharge, the widget shows "87%" and a credit of 0.
                                    int batterycharge = 0, simcardcharge = 0;

                                    if (jsonObject.has("batterycharge"))
                                        batterycharge = jsonObject
                                                .getInt("batterycharge");
                                    if (jsonObject.has("simcardcharge"))
                                        simcardcharge = jsonObject
                                                .getInt("simcardcharge");

                                    views.setTextViewText(R.id.tvBattery,
                                            "" + batterycharge + "%");
                                    views.setTextViewText(R.id.tvcharge, ""
                                            + simcardcharge + " \u0631\u06cc\u0627\u0644 ");
                                    appWidgetManager.updateAppWidget(
                                            appWidgetId, views);

                                    if (showMap) {
                                        if (jsonObject.has("latitude")
                                                && jsonObject.has("longitude")) {
                                            // The coordinates go through
                                            // Activity_Main.from_mercator first, and its two
                                            // results fill the q parameter in that order.
                                            double[] locate = Activity_Main
                                                    .from_mercator(
                                                            jsonObject
                                                                    .getDouble("latitude"),
                                                            jsonObject
                                                                    .getDouble("longitude"));
                                            // Locale.ENGLISH fixes the decimal point, so 35.689201
                                            // becomes "35.68920" whatever the device locale.
                                            String body = "http://maps.google.com/maps?q="
                                                    + String.format(Locale.ENGLISH, "%.5f", locate[0])
                                                    + ","
                                                    + String.format(Locale.ENGLISH, "%.5f", locate[1])
                                                    + "+(5000l)&iwloc=A&hl=en";
                                            Intent openBrowser = new Intent(
                                                    context,
                                                    Dialog_map_activity.class);
                                            openBrowser
                                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                            openBrowser.putExtra("from", lists[2]);
                                            // getDouble and getString throw when speed or
                                            // lastpointdate is missing; that skips the map and
                                            // turns the icon red through the catch below.
                                            openBrowser.putExtra("speed",
                                                    jsonObject.getDouble("speed"));
                                            openBrowser.putExtra("lastpointdate",
                                                    jsonObject.getString("lastpointdate"));

                                            openBrowser.putExtra("body", body);
                                            openBrowser.putExtra("serial", lists[2]);

                                            context.startActivity(openBrowser);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                views.setImageViewResource(R.id.btUpdate,
                                        R.drawable.refresh_icon_red);
                                e.printStackTrace();
                            }

                        }
                    });
                } catch (Exception e) {
                    // Errors from reading prefs, the request or parsing land here; the final post
                    // below pushes the red icon.
                    views.setImageViewResource(R.id.btUpdate,
                            R.drawable.refresh_icon_red);
                    e.printStackTrace();
                }

                // Posted after the result runnable on the same Handler, so it runs after it and
                // pushes whatever icon that runnable left, including the red one from its catch.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        appWidgetManager.updateAppWidget(appWidgetId, views);

                    }
                });
            }
        }).start();

    }

    /**
     * Handles a button press for one widget: it refreshes the Bluetooth icon, then either
     * refreshes data or sends a command. Refresh opens no map; RefreshLast passes showMap true.
     */
    private void updateOneAppWidget(int appWidgetId, String todo, Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.gold_trax_widget);
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);

        if (Activity_Main.mBluetoothSocket != null && Activity_Main.mBluetoothSocket.isConnected())
            views.setImageViewResource(R.id.imBlue,
                    R.drawable.bl_active_2);
        else
            views.setImageViewResource(R.id.imBlue,
                    R.drawable.bl_inactive_2);

        appWidgetManager.updateAppWidget(appWidgetId, views);

        if (todo.equals("Refresh") || todo.equals("RefreshLast")) {
            UpdateData(context, appWidgetId, todo.equals("RefreshLast"));
            return;
        }

        String msg = "", tel;
        String[] lists = GoldTraxWidgetConfigureActivity.loadTitlePref(context,
                appWidgetId);
        tel = lists[0];
        // Commands are built from the stored password lists[1] and sent to the stored phone
        // lists[0]. With password "1234", CurrentPoint gives "*1234*G*G#", DEParkFence gives
        // "*1234*A*F*D#" and ENParkFence gives "*1234*A*F*A#".
        switch (todo) {
            case "CurrentPoint":
                msg = "*" + lists[1] + "*G*G#";
                break;

            case "DEParkFence":
                msg = "*" + lists[1] + "*A*F*D#";
                break;

            case "ENParkFence":
                msg = "*" + lists[1] + "*A*F*A#";
                break;
        }

        sendSMS(tel, msg, context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        Log.d("WIDGET", "onUpdate");
        // Each id the host asks to update is laid out separately from its own stored settings.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive sends the standard widget broadcasts on to onUpdate, onDeleted and the
        // others; the custom button actions are handled below.
        super.onReceive(context, intent);

        int appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        String todo = "";
        if (intent.hasExtra("TODO")) {
            todo = intent.getStringExtra("TODO");
            Log.d("WIDGET", "HAS TO DO=" + todo);
        }

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && todo.length() > 1)
            updateOneAppWidget(appWidgetId, todo, context);
        else if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            UpdateData(context, appWidgetId, false);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes each deleted widget's four stored settings, so they do not outlive the widget.
        for (int appWidgetId : appWidgetIds) {
            GoldTraxWidgetConfigureActivity.deleteTitlePref(context, appWidgetId);
        }
    }
}
