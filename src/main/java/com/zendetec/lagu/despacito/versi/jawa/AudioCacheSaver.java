package com.zendetec.lagu.despacito.versi.jawa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is handed to a file in the app's files folder and broadcasts SAVED or
 * ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.zendetec.lagu.despacito.versi.jawa.extra.AUDIO_CACHE");
        String result = "ERROR";
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            // reported as ERROR below
        } finally {
            parcel.recycle();
        }
        Intent broadcast = new Intent("com.zendetec.lagu.despacito.versi.jawa.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
