/*
 * Supplies Google Maps info windows by asking each AerisMarkerWindow in the list whether it has
 * data for the marker.
 */
package com.lannebex.aeris.maps;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

public class AerisGoogleInfoAdapter implements GoogleMap.InfoWindowAdapter {

	private List<AerisMarkerWindow> aerisAdapters;

	public AerisGoogleInfoAdapter(List<AerisMarkerWindow> aerisAdapters) {
		this.aerisAdapters = aerisAdapters;
	}

	@Override
	public View getInfoContents(Marker marker) {
		// Returning null here lets Google Maps fall back to its default window when getInfoWindow
		// also returns null.
		return null;
	}

	// forwards the press to every window that has data for the marker
	public void infoAdapterClicked(Marker marker) {
		if (aerisAdapters == null) return;
		for (AerisMarkerWindow aerisAdapter : aerisAdapters)
			if (aerisAdapter.getData(marker) != null) aerisAdapter.onInfoWindowPressed(marker);
	}
	
	@Override
	public View getInfoWindow(Marker marker) {
		View view = null;
		if (aerisAdapters == null) return view;
		// Every matching window builds and fills a view, but only the last match's view is
		// returned. The result is null when no window matches or the list is null.
		for (AerisMarkerWindow aerisAdapter : aerisAdapters) {
			if (aerisAdapter.getData(marker) != null){
				view = aerisAdapter.getView();
				aerisAdapter.fillView(view, marker);
			}		
		}
		return view;
	}

}
