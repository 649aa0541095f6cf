/*
 * Shows the weather screen: a settings list of places and units, weather pages in a tabbed
 * ViewPager, and a search box with a voice button. On attach the Play services client connects;
 * onConnected calls fetchLocation, which either shows the permission prompt or reads the last
 * location, requests updates and calls initViewPager, which builds the settings adapter over one
 * WeatherController and calls its init, whose onPlacesReady callback builds the pager once.
 * Place-picker and speech results return through handleActivityResult as codes 125 and 122. Typed
 * or spoken text goes to processQuery, which opens a URL or runs a search.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.R;
import com.veldaren.rocketl.ads.AdmobInterstitialManager;
import com.veldaren.rocketl.ads.Placement;
import com.veldaren.rocketl.base.RxRightSwipeContentView;
import com.veldaren.rocketl.browser.BrowserActivity;
import com.veldaren.rocketl.customcontent.weather.settings.AddWeather;
import com.veldaren.rocketl.customcontent.weather.settings.CurrentLocationWeather;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherPlace;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherSetting;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherTemperature;
import com.veldaren.rocketl.search.HistoryDatabase;
import com.veldaren.rocketl.search.SearchUtils;
import com.veldaren.rocketl.util.SearchSTT;
import com.veldaren.rocketl.util.Utils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

public class WeatherView extends RxRightSwipeContentView implements
        View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        WeatherController.PlacesListener,
        WeatherSettingAdapter.SettingClickListener {

    RecyclerView locationRecyclerView;
    public WeatherPagerAdapter pagerAdapter;
    private WeatherSettingAdapter weatherSettingAdapter;
    WeatherController weatherController;
    ViewPager viewPager;
    private AutoCompleteTextView editText;
    private ImageButton micButton;
    private SearchSTT searchSTT;
    private AdmobInterstitialManager admobInterstitialManager;
    private View.OnClickListener offListener;
    private HistoryDatabase mHistoryDatabase;

    /**
     * Runs only from fetchLocation once the client is connected and permission is held, and may
     * run many times: on each reconnect and each invalidate.
     */
    private void initViewPager() {
        // lastLocation may still be null here if the fused provider had no cached fix.
        // One controller for the view's life: the pages keep the one they were built with.
        if (weatherController == null) weatherController = new WeatherController(this, lastLocation);
        else weatherController.updateLocation(lastLocation);
        weatherSettingAdapter = new WeatherSettingAdapter(weatherController);
        weatherSettingAdapter.setSettingClickListener(this);
        locationRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        locationRecyclerView.setAdapter(weatherSettingAdapter);
        // init receives this view, whose onPlacesReady and onPlaceAdded callbacks notify
        // weatherSettingAdapter, so the adapter is assigned before this call.
        weatherController.init(this);
        // The pager adapter exists only after the first onPlacesReady, and that method builds it
        // just once, so later runs refresh it here instead.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes a null Context and inflates nothing, so every view field and the API client stay
     * null.
     */
    protected WeatherView() {
        super(null);
    }

    public WeatherView(Context context) {
        super(context);
        inflate(context, com.myhomescreen.theme.R.layout.layout_weatherview, this);
        // The view itself receives both the connection and the failure callbacks; the connection
        // is only opened in onAttachedToWindow.
        apiClient = new GoogleApiClient.Builder(context, this, this).addApi(LocationServices.API).build();
        locationRecyclerView = findViewById(R.id.weather_settings_rv);
        editText = findViewById(R.id.weather_search_et);
        micButton = findViewById(R.id.weather_mic_btn);
        admobInterstitialManager = new AdmobInterstitialManager(context, Placement.WEATHER_TAB);
        // The Context must be an Activity (the permission request and place picker cast it too),
        // or construction throws ClassCastException.
        searchSTT = new SearchSTT((Activity) context);
        offListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchSTT.start();
            }
        };
        micButton.setOnClickListener(offListener);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Empty text is ignored, but returning true consumes the editor action either way.
                if (editText.getText().length() > 0) {
                    processQuery(editText, "weather");
                }
                return true;
            }
        });
        // Answered by MainLauncher.onPermissionsGranted(124), which invalidates this view.
        findViewById(R.id.weather_start_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyPermissions.requestPermissions((Activity) getContext(), "Your location shows the weather where you are.",
                        124, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            }
        });
    }

    @Override
    public String getType() {
        return "weather";
    }

    @Override
    public long getCustomScreenId() {
        return -302L;
    }


    @Override
    public void invalidate() {
        // Invalidating re-runs the location fetch, which rebuilds the settings adapter, then
        // requests a relayout and redraws the view, by its bounds: RightSwipeContentView makes
        // invalidate() abstract, so super.invalidate() can't be called.
        fetchLocation();
        requestLayout();
        invalidate(0, 0, getWidth(), getHeight());
    }

    @Override
    public boolean shouldHideNavBar() {
        return false;
    }

    @Override
    public boolean onContentShown(boolean fromResume) {
        // Sends an impression event each time the screen is shown, before the base class handles
        // it.
        Utils.trackEvent("app_impression", getContext(), "weather_widget", false);
        return super.onContentShown(fromResume);
    }

    @Override
    public boolean onContentHidden() {
        return super.onContentHidden();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Connecting is asynchronous; the location work starts only when onConnected arrives.
        apiClient.connect();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Undoes onAttachedToWindow: the updates stop, and the next attach connects and requests
        // them again.
        if (apiClient.isConnected() && locationListener != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
        }
        apiClient.disconnect();
    }

    GoogleApiClient apiClient;
    private LocationListener locationListener;
    private Location lastLocation;

    /**
     * Lint's permission warning is suppressed because the permission check at the top returns
     * before any location call.
     */
    @SuppressLint("MissingPermission")
    public void fetchLocation() {
            boolean hasLocationPermission = EasyPermissions.hasPermissions(getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            // Without permission the start button container is shown and the client is not
            // touched; granting it later leads back here through invalidate.
            if (!hasLocationPermission) {
                Timber.d("Requires Location Permission");
                findViewById(R.id.start_container).setVisibility(VISIBLE);
                return;
            }

        // If the client is not yet connected nothing happens here; onConnected calls this method
        // again once it is.
        if (apiClient.isConnected()) {
            findViewById(R.id.start_container).setVisibility(GONE);
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            Timber.d("Requesting  Location Updates");
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // The interval is 5 minutes, converted to 300000 ms, and an update also needs a move
            // of at least 5 meters.
            locationRequest.setInterval(TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
            locationRequest.setSmallestDisplacement(5);
            // One listener is kept for the view's life so onDetachedFromWindow can remove the same
            // object that was registered.
            if (locationListener == null) {
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        lastLocation = location;
                        // Updates come later through the calling thread's looper, after
                        // initViewPager below has set weatherController, so it is not null here.
                        weatherController.updateLocation(lastLocation);
                    }
                };
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
            // Every successful fetch replaces the settings adapter.
            initViewPager();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts, so every touch reaches the child views first.
        return false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Timber.d("Google Play Connected");
        // Each connect, including the one after every reattach, fetches again and so rebuilds the
        // settings adapter.
        fetchLocation();
    }


    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * The location tag, "weather" for typed text and "voice" for speech, is passed along to the
     * browser or to the search URL builder.
     */
    private void processQuery(EditText editText, String location) {
        String query = editText.getText().toString();

        if (isUrl(query)) {
            editText.setText("");
            Intent i = new Intent(FacebookSdk.getApplicationContext(), BrowserActivity.class);
            i.setAction("com.myhomescreen.theme.action.BROWSER");
            if (!(query.startsWith("http://") || query.startsWith("https://"))) {
                query = "http://" + query;
            }
            i.setData(Uri.parse(query));
            i.putExtra("location", location);

            getContext().startActivity(i);
        } else {
            searchQuery(query, location);
        }
    }

    private boolean isUrl(String url) {
        // The whole query must be a URL; a query that only contains one is searched.
        return Patterns.WEB_URL.matcher(url).matches();
    }

    private void searchQuery(final String query, final String location) {

        // The URL arrives through a callback; only URLs containing "google.com" are tracked as
        // searches, and each URL is saved to history before it is opened.
        SearchUtils.getSearchUrl(getContext(), query, location, (url) -> {
            if (url.contains("google.com")) {
                Utils.trackSearch(query, location, null);
            }

            Uri uri = Uri.parse(url);

            addItemToHistory(query, uri.toString());
            search(uri, location);
        });
    }

    /**
     * Opens the given Url, falling back to the in-app browser when the
     * intent has no package, and clears the search field.
     */
    private void search(Uri url, String location) {
        Timber.d("SEARCH TRIGGERED");
        Intent i;

        i = new Intent(Intent.ACTION_VIEW);
        i.setData(url);

        //Link to main app
        if (i.getPackage() == null) {
            i = new Intent(FacebookSdk.getApplicationContext(), BrowserActivity.class);
            // The flags start the browser in a new task and clear any task it already has.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("location", location);
            i.setData(url);
        }


        getContext().startActivity(i);
        // The search box is cleared only after the activity start call returns.
        editText.setText("");
    }

    public void addItemToHistory(final String title, final String url) {
        // Database work runs on a new background thread per call; the database instance is fetched
        // on first use, and the three caught exceptions are only logged, so a failed write is
        // dropped.
        Runnable capture = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mHistoryDatabase == null) {
                        mHistoryDatabase = HistoryDatabase.getInstance(getContext());
                    }

                    mHistoryDatabase.visitHistoryItem(url, title);
                } catch (IllegalStateException e) {
                    //no need to do anything here
                    Timber.e("IllegalStateException in updateHistory");
                } catch (NullPointerException e) {
                    Timber.e("NullPointerException in updateHistory");
                } catch (SQLiteException e) {
                    Timber.e("SQLiteException in updateHistory");
                }
            }
        };
        // if the url is null, the update can be cancelled

        if (url != null) {
            new Thread(capture).start();
        }

    }


    @Override
    public void onPlacesReady() {
        // Only the first callback builds the pager; later ones do nothing here, as initViewPager
        // refreshes the existing pager adapter instead.
        if (viewPager == null) {
            viewPager = findViewById(R.id.weather_viewpager);
            // ViewPager treats a limit below 1 as 1, so one page on each side is still kept.
            viewPager.setOffscreenPageLimit(0);
            TabLayout tabLayout = findViewById(R.id.weather_tab_layout);
            tabLayout.setupWithViewPager(viewPager);
            // The Context must be a MainLauncher to reach its support fragment manager.
            FragmentManager fm = ((MainLauncher) getContext()).getSupportFragmentManager();
            pagerAdapter = new WeatherPagerAdapter(weatherController, fm);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    Timber.v("On Page selected: %d", position);
                    // An interstitial is tried on every move to a page other than the first;
                    // failures are logged and the page change goes on.
                    if (position != 0) {
                        try {
                            admobInterstitialManager.show();
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(0);
            // The settings list is refreshed too, since the places are now ready.
            weatherSettingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlaceAdded(WeatherSetting weatherSetting) {
        // The whole list is redrawn because the new row's position is not passed.
        weatherSettingAdapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClick(WeatherSetting weatherSetting, int position) {
        if (weatherSetting instanceof AddWeather) {
            PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
            Activity activity = (Activity) getContext();
            try {
                // Request code 125 must match the check in handleActivityResult.
                activity.startActivityForResult(intentBuilder.build(activity), 125);
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                // Failures are only logged; no message is shown and nothing is added.
                e.printStackTrace();
            }
        } else if (weatherSetting instanceof CurrentLocationWeather) {
            // A null place means the current location, which is what makes the adapter check the
            // current-location row.
            weatherController.setWeatherPlace(null);
            weatherSettingAdapter.notifyDataSetChanged();
        } else if (weatherSetting instanceof WeatherPlace) {
            weatherController.setWeatherPlace((WeatherPlace) weatherSetting);
            weatherSettingAdapter.notifyDataSetChanged();
        } else if (weatherSetting instanceof WeatherTemperature) {
            weatherController.setWeatherTemperature((WeatherTemperature) weatherSetting);
            weatherSettingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A place result is handled but the method still returns false, as only the speech branch
        // returns true.
        if (requestCode == 125) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlacePicker.getPlace(getContext(), data);
                // With a place named "Lisbon" the toast reads "Lisbon added to your locations.".
                String message = String.format("%s added to your locations.",
                        place.getName());
                Toast.makeText(FacebookSdk.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                weatherController.addPlaceSetting(place);
            }
        }
        if (requestCode == 122) {
            if (resultCode == Activity.RESULT_OK && data.hasExtra(RecognizerIntent.EXTRA_RESULTS)) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // An empty match list returns false before the mic button is reset.
                if (matches.isEmpty()) {
                    return false;
                }

                //reset stt button
                micButton.setOnClickListener(offListener);
                // Restores the mic button's idle listener, full opacity and primary tint after
                // speech input.
                micButton.setAlpha(1.0F);
                micButton.getDrawable().setTint(ContextCompat.getColor(FacebookSdk.getApplicationContext(), com.myhomescreen.theme.R.color.primary));

                //stop microphone
                searchSTT.stop();

                //get and fill in the speech result
                editText.setText(matches.get(0));
                // The first match, which the recognizer ranks highest, fills the box and is
                // searched under the "voice" tag.
                processQuery(editText, "voice");
            }
            // Any result with code 122 is reported handled, even a cancelled one or one without
            // results.
            return true;
        }
        return false;
    }
}
