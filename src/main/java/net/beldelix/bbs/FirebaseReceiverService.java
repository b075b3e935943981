/*
 * Handles incoming Firebase data messages while a user is logged in. Each one is saved as a
 * notification row through DataSQL. Unless the alerts list is already on top, it is also posted as
 * a system notification that opens AlertListHTML. It then broadcasts "net.beldelix.bbs.UpdateView"
 * so Home can refresh its unread badge. The preferences and database helper are static and created
 * on first use, so later messages reuse them.
 */
package net.beldelix.bbs;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import lib.DataSQL;

public class FirebaseReceiverService extends FirebaseMessagingService {

    private static boolean DEBUG_MODE = false;
    private static SharedPreferences profile;
    private static DataSQL data;

    /**
     * Store the incoming message as a notification and alert the user
     * @param message the received Firebase message
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        if (profile == null){
            profile = getSharedPreferences("Profile", Context.MODE_PRIVATE);
        }

        // No stored uid means nobody is logged in, so the message is dropped without being stored
        // or shown.
        String uid = profile.getString("uid", null);
        if (uid == null){
            return;
        }

        // Messages whose data payload is empty are ignored entirely, including the broadcast.
        if (message.getData().size() > 0) {

            String msg = null;
            String title = null;
            String idC = message.getCollapseKey();
            String messageType = message.getMessageType();

            title = message.getData().get("title");
            msg   = message.getData().get("message");

            if (data == null){
                data = new DataSQL(this, null, 1);
            }

            // Add Notification to Database
            data.addNotification(Integer.parseInt(idC), title, msg, null, 0, messageType);

            // get running activities
            boolean sendNotif = true;

            // Any failure in this block, such as an empty task list making get(0) throw, leaves
            // sendNotif true so the user is still alerted.
            try {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

                // The system notification is skipped only when the alerts list is the top
                // activity.
                if (".AlertListHTML".equalsIgnoreCase(taskInfo.get(0).topActivity.getShortClassName())){
                    sendNotif = false;
                }
            }
            catch(Exception e){
                sendNotif = true;
            }


            if (sendNotif) {

                Intent intent = new Intent(this, AlertListHTML.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // FLAG_ONE_SHOT lets the pending intent be used once. FLAG_ACTIVITY_CLEAR_TOP
                // reuses an AlertListHTML already in the task instead of stacking another.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_ONE_SHOT);
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // Posts to channel "cofb", the same id as the channel created below before notify
                // is called.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "cofb")
                        .setContentTitle(getText(R.string.new_alert))
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setVibrate(new long[]{1000, 1000})
                        .setContentIntent(contentIntent);

                builder.setSmallIcon(R.drawable.ic_stat_name);

                NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The id of the channel.
                String id = "cofb";
                // The user-visible name of the channel.
                CharSequence name = "cofb";
                // The user-visible description of the channel.
                String description = "COFB";
                int importance = NotificationManager.IMPORTANCE_MAX;
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                // Configure the notification channel.
                mChannel.setDescription(description);
                mChannel.enableLights(true);
                // Sets the notification light color for notifications posted to this
                // channel, if the device supports this feature.
                mChannel.setLightColor(Color.RED);
                mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                mChannel.enableVibration(true);
                mNotificationManager.createNotificationChannel(mChannel);

                // A notification posted with the same id as an earlier one replaces it, so
                // messages that share a collapse key show as a single entry.
                mNotificationManager.notify(Integer.parseInt(idC), builder.build());
            }

            // SEND UPDATE VIEW
            Intent intent = new Intent();
            intent.setAction("net.beldelix.bbs.UpdateView");
            sendBroadcast(intent);
        }
    }
}
