/*
 * Keeps per-URI entries in a HashMap: setters create an entry on first use, while getters hand
 * back a fresh blank CacheItem for an unknown URI without adding it. Only setStatus notifies the
 * listener. A parcel holds the entry count, then each entry's key, path, progress, downloaded flag
 * and state name, and CREATOR reads them back in the same order.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from source URI to CacheItem. It travels between the cache service and
 * its saver and loader as a Parcelable; the listener stays behind.
 */
public class AudioCacheMap implements CacheInterface, Parcelable {
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public String getCacheDirectory() {
        Context context = AndromoApplication.getAppContext();
        // getExternalCacheDir gives null when external storage isn't available, so the internal
        // cache folder is used instead.
        File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(base, "audio").getPath();
    }

    @Override
    public String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // The hex hash of the whole URI keeps two links with the same last segment apart;
        // characters other than letters, digits, dot, underscore and hyphen become "_", so "my
        // song.mp3" is stored as "<hash>_my_song.mp3".
        name = Integer.toHexString(fromUri.hashCode()) + "_" + (name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
        return new File(getCacheDirectory(), name).getPath();
    }

    @Override
    public boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        // containsItem is checked first so get can't return null here.
        return containsItem(fromUri) && items.get(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getFileName(String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI reads as path "", progress 0, not downloaded, state NONE.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Writing any field of an unknown URI adds an entry whose other fields keep those defaults.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        item(fromUri).state = status;
        // Only state changes are announced; progress, path and downloaded change silently.
        if (listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    @Override
    public void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    @Override
    public void setProgressStatus(String fromUri, int progress, CacheItem.CacheState state) {
        // Progress is set first, so a listener reacting to the status already sees the new
        // progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.progress);
            out.writeInt(item.downloaded ? 1 : 0);
            // The state is written by name and read back with valueOf; the field order here must
            // match createFromParcel exactly.
            out.writeString(item.state.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // The count written first bounds the loop; zero or less gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
                item.downloaded = in.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
