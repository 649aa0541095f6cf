/*
 * Shows the 10-day forecast in a vertical list built on ForecastAdapter. The WeatherController
 * comes through the arguments bundle, so instances must be created with newInstance, and the
 * controller is read back in onCreateView. A fetch runs when the view is created and again on each
 * location or temperature-unit update from the controller. A successful fetch only notifies the
 * adapter, which re-reads the controller's forecastPeriodList.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannebex.aeris.communication.loaders.ForecastsTaskCallback;
import com.lannebex.aeris.model.AerisError;
import com.lannebex.aeris.response.ForecastsResponse;
import com.myhomescreen.theme.R;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherTemperature;

import java.util.List;

public class ForecastWeatherFragment extends Fragment implements WeatherController.SettingsListener {

    WeatherController weatherController;
    RecyclerView recyclerView;
    private ForecastAdapter forecastAdapter;

    public static ForecastWeatherFragment newInstance(WeatherController wc) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("wc", wc);

        ForecastWeatherFragment fragment = new ForecastWeatherFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        weatherController = getArguments().getParcelable("wc");

        View view = inflater.inflate(R.layout.fragment_weather_forecast, container, false);

        recyclerView = view.findViewById(com.veldaren.rocketl.R.id.forecast_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        forecastAdapter = new ForecastAdapter(weatherController);
        recyclerView.setAdapter(forecastAdapter);
        getForecast();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates are received only between onResume and onPause, so a fragment that is not
        // visible does not refetch.
        weatherController.addLocationListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        weatherController.removeLocationListener(this);
    }

    private void getForecast() {
        weatherController.get10DayForecast(new ForecastsTaskCallback() {
            @Override
            public void onForecastsLoaded(List<ForecastsResponse> list) {
                // The callback's list is not read; the adapter re-reads the controller's period
                // list.
                forecastAdapter.notifyDataSetChanged();
            }

            @Override
            public void onForecastsFailed(AerisError aerisError) {

            }
        });
    }

    @Override
    public void onLocationUpdate() {
        getForecast();
    }

    @Override
    public void onTemperatureUnitUpdate(WeatherTemperature weatherTemperature) {
        getForecast();
    }
}
