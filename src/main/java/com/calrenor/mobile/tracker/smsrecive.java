/*
 * Handles incoming SMS from registered tracker devices. The receiver joins a message's parts and
 * matches the sender against numbers from DBadapter. It stores the text with the device serial and
 * a timestamp, then turns known reply texts into local "Message" broadcasts. Messages without
 * certain command markers also open a dialog activity through show_sms_dialog, which picks a map
 * dialog for bodies holding a map link.
 */
package com.calrenor.mobile.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrenor.mobile.logger.Error_log;

import java.util.ArrayList;

public class smsrecive extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
		{
			Bundle bundle = intent.getExtras();
			SmsMessage[] msgs = null;
			if (bundle != null)
			{
				try
				{
					DBadapter db = new DBadapter(context);
					ArrayList<String> contact_numbers = db.get_numbers();
					Object[] pdus = (Object[]) bundle.get("pdus");
					msgs = new SmsMessage[pdus.length];
					// The PDUs are the parts of one long SMS: their bodies are joined, and the
					// whole message is stored and matched once, at its last part.
					String _body = "";
					for (int i = 0; i < msgs.length; i++)
					{
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						String _from =  msgs[i].getOriginatingAddress();
						_body +=  msgs[i].getMessageBody();
						if (i < msgs.length - 1)
							continue;
						// Only messages from known device numbers (matched on the last 10 digits)
						if(_from.length() > 9)
						{
							// Only the last 10 characters of the sender are compared, so any
							// prefix before them does not affect the match; the length check above
							// guarantees at least 10 characters, so substring cannot fail.
							if (contact_numbers.contains(_from.substring(_from.length() - 10)))
							{
								// The serial lookup key differs from the list key: it is '0'
								// followed by those 10 characters, an 11-character string.
								String device_serial = db.get_serial('0' + _from.substring(_from.length() - 10));
								// Every matched message is stored before any broadcast or dialog,
								// so it is recorded even when no reply text is recognised.
								db.set_sms_in(_body, device_serial, _from, System.currentTimeMillis());
								// One intent is shared by all the checks below; if a body matches
								// more than one, later broadcasts also carry the extras put by
								// earlier ones.
								Intent broadcastIntent = new Intent("Message");

								// Exact-match replies broadcast only a short message, and only
								// this one also adds the serial.
								if (_body.equals("INVALID PASSWORD!"))
								{
									broadcastIntent.putExtra("message", "Invalid!");
									broadcastIntent.putExtra("deviceserial", device_serial);
									LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
								}
								if (_body.equals("INCORRECT MESSAGE!"))
								{
									broadcastIntent.putExtra("message", "Incorrect!");
									LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
								}
								if (_body.equals("IGNORING YOU!"))
								{
									broadcastIntent.putExtra("message", "Ignore!");
									LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
								}
								if (_body.contains("OWN_SUCCESS"))
								{
									broadcastIntent.putExtra("message", "sendNumberSuccssesfull!");
									broadcastIntent.putExtra("devicenumber",_from);
									broadcastIntent.putExtra("deviceserial",device_serial);
									// Removing the prefix leaves the state flag, e.g.
									// OWN_SUCCESS#1# gives 1# and type isactive; any other
									// remainder sends the broadcast without a type extra.
									String type = _body.replace("OWN_SUCCESS#","");
									if(type.equals("1#")){
										broadcastIntent.putExtra("type", "isactive");
									}else if(type.equals("0#")){
										broadcastIntent.putExtra("type", "isdeactive");
									}

									LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
								}
								// These three checks use contains, so the phrase may sit inside a
								// longer reply.
								if (_body.contains("GeoFence Activated by SMS Command"))
								{

									broadcastIntent.putExtra("message", "IsActiveReagonSuccssesfull!");
									broadcastIntent.putExtra("devicenumber",_from);
									broadcastIntent.putExtra("deviceserial",device_serial);
									LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
								}
								if (_body.contains("GeoFence Deactivated by SMS Command"))
								{

									broadcastIntent.putExtra("message", "IsDeactiveReagonSuccssesfull!");
									broadcastIntent.putExtra("devicenumber",_from);
									broadcastIntent.putExtra("deviceserial",device_serial);
									LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
								}
								if (_body.contains("GeoFence Distamce Set by SMS Command."))
								{

									broadcastIntent.putExtra("message", "IsSetDistanceSuccssesfull!");
									broadcastIntent.putExtra("devicenumber",_from);
									broadcastIntent.putExtra("deviceserial",device_serial);
									LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
								}



								// Replies carrying any of these four markers are stored but not
								// shown; every other matched body, including the status replies
								// above, opens a dialog.
								if(!(_body.contains("*F*1#") || _body.contains("*F*0#") || _body.contains("*M*O*") || _body.contains("*F*T*"))){
									show_sms_dialog(_from, _body, device_serial, context);
								}
							}
						}
					}
				}
				catch (Exception ex)
				{
					// An exception here drops the message.
					Error_log.InsertLog(ex, ex.getStackTrace(),"siphome.java-sms-reciver");
				}
			}
		}
	}

	private void show_sms_dialog(String from,String body,String serial,Context context)
	{
		Intent intent;
		// A body containing the map link opens the map dialog, otherwise the plain text dialog;
		// both get sender, body and serial.
		if (body.contains("http://maps.google.com"))
		{
			intent = new Intent(context, Dialog_map_activity.class);
		}
		else
		{
			intent = new Intent(context, Dialog_activity.class);
		}
		
		// A receiver's context is not an activity, so starting an activity from it requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("from", from);
		intent.putExtra("body", body);
		intent.putExtra("serial", serial);
		context.startActivity(intent);
	}
}
