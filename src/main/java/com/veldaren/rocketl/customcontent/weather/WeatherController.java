/*
 * Supplies the weather panel with a location, a temperature unit and weather data. init reads the
 * saved unit. It then loads stored places from Realm on an IO thread, and on the main thread picks
 * the saved place, builds the settings rows and tells the PlacesListener. The three fetch methods
 * resolve one coordinate through getLocation and answer from their own cache when it is fresh for
 * that coordinate; otherwise they request the weather service and refill the cache. Place, device
 * location and unit changes go to default shared preferences and to every SettingsListener, and
 * only the device location survives parceling.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.lannebex.aeris.communication.Filter;
import com.lannebex.aeris.communication.fields.ForecastsFields;
import com.lannebex.aeris.communication.fields.ObservationFields;
import com.lannebex.aeris.communication.loaders.ForecastsTask;
import com.lannebex.aeris.communication.loaders.ForecastsTaskCallback;
import com.lannebex.aeris.communication.loaders.ObservationsTask;
import com.lannebex.aeris.communication.loaders.ObservationsTaskCallback;
import com.lannebex.aeris.communication.parameter.ParameterBuilder;
import com.lannebex.aeris.communication.parameter.PlaceParameter;
import com.lannebex.aeris.model.AerisError;
import com.lannebex.aeris.model.ForecastPeriod;
import com.lannebex.aeris.response.ForecastsResponse;
import com.lannebex.aeris.response.ObservationResponse;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.myhomescreen.theme.R;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.base.RxRightSwipeContentView;
import com.veldaren.rocketl.customcontent.weather.settings.AddWeather;
import com.veldaren.rocketl.customcontent.weather.settings.CurrentLocationWeather;
import com.veldaren.rocketl.customcontent.weather.settings.SettingHeader;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherPlace;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherSetting;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherTemperature;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

class WeatherController implements Parcelable {
    public static final String TAG = WeatherController.class.getSimpleName();
    /**
     * Ten minutes in milliseconds (600,000); a cached response at least this old is fetched again.
     */
    public static final long EXPIRATION_TIME_MILLIS = TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES);

    /**
     * Created by init or lazily by getAddress, and used only to turn the active coordinate into an
     * address.
     */
    Geocoder geocoder = null;
    Location currentLocation;
    /**
     * User-selected place; when set it takes priority over currentLocation in getLocation.
     */
    WeatherPlace weatherPlace = null;
    /**
     * Cached result of getAddress; cleared whenever the place or device location changes so the
     * next call geocodes again.
     */
    Address address = null;

    /**
     * Stays null until init reads a known unit; isCelsius treats null as Fahrenheit.
     */
    public WeatherTemperature weatherTemperature;
    PlacesListener placesListener;

    /**
     * Current Day Caching Fields
     */
    LatLng mTodayLastLocation = null;
    /**
     * With mTodayLastLocation and mTodayCaching this forms one cache entry, and all three are set
     * together only after a successful load.
     */
    Long mTodayLastRequest = null;
    List<ObservationResponse> mTodayCaching = null;


    /**
     * Tomorrow Caching Fields
     */
    LatLng mTomorrowLastLocation = null;
    /**
     * Same cache entry pattern as the today fields, filled only by getTomorrow.
     */
    Long mTomorrowLastRequest = null;
    List<ForecastsResponse> mTomorrowCaching = null;


    /**
     * Forecast Caching Fields
     */
    LatLng mForecastLastLocation = null;
    /**
     * Same cache entry pattern, filled only by get10DayForecast.
     */
    Long mForecastLastRequest = null;
    List<ForecastsResponse> mForecastCaching = null;
    /**
     * Periods of the first 10-day response, replaced on each successful fetch.
     */
    List<ForecastPeriod> forecastPeriodList = new ArrayList<>();

    //Listeners notified of location and temperature unit changes
    List<SettingsListener> listeners = new ArrayList<>();

    /**
     * Settings rows in a fixed order: unit header, both units, location header, current location,
     * stored places, then the add entry. addPlaceSetting relies on the add entry staying last.
     */
    List<WeatherSetting> weatherSettings = new ArrayList<>();

    /**
     * Restores only the device location. All other fields keep their defaults, including a null
     * placesListener, so init and listener registration have to happen again.
     */
    protected WeatherController(Parcel in) {
        currentLocation = in.readParcelable(Location.class.getClassLoader());
    }

    public static final Creator<WeatherController> CREATOR = new Creator<WeatherController>() {
        @Override
        public WeatherController createFromParcel(Parcel in) {
            return new WeatherController(in);
        }

        @Override
        public WeatherController[] newArray(int size) {
            return new WeatherController[size];
        }
    };

    /**
     * Geocoder, unit and settings rows are not ready until init is called.
     */
    public WeatherController(PlacesListener placesListener, Location currentLocation) {
        this.placesListener = placesListener;
        this.currentLocation = currentLocation;
    }

    /**
     * Reads the unit from the same application-wide preferences that setWeatherTemperature writes;
     * a stored value other than the two known units leaves weatherTemperature unchanged. The
     * load's Disposable goes to the view so it can be cancelled with the view.
     */
    public void init(RxRightSwipeContentView rxRightSwipeContentView) {
        initGeocoder(rxRightSwipeContentView.getContext());
        SharedPreferences tempPreference = PreferenceManager.getDefaultSharedPreferences(LauncherApp.application);
        String tempUnit = tempPreference.getString("pref_temp_unit", "Fahrenheit");
        if ("Celsius".equals(tempUnit)) {
            weatherTemperature = new WeatherTemperature("Celsius", R.drawable.ic_temperature_celsius);
        } else if ("Fahrenheit".equals(tempUnit)){
            weatherTemperature = new WeatherTemperature("Fahrenheit", R.drawable.ic_temperature_fahrenheit);
        }
        rxRightSwipeContentView.addDisposable(loadLocations());
    }

    private void initGeocoder(Context context) {
        geocoder = new Geocoder(context, Locale.getDefault());
    }

    public boolean isCelsius() {
        String unit = weatherTemperature != null ? weatherTemperature.unit : "Fahrenheit";
        return "Celsius".equals(unit);
    }

    /**
     * Degree sign followed by C or F, following isCelsius.
     */
    public String tempUnit() {
        if (isCelsius()) {
            return "\u00B0C";
        }
        return "\u00B0F";
    }

    /**
     * Reads every stored WeatherPlace on an IO thread and copies it out of Realm, so the objects
     * stay usable after that Realm instance closes and on the main thread where they are consumed.
     */
    private Disposable loadLocations() {
        return Observable.fromCallable(new Callable<List<WeatherSetting>>() {
            @Override
            public List<WeatherSetting> call() throws Exception {
                List<WeatherSetting> weatherPlaces = new ArrayList<>();
                Realm realm = Realm.getDefaultInstance();
                RealmResults<WeatherPlace> realmResults = realm.where(WeatherPlace.class).findAll();
                weatherPlaces.addAll(realm.copyFromRealm(realmResults));
                realm.close();
                return weatherPlaces;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread(), false, 100)
                .subscribe(new Consumer<List<WeatherSetting>>() {
                    @Override
                    public void accept(List<WeatherSetting> weatherPlaces) throws Exception {

                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LauncherApp.application);
                        // Id of the place chosen earlier; null when none was saved or
                        // setWeatherPlace(null) cleared it.
                        String id = pref.getString("pref_place_id", null);
                        // With no saved place, no location and no stored places, fall back to a default place
                        if (id == null && currentLocation == null && weatherPlaces.isEmpty()) {
                            // Built in memory, then persisted and its id saved, so later loads
                            // find it in Realm and skip this branch.
                            WeatherPlace newYork = new WeatherPlace();
                            newYork.realmSet$id("defaultPlaceholderPlace");
                            newYork.realmSet$latitude(40.730610d);
                            newYork.realmSet$longitude(-73.935242d);
                            newYork.realmSet$name("New York, NY");
                            id = newYork.realmGet$id();
                            pref.edit().putString("pref_place_id", newYork.realmGet$id()).apply();
                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            realm.copyToRealm(newYork);
                            realm.commitTransaction();
                            realm.close();
                            weatherPlaces.add(newYork);
                        }
                        // Selects the stored place whose id matches. With no match weatherPlace
                        // keeps its current value, so getLocation uses the device location if that
                        // value is null.
                        if (id != null) {
                            for (int i = 0; i < weatherPlaces.size(); i++) {
                                WeatherPlace weatherPlace = (WeatherPlace) weatherPlaces.get(i);
                                if (id.equals(weatherPlace.realmGet$id())) {
                                    WeatherController.this.weatherPlace = weatherPlace;
                                    break;
                                }
                            }
                        }
                        // Rebuilt from scratch on each load so repeated init calls do not
                        // duplicate rows.
                        weatherSettings.clear();
                        weatherSettings.add(new SettingHeader("Temperature Unit"));
                        weatherSettings.add(new WeatherTemperature("Fahrenheit", R.drawable.ic_temperature_fahrenheit));
                        weatherSettings.add(new WeatherTemperature("Celsius", R.drawable.ic_temperature_celsius));
                        weatherSettings.add(new SettingHeader("Location"));
                        weatherSettings.add(new CurrentLocationWeather());
                        weatherSettings.addAll(weatherPlaces);
                        weatherSettings.add(new AddWeather());
                        // Signals that weatherSettings and weatherPlace are now set.
                        placesListener.onPlacesReady();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    /**
     * Answers from the cache only when four things hold: the coordinate equals the cached one, the
     * entry is under ten minutes old, data exists and a callback is given. A null callback
     * therefore still triggers a request that only refreshes the cache. With no coordinate the
     * callback fails at once with a null error.
     */
    public void getToday(final ObservationsTaskCallback callback) {
        final LatLng latLng = getLocation();
        if (latLng == null) {
            if (callback != null) {
                callback.onObservationsFailed(null);
            }
        } else if (latLng.equals(mTodayLastLocation) && !isCacheExpired(mTodayLastRequest) && mTodayCaching != null
                && callback != null) {
            callback.onObservationsLoaded(mTodayCaching);
        } else {
            // Filter.DAY_ONE with requestClosest fetches the observation nearest this coordinate,
            // limited to the listed temperature, feels-like, weather and icon fields.
            PlaceParameter placeParameter = new PlaceParameter(latLng.latitude, latLng.longitude);
            ParameterBuilder parameterBuilder = new ParameterBuilder()
                    .withFilter(Filter.DAY_ONE.getCode())
                    .withFields(
                            ObservationFields.FEELS_LIKE_C, ObservationFields.FEELS_LIKE_F,
                            ObservationFields.TEMP_C, ObservationFields.TEMP_F,
                            ObservationFields.WEATHER, ObservationFields.WEATHER_SHORT,
                            ObservationFields.ICON
                    );
            ObservationsTask task = new ObservationsTask(LauncherApp.application, new ObservationsTaskCallback() {
                @Override
                public void onObservationsLoaded(List<ObservationResponse> observationResponse) {
                    // Stores the coordinate captured before the request, so a place change while
                    // it is running does not relabel the entry.
                    mTodayLastLocation = latLng;
                    mTodayLastRequest = System.currentTimeMillis();
                    mTodayCaching = observationResponse;
                    if (callback != null) {
                        callback.onObservationsLoaded(observationResponse);
                    }
                }

                @Override
                public void onObservationsFailed(AerisError aerisError) {
                    if (callback != null) {
                        callback.onObservationsFailed(aerisError);
                    }
                }
            });
            task.requestClosest(placeParameter, parameterBuilder.build());
        }
    }

    /**
     * Example: a request made at 1,000,000 ms expires once the clock reaches 1,600,000 ms. A null
     * timestamp counts as expired.
     */
    boolean isCacheExpired(Long lastRequest) {
        return lastRequest == null || lastRequest + EXPIRATION_TIME_MILLIS <= System.currentTimeMillis();
    }

    /**
     * Selected place wins over the device location. The result is null when neither is known, and
     * each fetch method then reports a failure.
     */
    public LatLng getLocation() {
        LatLng latLng = null;
        if (weatherPlace != null) {
            latLng = new LatLng(weatherPlace.realmGet$latitude(), weatherPlace.realmGet$longitude());
        } else if (currentLocation != null){
            latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        }

        return latLng;
    }

    /**
     * Same cache rule as getToday written as its negation. It fetches when the coordinate differs,
     * the entry is stale, nothing is cached or no callback was given; otherwise it hands back the
     * cached list.
     */
    public void getTomorrow(final ForecastsTaskCallback callback) {
        final LatLng latLng = getLocation();
        if (latLng == null) {
            Timber.v("Tomorrow, latlng is null");
            if (callback != null) {
                Timber.v("Tomorrow, callback is null");
                callback.onForecastsFailed(null);
            }
        } else if (!latLng.equals(mTomorrowLastLocation) || isCacheExpired(mTomorrowLastRequest) || mTomorrowCaching == null
                || callback == null) {
            PlaceParameter placeParameter = new PlaceParameter(latLng.latitude, latLng.longitude);
            // A daily filter with limit 2 asks for at most two daily periods, with average, max,
            // min and feels-like temperatures in both units.
            ParameterBuilder parameterBuilder = new ParameterBuilder()
                    .withFilter("day")
                    .withLimit(2)
                    .withFields(
                            ForecastsFields.FEELS_LIKE_C, ForecastsFields.FEELS_LIKE_F,
                            ForecastsFields.AVG_TEMP_C, ForecastsFields.AVG_TEMP_F,
                            ForecastsFields.WEATHER, ForecastsFields.ICON,
                            ForecastsFields.DATETIME_ISO,
                            ForecastsFields.MAX_TEMP_C, ForecastsFields.MAX_TEMP_F,
                            ForecastsFields.MIN_TEMP_C, ForecastsFields.MIN_TEMP_F
                    );
            ForecastsTask task = new ForecastsTask(LauncherApp.application, new ForecastsTaskCallback() {
                @Override
                public void onForecastsLoaded(List<ForecastsResponse> forecastsResponses) {
                    mTomorrowLastLocation = latLng;
                    mTomorrowLastRequest = System.currentTimeMillis();
                    mTomorrowCaching = forecastsResponses;
                    Timber.v("Tomorrow, Forecast fetched successfully");
                    if (callback != null) {
                        callback.onForecastsLoaded(forecastsResponses);
                    } else {
                        Timber.v("Tomorrow, callback is null");
                    }
                }

                @Override
                public void onForecastsFailed(AerisError aerisError) {
                    Timber.v("Tomorrow, aeris error: %s", aerisError.description);
                    if (callback != null) {
                        callback.onForecastsFailed(aerisError);
                    } else {
                        Timber.v("Tomorrow, callback is null");
                    }
                }
            });
            task.requestClosest(placeParameter, parameterBuilder.build());
        } else {
            Timber.v("Tomorrow, callback is null");
            callback.onForecastsLoaded(mTomorrowCaching);
        }
    }

    /**
     * Same flow and cache rule as getToday, but with a daily request of up to 10 periods; a
     * successful load also refreshes forecastPeriodList.
     */
    public void get10DayForecast(final ForecastsTaskCallback callback) {
        final LatLng latLng = getLocation();
        if (latLng == null) {
            if (callback != null) {
                callback.onForecastsFailed(null);
            }
        } else if (latLng.equals(mForecastLastLocation) && !isCacheExpired(mForecastLastRequest) && mForecastCaching != null
                && callback != null) {
            callback.onForecastsLoaded(mForecastCaching);
        } else {
            PlaceParameter placeParameter = new PlaceParameter(latLng.latitude, latLng.longitude);
            ParameterBuilder parameterBuilder = new ParameterBuilder()
                    .withFilter("day")
                    .withLimit(10)
                    .withFields(
                            ForecastsFields.FEELS_LIKE_C, ForecastsFields.FEELS_LIKE_F,
                            ForecastsFields.AVG_TEMP_C, ForecastsFields.AVG_TEMP_F,
                            ForecastsFields.WEATHER, ForecastsFields.ICON,
                            ForecastsFields.DATETIME_ISO,
                            ForecastsFields.MAX_TEMP_C, ForecastsFields.MAX_TEMP_F,
                            ForecastsFields.MIN_TEMP_C, ForecastsFields.MIN_TEMP_F
                    );
            ForecastsTask task = new ForecastsTask(LauncherApp.application, new ForecastsTaskCallback() {
                @Override
                public void onForecastsLoaded(List<ForecastsResponse> forecastsResponses) {
                    // Cleared first so a null or empty response leaves no stale periods; only the
                    // periods of the first response are kept.
                    forecastPeriodList.clear();
                    if (forecastsResponses != null && forecastsResponses.size() != 0) {
                        ForecastsResponse forecastsResponse = forecastsResponses.get(0);
                        List<ForecastPeriod> periods = forecastsResponse.getPeriods();
                        forecastPeriodList.addAll(periods);
                    }
                    mForecastLastLocation = latLng;
                    mForecastLastRequest = System.currentTimeMillis();
                    mForecastCaching = forecastsResponses;
                    if (callback != null) {
                        callback.onForecastsLoaded(forecastsResponses);
                    }
                }

                @Override
                public void onForecastsFailed(AerisError aerisError) {
                    if (callback != null) {
                        callback.onForecastsFailed(aerisError);
                    }
                }
            });
            task.requestClosest(placeParameter, parameterBuilder.build());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes only the device location, matching what the Parcel constructor reads back.
        parcel.writeParcelable(currentLocation, i);
    }

    /**
     * Skips a listener already present by equals, so each one is notified once per change.
     */
    public void addLocationListener(SettingsListener listener) {
        if (listeners.indexOf(listener) < 0) {
            listeners.add(listener);
        }
    }

    public void removeLocationListener(SettingsListener listener) {
        listeners.remove(listener);
    }

    /**
     * Drops the cached address so the next getAddress geocodes the new position. Listeners are
     * walked from the end, so one may remove itself during its callback without the loop skipping
     * another.
     */
    public void updateLocation(Location location) {
        currentLocation = location;
        address = null;
        for (int i = listeners.size() -1; i >= 0; i--) {
            listeners.get(i).onLocationUpdate();
        }
    }

    /**
     * Reverse-geocodes the place with a US-locale Geocoder for at most one result and names it as
     * locality and country code. It stores the place in Realm with insertOrUpdate, keyed by the
     * place id, and adds it to the settings rows. On IOException the stack trace is printed and
     * nothing is added.
     */
    public void addPlaceSetting(Place place) {
        LatLng latLng = place.getLatLng();
        Geocoder geocoder = new Geocoder(LauncherApp.application, Locale.US);
        try {
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                String locality = address.getLocality();
                String countryCode = address.getCountryCode();
                String name = String.format("%s, %s", locality, countryCode);
                WeatherPlace weatherPlace = new WeatherPlace(place.getId(), latLng.latitude, latLng.longitude, name);
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                realm.insertOrUpdate(weatherPlace);
                realm.commitTransaction();
                realm.close();
                // Insert before the trailing "add" entry
                weatherSettings.add(weatherSettings.size() - 1, weatherPlace);
                if (placesListener != null) {
                    placesListener.onPlaceAdded(weatherPlace);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the unit under the same key init reads, then notifies listeners from the last
     * registered to the first.
     */
    public void setWeatherTemperature(WeatherTemperature weatherTemperature) {
        this.weatherTemperature = weatherTemperature;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LauncherApp.application);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("pref_temp_unit", weatherTemperature.unit);
        editor.apply();
        for (int i = listeners.size() -1; i >= 0; i--) {
            listeners.get(i).onTemperatureUnitUpdate(weatherTemperature);
        }
    }

    /**
     * A null place clears the saved id, because putting a null string removes the key. getLocation
     * and later loads then use the device location.
     */
    public void setWeatherPlace(WeatherPlace weatherPlace) {
        this.weatherPlace = weatherPlace;
        address = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LauncherApp.application);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("pref_place_id", weatherPlace != null ? weatherPlace.realmGet$id() : null);
        editor.apply();
        for (int i = listeners.size() -1; i >= 0; i--) {
            listeners.get(i).onLocationUpdate();
        }
    }

    /**
     * Returns the cached address when there is one; otherwise it geocodes the active coordinate
     * and caches the first result. With no coordinate the listener is never called, and a null
     * listener skips all work apart from creating the geocoder.
     */
    public void getAddress(AddressListener listener) {
        if (geocoder == null) {
            initGeocoder(LauncherApp.application);
        }
        if (listener != null) {
            if (address == null) {
                LatLng latLng = getLocation();
                if (latLng != null) {
                    try {
                        // get(0) throws on an empty result list, and the catch turns that into
                        // onError.
                        address = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1).get(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onError(e);
                    }
                    if (address == null) {
                        listener.onError(new IOException("No Address could be Geocoded"));
                    } else {
                        listener.onAddressReady(address);
                    }
                }
            } else {
                listener.onAddressReady(address);
            }
        }
    }

    public interface SettingsListener {
        void onLocationUpdate();
        void onTemperatureUnitUpdate(WeatherTemperature temperature);
    }

    public interface PlacesListener {
        void onPlacesReady();
        void onPlaceAdded(WeatherSetting weatherPlace);
    }

    public interface AddressListener {
        void onAddressReady(Address address);
        void onError(Exception exception);
    }
}
