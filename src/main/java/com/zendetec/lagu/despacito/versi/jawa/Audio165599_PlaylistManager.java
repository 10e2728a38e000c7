/*
 * Background service that loads, expands and saves one shared playlist, driven by LOAD, EXPAND,
 * SAVE and CANCEL intent actions. Intents queue onto the worker thread and run one at a time
 * through onHandleIntent; CANCEL is also caught earlier, in onStartCommand, so it can stop work
 * already running. The result lives in the static currentPlaylist, so EXPAND and SAVE act on
 * whatever an earlier LOAD or EXPAND left there. Each step records its status in shared
 * preferences, where getStatus reads it, and announces success or failure by broadcast.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio165599_PlaylistManager
    extends IntentService {

  /**
   * An IntentService must always have a constructor that calls the super constructor. The
   * constructor takes the name of the worker thread as a parameter.
   */
  public Audio165599_PlaylistManager() {
    super("Audio165599_PlaylistManager");
  }

  /**
   * Static, so it outlives each service instance and is shared with callers through the accessors
   * below.
   */
  private static Playlist currentPlaylist;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist value) {
    currentPlaylist = value;
  }

  /////////////////////////////////////////////////////////////////////////////
  // Private Methods
  /////////////////////////////////////////////////////////////////////////////

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Stores the status both in the field, which onDestroy and the broadcasts read, and under STATUS
   * in private preferences, which the static getStatus reads. commit writes synchronously, so a
   * reader right afterwards sees the new value.
   */
  private void setStatus(final PlaylistStatus value) {
    this.status = value;
    final SharedPreferences prefs =
        this.getSharedPreferences("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", value.name());
        editor.commit();
      }
    }
  }

  /**
   * Volatile because onStartCommand and onDestroy touch these on the main thread while the worker
   * thread is using them.
   */
  private volatile Playlist.PlaylistLoader fileTask;
  private volatile Playlist.PlaylistExpander expandTask;

  /**
   * Returns the parsed playlist only when the file reads cleanly and is young enough; every other
   * outcome returns null after the status records why.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist playlist = null;

    this.fileTask = new Playlist.PlaylistLoader();
    if (this.fileTask != null) {
      try {
        // now is taken before reading, so the time spent reading does not count toward the file's
        // age.
        final long now = System.currentTimeMillis();
        this.fileTask.readFile(this, filename);
        // A cancelled read matches neither branch and leaves the LOADING status for the caller to
        // replace.
        if (!this.fileTask.isCancelled() && !this.fileTask.hasFailed()) {
          final long age = (now - this.fileTask.timestamp);
          // A maxAge of 0 or less disables the age check, and a negative age (a timestamp ahead of
          // now) counts as stale. For example, with a one-day maxAge, a file saved 25 hours ago
          // gives STALE and null.
          if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
            playlist = this.fileTask.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
          }
          else {
            this.setStatus(PlaylistStatus.STALE);
          }
        }
        else if (this.fileTask.hasFailed()) {
          // A file that could not be parsed fails without throwing.
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (final FileNotFoundException e) {
        this.setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /////////////////////////////////////////////////////////////////////////////
  // Static Methods
  /////////////////////////////////////////////////////////////////////////////
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    // Returns UNKNOWN until some status has been stored; valueOf throws if the stored text names
    // no constant.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs =
        contextWrapper.getSharedPreferences("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; a load is stopped by marking its loader cancelled.
    if (this.status != PlaylistStatus.SAVING) {
      // Stop loading
      if ((this.fileTask != null) && (this.fileTask.isRunning() || this.fileTask.isWaiting())) {
        this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // Stop expanding
    if ((this.expandTask != null) && (this.expandTask.isRunning() || this.expandTask.isWaiting())) {
      this.expandTask.cancel();
    }
    super.onDestroy();
  }

  private volatile boolean cancelled;

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      if ("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        // The flag is never cleared, so later intents handled by this instance see it as well.
        this.cancelled = true;
        if (this.fileTask != null) {
          this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expandTask != null) {
          this.expandTask.cancel();
        }
        this.stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.action.LOAD".equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.FILENAME");
        // Defaults to 24 hours
        final long maxAge = intent.getLongExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename != null) && !"".equals(filename)) {
          final Playlist playlist = this.loadPlaylist(filename, maxAge);
          // Cancellation takes precedence, and any playlist that did load is dropped.
          if (this.cancelled || ((this.fileTask != null) && this.fileTask.isCancelled()) || ((this.expandTask != null) && this.expandTask.isCancelled())) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
          }
          else if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast, so receivers that call getCurrentPlaylist see the new
            // playlist; the status stays FRESH.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(broadcastIntent);
          }
          else {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is the one loadPlaylist recorded, STALE, NOT_FOUND or ERROR_LOADING,
            // which tells receivers why nothing loaded.
            broadcastIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(broadcastIntent);
          }
        }
        else {
          // A missing or empty filename fails before any file access.
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
        }
      }
      else if ("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.action.EXPAND".equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = currentPlaylist;
        String playlistId = null;
        if (playlist != null) {
          playlistId = playlist.id;
          // Start async expansion...
          final int filesResId = intent.getIntExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.FILENAME");
          // Saving after expansion needs both the flag and a non-empty filename; a null filename
          // passes this check, and savePlaylist then rejects it.
          final boolean save =
              !"".equals(filename) && intent.getBooleanExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          final Resources resources = this.getResources();
          Playlist expanded = null;
          if (this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlist.id);
          }
          else if ((playlist != null) && (resources != null)) {
            this.expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (this.expandTask != null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expandTask.description = playlist.description;
              this.expandTask.category = playlist.category;
              this.expandTask.author = playlist.author;
              this.expandTask.imageUrl = playlist.imageUrl;
              this.expandTask.basePath = playlist.folder;
              expanded = this.expandTask.expand(files, titles, descriptions, trackTypes).getResult();
            }
          }
          // A cancelled expansion wins over any result; if cancelled was already set before
          // expansion, the branch above has broadcast and the final !cancelled test skips a second
          // error.
          if ((this.expandTask != null) && this.expandTask.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
          }
          else if (expanded != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the shared playlist before broadcasting, so receivers read the expanded
            // version, and before the optional save.
            currentPlaylist = expanded;
            broadcastIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.sendBroadcast(broadcastIntent);
            if (save) {
              this.savePlaylist(expanded, filename);
            }
          }
          else if (!this.cancelled) {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
          }
        }
        else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
      }
      else if ("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again, then SAVED or ERROR_SAVING.
        this.setStatus(PlaylistStatus.SAVING);
        this.savePlaylist(currentPlaylist, intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.action.CANCEL".equals(action)) {
        // See onStartCommand
      }
    }
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null shared playlist, as before any successful load, fails here.
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
    }
    else {
      this.setStatus(PlaylistStatus.SAVING);
      // Saving reuses the fileTask field, so onDestroy sees this loader and, with the status at
      // SAVING, leaves it running.
      this.fileTask = new Playlist.PlaylistLoader(playlist);
      if (this.fileTask != null) {
        try {
          this.fileTask.writeFile(this, filename);
          this.setStatus(PlaylistStatus.SAVED);
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.FILENAME", filename);
          this.sendBroadcast(broadcastIntent);
        }
        catch (final IOException e) {
          e.printStackTrace();
          this.setStatus(PlaylistStatus.ERROR_SAVING);
          this.broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Shared failure broadcast carrying the current status; the filename and playlist id extras are
   * added only when they are known.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.sendBroadcast(broadcastIntent);
  }
}
