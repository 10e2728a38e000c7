package com.zendetec.lagu.despacito.versi.jawa;

/**
 * The tags read from an asset track's file.
 */
public class TrackInfo extends LookupResult {
    public String artist = "";
    public String album = "";
    public String year = "";
}
