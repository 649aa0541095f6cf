package com.lannebex.aeris.util;

import android.content.Context;

/**
 * Utility class
 *
 */
public class FileUtil {

	/**
	 * Returns drawable id by name, ignoring everything from the first '.' on
	 */
	public static int getDrawableByName(String name, Context context) {
		// A name without '.' gives indexOf -1, and substring then throws. getIdentifier returns 0
		// for an unknown name.
		name = name.substring(0, name.indexOf("."));
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}


}
