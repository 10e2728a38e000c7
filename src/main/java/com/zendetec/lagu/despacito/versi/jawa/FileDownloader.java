/*
 * Downloads run one at a time on the IntentService worker thread. Meanwhile onStartCommand, on the
 * main thread, catches CANCEL intents and records their URL in a shared synchronized set, which
 * the worker checks before it starts and after each read. The body is streamed into a sibling
 * ".part" file that is renamed onto the target only once the whole body has arrived, so the target
 * path never holds a partial download. Each broadcast carries the request's URL, path and autoplay
 * flag back, so a receiver can match it to its request.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one URL at a time over HTTP into the file it is given and broadcasts DOWNLOADING
 * (with the progress in percent), DOWNLOADED, CANCELLED or ERROR. A CANCEL intent is taken at
 * once, not queued behind the running download.
 */
public class FileDownloader extends IntentService {
    /**
     * URLs whose download should stop. The main thread writes it and the worker thread reads it,
     * hence synchronized. A URL stays here until a download of that URL removes it, so a CANCEL
     * sent while nothing for that URL runs cancels its next request.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent so the cancel isn't queued behind the
        // download it should stop. Returning without calling super keeps it out of the worker
        // queue.
        if (intent != null && "com.zendetec.lagu.despacito.versi.jawa.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI"));
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TO_PATH");
        boolean autoPlay = intent.getBooleanExtra("com.zendetec.lagu.despacito.versi.jawa.extra.AUTOPLAY", false);
        File file = new File(toPath);
        // A cancel that arrived while this request waited in the queue ends it before any network
        // use.
        if (cancelled.remove(fromUri)) {
            broadcast("CANCELLED", fromUri, toPath, autoPlay, null, -1);
            return;
        }
        // Without OVERWRITE an existing target counts as already downloaded and reports 100
        // without fetching.
        if (!intent.getBooleanExtra("com.zendetec.lagu.despacito.versi.jawa.extra.OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null, 100);
            return;
        }
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + fromUri);
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.zendetec.lagu.despacito.versi.jawa.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "text/html; charset=utf-8"
            // is checked as "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable type " + type + " " + fromUri);
            // This is -1 when the server sends no length; progress then stays 0, and only the
            // initial 0 and the final 100 are reported.
            long length = connection.getContentLength();
            broadcast("DOWNLOADING", fromUri, toPath, autoPlay, null, 0);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int lastProgress = 0;
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Checked after every read of up to 8192 bytes. The partial file is closed
                    // before it is deleted, and nothing reaches the target path.
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        part.delete();
                        broadcast("CANCELLED", fromUri, toPath, autoPlay, null, -1);
                        return;
                    }
                    out.write(buffer, 0, count);
                    total += count;
                    int progress = length > 0 ? (int) (total * 100 / length) : 0;
                    // Reports only in steps of at least ten points. With length 1000, reaching 150
                    // bytes gives 15 and reports it, and the next report needs 25 or more.
                    if (progress >= lastProgress + 10) {
                        lastProgress = progress;
                        broadcast("DOWNLOADING", fromUri, toPath, autoPlay, null, progress);
                    }
                }
            }
            if (!part.renameTo(file))
                throw new IOException("Unable to write " + toPath);
            broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null, 100);
        } catch (IOException | RuntimeException e) {
            // Reached also for RuntimeException, so a bad URL or intent value still ends in an
            // ERROR broadcast with the exception's message and the leftover part file removed.
            part.delete();
            broadcast("ERROR", fromUri, toPath, autoPlay, e.getMessage(), -1);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The action is the fixed prefix plus what, e.g. "...broadcast.DOWNLOADED". Progress is -1 for
     * CANCELLED and ERROR.
     */
    private void broadcast(String what, String fromUri, String toPath, boolean autoPlay, String errorMessage, int progress) {
        Intent intent = new Intent("com.zendetec.lagu.despacito.versi.jawa.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI", fromUri);
        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TO_PATH", toPath);
        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.AUTOPLAY", autoPlay);
        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.PROGRESS", progress);
        if (errorMessage != null)
            intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }
}
