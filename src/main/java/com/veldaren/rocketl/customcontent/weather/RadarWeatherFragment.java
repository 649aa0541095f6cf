/*
 * Shows a weather map in an Aeris map view and overlays weather layers once two independent async
 * steps have both finished: the Google map becoming ready and the Aeris AMP layer list loading.
 * Whichever of onMapReady and the layers callback runs second calls initMap, which it knows from
 * the m_isMapReady and m_isAmpReady flags. The layers task is cancelled on pause and destroy, and
 * restarted on resume if it never completed. While resumed, the fragment listens to the shared
 * WeatherController and recenters the map on each location update.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannebex.aeris.maps.AerisMapContainerView;
import com.lannebex.aeris.maps.AerisMapOptions;
import com.lannebex.aeris.maps.AerisMapView;
import com.lannebex.aeris.model.AerisPermissions;
import com.lannebex.aeris.tiles.AerisAmp;
import com.lannebex.aeris.tiles.AerisAmpGetLayersTask;
import com.lannebex.aeris.tiles.AerisAmpLayer;
import com.lannebex.aeris.tiles.AerisAmpOnGetLayersTaskCompleted;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.myhomescreen.theme.R;
import com.veldaren.rocketl.customcontent.weather.settings.WeatherTemperature;

import java.util.ArrayList;

public class RadarWeatherFragment extends Fragment implements OnMapReadyCallback, WeatherController.SettingsListener {
    protected AerisMapView m_aerisMapView;
    GoogleMap m_googleMap;
    WeatherController weatherController;
    private AerisAmp m_aerisAmp;
    private AerisAmpGetLayersTask layersTask;
    private AerisAmpOnGetLayersTaskCompleted layersCallback;
    private AerisMapOptions m_mapOptions = null;
    /**
     * Both flags start false and are only ever set to true; initMap runs from whichever callback
     * finds the other flag already set.
     */
    private boolean m_isMapReady = false;
    private boolean m_isAmpReady = false;

    public static RadarWeatherFragment newInstance(WeatherController wc) {
        Bundle args = new Bundle();
        args.putParcelable("wc", wc);
        RadarWeatherFragment fragment = new RadarWeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller comes from the arguments written by newInstance, so the fragment has to
        // be created through that factory for getArguments() to hold it.
        weatherController =  getArguments().getParcelable("wc");

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_weather_radar, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        AerisMapContainerView mapContainer = view
                .findViewById(com.veldaren.rocketl.R.id.radar_mapview);
        m_aerisMapView = mapContainer.getAerisMapView();
        // The Aeris map view receives the fragment's lifecycle calls, starting with onCreate here
        // and continued in onResume, onPause, onDestroy and onLowMemory.
        m_aerisMapView.onCreate(savedInstanceState);

        this.m_aerisAmp = new AerisAmp(getString(R.string.aeris_client_id), getString(R.string.aeris_client_secret));


        try {
            layersCallback = new AerisAmpOnGetLayersTaskCompleted() {
                @Override
                public void onAerisAmpGetLayersTaskCompleted(ArrayList<AerisAmpLayer> aerisAmpLayers, AerisPermissions aerisPermissions) {
                    // Marks the layers as loaded even if the map is not ready yet; onMapReady will
                    // then see this flag and call initMap itself.
                    m_isAmpReady = true;
                    if (m_isMapReady) {
                        initMap();
                    }
                }
            };
            layersTask = new AerisAmpGetLayersTask(layersCallback, m_aerisAmp);
            // The thread pool executor lets this task run alongside other AsyncTasks rather than
            // waiting in the default serial queue.
            layersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception ex) {
            ex.getMessage();
        }

        // Map readiness is requested after the layers task starts; the two complete independently
        // and in either order.
        m_aerisMapView.getMapAsync(this);
    }


    @Override public void onResume() {
        super.onResume();
        weatherController.addLocationListener(this);
        // A layers task that onPause cancelled before it finished runs again.
        if (layersTask != null && layersTask.isCancelled() && !m_isAmpReady) {
            // An AsyncTask instance can execute only once, so a new task is built around the same
            // callback and AMP object.
            layersTask = new AerisAmpGetLayersTask(layersCallback, m_aerisAmp);
            layersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (m_aerisMapView != null) {
            if (m_mapOptions != null) {

            }
            m_aerisMapView.onResume();
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        weatherController.removeLocationListener(this);

        ensureCancelLayerTask();
        if (m_aerisMapView != null && m_aerisMapView.getMap() != null) {
            try {
                m_aerisMapView.onPause();
            } catch (Exception e) {
            }

        }
    }


    public void ensureCancelLayerTask() {
        // Only a pending or running task is cancelled, and cancel(true) may also interrupt its
        // worker thread; a finished task is left alone.
        if (layersTask != null && (layersTask.getStatus() == AsyncTask.Status.RUNNING || layersTask.getStatus() == AsyncTask.Status.PENDING)) {
            layersTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ensureCancelLayerTask();
        if (m_aerisMapView != null && m_aerisMapView.getMap() != null) {
            m_aerisMapView.onDestroy();
        }
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
        if (m_aerisMapView.getMap() != null) {
            m_aerisMapView.onLowMemory();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.m_isMapReady = true;
        m_googleMap = googleMap;
        m_aerisMapView.init(googleMap);
        m_aerisMapView.hideAnimationButton();

        if (m_isAmpReady) {
            initMap();
        }
    }

    private void initMap() {
        // Either callback can arrive after the fragment has left its activity, and getActivity()
        // is needed below to save map preferences, so setup is skipped then.
        if (isDetached() || !isAdded()) {
            return;
        }

        m_aerisMapView.setUseMapOptions(true);
        m_mapOptions = new AerisMapOptions();

        m_aerisAmp.getPermissibleLayers(false);
        m_mapOptions.setAerisAMP(m_aerisAmp);
        m_mapOptions.saveMapPreferences(getActivity());

        AerisAmp amp = m_mapOptions.getAerisAMP();

        // Layer choices are applied in order: a blank layer, then the layer named radar, then the
        // one with id sat; if none leaves an active layer, the default set is used.
        AerisAmpLayer layer = new AerisAmpLayer();
        amp.setLayer(layer);
        amp.setLayerFromName("radar");
        amp.setLayerFromId("sat");

        if (amp.getActiveMapLayers().size() < 1)
            amp.setDefaultLayers();

        if (m_aerisMapView.getMap() != null) {
            m_aerisMapView.addLayer(amp);
        }
        reCenterMap();
    }

    private void reCenterMap() {
        LatLng location = weatherController.getLocation();

        if (location != null && this.m_aerisMapView.getMap() != null) {
            // Zoom level 9; the move happens only when both a location and a map exist, so a
            // location known before the map is applied by initMap's own call.
            this.m_aerisMapView.moveToLocation(location, 9);
        }


    }

    @Override
    public void onLocationUpdate() {
        reCenterMap();
    }

    @Override
    public void onTemperatureUnitUpdate(WeatherTemperature newTemperature) {

    }


}
