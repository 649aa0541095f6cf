/*
 * Shows a quick-settings panel of toggles and shortcuts, one per device setting: airplane mode,
 * Bluetooth, mobile data, flashlight, location, ringer, vibrate, Wi-Fi, brightness and app
 * screens. onCreate finds the views, registers broadcast receivers and sets up the torch callback,
 * and onResume reads the live state of each setting into its toggle. Bluetooth, flashlight and
 * Wi-Fi are changed directly through system managers. Ringer and vibrate set the ringer mode. The
 * other controls open a system settings screen, and request codes tell onActivityResult which
 * toggle to refresh when that screen returns. Receivers and the torch callback re-read state when
 * it changes elsewhere, and onDestroy unregisters them.
 */
package com.veldaren.rocketl.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.myhomescreen.theme.R;
import com.veldaren.rocketl.themes.packs.IconPackChooserActivity;

import java.lang.reflect.Method;

import timber.log.Timber;

public class SettingsMainActivity extends Activity {

    private static final String TAG = SettingsMainActivity.class.getSimpleName();

    /**
     * Id of the first camera reported by CameraManager, chosen in initTorch. toggleFlashlight and
     * the torch callback both use it, so it stays null when the device reports no camera or no
     * flash.
     */
    private String cameraId;
    /**
     * Set only by SettingsTorchCallback from system torch events. toggleFlashlight compares
     * against it rather than against the button, so a torch change made by another app keeps this
     * field correct.
     */
    private boolean isTorchOn;

    /**
     * Receivers live from onCreate to onDestroy. A non-null field is the only record that a
     * receiver was registered, so onDestroy unregisters only what initReceivers actually created.
     */
    private AirplaneModeBroadcastReceiver airplaneModeBroadcastReceiver;
    private BluetoothStatusBroadcastReceiver bluetoothStatusBroadcastReceiver;
    private ConnectivityBroadcastReceiver connectivityBroadcastReceiver;
    private GPSBroadcastReceiver gpsBroadcastReceiver;
    private RingerModeBroadcastReceiver ringerModeBroadcastReceiver;
    /**
     * Created and registered only on API 23 and up. onDestroy repeats that version check before
     * unregistering it.
     */
    private SettingsTorchCallback settingsTorchCallback;

    /**
     * ToggleButton fields reached by the listeners, receivers and init methods. Bluetooth and
     * flashlight react to checked-state changes, so setChecked on them runs their toggle methods.
     * The others react only to clicks, so setChecked changes only what they show.
     */
    ToggleButton buttonAirplane, buttonBluetooth, buttonCellular, buttonFlashlight, buttonLocation,
            buttonRinger, buttonVibrate, buttonWifi;
    ImageButton buttonAutoBright, buttonLauncherApp, buttonSystemApp, buttonThemeApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the onCreate time under this class name for the Firebase Performance app start
        // trace. onStart and onResume record their own stages the same way.
        AppStartTrace.setLauncherActivityOnCreateTime(
                "com.veldaren.rocketl.settings.SettingsMainActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // initViews must run first, because receivers and the torch callback call setChecked on
        // the buttons. A sticky broadcast such as the connectivity one can be delivered as soon as
        // its receiver is registered.
        initViews();
        initReceivers();
        initTorch();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(
                "com.veldaren.rocketl.settings.SettingsMainActivity");
        super.onResume();

        // Re-reads every system-backed toggle each time the panel becomes visible, so changes made
        // in other screens show up. The flashlight is not refreshed here; its state arrives only
        // through the torch callback.
        initAirplane();
        initAutoBrightness();
        initBluetooth();
        initCellular();
        initLocation();
        initRinger();
        initWiFi();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code matches a system screen opened from initViews, and the matching toggle
        // is re-read when it returns. For example, 387 comes back from airplane settings and runs
        // initAirplane. Any other code, such as 382 from the main settings screen, refreshes
        // nothing here, though onResume still runs afterwards.
        switch (requestCode) {
            case 383:
                initLocation();
                break;
            case 384:
                initAutoBrightness();
                break;
            case 385:
                initCellular();
                break;
            case 387:
                initAirplane();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 386 is the code used when the notification policy access screen is opened. On a
        // match the ringer and vibrate toggles are re-read.
        switch (requestCode) {
            case 386:
                initRinger();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so this exit animation replaces the default one.
        overridePendingTransition(R.anim.activity_no_slide, R.anim.activity_slide_down);
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws for a receiver that was never registered, so each receiver is
        // unregistered only when its field was set.
        if (airplaneModeBroadcastReceiver != null) {
            unregisterReceiver(airplaneModeBroadcastReceiver);
        }

        if (bluetoothStatusBroadcastReceiver != null) {
            unregisterReceiver(bluetoothStatusBroadcastReceiver);
        }

        if (connectivityBroadcastReceiver != null) {
            unregisterReceiver(connectivityBroadcastReceiver);
        }

        if (gpsBroadcastReceiver != null) {
            unregisterReceiver(gpsBroadcastReceiver);
        }

        if (ringerModeBroadcastReceiver != null) {
            unregisterReceiver(ringerModeBroadcastReceiver);
        }

        // Uses the same API 23 condition that guarded registration in initTorch, so there is
        // nothing to remove on older versions.
        if (settingsTorchCallback != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraManager cameraManager =
                        (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                if (cameraManager != null) {
                    cameraManager.unregisterTorchCallback(settingsTorchCallback);
                }
            }
        }

        super.onDestroy();
    }

    private void initAirplane() {
        // A missing value defaults to 0, which shows airplane mode as off. Any non-zero value
        // counts as on.
        boolean isAirplaneModeOn =
                Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0)
                        != 0;
        buttonAirplane.setChecked(isAirplaneModeOn);
    }

    private void initAutoBrightness() {
        try {
            // Mode 0 is manual brightness and any other value is automatic. If the setting does
            // not exist, the exception skips both branches and the icon stays as it was.
            int brightnessMode = Settings.System
                    .getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (brightnessMode == 0) {
                buttonAutoBright.setImageResource(R.drawable.ic_settings_brightness_off);
            }
            else {
                buttonAutoBright.setImageResource(R.drawable.ic_settings_brightness_on);
            }
        }
        catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initBluetooth() {
        // A device with no Bluetooth service or no adapter leaves the toggle unchanged. setChecked
        // here fires toggleBluetooth, but that method acts only when the button and adapter
        // disagree, so it changes nothing.
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                boolean isBluetoothOn = bluetoothAdapter.isEnabled();
                buttonBluetooth.setChecked(isBluetoothOn);
            }
        }
    }

    private void initCellular() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // The mobile data state is only reachable through a hidden API
            try {
                // The method is looked up on the manager's runtime class and made accessible. Any
                // failure, such as NoSuchMethodException when the method is absent, is swallowed
                // and the cellular toggle keeps its previous state.
                final Class<?> connectivityManagerClass =
                        Class.forName(connectivityManager.getClass().getName());
                final Method getMobileDataEnabledMethod =
                        connectivityManagerClass.getDeclaredMethod("getMobileDataEnabled");
                getMobileDataEnabledMethod.setAccessible(true);
                // invoke returns an Object, which is cast to Boolean and unboxed. A null result
                // would throw inside the try and be swallowed like any other failure.
                final boolean isMobileDataEnabled =
                        (Boolean) getMobileDataEnabledMethod.invoke(connectivityManager);
                buttonCellular.setChecked(isMobileDataEnabled);
            }
            catch (Exception ignored) {
            }
        }
    }

    private void initLocation() {
        // Only the GPS provider is checked, so location shows as on exactly when GPS is enabled.
        LocationManager locationManager =
                (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            buttonLocation.setChecked(isGPSEnabled);
        }
    }

    private void initReceivers() {
        // One receiver per setting. Each receiver only calls back into this activity's init or
        // refresh methods to redraw its toggle.
        airplaneModeBroadcastReceiver = new AirplaneModeBroadcastReceiver();
        IntentFilter airplaneFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        registerReceiver(airplaneModeBroadcastReceiver, airplaneFilter);

        bluetoothStatusBroadcastReceiver = new BluetoothStatusBroadcastReceiver();
        IntentFilter bluetoothFilter =
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStatusBroadcastReceiver, bluetoothFilter);

        connectivityBroadcastReceiver = new ConnectivityBroadcastReceiver();
        IntentFilter connectivityFilter =
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityBroadcastReceiver, connectivityFilter);

        gpsBroadcastReceiver = new GPSBroadcastReceiver();
        IntentFilter gpsFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(gpsBroadcastReceiver, gpsFilter);

        ringerModeBroadcastReceiver = new RingerModeBroadcastReceiver();
        IntentFilter ringerFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        registerReceiver(ringerModeBroadcastReceiver, ringerFilter);
    }

    /**
     * Maps the current ringer mode onto the two toggles: normal checks ringer only, vibrate checks
     * vibrate only, and silent unchecks both.
     */
    @SuppressWarnings("deprecation")
    private void initRinger() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // getRingerMode is read again for each comparison. Any mode other than the three
            // tested leaves both toggles as they were.
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                buttonRinger.setChecked(true);
                buttonVibrate.setChecked(false);
            }
            else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                buttonRinger.setChecked(false);
                buttonVibrate.setChecked(false);
            }
            else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                buttonRinger.setChecked(false);
                buttonVibrate.setChecked(true);
            }
        }
    }

    private void initTorch() {
        // Without a camera flash feature, cameraId and the callback stay unset, and
        // toggleFlashlight later does nothing.
        if (isFlashSupported()) {
            CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager != null) {
                try {
                    if (cameraManager.getCameraIdList().length > 0) {
                        // The first listed camera is assumed to be the one whose torch the
                        // flashlight button controls.
                        cameraId = cameraManager.getCameraIdList()[0];
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            settingsTorchCallback = new SettingsTorchCallback();
                            // A null handler makes the callback run on this thread's looper, which
                            // is the main thread during onCreate, so the callback can update views
                            // directly.
                            cameraManager.registerTorchCallback(settingsTorchCallback, null);
                        }
                    }
                }
                catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void initViews() {
        // Views come from the app's R class, while the layout itself is set from the theme R in
        // onCreate.
        buttonAirplane = (ToggleButton) findViewById(com.veldaren.rocketl.R.id.toggleButton_settings_airplane);
        // Airplane mode cannot be switched from here, so the click opens the system screen with
        // code 387, and onActivityResult re-reads the state. The ToggleButton has already flipped
        // its own checked state on click, and only that refresh corrects it.
        buttonAirplane.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                        startActivityForResult(intent, 387);
                    }
                }
        );

        buttonAutoBright = (ImageButton) findViewById(com.veldaren.rocketl.R.id.imageButton_settings_brightness);
        buttonAutoBright.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Brightness is also handed to a system screen, the display settings.
                        toggleAutoBrightness();
                    }
                }
        );

        buttonBluetooth = (ToggleButton) findViewById(com.veldaren.rocketl.R.id.toggleButton_settings_bluetooth);
        // A checked-change listener rather than a click listener, so any setChecked call also
        // reaches toggleBluetooth. That method ignores calls that match the adapter's current
        // state.
        buttonBluetooth.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        toggleBluetooth(isChecked);
                    }
                }
        );

        buttonCellular = (ToggleButton) findViewById(com.veldaren.rocketl.R.id.toggleButton_settings_cellular);
        buttonCellular.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        // Opens the data usage activity of the system Settings package by explicit
                        // component name, with code 385 so the cellular toggle is re-read on
                        // return.
                        intent.setComponent(new ComponentName("com.android.settings",
                                "com.android.settings.Settings$DataUsageSummaryActivity"));
                        startActivityForResult(intent, 385);
                    }
                }
        );

        buttonFlashlight = (ToggleButton) findViewById(com.veldaren.rocketl.R.id.toggleButton_settings_flashlight);
        // Checked-change listener like Bluetooth's. The torch callback sets isTorchOn before
        // calling setChecked, so the toggleFlashlight call that follows finds no difference and
        // does nothing.
        buttonFlashlight.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        toggleFlashlight(isChecked);
                    }
                }
        );

        buttonLauncherApp = (ImageButton) findViewById(com.veldaren.rocketl.R.id.imageButton_settings_launcher);
        // Opens another screen of this app, with nothing to refresh on return.
        buttonLauncherApp.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent launcherSettingsIntent =
                                new Intent(SettingsMainActivity.this,
                                        SettingsLauncherActivity.class);
                        startActivity(launcherSettingsIntent);
                    }
                }
        );

        buttonLocation = (ToggleButton) findViewById(com.veldaren.rocketl.R.id.toggleButton_settings_location);
        buttonLocation.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Location is changed in the system location screen. onResume re-reads it
                        // on return, and GPSBroadcastReceiver also reports provider changes.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }
        );

        buttonRinger = (ToggleButton) findViewById(com.veldaren.rocketl.R.id.toggleButton_settings_ringer);
        buttonRinger.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AudioManager audioManager =
                                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager != null) {
                            //Wrap in try catch block to check if rocket has proper permissions
                            try {
                                // When this runs, isChecked already holds the state after the
                                // click. Checked means normal ringing, and unchecked means silent,
                                // for example a tap on an unchecked ringer sets normal mode.
                                if (buttonRinger.isChecked()) {
                                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                }
                                else {
                                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                }
                            }
                            catch (SecurityException e) {
                                // On API 23 and up, a SecurityException here leads to the
                                // notification policy access screen, opened with code 386, when
                                // that access is not granted. The toggle keeps its clicked state
                                // until the ringer broadcast or onResume re-reads the real mode.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    NotificationManager notificationManager =
                                            (NotificationManager) getSystemService(
                                                    Context.NOTIFICATION_SERVICE);
                                    if (notificationManager != null) {
                                        if (!notificationManager
                                                .isNotificationPolicyAccessGranted()) {
                                            Intent intent = new Intent(
                                                    android.provider.Settings
                                                            .ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                            startActivityForResult(intent, 386);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        );

        buttonSystemApp = (ImageButton) findViewById(com.veldaren.rocketl.R.id.imageButton_settings_system);
        buttonSystemApp.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Code 382 has no case in onActivityResult, so onResume does the refresh
                        // on return.
                        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 382);
                    }
                }
        );

        buttonThemeApp = (ImageButton) findViewById(com.veldaren.rocketl.R.id.imageButton_settings_theme);
        buttonThemeApp.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent launcherThemesIntent =
                                new Intent(SettingsMainActivity.this,
                                        IconPackChooserActivity.class);
                        startActivity(launcherThemesIntent);
                    }
                }
        );

        buttonVibrate = (ToggleButton) findViewById(com.veldaren.rocketl.R.id.toggleButton_settings_vibrate);
        buttonVibrate.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AudioManager audioManager =
                                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager != null) {
                            //Wrap in try catch block to check if rocket has proper permissions
                            try {
                                // Checked after the click means vibrate mode, and unchecked
                                // returns to normal ringing, never silent. The ringer receiver
                                // then aligns the ringer toggle with the new mode.
                                if (buttonVibrate.isChecked()) {
                                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                                }
                                else {
                                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                }
                            }
                            catch (SecurityException e) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    NotificationManager notificationManager =
                                            (NotificationManager) getSystemService(
                                                    Context.NOTIFICATION_SERVICE);
                                    if (notificationManager != null) {
                                        if (!notificationManager
                                                .isNotificationPolicyAccessGranted()) {
                                            Intent intent = new Intent(
                                                    android.provider.Settings
                                                            .ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                            startActivityForResult(intent, 386);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        );

        buttonWifi = (ToggleButton) findViewById(com.veldaren.rocketl.R.id.toggleButton_settings_wifi);
        // A click listener, like ringer and vibrate, so setChecked from initWiFi, the connectivity
        // receiver and setAllConnectivityIcons changes only the display. toggleWiFi calls
        // setWifiEnabled only if the requested state differs from the current one.
        buttonWifi.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleWiFi(buttonWifi.isChecked());
                    }
                }
        );
    }

    /**
     * Reads Wi-Fi through the application context. Because the Wi-Fi button has a click listener,
     * this setChecked only updates the display.
     */
    private void initWiFi() {
        WifiManager wifiManager =
                (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            boolean isWiFiOn = wifiManager.isWifiEnabled();
            buttonWifi.setChecked(isWiFiOn);
        }
    }

    private boolean isFlashSupported() {
        // Flash support is a device feature check. It does not say which camera has the flash.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    private void setAllConnectivityIcons(boolean status) {
        // buttonCellular and buttonWifi have click listeners, so setChecked changes only their
        // display.
        buttonCellular.setChecked(status);
        buttonWifi.setChecked(status);
    }

    private void showNoBluetoothRadioAlert() {
        // Unchecking fires toggleBluetooth(false) through the checked-change listener before the
        // dialog is built.
        buttonBluetooth.setChecked(false);
        // Showing a dialog on a finishing activity can fail, so the dialog is skipped in that case
        // while the button is still unchecked.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setMessage("Your device hardware does not support Bluetooth!")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Error").setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
        }
    }

    private void showNoFlashAlert() {
        // Unchecking fires toggleFlashlight(false). With isTorchOn false that call finds no
        // difference and returns without acting.
        buttonFlashlight.setChecked(false);
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setMessage("Your device hardware does not support flashlight!")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Error").setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
        }
    }

    private void toggleAutoBrightness() {
        // Opens display settings with code 384, so the brightness icon is re-read on return.
        startActivityForResult(new Intent(Settings.ACTION_DISPLAY_SETTINGS), 384);
    }

    /**
     * Switches the adapter only when the requested state differs from its current one. For
     * example, a checked button with the adapter already on does nothing, which keeps setChecked
     * calls from the receiver and initBluetooth harmless.
     */
    private void toggleBluetooth(boolean buttonChecked) {
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                // enable and disable start an asynchronous change.
                // BluetoothStatusBroadcastReceiver later reports the result to the button.
                if (buttonChecked && !bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                }
                else if (!buttonChecked && bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.disable();
                }
            }
            else {
                // Both a missing adapter and a missing manager are treated as no Bluetooth
                // hardware.
                showNoBluetoothRadioAlert();
            }
        }
        else {
            showNoBluetoothRadioAlert();
        }
    }

    /**
     * isTorchOn is not written here. The torch callback updates it once the camera service reports
     * the change.
     */
    private void toggleFlashlight(boolean buttonChecked) {
        if (isFlashSupported()) {
            CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager != null) {
                try {
                    // Trace: the button is checked and isTorchOn is false, so on API 23 and up
                    // setTorchMode(cameraId, true) is called, and the callback then sets isTorchOn
                    // to true. A request that matches isTorchOn does nothing.
                    if (buttonChecked && !isTorchOn) {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            cameraManager.setTorchMode(cameraId, true);
                        }
                        else {
                            // Before API 23 there is no torch mode API here, so the device is
                            // reported as unsupported and the button is unchecked.
                            showNoFlashAlert();
                        }
                    }
                    else if (!buttonChecked && isTorchOn) {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            cameraManager.setTorchMode(cameraId, false);
                        }
                        else {
                            showNoFlashAlert();
                        }
                    }
                }
                catch (CameraAccessException e) {
                    // A camera access failure, for example a camera in use elsewhere, also
                    // unchecks the button through the alert.
                    showNoFlashAlert();
                    e.printStackTrace();
                }
            }
            else {
                showNoFlashAlert();
            }
        }
    }

    /**
     * Same mode-to-toggle mapping as initRinger, but setChecked is called only where the displayed
     * state differs from the mode.
     */
    @SuppressWarnings("deprecation")
    private void toggleRingerIcons() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int currentRingerState = audioManager.getRingerMode();
            // Silent unchecks both toggles, normal checks only the ringer, and vibrate checks only
            // vibrate. Other modes leave them as they are.
            if (currentRingerState == AudioManager.RINGER_MODE_SILENT) {
                if (buttonRinger.isChecked()) {
                    buttonRinger.setChecked(false);
                }

                if (buttonVibrate.isChecked()) {
                    buttonVibrate.setChecked(false);
                }
            }
            else if (currentRingerState == AudioManager.RINGER_MODE_NORMAL) {
                if (!buttonRinger.isChecked()) {
                    buttonRinger.setChecked(true);
                }

                if (buttonVibrate.isChecked()) {
                    buttonVibrate.setChecked(false);
                }
            }
            else if (currentRingerState == AudioManager.RINGER_MODE_VIBRATE) {
                if (buttonRinger.isChecked()) {
                    buttonRinger.setChecked(false);
                }

                if (!buttonVibrate.isChecked()) {
                    buttonVibrate.setChecked(true);
                }
            }
        }
    }

    /**
     * Called with the clicked state of the Wi-Fi toggle, and it acts only when that state and the
     * radio disagree.
     */
    private void toggleWiFi(boolean buttonChecked) {
        WifiManager wifiManager =
                (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // Trace: checked with Wi-Fi off calls setWifiEnabled(true), and unchecked with Wi-Fi
            // on calls setWifiEnabled(false). Any other pairing does nothing.
            if (buttonChecked && !wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            else if (!buttonChecked && wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
            }
        }
    }

    class AirplaneModeBroadcastReceiver extends BroadcastReceiver {
        private final String TAG = AirplaneModeBroadcastReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("Airplane Mode Changed");
            // The broadcast itself is not read; airplane mode is re-read from settings.
            initAirplane();
        }
    }

    class BluetoothStatusBroadcastReceiver extends BroadcastReceiver {
        private final String TAG = BluetoothStatusBroadcastReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to ERROR, which matches no case and leaves the toggle
            // untouched.
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            // Turning states are treated like their final states, so the toggle moves as soon as a
            // change starts. setChecked runs only when the display differs, which avoids extra
            // calls into toggleBluetooth.
            switch (bluetoothState) {
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Timber.i("Bluetooth off.");
                    if (buttonBluetooth.isChecked()) {
                        buttonBluetooth.setChecked(false);
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                case BluetoothAdapter.STATE_TURNING_ON:
                    Timber.i("Bluetooth on");
                    if (!buttonBluetooth.isChecked()) {
                        buttonBluetooth.setChecked(true);
                    }
                    break;
            }
        }
    }

    class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        private final String TAG = ConnectivityBroadcastReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // Only the currently active network is looked at. Its type picks the one toggle to
                // re-read, and other types are only logged if at all.
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    // For example, a new Wi-Fi connection re-reads Wi-Fi only. Cellular then keeps
                    // its displayed state, even though the cellular setting may be unchanged.
                    switch (activeNetwork.getType()) {
                        case ConnectivityManager.TYPE_BLUETOOTH:
                            Timber.i(activeNetwork.getTypeName());
                            initBluetooth();
                            break;
                        case ConnectivityManager.TYPE_MOBILE:
                            Timber.i(activeNetwork.getTypeName());
                            initCellular();
                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            Timber.i(activeNetwork.getTypeName());
                            initWiFi();
                            break;
                    }
                }
                else {
                    Timber.i("NO ACTIVE NETWORK FOUND");
                    // With no active network at all, cellular and Wi-Fi are both shown as off.
                    setAllConnectivityIcons(false);
                }
            }
        }
    }

    class GPSBroadcastReceiver extends BroadcastReceiver {
        private final String TAG = GPSBroadcastReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("Location Provider Changed");
            // A provider change may concern any provider, but only the GPS state is re-read.
            initLocation();
        }
    }

    class RingerModeBroadcastReceiver extends BroadcastReceiver {
        private final String TAG = RingerModeBroadcastReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("Ringer State Changed");
            // The new mode is read from AudioManager rather than from the broadcast extras.
            toggleRingerIcons();
        }
    }

    class SettingsTorchCallback extends CameraManager.TorchCallback {
        @Override
        public void onTorchModeChanged(String changedCameraId, boolean enabled) {
            // Passes the stored cameraId to the superclass, while the comparison below uses the id
            // reported in this event.
            super.onTorchModeChanged(cameraId, enabled);
            // Events for other cameras are ignored. isTorchOn must be set before setChecked, so
            // the toggleFlashlight call triggered by the button sees matching states and does not
            // call setTorchMode again.
            if (changedCameraId.equals(cameraId)) {
                isTorchOn = enabled;
                buttonFlashlight.setChecked(isTorchOn);
            }
        }
    }

    @Override
    protected void onStart() {
        // Records the onStart time for the same app start trace as onCreate and onResume.
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.settings.SettingsMainActivity");
        super.onStart();
    }
}
