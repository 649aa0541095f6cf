/*
 * Exercises the launcher's weather page. Setup starts the weather server with its sample data and
 * goes through the home icon activity into the launcher. It then places the device at a London
 * network fix, records London and New York with PlacesGeocoder, and grants location from the
 * page's start button. The tests read the today, tomorrow, ten-day and radar pages, switch units
 * in the settings list, send a spoken query and add a picked place. Text is read from the
 * launcher's whole view tree, so views on any page can be polled.
 */
package com.veldaren.rocketl.customcontent.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.speech.RecognizerIntent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.lannebex.aeris.maps.AerisMapContainerView;
import com.lannebex.aeris.maps.AerisMapView;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.R;
import com.veldaren.rocketl.browser.BrowserActivity;
import com.veldaren.rocketl.customcontent.Pages;
import com.veldaren.rocketl.customcontent.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;

import standin.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesGeocoder.class)
public class WeatherPageTest {
    private MainLauncher launcher;
    private WeatherView weather;

    @Before
    public void openWeatherPage() throws Exception {
        WeatherServer.start(WeatherServer.sample());
        // The home icon hands on to the launcher with the weather action.
        Activity icon = Robolectric.buildActivity(DummyWeatherIconActivity.class).setup().get();
        assertTrue(icon.isFinishing());
        launcher = Pages.launch(shadowOf(icon).getNextStartedActivity());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) launcher.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // London sits exactly at the fix, so the geocoder answers London for it; New York serves
        // the picked-place test.
        PlacesGeocoder.place(51.5, -0.12, "London", "GB");
        PlacesGeocoder.place(40.73, -73.93, "New York", "US");
        weather = Pages.page(launcher, WeatherView.class);
        Wait.until(() -> weather.findViewById(R.id.start_container).getVisibility() == View.VISIBLE);
        weather.findViewById(R.id.weather_start_btn).performClick();
        // Whatever the page asked for is reported back with code 124 as all granted (zeros), while
        // the shadow grants only the two location permissions.
        String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
        shadowOf(launcher.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        launcher.onRequestPermissionsResult(124, asked, new int[asked.length]);
    }

    /**
     * Returns an empty string while the view is not yet in the tree, so polls can run before a
     * page is inflated.
     */
    private String text(int id) {
        TextView view = launcher.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private RecyclerView laidOut(int id) {
        // Looks in the weather view first and falls back to the whole launcher window for lists
        // held elsewhere in it.
        RecyclerView list = weather.findViewById(id) != null ? weather.findViewById(id) : launcher.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Clicks every settings row that is a TextView with exactly this text; other rows are skipped,
     * and a label with no match does nothing.
     */
    private void clickSetting(String label) {
        RecyclerView settings = laidOut(R.id.weather_settings_rv);
        for (int i = 0; i < settings.getChildCount(); i++) {
            View row = settings.getChildAt(i);
            if (row instanceof TextView && label.contentEquals(((TextView) row).getText())) row.performClick();
        }
    }

    @Test
    public void showsTodayTomorrowAndTenDaysForTheCurrentLocation() {
        Wait.until(() -> text(R.id.today_weather_temp_tv).equals("52°F"));
        assertEquals("Feels like 48°F", text(R.id.today_weather_feel_tv));
        assertEquals("London", text(R.id.today_weather_location_tv));
        // On failure the message shows the actual text; the pattern accepts forms such as "June
        // 07, 03:15 PM".
        assertTrue(text(R.id.today_weather_date_tv), text(R.id.today_weather_date_tv).matches("[A-Z][a-z]+ \\d\\d, \\d\\d:\\d\\d [AP]M"));
        // Page 1 holds tomorrow, page 2 the ten-day forecast and page 3 the radar, as the tab
        // check below confirms for the last.
        weather.viewPager.setCurrentItem(1);
        Wait.until(() -> text(R.id.tomorrow_weather_hi_lo_tv).equals("Max 55°F • Min 41°F"));
        weather.viewPager.setCurrentItem(2);
        // the radar page beside it starts, and the launcher pauses and resumes before its layers come in
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(launcher);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(launcher);
        // Ten forecast rows are expected, and the first is labelled Today.
        Wait.until(() -> laidOut(R.id.forecast_rv).getAdapter().getItemCount() == 10);
        assertEquals("Today", ((TextView) laidOut(R.id.forecast_rv).getChildAt(0).findViewById(R.id.forecast_date_tv)).getText().toString());
        assertEquals("Radar", ((TabLayout) weather.findViewById(R.id.weather_tab_layout)).getTabAt(3).getText().toString());
        weather.viewPager.setCurrentItem(3);
        AerisMapView radar = ((AerisMapContainerView) launcher.findViewById(R.id.radar_mapview)).getAerisMapView();
        // Waits until the map exists and its camera is centred on the London fix.
        Wait.until(() -> radar.getMap() != null && new LatLng(51.5, -0.12).equals(radar.getMap().getCameraTarget()));
    }

    @Test
    public void celsiusChangesEveryPage() {
        Wait.until(() -> text(R.id.today_weather_temp_tv).equals("52°F"));
        // the launcher refreshes its pages, as after binding; the settings still reach the pages shown
        weather.invalidate();
        ShadowLooper.idleMainLooper();
        // The Celsius setting must reach the today, tomorrow and forecast pages. The values agree
        // with conversion: (52 − 32) × 5 / 9 ≈ 11.1 gives 11°C, and 55°F and 41°F give 13°C and
        // 5°C.
        clickSetting("Celsius");
        Wait.until(() -> text(R.id.today_weather_temp_tv).equals("11°C"));
        Wait.until(() -> text(R.id.tomorrow_weather_hi_lo_tv).equals("Max 13°C • Min 5°C"));
        weather.viewPager.setCurrentItem(2);
        Wait.until(() -> laidOut(R.id.forecast_rv).getChildCount() > 0);
        assertEquals("12°C", ((TextView) laidOut(R.id.forecast_rv).getChildAt(0).findViewById(R.id.forecast_hi_tv)).getText().toString());
    }

    @Test
    public void aSpokenQueryNamingASiteIsSearchedNotOpenedAsAnAddress() {
        Wait.until(() -> text(R.id.today_weather_temp_tv).equals("52°F"));
        weather.findViewById(R.id.weather_mic_btn).performClick();
        Intent speech = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // Drains any other activities the click started, so the next one read after the result is
        // the one the result opens.
        while (shadowOf(launcher).getNextStartedActivity() != null) { }
        shadowOf(launcher).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList("rain radar bbc.co.uk"))));
        Intent[] opened = new Intent[1];
        // The one-element array lets the lambda keep the intent it took from the queue.
        Wait.until(() -> (opened[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        assertEquals(BrowserActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("voice", opened[0].getStringExtra("location"));
        // Spaces are encoded as + in a search query, showing the site name was searched rather
        // than opened as the page's address.
        assertTrue(opened[0].getDataString(), opened[0].getDataString().contains("q=rain+radar+bbc.co.uk"));
    }

    @Test
    public void aPickedPlaceJoinsTheListAndShowsItsWeather() {
        Wait.until(() -> text(R.id.today_weather_temp_tv).equals("52°F"));
        // The Add New Location row starts the place picker for a result.
        clickSetting("Add New Location");
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(PlacePicker.ACTION, picker.getAction());
        Intent picked = new Intent().putExtra("place_id", "nyc").putExtra("place_name", "New York")
                .putExtra("place_lat", 40.7306).putExtra("place_lng", -73.9352);
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, picked);
        // The new row's label carries a country code that the picked extras lack; the geocoder's
        // nearest place to the picked point is New York, US.
        clickSetting("New York, US");
        // 39°F is the sample data's reading for New York, distinct from London's 52°F.
        Wait.until(() -> text(R.id.today_weather_temp_tv).equals("39°F"));
        assertEquals("New York", text(R.id.today_weather_location_tv));
    }
}
