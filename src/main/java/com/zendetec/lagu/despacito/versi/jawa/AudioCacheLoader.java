/*
 * Runs on the IntentService's worker thread, one intent at a time, and rebuilds the map from the
 * raw Parcel bytes that AudioCacheSaver marshals.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache map saved by AudioCacheSaver and broadcasts it as LOADED. A file that was never
 * saved loads as an empty cache; a file that can't be read is reported as ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILENAME");
        Intent broadcast = new Intent("com.zendetec.lagu.despacito.versi.jawa.AudioCacheLoader.broadcast.LOADED");
        // Starts empty, so a missing file or a failed read still broadcasts a map, never null.
        AudioCacheMap cache = new AudioCacheMap();
        File file = getFileStreamPath(filename);
        if (file.exists()) {
            Parcel parcel = Parcel.obtain();
            try (FileInputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Gathers the whole file in 8 KB chunks until read stops returning bytes, because
                // unmarshall takes one array.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, count);
                }
                parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
                // unmarshall leaves the position at the end of the data, so it is rewound before
                // the entry count is read.
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } catch (IOException | RuntimeException e) {
                broadcast.setAction("com.zendetec.lagu.despacito.versi.jawa.AudioCacheLoader.broadcast.ERROR");
            } finally {
                parcel.recycle();
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILENAME", filename);
        broadcast.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcast);
    }
}
