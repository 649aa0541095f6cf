/*
 * Shows a forecast period for the controller's location: date, average, feels-like, maximum and
 * minimum temperatures, icon, condition text and city name. getTomorrow asks the shared
 * WeatherController for forecasts, takes the period at index 1 of the first response and formats
 * each value in Celsius or Fahrenheit by the controller's current setting, then starts an address
 * lookup for the city. The fragment registers with the controller while resumed, and each location
 * or temperature-unit change runs the fetch again. Failures are logged and sent as an analytics
 * event, and the views keep what they showed.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.location.Address;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannebex.aeris.communication.loaders.ForecastsTaskCallback;
import com.lannebex.aeris.model.AerisError;
import com.lannebex.aeris.model.ForecastPeriod;
import com.lannebex.aeris.response.ForecastsResponse;
import com.lannebex.aeris.util.FileUtil;
import com.facebook.FacebookSdk;
import com.myhomescreen.theme.R;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherTemperature;
import com.veldaren.rocketl.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class TomorrowWeatherFragment extends Fragment
        implements WeatherController.SettingsListener {
    WeatherController weatherController;
    TextView dateTv;
    TextView locationTv;
    TextView tempTv;
    TextView feelTv;
    TextView hiloTv;
    TextView iconSubTv;
    ImageView iconIv;
    ImageView backgroundIv;
    /**
     * Parses the forecast's dateTimeISO, whose offset has to fit the Z pattern; it uses the device
     * locale, while sdf below always writes English month names.
     */
    SimpleDateFormat ISO_SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd", Locale.US);

    public static TomorrowWeatherFragment newInstance(WeatherController wc) {
        Bundle args = new Bundle();
        args.putParcelable("wc", wc);
        TomorrowWeatherFragment fragment = new TomorrowWeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Set each time a view is created; the fragment must come from newInstance for these
        // arguments to exist.
        weatherController = getArguments().getParcelable("wc");
        View view = inflater.inflate(R.layout.fragment_weather_tomorrow, container, false);
        dateTv = view.findViewById(com.veldaren.rocketl.R.id.tomorrow_weather_date_tv);
        locationTv = view.findViewById(com.veldaren.rocketl.R.id.tomorrow_weather_location_tv);
        tempTv = view.findViewById(com.veldaren.rocketl.R.id.tomorrow_weather_temp_tv);
        feelTv = view.findViewById(com.veldaren.rocketl.R.id.tomorrow_weather_feel_tv);
        hiloTv = view.findViewById(com.veldaren.rocketl.R.id.tomorrow_weather_hi_lo_tv);
        iconSubTv = view.findViewById(com.veldaren.rocketl.R.id.tomorrow_weather_iconsub_tv);
        iconIv = view.findViewById(com.veldaren.rocketl.R.id.tomorrow_weather_icon_iv);
        backgroundIv = view.findViewById(com.veldaren.rocketl.R.id.tomorrow_weather_bg_iv);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getTomorrow();
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.v("onResume: Adding Location Listener");
        weatherController.addLocationListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();

        Timber.v("onPause: Removing Location Listener");
        weatherController.removeLocationListener(this);
    }

    private void getTomorrow() {
        Timber.v("Fetching Tomorrow Forecast");
        weatherController.getTomorrow(new ForecastsTaskCallback() {
            @Override
            public void onForecastsLoaded(List<ForecastsResponse> forecastsResponses) {
                // A null or empty list only logs a message, so the views keep their earlier
                // values.
                if (forecastsResponses != null && !forecastsResponses.isEmpty()) {
                    ForecastsResponse response = forecastsResponses.get(0);
                    // Every field below is read from this one period, the one at index 1 of the
                    // first response.
                    ForecastPeriod period = response.getPeriod(1);
                    try {
                        // The ISO timestamp is parsed and formatted again as month and day, giving
                        // "Tomorrow, " then the English month name and two-digit day; on a parse
                        // failure only the date view is hidden and the other fields are still
                        // filled.
                        dateTv.setText(String.format("Tomorrow, %s", sdf.format(ISO_SDF.parse(period.dateTimeISO))));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        dateTv.setVisibility(View.GONE);
                    }
                    feelTv.setText(String.format("Feels like %s%s", weatherController.isCelsius() ? period.feelslikeC : period.feelslikeF, weatherController.tempUnit()));
                    hiloTv.setText(String.format("Max %s%s \u2022 Min %s%s",
                            weatherController.isCelsius() ? period.maxTempC : period.maxTempF, weatherController.tempUnit(),
                            weatherController.isCelsius() ? period.minTempC : period.minTempF, weatherController.tempUnit()));
                    // The main temperature is the period's average, not its maximum.
                    tempTv.setText(String.format("%s%s", weatherController.isCelsius() ? period.avgTempC : period.avgTempF, weatherController.tempUnit()));
                    iconIv.setImageResource(FileUtil.getDrawableByName(period.icon, FacebookSdk.getApplicationContext()));
                    iconSubTv.setText(period.weather);
                    fetchGeocodedLocation(period);
                } else {
                    Timber.v("Tomorrow Forecast is Empty");
                }
            }

            @Override
            public void onForecastsFailed(AerisError error) {
                // A null error is ignored; otherwise the description is logged and sent with the
                // code as an aeris_error event.
                if (error != null) {
                    Timber.v("Tomorrow Forecast Error: %s", error.description);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("error_description", error.description);
                    params.put("error_code", error.code);
                    Utils.trackEvent("aeris_error", FacebookSdk.getApplicationContext(), null, params, false);
                }
            }
        });
    }


    private void fetchGeocodedLocation(ForecastPeriod period) {
        weatherController.getAddress(new WeatherController.AddressListener() {
            @Override
            public void onAddressReady(Address address) {
                // Only the locality is shown; a failed lookup hides the city line and a later
                // success shows it again.
                String city = address.getLocality();
                address.getAdminArea();
                locationTv.setText(city);
                locationTv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Exception exception) {
                locationTv.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public void onLocationUpdate() {
        Timber.v("location updated, fetch forecast...");
        // Both change events run the whole fetch again, so every value is redrawn in the current
        // unit.
        getTomorrow();
    }

    @Override
    public void onTemperatureUnitUpdate(WeatherTemperature newTemperature) {
        Timber.v("Temperature Units changed, fetch forecast...");
        getTomorrow();
    }
}
