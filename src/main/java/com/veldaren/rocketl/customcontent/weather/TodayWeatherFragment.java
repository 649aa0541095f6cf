/*
 * Shows the current weather observation for the controller's location (date, temperature,
 * feels-like value, icon, condition text and city name) next to a scrolling ad feed. getToday asks
 * the shared WeatherController for observations and fills the views from the first response, then
 * asks the controller for an address to show the city. The feed is a RecyclerView whose adapter
 * and AdFeedPresenter are both given the items list; the presenter reports each change through the
 * notifyAdapterOf callbacks, which take its list and tell the adapter which positions changed.
 * Location and temperature-unit changes, received only while resumed, reload the observation.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.location.Address;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannebex.aeris.communication.loaders.ObservationsTaskCallback;
import com.lannebex.aeris.model.AerisError;
import com.lannebex.aeris.model.Observation;
import com.lannebex.aeris.response.ObservationResponse;
import com.lannebex.aeris.util.FileUtil;
import com.facebook.FacebookSdk;
import com.myhomescreen.theme.R;
import com.veldaren.rocketl.ads.Placement;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherTemperature;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.views.EndlessRecyclerOnScrollListener;
import com.veldaren.rocketl.views.SlowerRecyclerView;
import com.veldaren.rocketl.views.adfeed.adapters.FeedAdapter;
import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem;
import com.veldaren.rocketl.views.adfeed.presenters.AdFeedPresenter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TodayWeatherFragment extends Fragment
        implements WeatherController.SettingsListener, AdFeedPresenter.AdFeedPresenterEvent {

    /**
     * Assigned at the end of initRecyclerView; the scroll listener reads it only when it asks for
     * more items.
     */
    public AdFeedPresenter adFeedPresenter;
    WeatherController weatherController;
    TextView dateTv;
    TextView locationTv;
    TextView tempTv;
    TextView feelTv;
    TextView iconSubTv;
    ImageView iconIv;
    ImageView backgroundIv;
    SlowerRecyclerView recyclerView;
    /**
     * Produces text like "March 05, 02:30 PM". Locale.US keeps the month names in English
     * whatever the device locale.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, hh:mm aa", Locale.US);
    /**
     * Taken once when the view is created; every reload of getToday shows this time, not the
     * observation's own time.
     */
    private Date currentDate;
    private EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener;
    private FeedAdapter weatherFeedAdapter;
    /**
     * Given to both the adapter and the presenter when the recycler is set up, and reassigned to
     * the presenter's list on each change notice.
     */
    private List<FeedItem> items = new ArrayList<>();

    public static TodayWeatherFragment newInstance(WeatherController wc) {
        Bundle args = new Bundle();
        args.putParcelable("wc", wc);
        TodayWeatherFragment fragment = new TodayWeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read here rather than in onCreate, so it is set each time a view is created; the
        // fragment must come from newInstance for these arguments to exist.
        weatherController = getArguments().getParcelable("wc");
        View view = inflater.inflate(R.layout.fragment_weather_today, container, false);
        dateTv = view.findViewById(com.veldaren.rocketl.R.id.today_weather_date_tv);
        locationTv = view.findViewById(com.veldaren.rocketl.R.id.today_weather_location_tv);
        tempTv = view.findViewById(com.veldaren.rocketl.R.id.today_weather_temp_tv);
        feelTv = view.findViewById(com.veldaren.rocketl.R.id.today_weather_feel_tv);
        iconSubTv = view.findViewById(com.veldaren.rocketl.R.id.today_weather_iconsub_tv);
        iconIv = view.findViewById(com.veldaren.rocketl.R.id.today_weather_icon_iv);
        backgroundIv = view.findViewById(com.veldaren.rocketl.R.id.today_weather_bg_iv);
        recyclerView = view.findViewById(com.veldaren.rocketl.R.id.today_weather_rv);
        currentDate = Calendar.getInstance().getTime();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The observation request is started before the feed is set up; its callback only touches
        // the text and image views, not the recycler.
        getToday();
        initRecyclerView();

    }

    @Override
    public void onResume() {
        super.onResume();
        weatherController.addLocationListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        weatherController.removeLocationListener(this);
    }

    private void getToday() {
        weatherController.getToday(new ObservationsTaskCallback() {
            @Override
            public void onObservationsLoaded(List<ObservationResponse> observations) {
                // A null or empty list leaves the earlier values on screen, and only the first
                // response is used.
                if (observations != null && !observations.isEmpty()) {
                    ObservationResponse response = observations.get(0);
                    Observation observation = response.getObservation();
                    dateTv.setText(sdf.format(currentDate));
                    // Each temperature takes the Celsius or Fahrenheit field by isCelsius() and
                    // appends tempUnit(); for example a feelslikeC of 21 in Celsius mode gives
                    // "Feels like 21" followed by the unit string.
                    feelTv.setText("Feels like " + (weatherController.isCelsius() ? observation.feelslikeC : observation.feelslikeF)
                            + weatherController.tempUnit());
                    tempTv.setText((weatherController.isCelsius() ? observation.tempC : observation.tempF) + weatherController.tempUnit());
                    // The observation's icon name is turned into a drawable resource id, looked up
                    // with the application context from the Facebook SDK.
                    iconIv.setImageResource(FileUtil.getDrawableByName(observation.icon, FacebookSdk.getApplicationContext()));
                    iconSubTv.setText(observation.weatherShort);
                    // The city line is filled by a separate address lookup that starts after the
                    // weather values are set.
                    fetchGeocodedLocation(observation);
                }
            }

            @Override
            public void onObservationsFailed(AerisError error) {
                // Failures are only reported as an aeris_error event carrying the error's
                // description and code; a null error is ignored and the views keep their content.
                if (error != null) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("error_description", error.description);
                    params.put("error_code", error.code);
                    Utils.trackEvent("aeris_error", FacebookSdk.getApplicationContext(), null, params, false);
                }
            }
        });
    }

    void initRecyclerView() {
        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        endlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(layout) {
            @Override
            public void onLoadMore(int currentPage) {
                // Each time the listener asks for more, the presenter is told to load the next
                // batch into the shared list.
                adFeedPresenter.onLoadMore();
            }
        };
        recyclerView.setLayoutManager(layout);
        recyclerView.addOnScrollListener(endlessRecyclerOnScrollListener);
        // A maximum of 0 for view types 3 and 1 stops the pool from keeping any views of those
        // types, so such rows get new view holders instead of recycled ones.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(3, 0);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 0);
        weatherFeedAdapter = new FeedAdapter(getActivity(), items, Placement.WEATHER_TAB);
        recyclerView.setAdapter(weatherFeedAdapter);
        // The fragment passes itself as the event target, so the presenter drives the adapter
        // through the notifyAdapterOf methods below.
        adFeedPresenter = new AdFeedPresenter(Placement.WEATHER_TAB, items, this);
    }


    private void fetchGeocodedLocation(Observation observation) {
        weatherController.getAddress(new WeatherController.AddressListener() {
            @Override
            public void onAddressReady(Address address) {
                // Only the locality is shown; a failed lookup hides the city line and a later
                // success makes it visible again.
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
        getToday();
    }

    @Override
    public void onTemperatureUnitUpdate(WeatherTemperature newTemperature) {
        getToday();
    }

    /**
     * @param index The index of the item changing
     * @param items The new list after the item at location "index" is changed.
     */
    @Override
    public void notifyAdapterOfChange(int index, List<FeedItem> items) {
        this.items = items;
        weatherFeedAdapter.notifyItemChanged(index);
    }

    /**
     * @param index The index of the item added
     * @param items The new list after the item at location "index" is inserted
     */
    @Override
    public void notifyAdapterOfNewItem(int index, List<FeedItem> items) {
        this.items = items;
        weatherFeedAdapter.notifyItemInserted(index);
    }

    /**
     * @param start The starting index of the range of items inserted.
     * @param itemCount The number of items added to the list.
     * @param items The new list after the items in location "start" to "start + itemCount" are added.
     */
    @Override
    public void notifyAdapterOfRangeInserted(int start, int itemCount, List<FeedItem> items) {
        this.items = items;
        weatherFeedAdapter.notifyItemRangeInserted(start, itemCount);
    }

    /**
     * @param index The index of the item removed
     * @param items The new list after the item at location "index" is removed
     */
    @Override
    public void notifyAdapterOfRemovedItem(int index, List<FeedItem> items) {
        this.items = items;
        weatherFeedAdapter.notifyItemRemoved(index);
    }
}
