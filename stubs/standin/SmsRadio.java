// Stand-in for the radio side of sending an SMS (no modem here): the sent message, its parts joined,
// becomes a row of type 2 in content://sms, as the platform writes it, and each sent PendingIntent
// fires with RESULT_OK.
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class SmsRadio {
    private SmsRadio() {
    }

    /** Parts as the radio sends them: one of up to 160 characters, or several of up to 153. */
    public static ArrayList<String> divide(String text) {
        ArrayList<String> parts = new ArrayList<>();
        int size = text.length() <= 160 ? 160 : 153;
        for (int i = 0; i < text.length(); i += size) {
            parts.add(text.substring(i, Math.min(text.length(), i + size)));
        }
        return parts;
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
