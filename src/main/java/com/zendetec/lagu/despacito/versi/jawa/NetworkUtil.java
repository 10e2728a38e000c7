package com.zendetec.lagu.despacito.versi.jawa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Connectivity and storage tests for the audio cache.
 */
public final class NetworkUtil {
    private NetworkUtil() {
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True while shared storage is mounted, so cached files can be kept and read.
     */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when a queued download may start now.
     */
    public static boolean isDownloadAllowed() {
        return isConnected();
    }
}
