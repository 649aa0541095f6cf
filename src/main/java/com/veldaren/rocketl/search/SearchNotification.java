/*
 * Posts an ongoing, high-priority notification with an inline text-reply action that sends the
 * typed query to SearchNotifActivity. showNotification creates the channel on Android O and later,
 * builds the notification with createNotification and posts it under a fixed id. Because the id is
 * fixed, a repeated call replaces the existing notification instead of adding another. Nothing is
 * posted on API 23 or lower, or when the app's notifications are disabled.
 */
package com.veldaren.rocketl.search;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;

import com.myhomescreen.theme.R;

public class SearchNotification {

    /**
     * Key for the reply text; SearchNotifActivity reads the reply result with this same key.
     */
    public static final String NOTIF_ACTION_SEARCH = "notif_action_search";
    private static final String CHANNEL_ID = "com.myhomescreen.theme.Notification.SEARCH";

    Context context;

    public SearchNotification(Context context) {
        this.context = context;
    }

    public void showNotification() {
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && nm.areNotificationsEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android allows creating a channel that already exists, so this call is repeated
                // on every post.
                context.getSystemService(NotificationManager.class).createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, context.getString(R.string.notif_search_title), NotificationManager.IMPORTANCE_HIGH));
            }
            Notification notif = createNotification();
            nm.notify(122, notif);
        }

    }

    Notification createNotification() {
        // Build the search notification
        String replyLabel = context.getString(R.string.notif_action_search);
        RemoteInput remoteInput = new RemoteInput.Builder(NOTIF_ACTION_SEARCH)
                .setLabel(replyLabel)
                .build();

        android.support.v4.app.NotificationCompat.Action.Builder actionBuilder = new android.support.v4.app.NotificationCompat.Action.Builder(
                R.drawable.ic_search, replyLabel, getReplyPendingIntent())
                .addRemoteInput(remoteInput);

        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_search)
                .setShowWhen(false)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentTitle(context.getString(R.string.notif_search_title))
                .setContentText("Search the web without stopping what you're doing")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .addAction(actionBuilder.build());

        return builder.build();
    }

    private PendingIntent getReplyPendingIntent() {
        Intent intent = new Intent(context, SearchNotifActivity.class);
        // A fresh action on each call makes the intent distinct, so PendingIntent.getActivity does
        // not match an earlier one-shot intent that may already be spent.
        intent.setAction(String.valueOf(System.currentTimeMillis()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ONE_SHOT lets this intent fire only once, which is why the activity reposts the
        // notification after each search.
        return PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_ONE_SHOT);
    }

}
