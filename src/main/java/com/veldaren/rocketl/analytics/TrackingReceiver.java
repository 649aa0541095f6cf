/*
 * Handles the install-referrer broadcast and pulls three values out of its URL-encoded referrer:
 * placement, pbid and subid. Each value found is saved to the default shared preferences under a
 * key of the same name, but only if that key is not already stored, so the first value seen is
 * kept. The pbid and subid matches also fire analytics events, and pbid additionally logs a
 * Firebase conversion carrying the id. Whatever the action or referrer, the intent is then passed
 * on to the Google Analytics campaign receiver.
 */
package com.veldaren.rocketl.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.veldaren.rocketl.util.Utils;

import java.net.URLDecoder;

import timber.log.Timber;

public class TrackingReceiver extends BroadcastReceiver {
    public TrackingReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logged for every broadcast, before the action or referrer is checked.
        Utils.trackEvent("tracking_receiver_fired", context);
        Timber.d("Tracking: Intent received");
        String referrer = intent.getStringExtra("referrer");
        String action = intent.getAction();
        // Only the install-referrer action with a non-empty referrer is parsed; any other intent
        // skips straight to the campaign receiver below.
        if ("com.android.vending.INSTALL_REFERRER".equals(action) && !TextUtils.isEmpty(referrer)) {
            Utils.trackEvent("tracking_receiver_referrer_found", context);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // A malformed escape such as "%zz" throws; the referrer is then left unparsed.
            String decoded = null;
            try {
                decoded = URLDecoder.decode(referrer);
            } catch (IllegalArgumentException e) {
                Timber.e(e);
            }
            if (decoded != null) {
                // The last occurrence wins. The value runs from just past the 10-character
                // "placement=" key up to the next '&', or to the end of the string.
                int pos = decoded.lastIndexOf("placement=");
                if (pos >= 0) {
                    // indexOf starts at the key itself, which is not '&', so any match is greater
                    // than pos and therefore greater than 0; posEnd > 0 thus means an '&' was
                    // found.
                    int posEnd = decoded.indexOf("&", pos);
                    try {
                        String placement;
                        if (posEnd > 0) {
                            placement = decoded.substring(pos + 10, posEnd);
                        } else {
                            placement = decoded.substring(pos + 10);
                        }
                        Timber.e("Tracking: placement: " + placement);
                        if (!prefs.contains("placement")) {
                            prefs.edit().putString("placement", placement).apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Timber.e("Tracking: No pbid found on Campaign Referral");
                }

                // Example: for decoded "pbid=42&subid=7", pos is 0 and posEnd is 7, so
                // substring(5, 7) gives "42".
                pos = decoded.lastIndexOf("pbid=");
                if (pos >= 0) {
                    int posEnd = decoded.indexOf("&", pos);
                    String pbid;
                    if (posEnd > 0) {
                        pbid = decoded.substring(pos + 5, posEnd);
                    } else {
                        pbid = decoded.substring(pos + 5);
                    }
                    Timber.e("Tracking: pbid: " + pbid);
                    if (!prefs.contains("pbid")) {
                        prefs.edit().putString("pbid", pbid).apply();
                    }
                    // These events fire on every matching broadcast, even when an earlier pbid is
                    // already stored and the new one is not saved.
                    Utils.trackEvent("pubid_set", context, "tracking_receiver", true);
                    Bundle params = new Bundle();
                    params.putString("pubid", pbid);
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                    firebaseAnalytics.logEvent("pubid_conversion", params);
                } else {
                    Timber.e("Tracking: No pbid found on Campaign Referral");
                }

                // For "pbid=42&subid=7", pos is 8 and there is no '&' after it, so substring(14)
                // gives "7".
                pos = decoded.lastIndexOf("subid=");
                if (pos >= 0) {
                    int posEnd = decoded.indexOf("&", pos);
                    String subid;
                    if (posEnd > 0) {
                        subid = decoded.substring(pos + 6, posEnd);
                    } else {
                        subid = decoded.substring(pos + 6);
                    }
                    Timber.e("Tracking: subid: " + subid);
                    if (!prefs.contains("subid")) {
                        prefs.edit().putString("subid", subid).apply();
                    }
                    Utils.trackEvent("subid_set", context, "tracking_receiver", true);
                } else {
                    Timber.e("Tracking: No subid found on Campaign Referral");
                }
            }
        }
        // Runs after the parsing, so the analytics library's campaign receiver still sees every
        // intent this receiver gets.
        new CampaignTrackingReceiver().onReceive(context, intent);
    }

}
