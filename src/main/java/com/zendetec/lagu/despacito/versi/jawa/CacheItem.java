package com.zendetec.lagu.despacito.versi.jawa;

/**
 * One entry of the audio cache: where the file is kept, how far its download got, whether it is
 * on disk, and its state.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STREAMING, PLAYING, PAUSED, STOPPED
    }

    public String path = "";
    public int progress;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;

    /**
     * An item that is in no cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
