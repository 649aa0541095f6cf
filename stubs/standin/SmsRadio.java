// Stand-in for the radio side of sending an SMS (no modem here): the sent message, its parts joined,
// becomes a row of type 2 in content://sms, as the platform writes it, and each sent PendingIntent
// fires with RESULT_OK.
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.List;

public final class SmsRadio {
    private SmsRadio() {
    }

    public static void send(Context context, String destination, List<String> parts, List<PendingIntent> sentIntents) {
        ContentValues values = new ContentValues();
        values.put("address", destination);
        values.put("body", String.join("", parts));
        values.put("read", 1);
        values.put("type", 2);
        context.getContentResolver().insert(Uri.parse("content://sms"), values);
        if (sentIntents != null) {
            for (PendingIntent sent : sentIntents) {
                try {
                    sent.send(context, Activity.RESULT_OK, null);
                } catch (PendingIntent.CanceledException e) {
                    // The sender gave up on the message.
                }
            }
        }
    }
}
