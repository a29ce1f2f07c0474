/*
 * Receives Firebase push messages and device token updates for the passenger app.
 * onMessageReceived copies the message's data map into a Bundle, picks an id from the time of day
 * and passes everything to sendNotification. sendNotification always shows a short toast. It then
 * either posts a sticky PushNotificationEvent, when an EventBus subscriber for it is registered,
 * or builds a system notification that opens MainActivity. onNewToken stores a fresh token in
 * default shared preferences under the pushtoken resource key, where RegistrationIntentService
 * reads it back when it registers the installation.
 */
package com.peldafen.passenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.events.PushNotificationEvent;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class MyGcmListenerService extends FirebaseMessagingService
{

    private static final String TAG = "MyGcmListenerService";

    /**
     * Shows the title as a toast, then hands the message to EventBus subscribers
     * or, if there are none, shows it as a system notification.
     *
     * @param notificationId notification id.
     * @param title notification title.
     * @param message notification text.
     * @param data the message data.
     */
    private void sendNotification(int notificationId,String title,String message,Bundle data)
    {
        Log.e(TAG,"sendNotification: push binnen");
        // Toasts must be shown from the main thread, and Firebase delivers messages on a
        // background thread, so the toast is posted through BackgroundExecutor rather than shown
        // directly.
        BackgroundExecutor.executeOnMainThread(() -> {
            Toast.makeText(getApplicationContext(), title, Toast.LENGTH_SHORT).show();
        });

        // When a screen is listening, no system notification is built at all.
        // removeAllStickyEvents clears every sticky event type, not only earlier push events,
        // before the new one is posted sticky, so a subscriber that registers later still receives
        // the latest push.
        if(EventBus.getDefault().hasSubscriberForEvent(PushNotificationEvent.class)) {
            EventBus.getDefault().removeAllStickyEvents();
            EventBus.getDefault().postSticky(new PushNotificationEvent(data));
            Log.e(TAG,"sendNotification: eventbus");
        }else{
            Notification.Builder notificationBuilder = new Notification.Builder(this);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            PushNotificationEvent event = new PushNotificationEvent(data);
            Log.e(TAG,"sendNotification: bundle "+data.getString("message"));

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The event built from the same bundle travels as an extra so MainActivity can react
            // to the push after the user taps the notification.
            intent.putExtra("notification",event);

            // Request code 0 is shared by every push, so with FLAG_UPDATE_CURRENT a newer
            // notification's extras replace those of an older pending intent still on screen;
            // FLAG_ONE_SHOT lets the intent fire only once.
            PendingIntent pendingIntent =  PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // On API 24 and later the builder from above is replaced by one with lights, max
            // priority and the ride_status group; the default sound is set only in the older
            // branch.
            if(Build.VERSION.SDK_INT >= 24) {
                notificationBuilder = new Notification.Builder(getApplicationContext())
                        .setAutoCancel(true)
                        .setLights(Color.argb(255, 255, 0, 255), 500, 1500)
                        .setGroup("ride_status")
                        .setGroupSummary(true)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentText(message)
                        .setContentTitle(title)
                        .setContentIntent(pendingIntent);

                // From API 26 a notification needs a channel; creating the same channel and group
                // ids again on every push leaves an existing channel's user settings in place.
                if(Build.VERSION.SDK_INT >= 26) {
                    NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup("pushes", "pushes");

                    String NOTIFICATION_CHANNEL_ID = "push";
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Push notifications", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setGroup("pushes");

                    notificationManager.createNotificationChannelGroup(notificationChannelGroup);
                    notificationManager.createNotificationChannel(notificationChannel);

                    notificationBuilder.setChannelId(notificationChannel.getId());

                    notificationBuilder.setGroupSummary(true);
                }
            }else{
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
            }

            // Posting with an id that is already shown replaces that notification instead of
            // adding a second one.
            notificationManager.notify(notificationId, notificationBuilder.build());
            Log.e(TAG,"sendNotification: in balk gemaakt");
        }


    }

    /**
     * Stores the push token in the default shared preferences.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token)
    {
        // apply writes asynchronously; the key comes from the pushtoken string resource, the same
        // key RegistrationIntentService reads with its sentinel default.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString(getString(R.string.pushtoken), token)
                .apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        String from = message.getFrom();
        Map<String,String> data = message.getData();
        // String.valueOf turns a missing key into the literal text null, so a push without a title
        // or message still shows, reading null.
        String body = String.valueOf(data.get("message"));
        String title = String.valueOf(data.get("title"));
        // The id is the milliseconds since midnight, from 0 to 86,399,999. A push at 13:00:00.000
        // gets 46,800,000, and two pushes in the same millisecond share an id, so the second
        // replaces the first.
        int notificationId = DateTime.now().getMillisOfDay();

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + body);

        from.startsWith("/topics/");

        Bundle b = new Bundle();
        // Every data value is a String, so the bundle holds only strings and readers use
        // getString, as sendNotification does for message.
        for (Map.Entry<String,String> entry : data.entrySet()) {
            b.putString(entry.getKey(),entry.getValue());
        }

        sendNotification(notificationId,title,body,b);
    }

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);

        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(token);
    }
}
