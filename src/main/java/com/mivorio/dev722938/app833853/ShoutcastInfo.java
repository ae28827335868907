/*
 * Immutable values from one SHOUTcast status record. parse builds them from page text and gives
 * null for anything malformed; empty() hands out one zero-valued instance whose title is "".
 */
package com.mivorio.dev722938.app833853;

/**
 * The status of a SHOUTcast v1 server, as its 7.html page gives it in one comma-separated record:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Only HtmlInfoTask builds one; {@link #empty()} is the shared "no stream data" value, which the
 * screens compare by identity.
 */
final class ShoutcastInfo {
    /**
     * All counters are 0 and the title is "", so getSongTitle stays non-null even for the empty
     * value.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** The stream status: 1 while a source feeds the server, 0 when not. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The "no stream data" value. It is always the same instance, so callers compare against it by
     * identity.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The title of the song on the air; never null, "" when the server gives none.
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the text of a 7.html page, its tags already removed. The title is all that follows the
     * sixth comma, so it may hold commas itself. Returns null when the text is not such a record.
     */
    static ShoutcastInfo parse(String text) {
        // The limit of 7 keeps later commas in the title. For example, "12,1,40,100,9,128,Artist -
        // Song, Live" gives the title "Artist - Song, Live" and 128 as the bitrate.
        String[] fields = text.trim().split(",", 7);
        // Text with fewer than six commas, such as an error page, is rejected.
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            // The first six fields must all be integers after trimming. A value such as "128k"
            // rejects the whole record rather than leaving it half filled.
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
