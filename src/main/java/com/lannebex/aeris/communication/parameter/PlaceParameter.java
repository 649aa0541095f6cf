/*
 * Formats a place as parameter p: a single point, a box of four coordinates, or ":auto" when no
 * coordinates are given.
 */
package com.lannebex.aeris.communication.parameter;

import java.util.Locale;

public class PlaceParameter extends Parameter {

	public PlaceParameter(double lat, double lon) {
		// Locale.ENGLISH forces a dot as the decimal separator, so commas only split coordinates.
		// %f prints six decimals, so 1.5 becomes 1.500000.
		super("p", String.format(Locale.ENGLISH, "%f,%f", lat, lon));
	}
	
	public PlaceParameter(double topLat, double leftLon, 
			double botLat, double rightLon) {
		super("p", String.format(Locale.ENGLISH, "%f,%f,%f,%f", 
				topLat, leftLon, botLat, rightLon));
	}
	
	public PlaceParameter() {
		super("p", ":auto");
	}

}
