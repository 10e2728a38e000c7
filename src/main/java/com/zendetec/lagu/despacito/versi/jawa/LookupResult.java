package com.zendetec.lagu.despacito.versi.jawa;

/**
 * What a track-info lookup found: a Shoutcast server's status and figures, and the song title a
 * server or stream reports.
 */
public class LookupResult {
    private static final LookupResult EMPTY = new LookupResult();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String songTitle = "";

    /** The one result that stands for "nothing found"; callers compare it by reference. */
    public static LookupResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
