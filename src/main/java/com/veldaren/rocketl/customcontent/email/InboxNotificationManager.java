/*
 * Posts the new-mail notification for an account. The constructor gets the system
 * NotificationManager and, on Android O and later, registers a high-importance email channel.
 * notifyNewMessages builds an inbox-style notification. For a single mail it shows one line; for
 * more it lists up to four senders and snippets and adds a "+N More" summary. It adds lights,
 * vibration, sound and auto-cancel, then posts under one fixed id.
 */
package com.veldaren.rocketl.customcontent.email;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.myhomescreen.theme.R;
import com.veldaren.rocketl.LauncherApp;

import java.util.List;
import java.util.Random;

public class InboxNotificationManager {
    private Random random = new Random();
    private NotificationManager notificationManager = null;
    private String notifChannelId;
    /**
     * Set only on Android O and later; it stays null below O.
     */
    private NotificationChannel emailChannel;

    public InboxNotificationManager() {
        notificationManager = (NotificationManager) LauncherApp.application.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Built as package name + ".Notification", the same id getNotificationChannel gives the
        // channel, so notifications are posted on that channel.
        notifChannelId = LauncherApp.application.getPackageName() + "." + Notification.class.getSimpleName();

        // Notification channels exist only from Android O, so creating one is skipped on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            emailChannel = getNotificationChannel();
            notificationManager.createNotificationChannel(emailChannel);
        }
    }


    /**
     * An empty list goes to the else branch and produces "0 New Messages" with no lines, since
     * numMore is then negative.
     */
    void notifyNewMessages(GoogleAccountCredential googleAccountCredential, List<Mail> responses) {
        Notification notification;
        // For a single mail, the collapsed text already shows its sender and snippet.
        if (responses.size() == 1) {
            Mail mail = responses.get(0);
            String notif = responses.size() + " New Message (" + googleAccountCredential.getSelectedAccountName() + ")";
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(new NotificationCompat.Builder(LauncherApp.application.getApplicationContext(), notifChannelId)
                    .setTicker(notif)
                    .setSmallIcon(R.drawable.ic_stat_email_notification)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(notif)
                    .setContentText(mail.from + ": " + mail.snippet)
                    .setNumber(responses.size())
                    .setContentIntent(InboxCustomContentView.Companion.getPendingIntent())
                    ).setBigContentTitle("New Message");
            inboxStyle.addLine (mail.from + ": " + mail.snippet);

            notification = inboxStyle.build();
        } else {
            String notif = responses.size() + " New Messages (" + googleAccountCredential.getSelectedAccountName() + ")";
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(new NotificationCompat.Builder(LauncherApp.application.getApplicationContext(), notifChannelId)
                    .setTicker(notif)
                    .setSmallIcon(R.drawable.ic_stat_email_notification)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(notif)
                    .setContentText(googleAccountCredential.getSelectedAccountName())
                    .setNumber(responses.size())
                    .setContentIntent(InboxCustomContentView.Companion.getPendingIntent())
                    ).setBigContentTitle("Your Messages:");


            // Example: with 6 mails, the first 4 are added as lines and numMore is 6 - 4 = 2, so
            // the summary reads "+2 More". With 3 mails, numMore is -1 and no summary is set.
            for (int i = 0; i < responses.size(); i++) {
                if (i >= 4) {
                    break;
                }
                Mail mail = responses.get(i);
                inboxStyle.addLine (mail.from + ": " + mail.snippet);
            }
            int numMore = responses.size() - 4;
            if (numMore > 0) {
                inboxStyle.setSummaryText("+" + numMore + " More");
            }
            notification = inboxStyle.build();
        }

        // These defaults and flags take effect below Android O; from O on, the channel's settings
        // decide lights, vibration and sound. Auto-cancel clears the notification when it is
        // tapped.
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        if (notificationManager != null) {
            // A fixed id means each call replaces the previous notification instead of adding a
            // new one.
            notificationManager.notify(245, notification);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    NotificationChannel getNotificationChannel() {
        // Must match notifChannelId, or notifications would be posted on a channel that does not
        // exist.
        String id = LauncherApp.application.getPackageName() + "." + Notification.class.getSimpleName();
        CharSequence name = "Email Inbox Notification";
        String description = "Receive Alerts when you receive new Emails";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        // This replaces the description set above, so the channel shows "Email Inbox".
        channel.setDescription("Email Inbox");
        return channel;
    }
}
