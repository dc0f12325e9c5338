package com.mivorio.dev341420.app387170;

import java.util.Locale;

final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss" below an hour, "h:mm:ss" from one hour; a negative time gives "0:00". */
    static String format(int milliseconds) {
        if (milliseconds < 0) {
            return "0:00";
        }
        // Truncates: 3,599,999 ms gives "59:59" and 3,600,000 ms gives "1:00:00". Hours have no
        // upper limit.
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        return (hours > 0) ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
