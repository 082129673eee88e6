/*
 * Receives push broadcasts and handles two actions: registration intents record the push id and
 * send it to the server, and message intents pass their "msg" extra on for display. A message that
 * parses as JSON with type "comment" goes to ActivityStream. Other valid JSON with a type is
 * dropped. Text that is not JSON, or lacks a "type" field, raises a status-bar notification that
 * opens MainActivity, zeroes two stored update times and may play a sound. The database keeps the
 * id only after the server reports success.
 */
package kr.y2b.pentalk.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.act.MainActivity;
import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.communication.ICommunicationCallback;
import kr.y2b.pentalk.database.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

public class C2dmReceiver extends BroadcastReceiver {
	public static String registrationId = null;

	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {			
			// The message is kept in the static c2dm_msg field before it is shown, so that field
			// holds the last message received.
			c2dm_msg = intent.getStringExtra("msg");

			showAppNotification(context, c2dm_msg);
		}
	}

	public void handleRegistration(Context context, Intent intent) {	
		// An error or unregistration keeps the id from before; the reply stores this request's id.
		final String id = intent.getStringExtra("registration_id");

		if ((intent.getStringExtra("error") != null) || (intent.getStringExtra("unregistered") != null)) {

		} else if (id != null) {
			// The static field is set before the server replies, so it holds the new id even when
			// the post later fails.
			registrationId = id;
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("push_key", id);

				// The callback runs on the request's background thread, not on the receiver's
				// thread.
				CommunicationManager.getInstance().sendPostRequest(new ICommunicationCallback() {
					public void onResponseCommunication(String uri, boolean success, String message) {					
						if(success){
							DatabaseManager.getInstance().setC2DMRegistrationId(id);						
						}
					}
				}, "/users/set" , jsonObject.toString());				
				
			} catch (JSONException e) {			
				e.printStackTrace();
			}
		}
	}

	static String c2dm_msg = "";

	void showAppNotification(Context context, String message) {			
		try {
			JSONObject json = new JSONObject(message);
			// getString throws JSONException when "type" is missing, so such a message takes the
			// notification path below, as plain text does.
			String type = json.getString("type");					
			
			if(type != null){
				if(type.equals("comment")) {			
					ActivityStream.getInstance().add(context, message);
				}	
			}
		} catch (JSONException e) {	
			// The notification is built only here, when the message is not a JSON object with a
			// type field.
			CharSequence text = context.getResources().getString(R.string.new_pentalk);

			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.noti_icon, text, System.currentTimeMillis());
			Intent intent = new Intent(context, MainActivity.class);
			/*
			 * To disclose that it received push alarm, we send custom variable on every alarm.
			 */
			intent.putExtra("receivedPush", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

			notification.setLatestEventInfo(context, message, text, pendingIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// A fixed id of 1 makes each new notification replace the previous one instead of
			// stacking.
			nm.notify(1, notification);
			
			DatabaseManager.getInstance().setTalksUpdateTime(0);
			DatabaseManager.getInstance().setFriendsUpdateTime(0);

			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int audio_state = am.getRingerMode();
			boolean onAlarm = DatabaseManager.getInstance().isOnAlarm();
			boolean onSound = DatabaseManager.getInstance().isOnSound();
			
			// Sound plays only when the ringer is in normal mode and both the alarm and sound
			// settings are on.
			if(audio_state != AudioManager.RINGER_MODE_SILENT && audio_state != AudioManager.RINGER_MODE_VIBRATE && onAlarm && onSound){ 
					MediaPlayer mp = MediaPlayer.create(context, R.raw.alarm2);
					// The player releases itself once playback finishes; nothing else holds a
					// reference to it.
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer done) {
							done.release();
						}
					});
					mp.start();
			}						
		}
	}
}
