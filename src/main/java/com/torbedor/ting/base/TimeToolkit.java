/*
 * Converts between milliseconds and clock-style media text, in both directions.
 */
package com.torbedor.ting.base;

import java.util.Locale;

/**
 * Media time text: "mm:ss", or "hh:mm:ss" from one hour on.
 */
public class TimeToolkit {

	/**
	 * A negative time (unknown duration) shows as "00:00".
	 */
	public static String timeToMediaString(long millis) {
		if (millis < 0) {
			millis = 0;
		}
		// Example: 3 725 000 ms gives 3725 s, which is 1 hour, (3725 / 60) % 60 = 2 minutes and 5
		// seconds, shown as "01:02:05"; 59 000 ms shows as "00:59".
		long totalSeconds = millis / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds / 60) % 60;
		long seconds = totalSeconds % 60;
		if (hours > 0) {
			// Hours have no upper limit, so 100 hours or more show with three digits.
			return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	/**
	 * Parses "mm:ss" or "hh:mm:ss" (as in the server's chapter Duration list) into milliseconds.
	 * Any other text throws NumberFormatException.
	 */
	public static long mediaStringToTime(String text) {
		String[] parts = text.trim().split(":");
		if (parts.length < 2 || parts.length > 3) {
			throw new NumberFormatException("not a media time: " + text);
		}
		long seconds = 0;
		for (String part : parts) {
			// Each part multiplies the running total by 60 before it is added: "1:02:05" gives (1
			// * 60 + 2) * 60 + 5 = 3725 s, or 3 725 000 ms. Parts above 59 are accepted as they
			// are.
			seconds = seconds * 60 + Long.parseLong(part.trim());
		}
		return seconds * 1000;
	}
}
