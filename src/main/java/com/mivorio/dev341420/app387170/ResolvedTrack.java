package com.mivorio.dev341420.app387170;

/**
 * A live stream's status as its server's /7.html page gives it: one line
 * "current listeners,server status,peak,max,unique listeners,bitrate,song title".
 */
final class ResolvedTrack {

    /**
     * Shared by every caller and compared with ==, so nothing may write its fields.
     */
    private static final ResolvedTrack EMPTY = new ResolvedTrack();

    int currentListeners;
    int serverStatus;
    int peakListeners;
    int maxListeners;
    int totalListeners;
    int bitrate;
    private String description = "";

    /** The shared "nothing known" instance, compared by reference. */
    static ResolvedTrack empty() {
        return EMPTY;
    }

    /** The song title, "" when none. */
    String getDescription() {
        return description;
    }

    /** Parses the status line; the song title may itself hold commas. */
    static ResolvedTrack parse(String line) {
        // The limit of 7 keeps commas in the title inside the last field: "1,1,5,100,3,128,A, B"
        // gives the title "A, B".
        String[] fields = line.trim().split(",", 7);
        // Six numbers are required; a line with no title field gives "".
        if (fields.length < 6) {
            throw new IllegalArgumentException("Not a status line: " + line);
        }
        ResolvedTrack track = new ResolvedTrack();
        // parseInt throws NumberFormatException, which is an IllegalArgumentException, so callers
        // catching that one type see both kinds of bad line.
        track.currentListeners = Integer.parseInt(fields[0].trim());
        track.serverStatus = Integer.parseInt(fields[1].trim());
        track.peakListeners = Integer.parseInt(fields[2].trim());
        track.maxListeners = Integer.parseInt(fields[3].trim());
        track.totalListeners = Integer.parseInt(fields[4].trim());
        track.bitrate = Integer.parseInt(fields[5].trim());
        track.description = (fields.length > 6) ? fields[6].trim() : "";
        return track;
    }
}
