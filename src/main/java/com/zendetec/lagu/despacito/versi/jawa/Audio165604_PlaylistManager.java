/*
 * Runs playlist work on a background worker: loading a playlist file, expanding the current
 * playlist from string-array resources, and saving it. Each outcome is reported as a broadcast,
 * and progress is kept as a PlaylistStatus in a field and in private shared preferences. Requests
 * pass one at a time through onHandleIntent on the worker thread. A cancel intent is caught first
 * in onStartCommand, which marks the service cancelled, stops the active loader or expander and
 * stops the service. The loaded or expanded playlist is held in a static field, so an expand or
 * save request needs an earlier load or expand to have set it.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio165604_PlaylistManager extends IntentService {

	public Audio165604_PlaylistManager() {
		super("Audio165604_PlaylistManager");
	}

	/**
	 * Name of the shared-preferences file that setStatus writes and getStatus reads.
	 */
	static final String PREFS = 
		"com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager";

	// preference key of the stored status
	static final String STATUS = "STATUS";

	// default max age of a loaded playlist: one day
	static final long MAX_PLAYLIST_AGE = 86400000L;

	// actions
	static final String ACTION_CANCEL = 
		"com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.action.CANCEL";
	static final String ACTION_LOAD = 
		"com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.action.LOAD";

	static final String ACTION_EXPAND = 
		"com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.action.EXPAND";

	// save the playlist automatically after it is expanded
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String ACTION_SAVE = 
		"com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.action.SAVE";

	// name of the playlist file
	static final String EXTRA_FILENAME = 
		"com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.FILENAME";
	/**
	 * Long extra of a load request; when absent the one-day default applies, and zero or a
	 * negative value turns the age check in loadPlaylist off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// refer to the files of the playlist to expand
	static final String EXTRA_FILES_RES_ID = 
		"com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
		"com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// refer to the playlist by its id
	static final String EXTRA_PLAYLIST_ID = 
		"com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Carries PlaylistStatus.name() in error and not-loaded broadcasts so receivers can tell the
	 * reason apart.
	 */
	static final String EXTRA_STATUS = 
		"com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.STATUS";

	/**
	 * Sent by broadcastError for failed or cancelled requests, with the status and, when known,
	 * the filename or playlist id.
	 */
	static final String BROADCAST_ERROR = 
		"com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.broadcast.ERROR";

	static final String BROADCAST_PLAYLIST_LOADED = 
		"com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED = 
		"com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.broadcast.PLAYLIST_SAVED";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so a write started with loader.writeFile is left to
		// finish.
		if ((status != PlaylistStatus.SAVING) && 
			(loader != null) && 
			(loader.isRunning() || loader.isWaiting())) {
			// The loader is stopped by setting its state directly, while the expander has its own
			// cancel method.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && 
			(expander.isRunning() || expander.isWaiting())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel takes effect while an
		// earlier request is still inside onHandleIntent; once set, the cancelled flag stays true
		// for this service instance.
		boolean cancel = false;
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancel = true;
			}
			if (cancel) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service whatever is still queued, which
				// leads to onDestroy.
				stopSelf();
			}
		}
		// The super call still queues the intent, so a cancel intent also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						MAX_PLAYLIST_AGE);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist( 
							filename, maxAgeMilliSecs);
					// A loader cancelled while loadPlaylist ran counts as cancelled, as
					// is a cancelled expander from an earlier request.
					if (cancelled || 
							((loader != null) && loader.isCancelled()) || 
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes the shared current playlist before the
								// broadcast goes out, so receivers can read it with
								// getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							// A null playlist here means stale, not found or failed; the status
							// that loadPlaylist set is sent so receivers can tell which.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// expand a playlist from given res ids.
				Playlist playlist = null, 
					sourcePlaylist = getCurrentPlaylist();
				boolean saveAfterExpand = false;
				// Each resource id stays 0 when its extra is absent.
				int filesRes = 0, titlesRes = 0, descriptionsRes = 0, trackTypesRes = 0;
				String filename = null;
				if (sourcePlaylist != null) {
					filesRes = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					titlesRes = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					descriptionsRes = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesRes = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					// only save afterwards if the filename is not empty
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// getStringExtra gives null for a missing extra, and "".equals(null) is false,
					// so the save flag is still read; savePlaylist then rejects the null name and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpand = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					// With no current playlist there is nothing to expand, so the request ends
					// with ERROR_EXPANDING.
					return;
				}
				// save this so we can check before making results visible
				// in case of cancelling expansion
				final String uuid = ((sourcePlaylist != null) ? sourcePlaylist.id : null);
				// Set by a cancel intent that arrived before this request started.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, ((sourcePlaylist != null) ? sourcePlaylist.id : null));
				}
				else {
					if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is kept in a field so onStartCommand and onDestroy can
							// cancel it from the main thread.
							expander = new Playlist.PlaylistExpander( 
									sourcePlaylist.id, 
									sourcePlaylist.title);
							if (expander != null) {
								// All four ids must name string-array resources; getStringArray
								// throws Resources.NotFoundException for an id that does not
								// exist, such as the default 0.
								final String[] filenames = resources.getStringArray(filesRes);
								final String[] titles = resources.getStringArray(titlesRes);
								final String[] descriptions = resources.getStringArray(descriptionsRes);
								final String[] trackTypes = resources.getStringArray(trackTypesRes);
								// The expanded playlist takes its description, category, author
								// and image from the source, and its base path from the source
								// folder.
								expander.description = sourcePlaylist.description;
								expander.category = sourcePlaylist.category;
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.basePath = sourcePlaylist.folder;
								playlist = expander.expand(
										filenames, 
										titles, 
										descriptions, 
										trackTypes).getResult();
							}
						}
					}
				}
				// Cancellation is checked before the result, so a playlist from a cancelled
				// expander is never made current; uuid names the source playlist in the error.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, uuid);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcast);
					}
					if (saveAfterExpand) {
						// Runs on the same worker thread after the expanded broadcast, using the
						// filename from the expand intent.
						savePlaylist(playlist, filename);
					}
				}
				else if (!cancelled) {
					// If cancelled was already set, the cancelled error went out earlier and this
					// branch adds none; it only reports a plain failure.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, uuid);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), 
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a stopped service instance for as long as the process lives and is
	 * shared by every instance.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio165604_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, since an expand request may end in a save.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	private Playlist loadPlaylist(String standardFilename, 
			long maxAgeInMilliSecs) {
		// read the playlist file unless it is older than the given max age;
		// a stale file only sets the status
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from this moment to the file's timestamp; for example, a
				// timestamp 172800000 ms old against the default 86400000 gives STALE and a null
				// result.
				final long now = System.currentTimeMillis();
				loader.readFile(this, standardFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A timestamp in the future gives a negative age and is also treated as stale.
					if ((maxAgeInMilliSecs > 0) && ((age < 0) || (age > maxAgeInMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only this fresh path returns a playlist; every other outcome returns
						// null with the reason in the status.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					// A file that could not be parsed fails without throwing.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException filex) {
				// A missing file gets its own NOT_FOUND status, distinct from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, and the SAVING status set just before keeps
			// onDestroy from cancelling this write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					// The early return skips the error report below; every other path falls
					// through to it.
					return;
				} 
				catch (IOException iox) {
					iox.printStackTrace();
				}
			}
		}
		// Reached when the playlist or filename is missing or writeFile throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError and onDestroy read it; commit() writes the
		// preferences synchronously, so getStatus sees the new value right away.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS, 
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	// Internal methods
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status set just before the call, so the broadcast carries the reason for the
		// error.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the preferences, not the field, so other components can query the status without
		// the service; with no stored value the result is UNKNOWN.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, 
				MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS))) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
}
