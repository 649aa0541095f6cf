/*
 * Loads the frames of a weather animation on a background thread and hands the list to a callback
 * on the main thread. doInBackground takes the tile path when tile is set, downloading one overlay
 * per available time code. Otherwise it takes the AMP path when m_aerisAmp is set, requesting one
 * static map per interval between a begin and an end time. Each frame publishes a (progress, max)
 * pair, which reaches the optional progress bar that is shown in onPreExecute and hidden in
 * onPostExecute.
 */
package com.lannebex.aeris.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.lannebex.aeris.maps.AerisMapOptions;
import com.lannebex.aeris.maps.AerisMapView;
import com.lannebex.aeris.maps.AerisMapsEngine;
import com.lannebex.aeris.util.NetworkUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class LoadTileAnimationTask extends AsyncTask<Void, Integer, Void> {

	private List<AerisAnimationInfo> images;
	private List<AerisAmpAnimationInfo> m_ampImages;
	private LoadTileCallback m_tileCallback;
	private LoadAmpTileCallback m_ampCallback;
	private AerisMapOptions m_mapOptions;
	private AerisAmp m_aerisAmp;
	private Context m_context;
	private VisibleRegion m_region;
    private LatLng m_latlng;
    private int m_zoom;
	private int width;
	private int height;
	private LoadTileProgressBar progressBar;
	private AerisTile tile;

    private int maxTiles;
    private long m_beginTimestamp;
    private long m_endTimestamp;

	public LoadTileAnimationTask(AerisAmp aerisAmp, AerisMapOptions options, AerisMapView mapView, LoadAmpTileCallback callback, LatLng latlng, int zoom) {
		m_aerisAmp = aerisAmp;
		m_mapOptions = options;
		m_context = mapView.getContext().getApplicationContext();
		// The visible region and the view size are read once here, so every frame matches the map
		// as it was when the task was built.
		m_region = mapView.getMap().getProjection().getVisibleRegion();

		this.width = mapView.getWidth();
		this.height = mapView.getHeight();

		m_ampCallback = callback;

        // Caps the number of tile-path frames; the AMP path does not read it.
        maxTiles = AerisMapsEngine.getInstance(mapView.getContext()).getAnimationTilesToLoad();

        m_latlng = latlng;
        m_zoom = zoom;
	}

	/**
	 * Returns this for chaining; set it before execute, since onPreExecute is the first method to
	 * read it.
	 */
	public LoadTileAnimationTask withProgress(LoadTileProgressBar progressBar) {
		this.progressBar = progressBar;
		return this;
	}

	@Override
	protected void onPreExecute() {
		if(progressBar != null) progressBar.showAnimProgress();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Every publishProgress call in this class passes two values, the progress and the
		// maximum.
		if(progressBar != null) progressBar.setAnimProgress(values[0], values[1]);
	}

	@Override
    protected Void doInBackground(Void... params) {
		m_mapOptions.getMapPreferences(m_context);
		if (tile != null) doTileAnimation();
		else if (m_aerisAmp != null) doAmpAnimation();
        return null;
    }

	private void doTileAnimation() {
		try {
			images = new ArrayList<>();
			String url = new BuildTileTimeURL(tile).build();
			JSONObject json = NetworkUtils.getJSON(new URL(url));

			if (json != null) {
				TimeCodeResponse data = TimeCodeResponse
						.convertFromString(json.toString());

				int tilesAvailable = data.files.size();
                // For example, 20 available times with maxTiles 10 gives 10 frames.
                int tilesToLoad = Math.min(tilesAvailable, maxTiles);

				if (!isCancelled()) {
					// Walks from index tilesToLoad - 1 down to 0, so the reported progress
					// tilesToLoad - i rises: with 10 frames, i = 9 reports 1/10 and i = 0 reports
					// 10/10.
					for (int i = tilesToLoad - 1; i >= 0; i--) {
						if (isCancelled())
							break;

						BuildAnimationOverlayUrl burl = new BuildAnimationOverlayUrl(
								m_context, tile, data.files.get(i).time,
								m_region, width / 2, height / 2);

						try {
							// Picasso's get() blocks until the bitmap arrives, which is allowed
							// here only because this runs off the main thread.
							Bitmap overlay = Picasso.with(m_context)
									.load(Uri.parse(burl.build())).get();
							images.add(new AerisAnimationInfo(overlay, data.files.get(i),
									tile));
						} catch (IOException e) {
							// Frames that fail to load are skipped
						}
						// Reported even when the frame was skipped, so the bar still reaches its
						// maximum.
						publishProgress(tilesToLoad - i, tilesToLoad);
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	private void doAmpAnimation() {
		try {
			m_ampImages = new ArrayList<>();

            // Determine start and end of animation timestamps
            long currentTimeSeconds = (System.currentTimeMillis() / 1000);
            if(m_beginTimestamp <= 0) {
                // Animate within provided offsets
                m_beginTimestamp = currentTimeSeconds - m_mapOptions.getAnimationStartOffset();
                m_endTimestamp = currentTimeSeconds + m_mapOptions.getAnimationStopOffset();
            }

            // Calculate number of AMP images to collect
            int availableImagesCount = (int)((m_endTimestamp - m_beginTimestamp) / m_mapOptions.getAnimationInterval());
            int frameInterval = m_mapOptions.getAnimationInterval();

            // Get AMP images iterating from beginning to end
            long currentFrameTimestamp;
            for(int i = 0; i <= availableImagesCount; i++) {
                if(isCancelled()) break;

                currentFrameTimestamp = m_beginTimestamp + (frameInterval * i);
                Date date = new Date(currentFrameTimestamp * 1000);
                // Each frame time is formatted in UTC as yyyyMMddHHmmss before it is set as the
                // AMP time offset.
                DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String imageTimestampAmpFormatted = sdf.format(date);

				try {
					m_aerisAmp.setTimeOffset(imageTimestampAmpFormatted);

					if(m_aerisAmp.getLatLng() != null && m_aerisAmp.getLatLng().latitude != m_latlng.latitude)
						m_aerisAmp.setLatLng(m_latlng);

					if(m_aerisAmp.getZoom() != m_zoom)
						m_aerisAmp.setZoom(m_zoom);

					m_aerisAmp.setBoundingBox(m_region.latLngBounds);
					m_aerisAmp.setMapWidth(width / 4);
					m_aerisAmp.setMapHeight(height / 4);
					String ampUrl = m_aerisAmp.buildStaticMapUrlWithBoundingBox();
					Bitmap ampTile = m_aerisAmp.getBitmapFromAMP(ampUrl);

					// Push image into images list
					m_ampImages.add(
							new AerisAmpAnimationInfo(ampTile, currentFrameTimestamp)
					);
				} catch (Exception e) {
					// Frames that fail to load are skipped
				}


                // Unlike the tile path, this value falls: with a count of 6 it reports 6, 5 and so
                // on down to 0.
                publishProgress(availableImagesCount - i, availableImagesCount);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		// The callback runs only when the task was not cancelled, with the tile callback checked
		// before the AMP one; the progress bar is hidden in either case.
		if(!isCancelled()) {
			if(m_tileCallback != null)
				m_tileCallback.handleImages(images);
			else if(m_ampCallback != null)
				m_ampCallback.handleImages(m_ampImages);
		}
			
		if(progressBar != null) progressBar.hideAnimProgress();
	}

	/**
	 * This task calls all three methods on the main thread, from onPreExecute, onProgressUpdate
	 * and onPostExecute.
	 */
	public interface LoadTileProgressBar {
		public void showAnimProgress();
		public void setAnimProgress(int progress, int max);
		public void hideAnimProgress();
	}
	
	public interface LoadTileCallback {
		public void handleImages(List<AerisAnimationInfo> images);
	}

	public interface LoadAmpTileCallback {
		public void handleImages(List<AerisAmpAnimationInfo> images);
	}
}
