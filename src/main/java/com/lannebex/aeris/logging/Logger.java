/*
 * Static wrappers over Android Log that write a message only when the matching LogLevel says it
 * should be logged. The tag, message and throwable pass through unchanged.
 */
package com.lannebex.aeris.logging;

import android.util.Log;

public class Logger {

	public static void v(String tag, String msg) {
		if (LogLevel.VERBOSE.shouldBeLogged()) {
			Log.v(tag, msg);
		}
	}
	
	public static void i(String tag, String msg) {
		if (LogLevel.INFO.shouldBeLogged()) {
			Log.i(tag, msg);
		}
	}
	
	public static void e(String tag, String msg) {
		if (LogLevel.ERROR.shouldBeLogged()) {
			Log.e(tag, msg);
		}
	}
	
	public static void e(String tag, String msg, Throwable tr) {
		if (LogLevel.ERROR.shouldBeLogged()) {
			Log.e(tag, msg, tr);
		}
	}
}
