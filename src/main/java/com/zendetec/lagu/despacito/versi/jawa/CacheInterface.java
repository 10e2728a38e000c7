package com.zendetec.lagu.despacito.versi.jawa;

/**
 * An audio cache: the items it knows, keyed by the URI they were fetched from, with their local
 * path, progress and state.
 */
public interface CacheInterface {
    void setListener(CacheListener listener);

    String getCacheDirectory();

    String createPath(String fromUri);

    boolean containsItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getPath(String fromUri);

    String getFileName(String fromUri);

    CacheItem getItem(String fromUri);

    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setPath(String fromUri, String path);

    void setDownloaded(String fromUri, boolean downloaded);

    void setProgressStatus(String fromUri, int progress, CacheItem.CacheState state);
}
