/*
 * Robolectric shadow of SmsManager that routes splitting and multipart sending through SmsRadio.
 * ShadowSmsManager still records each send as before.
 */
package com.veldaren.rocketl.customcontent.sms;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

import standin.SmsRadio;

/** Robolectric's SmsManager with the stand-in radio behind it. */
@Implements(SmsManager.class)
public class RadioSmsManager extends ShadowSmsManager {
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        // Splitting follows SmsRadio.divide rather than the platform's own rule.
        return SmsRadio.divide(text);
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destination, String scAddress, ArrayList<String> parts,
                                            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        // super keeps the record that ShadowSmsManager exposes, and the parts and sent intents
        // then go to SmsRadio.
        super.sendMultipartTextMessage(destination, scAddress, parts, sentIntents, deliveryIntents);
        SmsRadio.send(RuntimeEnvironment.getApplication(), destination, parts, sentIntents);
    }
}
