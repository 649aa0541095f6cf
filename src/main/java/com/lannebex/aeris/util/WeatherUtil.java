package com.lannebex.aeris.util;

import android.annotation.TargetApi;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WeatherUtil {
	
	/**
	 * Appends Degree character to {@link Number}
	 * @param temp
	 * @return the value with a degree sign, or "N/A" for null
	 */
	public static String appendDegree(Number temp) {
        if(temp == null)
            return "N/A";

		return temp.toString() + "\u00B0";
	}
	
	/**
	 * Converts an ISO8601 date/time to the given format
	 * @param iso
	 * @param format
	 * @return the formatted date/time, or "ERR" if it cannot be parsed
	 */
    public static String getFormatFromISO(String iso, String format) {
        // This parse ignores any offset after the seconds and reads the time in the default zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat sdf2;
        String ret;

        try {
        	// A 'z' or 'Z' anywhere in the format sends it to the zone-aware path.
        	if (format.toLowerCase().contains("z")) return getFormatFromISO_CorrectTimezone(iso, format);
            Date date = sdf.parse(iso);
            sdf2 = new SimpleDateFormat(format, Locale.getDefault());

            ret = sdf2.format(date);
        } catch (ParseException e) {
            ret = "ERR";
        }

        return ret;
    }


	/**
	 * Accounts for timezones (e.g. CST, CDT) in formatting date/time
	 * @param iso
	 * @param format
	 * @return the formatted date/time, or "ERR" on failure
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static String getFormatFromISO_CorrectTimezone(String iso, String format) {
		String formattedTimeDate = "";

		try {
			String[] formatParts = getPatternParts(format);

			// parse the given time/date (uses java.time)
			ZonedDateTime zdt = ZonedDateTime.parse(iso);

			// get offset from UTC of requested time/date in Milliseconds
			int offset = zdt.getOffset().getTotalSeconds() * 1000;

			// determine the Timezone of the given date: the first zone that keeps daylight time
			// and has this offset on that date (CST in winter, CDT in summer), else the first
			// zone ID with this raw offset. If neither exists, [0] throws and the result is "ERR".
			Date date = Date.from(zdt.toInstant());
			String idSameOffset = null;
			for (String id : TimeZone.getAvailableIDs()) {
				TimeZone zone = TimeZone.getTimeZone(id);
				if (zone.useDaylightTime() && zone.getOffset(date.getTime()) == offset) {
					idSameOffset = id;
					break;
				}
			}
			if (idSameOffset == null) idSameOffset = TimeZone.getAvailableIDs(offset)[0];
			TimeZone tz = TimeZone.getTimeZone(idSameOffset);
			String tzName = tz.getDisplayName(tz.inDaylightTime(date), TimeZone.SHORT);

			// additional formatting that is needed
			DateTimeFormatter dtfPreTZ = DateTimeFormatter.ofPattern(formatParts[0]); // pre-TZ
			// No separator is added here, so "ha z" relies on the trailing space in "ha ".
			formattedTimeDate = zdt.format(dtfPreTZ) + tzName;
			// Without a z pattern, getPatternParts throws, and the result becomes "ERR".
			if (formatParts.length > 1){
				// This is needed for a format like "ha z", where the "z" is in the middle/end
				//   or a format like "MMMM d, yyyy 'at' ha z" where the format has multiple sections to parse
				DateTimeFormatter dtfPostTZ = DateTimeFormatter.ofPattern(formatParts[1]); // post-TZ
				formattedTimeDate += zdt.format(dtfPostTZ);
			}


		} catch (Exception ex) {
			formattedTimeDate = "ERR";
		}

		return formattedTimeDate;
	}


	/**
	 * Splits around the span from the first to the last z of either case, dropping everything in
	 * between. The span is used as a regex, and split discards a trailing empty part, so "ha z"
	 * yields only "ha ".
	 */
	private static String[] getPatternParts(String format){
		int firstZ = format.toLowerCase().indexOf("z");
		int lastZ = format.toLowerCase().lastIndexOf("z");
		String zClause = format.substring(firstZ, lastZ+1);
		String[] parts = format.split(zClause);

		for (int iPart=0; iPart<parts.length; iPart++){
			// DateTimeFormatter rejects "aa" with "Too many pattern letters", so the pattern keeps
			// a single "a".
			if (parts[iPart].contains("aa")) {
				// reduce a doubled am/pm marker to a single "a"
				parts[iPart] = parts[iPart].replace("aa", "a");
			}
		}

		return parts;
	}

	/**
	 * Capitalizes every word, treating spaces and hyphens as word breaks
	 * 
	 * @param str
	 * @return the capitalized string
	 */
	public static String capitalize(String str) {
		List<WordsCapitalizer.Delimiter> delims = new ArrayList<WordsCapitalizer.Delimiter>();
		delims.add(new WordsCapitalizer.Delimiter(WordsCapitalizer.Behavior.CAPITALIZE_AFTER_MARKER, ' '));
		delims.add(new WordsCapitalizer.Delimiter(WordsCapitalizer.Behavior.CAPITALIZE_AFTER_MARKER, '-'));
		return WordsCapitalizer.capitalizeEveryWord(str, delims, Locale.ENGLISH);
	}

}
