/*
 * Keeps a map of audio cache entries keyed by source URI, and coordinates three helper services
 * through broadcasts: a file downloader, a cache saver and a cache loader. Bound clients and start
 * intents ask for downloads, deletes, saves and loads. The service forwards item reads and writes
 * to the current map and starts the matching helper. It reacts to each helper's broadcasts by
 * updating item status and sending its own AudioCache broadcasts. The fields savingFilename,
 * loadingFilename, loadedFilename and pendingFilename are shared by the receivers; they filter
 * stale replies and let a switch between cache files save the current file before loading the
 * next.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.zendetec.lagu.despacito.versi.jawa.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheInterface by delegating to whichever map is current; each delegating method
 * returns a neutral value (empty string, false, CacheState.NONE or CacheItem.empty()) once
 * onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements CacheInterface {
    /**
     * Optional outside listener set through setListener; each status change in the map reaches it
     * just after the STATUS_CHANGE broadcast for that change has been sent.
     */
    private CacheListener listener;
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The live map. The loader receiver replaces it with the map carried by a LOADED broadcast,
     * and onDestroy sets it to null after starting the final save.
     */
    private CacheInterface cache;
    private boolean saving;
    private boolean loading;
    /**
     * Name of the save now running. saveCache ignores a second request for the same name while it
     * is set, and the saver receiver only handles broadcasts whose FILENAME equals it; it is reset
     * to "" once that save ends.
     */
    private String savingFilename;
    /**
     * Same role as savingFilename, for the loader: it blocks a duplicate loadCache and filters the
     * loader receiver's broadcasts.
     */
    private String loadingFilename;
    /**
     * File the current map was loaded from; it stays "" until the first matching LOADED broadcast.
     * requestCache uses it to decide whether a save must come before a load, and onDestroy saves
     * to it.
     */
    private String loadedFilename = "";
    /**
     * File to load once the save now running ends. requestCache sets it, and the saver receiver
     * consumes it on SAVED, CANCELLED or ERROR.
     */
    private String pendingFilename = "";

    public AudioCacheService() {
        // A map exists from construction, so delegating calls made before onCreate still reach a
        // real map.
        cache = new AudioCacheMap();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a LocalBinder built around this instance, which lets them call methods
        // such as requestCache and downloadAudio directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A new map is made when there is none or when the field holds AudioCacheMap.EMPTY_CACHE,
        // so the listener below is attached to a map of this service's own rather than to that
        // shared constant.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }
        // Each status change in the map is first broadcast as STATUS_CHANGE and then passed to the
        // outside listener, if one is set. The loader receiver attaches an identical listener
        // whenever it swaps in a loaded map.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheState status) {
                broadcastStatusChange(fromUri, status);
                if (listener != null)
                    listener.onStatusChanged(fromUri, status);
            }
        });
        // Receivers are built and registered only while their field is null; onDestroy unregisters
        // them and nulls the field, so each is registered once per create and destroy cycle.
        if (downloaderReceiver == null) {
            // Covers all four FileDownloader outcomes that FileDownloaderReceiver handles:
            // downloading, downloaded, cancelled and error.
            IntentFilter filter = new IntentFilter("com.zendetec.lagu.despacito.versi.jawa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zendetec.lagu.despacito.versi.jawa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zendetec.lagu.despacito.versi.jawa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zendetec.lagu.despacito.versi.jawa.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zendetec.lagu.despacito.versi.jawa.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zendetec.lagu.despacito.versi.jawa.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zendetec.lagu.despacito.versi.jawa.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // Registering the saver receiver also resets the save bookkeeping, so a fresh
                // instance starts with no save in flight and saveCache accepts any name.
                saving = false;
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zendetec.lagu.despacito.versi.jawa.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zendetec.lagu.despacito.versi.jawa.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zendetec.lagu.despacito.versi.jawa.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                // Same reset for the load bookkeeping, so the first loadCache is not blocked by a
                // name left over.
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * On API 33 and later the RECEIVER_NOT_EXPORTED flag limits delivery to broadcasts from this
     * app. Older versions have no such flag and use the two-argument form.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save is started, so no SAVED, CANCELLED or
        // ERROR reply from that save is handled by this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        // The save must be started while cache is still set, because saveCache does nothing when
        // cache is null. When no cache file was ever loaded, loadedFilename is "" and nothing is
        // saved.
        saveCache(loadedFilename);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action picks the work to do. START needs nothing beyond the service being alive.
        // SAVE_CACHE and LOAD_CACHE read the FILENAME extra, and DOWNLOAD and DELETE read
        // FROM_URI.
        String action = intent.getAction();
        if (action.equals("com.zendetec.lagu.despacito.versi.jawa.AudioCache.action.START")) {
            // Starting the service needs no further work
        }
        else if (action.equals("com.zendetec.lagu.despacito.versi.jawa.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A missing or empty FILENAME extra falls back to the package's default cache file
                // name; the same rule applies to LOAD_CACHE below.
                filename = "com.zendetec.lagu.despacito.versi.jawa_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals("com.zendetec.lagu.despacito.versi.jawa.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.zendetec.lagu.despacito.versi.jawa_cache.dat";
            }
            loadCache(filename);
        }
        else if (!action.equals("com.zendetec.lagu.despacito.versi.jawa.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.zendetec.lagu.despacito.versi.jawa.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI");
                // Both flags default to false when the intent does not carry them.
                boolean overwrite = intent.getBooleanExtra("com.zendetec.lagu.despacito.versi.jawa.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.zendetec.lagu.despacito.versi.jawa.extra.AUTOPLAY", false);
                downloadAudio(fromUri, overwrite, autoplay);
            }
            else if (action.equals("com.zendetec.lagu.despacito.versi.jawa.AudioCache.action.DELETE")) {
                deleteAudio(intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY tells Android not to recreate the service after the process is killed
        // unless a new start intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Skips a null or empty name, a missing map, or a name that matches the save already running.
     * savingFilename is set before the helper starts so its reply can be matched. Only the latest
     * name is tracked: saveCache("a.dat") then saveCache("b.dat") leaves savingFilename as
     * "b.dat", so a SAVED reply for "a.dat" no longer matches.
     */
    private void saveCache(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast needs cache to be an AudioCacheMap; every assignment to the field in this
            // class uses that type. The whole map goes to the saver as an extra.
            intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILENAME", filename);

            saving = true;
            savingFilename = filename;
            startService(intent);
        }
    }

    /**
     * Switches to another cache file. When nothing is loaded yet it loads at once. When a
     * different file is loaded it sets the new name as pending and saves the current one, and the
     * saver receiver then loads pending. Example: with loadedFilename "a.dat",
     * requestCache("b.dat") sets pending to "b.dat" and calls saveCache("a.dat"); the matching
     * SAVED then calls loadCache("b.dat"). An empty name is ignored.
     */
    public final void requestCache(String filename) {
        if (filename.length() > 0) {
            if (loadedFilename == null || loadedFilename.length() == 0) {
                // No cache loaded as yet, so load the cache
                loadCache(filename);
            }
            else {
                // There is a cache loaded, so we need to save that cache and then execute the load cache task
                if (!filename.equals(loadedFilename)) {
                    // If a save of loadedFilename is already running, saveCache below does
                    // nothing, but pending is still picked up when that save ends.
                    pendingFilename = filename;
                    saveCache(loadedFilename);
                }
                else {
                    // The requested file is already loaded, so any earlier pending switch is
                    // dropped and no save or load starts.
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Uses the same guards as saveCache, against loadingFilename. The current map is not sent; the
     * loader answers with LOADED, CANCELLED or ERROR, and on LOADED the map it carries replaces
     * the current one.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILENAME", filename);

            loading = true;
            loadingFilename = filename;
            startService(intent);

            // Clearing pending when it names this file stops the saver receiver from starting the
            // same load a second time.
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final String createPath(String fromUri) {
        return cache != null ? cache.createPath(fromUri) : "";
    }

    @Override
    public final boolean containsItem(String fromUri) {
        return cache != null && cache.containsItem(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    @Override
    public final CacheState getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheState.NONE;
    }

    @Override
    public final String getPath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // With no map there is no item to look up, so callers get CacheItem.empty() and never
        // null.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String path) {
        if (cache != null) {
            cache.setPath(fromUri, path);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public final void setProgressStatus(String fromUri, int progress, CacheState state) {
        if (cache != null) {
            cache.setProgressStatus(fromUri, progress, state);
        }
    }

    /**
     * Returns true when it either reports an existing file or starts the downloader. It returns
     * false for a missing map, a null or empty URI, or no network connection. With overwrite set,
     * the cache check is skipped and a new download is started.
     */
    public final boolean downloadAudio(String fromUri, boolean overwrite, boolean autoPlay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // An item counts as already in the cache only if isCached is true and its file is
            // still on disk. It is then marked READY and ALREADY_IN_CACHE carries the path and
            // autoplay flag. If the file is gone, control falls through to a fresh download.
            if (!overwrite && cache.isCached(fromUri)) {
                // Audio is already downloaded, so we can bypass downloading the file and just broadcast that it is already in the cache
                String path = cache.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.zendetec.lagu.despacito.versi.jawa.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI", fromUri);
                    intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TO_PATH", path);
                    intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.AUTOPLAY", autoPlay);

                    sendBroadcast(intent);

                    return true;
                }
            }
            if (NetworkUtil.isConnected()) {
                // QUEUED is set first, so listeners see the item queued before the downloader's
                // DOWNLOADING broadcast arrives. mkdirs makes sure the cache directory exists; its
                // result is not checked.
                cache.setStatus(fromUri, CacheState.QUEUED);
                File directory = new File(cache.getCacheDirectory());
                directory.mkdirs();

                // A fresh path from createPath is stored on the item, and the downloader is given
                // the stored value, so the item and the download agree on the target file.
                String path = cache.createPath(fromUri);

                cache.setPath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI", fromUri);
                intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TO_PATH", cache.getPath(fromUri));
                // The downloader receives an audio Accept header and a list of MIME types to
                // refuse, here text/html. OVERWRITE sent to the downloader is false in every call;
                // the caller's overwrite flag only decides whether the cache check above is
                // skipped.
                intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.OVERWRITE", false);

                ArrayList<String> mimetypes = new ArrayList<>();
                mimetypes.add("text/html");
                intent.putStringArrayListExtra("com.zendetec.lagu.despacito.versi.jawa.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);

                startService(intent);

                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for a missing map, a null or empty URI, no network connection, or an item that
     * is not cached, and true otherwise. True means the request was taken, not that the file is
     * gone: a deletion runs in DeleteTask and reports later. An empty path returns true with
     * nothing done.
     */
    public final boolean deleteAudio(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!NetworkUtil.isConnected()) {
                return false;
            }
            else {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // On success the item is marked not downloaded and READY, and DELETED
                            // is broadcast with the old path. On failure an ERROR broadcast
                            // carries the message built from the unable_to_delete_file resource
                            // with the path.
                            DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        cache.setDownloaded(fromUri, false);
                                        cache.setStatus(fromUri, CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    }
                                    else {
                                        broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        }
                        else {
                            // The file is already missing, so the item is reset to not downloaded
                            // and READY at once; here no DELETED broadcast is sent, only the
                            // STATUS_CHANGE from the map listener.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheState.READY);
                        }
                    }
                }
                else {
                    return false;
                }
            }
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Only an item in DOWNLOADING gets a CANCEL action sent to FileDownloader; QUEUED and all
     * other states are left as they are. The outcome comes back as the downloader's CANCELLED
     * broadcast, which sets the item to CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheState status = cache.getStatus(fromUri);
            if (status != CacheState.QUEUED) {
                if (status == CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.zendetec.lagu.despacito.versi.jawa.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI", fromUri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used for saver and loader
     * errors and for downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zendetec.lagu.despacito.versi.jawa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Error tied to one item, with the item's URI in FILE and the text in ERROR_MESSAGE.
     */
    void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.zendetec.lagu.despacito.versi.jawa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * The same CANCELLED broadcast, carrying the cache file name, reports a cancelled save and a
     * cancelled load.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zendetec.lagu.despacito.versi.jawa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * STATUS carries the enum's name() so receivers can turn it back with CacheState.valueOf; a
     * null status would throw here.
     */
    final void broadcastStatusChange(String fromUri, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.zendetec.lagu.despacito.versi.jawa.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.STATUS", status.name());
        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zendetec.lagu.despacito.versi.jawa.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI", fromUri);
        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.zendetec.lagu.despacito.versi.jawa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI", fromUri);
        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TO_PATH", toPath);
        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zendetec.lagu.despacito.versi.jawa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI", fromUri);
        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zendetec.lagu.despacito.versi.jawa.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zendetec.lagu.despacito.versi.jawa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Turns downloader broadcasts into item status changes and AudioCache broadcasts. Each branch
     * drops a broadcast whose URI is empty or not in the current map, for example one for an item
     * that is not in a map loaded since the download began.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zendetec.lagu.despacito.versi.jawa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TO_PATH");
                    // The status is set before the rebroadcast, so a receiver of DOWNLOADING that
                    // queries the service already sees DOWNLOADING.
                    cache.setStatus(fromUri, CacheState.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.zendetec.lagu.despacito.versi.jawa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TO_PATH");
                    // The downloaded flag is set before the status, so listeners told of
                    // DOWNLOADED find the item already marked downloaded. The autoplay flag is the
                    // one downloadAudio passed to the downloader and now passes back.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheState.DOWNLOADED);

                    broadcastDownloaded(fromUri, toPath, intent.getBooleanExtra("com.zendetec.lagu.despacito.versi.jawa.extra.AUTOPLAY", false));
                }
            }
            else if ("com.zendetec.lagu.despacito.versi.jawa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    // A cancelled download only changes status; the STATUS_CHANGE sent by the map
                    // listener is its sole notice.
                    cache.setStatus(fromUri, CacheState.CANCELLED);
                }
            }
            else if ("com.zendetec.lagu.despacito.versi.jawa.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    cache.setStatus(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.ERROR_MESSAGE");
                    // A downloader error with a message is forwarded with the item's uri in the FILE
                    // extra and the message in ERROR_MESSAGE. Without one, the generic error is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(fromUri, errorMessage);
                    }
                    else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles only broadcasts whose FILENAME equals savingFilename. Saved, cancelled and failed
     * saves all clear the save state and then start the pending load, so a failed save does not
     * block a switch to another file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zendetec.lagu.despacito.versi.jawa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILENAME");
                // savingFilename is cleared before loadCache runs, so a pending load of the same
                // name as the finished save is not mistaken for a save in flight.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        // loadCache already clears pending when it starts that load; this also
                        // clears it when loadCache skipped, for example because the same file was
                        // already loading.
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.zendetec.lagu.despacito.versi.jawa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.zendetec.lagu.despacito.versi.jawa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    saving = false;
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles only broadcasts whose FILENAME equals loadingFilename. On LOADED it swaps in the map
     * from the broadcast; on CANCELLED or ERROR the current map and loadedFilename are kept.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zendetec.lagu.despacito.versi.jawa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // Recording the loaded name lets a later requestCache and onDestroy save back
                    // to this same file.
                    loadedFilename = filename;
                    // The whole map is replaced by the one the loader sent, so any item state held
                    // only in the previous map is not carried over.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.zendetec.lagu.despacito.versi.jawa.extra.AUDIO_CACHE");

                    if (filename.equals(pendingFilename))
                        pendingFilename = "";

                    // The new map gets the same forwarding listener that onCreate attached, so its
                    // status changes are also broadcast and passed on to the outside listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheState status) {
                            broadcastStatusChange(fromUri, status);
                            if (listener != null)
                                listener.onStatusChanged(fromUri, status);
                        }
                    });
                    broadcastLoaded(filename);
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.zendetec.lagu.despacito.versi.jawa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.zendetec.lagu.despacito.versi.jawa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // A failed load sends the generic error, without the file name, and leaves the
                    // previously loaded map in place.
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }
}
