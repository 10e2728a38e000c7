package com.zendetec.lagu.despacito.versi.jawa;

/**
 * Told of every status change of an item in an audio cache.
 */
public interface CacheListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
