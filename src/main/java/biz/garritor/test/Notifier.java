/*
 * Turns an incoming Firebase message into a high-priority notification that opens MainActivity
 * with the match and notification ids as extras. Both ids are checked by NotificationRules, and a
 * message repeating the last posted notification id is dropped. That id is kept in the
 * "notifications" preferences and written only after posting succeeds.
 */
package biz.garritor.test;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

final class Notifier {
    private Notifier() {}

    static void show(Context context, RemoteMessage message) {
        // Any Throwable is logged and swallowed, so the messaging callback never propagates a
        // failure.
        try {
            Map<String, String> data = message.getData();
            String matchId = NotificationRules.matchId(data);
            String notifId = NotificationRules.notifId(data);
            if (matchId == null || notifId == null) return;

            SharedPreferences prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
            // Only the most recent id is remembered, so only an immediate repeat is suppressed.
            if (NotificationRules.alreadyShown(prefs.getString("last_notif_id", null), notifId)) return;

            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not change its importance, so calling
            // this on every message is harmless.
            manager.createNotificationChannel(new NotificationChannel(
                    "match_alerts", "Match alerts", NotificationManager.IMPORTANCE_HIGH));

            RemoteMessage.Notification fcmNotification = message.getNotification();
            String title = fcmNotification == null ? null : fcmNotification.getTitle();
            String body = fcmNotification == null ? null : fcmNotification.getBody();
            // Title and body from the notification payload take priority, and the data fields fill
            // in whichever is missing.
            if (title == null) title = data.get("title");
            if (body == null) body = data.get("body");

            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("match_id", matchId);
            intent.putExtra("notif_id", notifId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code from notifId keeps pending intents for different ids apart.
            // FLAG_UPDATE_CURRENT refreshes the extras when a code is reused.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, notifId.hashCode(), intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(context, "match_alerts")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .build();
            // Posting again with the same tag and id replaces the earlier notification instead of
            // adding one.
            manager.notify(notifId, notifId.hashCode(), notification);
            // If anything above throws, the id is not saved, so a later delivery of the same id
            // can still post.
            prefs.edit().putString("last_notif_id", notifId).apply();
        } catch (Throwable t) {
            Log.w("Notifier", "notification post failed", t);
        }
    }
}
