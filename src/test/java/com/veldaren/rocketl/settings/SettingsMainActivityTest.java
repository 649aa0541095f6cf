/*
 * Checks the quick toggles of SettingsMainActivity against the platform managers. Clicking a
 * toggle changes the radio or the ringer mode. After a connectivity or ringer-mode broadcast and
 * an idle of the main looper, the matching toggle shows the new state. The airplane toggle instead
 * opens the system's airplane-mode settings screen.
 */
package com.veldaren.rocketl.settings;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.ToggleButton;

import com.veldaren.rocketl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The quick toggles change the platform state and follow it, and a network drop leaves the Wi-Fi radio alone. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMainActivityTest {

    @Test
    public void togglesActAndFollowState() {
        // Wi-Fi is turned on before the activity is built, so the toggle starts checked.
        WifiManager wifi = (WifiManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        SettingsMainActivity activity = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        ToggleButton wifiButton = activity.findViewById(R.id.toggleButton_settings_wifi);
        assertTrue(wifiButton.isChecked());

        // Each click flips the radio itself, not just the button.
        wifiButton.performClick();
        assertFalse(wifi.isWifiEnabled());
        wifiButton.performClick();
        assertTrue(wifi.isWifiEnabled());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the connectivity broadcast unchecks the Wi-Fi toggle while the
        // radio stays enabled.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(wifiButton.isChecked());
        assertTrue(wifi.isWifiEnabled());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting in normal mode lets the vibrate click be seen switching to vibrate.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        activity.findViewById(R.id.toggleButton_settings_vibrate).performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // Once this broadcast has been handled, the ringer toggle is unchecked in vibrate mode.
        activity.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggleButton_settings_ringer)).isChecked());

        activity.findViewById(R.id.toggleButton_settings_airplane).performClick();
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
