package com.ixlerel.dev11395.app108560;

/**
 * A live stream server's listener statistics, as its 7.html page gives them: current listeners,
 * status, peak listeners, max listeners, unique listeners, bitrate and the current song.
 */
public final class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the stream has a source, 0 when it is off the air. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String currentSong;

    private ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /**
     * The one instance that stands for "no statistics"; callers compare with it by identity.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /**
     * Reads a 7.html page, whose body is the seven comma-separated values; the song title may hold
     * commas itself. Returns null when the page has no such body.
     */
    static ListenerStats parse(String html) {
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start)
            return null;
        String[] values = html.substring(start + 6, end).split(",", 7);
        if (values.length < 7)
            return null;
        try {
            return new ListenerStats(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The song now on the air, or an empty string.
     */
    public String getCurrentSong() {
        return currentSong;
    }
}
