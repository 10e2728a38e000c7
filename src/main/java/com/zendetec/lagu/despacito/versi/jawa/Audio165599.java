/*
 * Shows one playlist of audio tracks with transport controls, while AudioService does the playing
 * and AudioCacheService keeps downloaded copies. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved by Audio165599_PlaylistManager. That manager
 * answers with broadcasts, which PlaylistManagerReceiver turns into a new playlist that is then
 * handed to the service. Playback state comes back as broadcasts to AudioServiceReceiver, which
 * drives the seek bar, the play and pause buttons, the title text and the blink shown while
 * paused. A per-track context menu saves a track as a system sound, shares it, shows its info in a
 * dialog filled by background tasks, or manages its cached copy. Bindings and receivers last from
 * onStart to onStop, and the shuffle and repeat modes are kept in shared preferences and pushed
 * into both this activity's playlist and the service's.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio165599 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * Created together with the activity, so it posts to the thread that built the activity; track
     * info callbacks use it to do their dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * The trackInfo fields hold the text of the track info dialog (id 2). showTrackInfo or
     * showTrackTags fills them, onPrepareDialog reads them, and onSaveInstanceState and onCreate
     * carry them across a recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) and stored as a parcelable
     * on save, so a recreated activity can start the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    // URL of the last Shoutcast status page that could not be read
    volatile String lastFailedTrackInfoUri;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel clears it;
     * onCreate also uses it to choose the playlist's maximum age.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist goes through the playlist manager (load, expand, save) rather than
     * being built directly from resources; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a first create, and consumed by playFirstTrackIfPending once both the playlist
     * and the service exist.
     */
    private boolean autoPlayPending;
    private boolean configRetained;
    /**
     * Set by audioConnection; onStop leaves it in place, and only onDestroy clears it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * The refresh action of the options menu. It stays null until onCreateOptionsMenu keeps that
     * item, which happens only when needRefreshAction is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu then starts it and this goes back to false.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item; it is true only for playlists that go
     * through the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * The playlist shown in the list. Once the service adopts it, both may point to the same
     * object, so index and mode changes made here also reach the service.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private CacheInterface cacheMonitor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Stays -1 until onCreate fills in the AppTitles default; share messages use it to fall back
     * to the app title.
     */
    int sourceIndex = -1;
    /**
     * Request code, 1 to 3, and track position of a sound request that is waiting for a
     * permission; -1 means nothing is pending. Every path that ends the request resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text being shown instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * The icon colours start from a fixed default and are replaced by applyToolbarColors: controls
     * use defaultIconColor and the shuffle and repeat indicators use activeIconColor.
     */
    private int toolbarSwatchColor;
    private int defaultIconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;
    /**
     * Set whenever bindService is called for the audio service and cleared in onStop, so onStart
     * does not bind a second time while a connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * These switches gate the context menu entries and the share action; nothing in this class
     * changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;
    /**
     * Last text passed to setTrackTitleText. It is saved across recreation and compared with the
     * no_track string to decide whether the title should be cleared.
     */
    private String statusText;
    /**
     * Content view of the info dialog, inflated in onCreateDialog(2) and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Phase of the pause blink, flipped on every blink tick.
     */
    private boolean blinkVisible = false;
    private int displayRotation = -1;
    /**
     * The audio service connection: it first records the service, then redraws playback state,
     * then reconciles the service's playlist with this one.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a LocalBinder whose serviceRef gives back the service object itself;
            // the cast fails for any other binder.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // updateSeekBar reads audioService, so the field has to be set before this call.
            updateSeekBar();
            // When the connected service is already paused, the current time starts blinking at
            // once, without waiting for a state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTask != null) {
                blinkTask.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks simply takes this playlist, starting from the beginning
                // and without auto-resume.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // On a first create, the first track may be played once binding completes.
                playFirstTrackIfPending();
            }
            // The indicators are drawn from the stored modes rather than the service's, because
            // the stored modes are what the controls change.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * The cache service connection, which loads the cache file and then starts a CacheSyncTask
     * over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Loads the cache state kept in this file; CacheSyncTask, started next, reads items
            // from it.
            audioCacheService.requestCache("Audio165599_cache.dat");
            // The playlist's cache states are brought in line with the files once the cache is
            // reachable; onStop cancels the pass.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio165599.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A disconnect leaves audioCacheService set; only the bound flag and the monitor are
            // cleared.
            cacheServiceBound = false;
            // The cache monitor depends on the cache service, so it is dropped together with the
            // connection.
            cacheMonitor = null;
        }
    };
    // Blinks the current time while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The visibility is toggled between VISIBLE and INVISIBLE on each tick. INVISIBLE
            // keeps the view's space, so the layout does not jump while blinking.
            boolean nextState = false;
            // A null view makes the tick do nothing, and the phase stays as it was.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Example: with blinkVisible false the view becomes INVISIBLE and the next phase
                // is true; on the following tick it becomes VISIBLE and the phase goes back to
                // false.
                if (!blinkVisible) {
                    nextState = true;
                }

                blinkVisible = nextState;
            }

        }
    });

    /**
     * Updates the seek bar once and then posts itself again a second later, but only while the
     * service reports playing; a pause or stop ends the chain, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none yet; the seek bar receives -1 and
                // ProgressBar clamps it to its minimum, and the text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Nothing is posted when the service is not playing, so no updates run while
                // paused.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

        }
    };

    /**
     * Builds the share text for a track: its title, then any non-empty album, artist and year in
     * parentheses, then the URI when it can be shared. A track without a title uses its URI alone.
     * The result is passed into the listening_to string.
     */
    private String formatTrackTitle(AudioItem track) {
        String title = "";
        String album;
        String artist;
        String year;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        if (track != null) {
            // album holds the title first, only to test whether it is empty. It is then reused for
            // the album and later as the text prefix before the URI.
            album = track.title;
            if (album != null && album.length() > 0) {
                title = track.title;
                album = track.album;
                artist = track.artist;
                year = track.year;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }

                // Example: title "Song", album "A", no artist and year "2017" give "Song (A,
                // 2017)"; with only an artist "B" the result is "Song (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // A shareable URI goes after the text with one space between them, or stands alone
                // when the text is empty.
                if (track.hasShareableUri()) {
                    album = title;
                    if (title.length() > 0) {
                        album = title + " ";
                    }

                    title = album + track.uri;
                }
            } else {
                // An untitled track shows its URI when it has one, and otherwise an empty title
                // inside the listening_to text.
                album = track.uri;
                if (album != null && album.length() > 0) {
                    title = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Returning false leaves the window colour to the base activity's default handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * requestId 1, 2 and 3 map to the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM, the values soundTypeName accepts.
     * The pending request and track are kept so the result callback knows which track to set.
     */
    private void handleRingtoneRequest(final int requestId, final int track) {
        // Stored before any dialog or request, because the permission dialog and the result
        // callback run later and take the request and track from these fields.
        pendingPermissionRequest = requestId;
        pendingPermissionTrack = track;
        // Any result other than PERMISSION_GRANTED asks for storage access before saving the
        // sound.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android wants a rationale shown, a confirm dialog comes first, and only its OK
            // button asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending 1 to 3 value, so
                                // onRequestPermissionsResult can tell which kind of sound to set.
                                ActivityCompat.requestPermissions(Audio165599.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No rationale is needed, so the permission is asked for straight away with
                // requestId as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }
        } else {
            // With storage access already granted, the sound is set at once and the pending state
            // is cleared. Request ids other than 1 to 3 set nothing.
            switch (requestId) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMilliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.action.LOAD", (Uri) null, this, Audio165599_PlaylistManager.class);
        loadIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.FILENAME", "Audio165599_playlist.json");
        loadIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(loadIntent);
    }

    /**
     * Finishes a track info lookup: it forgets the task and pending item, then posts the dialog
     * work through handler so it runs on the handler's thread even when a task callback arrives
     * elsewhere.
     */
    private void showTrackInfo(final AudioItem trackItem, final LookupResult result) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3) closes the progress dialog and discards it, so the next
                    // request creates a fresh one and prepares it again.
                    removeDialog(3);
                    // A null result, or the very object LookupResult.empty() returns here, shows
                    // only the item's title and leaves the stream status empty.
                    if (result != null && result != LookupResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title from the status goes below the item title with one blank
                        // line between them; without a song title only the item title is shown.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        // The status block has five lines: online or offline (status 0 means
                        // offline), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, joined by the line separator.
                        trackInfoShoutcast = (new StringBuilder()).append(result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator).append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)})).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)})).append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)})).append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)})).toString();
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream lookups give no tags, so artist, album and year are cleared so that
                    // no values from an earlier track are left in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) makes onPrepareDialog fill the dialog from the fields just
                    // set.
                    showDialog(2);
                    isNewTrackInfo(trackItem.uri);
                }
            });
        }
    }

    /**
     * Puts the new mode into this playlist and the service's playlist, redraws the indicator,
     * stores the mode in preferences, and shows toastMessage when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // SHUFFLE reorders the list right away; switching back to SEQUENTIAL only changes the
            // mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist list = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (list != null) {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleServiceList;
                // When the service's list already has the same order as this playlist, for example
                // because it is the same object and was just shuffled, it is not shuffled again,
                // so both keep one order.
                if (this.playlist != null) {
                    shuffleServiceList = !list.hasSameOrder(this.playlist);
                } else {
                    shuffleServiceList = true;
                }

                if (shuffleServiceList) {
                    list.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        // This preferences file is the one loadShuffleMode and loadRepeatMode read, so the choice
        // lasts beyond this activity. commit writes it synchronously.
        SharedPreferences prefs = this.getSharedPreferences("com.zendetec.lagu.despacito.versi.jawa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so no toast appears; the indicator buttons pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * SHUFFLE is drawn in defaultIconColor, the colour of the transport controls. SEQUENTIAL and
     * any other mode reset the drawable and use activeIconColor, the secondary colour from
     * applyToolbarColors.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * OFF uses the plain repeat icon in activeIconColor. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in defaultIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies the repeat mode to the service and to this playlist, redraws the indicator and
     * stores the mode under REPEAT_MODE. Any of these steps whose target is missing is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.zendetec.lagu.despacito.versi.jawa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button code. Back or a
     * touch outside reaches only cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when the service is playing and is playing this playlist; in every other
     * case the play button is shown, even if the service is playing another list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlayingCurrentPlaylist();
        // The button is looked up lazily and cached, so the method also works before onCreate has
        // stored the buttons.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private boolean isCachedFileAvailable(String uri) {
        // True only when the cache service is connected, the URI is non-empty and the file at the
        // path the cache service maps it to exists on disk.
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
    }

    private boolean isNewTrackInfo(String urlString) {
        // False for a null URI and for the URI whose status page failed last, so a failed stream
        // is not fetched again until another one fails.
        return urlString != null && !urlString.equals(this.lastFailedTrackInfoUri);
    }

    /**
     * Explains why the system write-settings permission is needed. On OK, the system screen for
     * this package opens with request code 50; any other answer drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestId, final int track) {
        this.pendingPermissionRequest = requestId;
        this.pendingPermissionTrack = track;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zendetec.lagu.despacito.versi.jawa"));
                        // The result of the settings screen comes back to onActivityResult under
                        // code 50, which checks the permission again and continues with the
                        // pending request.
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. Callers have
     * already set this.playlist to newPlaylist, so the same-instance test asks whether the service
     * holds the new list already.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // With no playlist in the service, the new one is handed over without any index or
            // state mapping.
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    // If the service is playing a different playlist, the method returns without
                    // touching the service.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when the item at that index is the one it
                    // is playing. Otherwise the playing item is searched in newPlaylist, first as
                    // an item and then by URI. Example: index 3 holds another track and the
                    // playing track sits at 5 in the new list, so 5 is chosen.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside newPlaylist, leaves the new playlist's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so row indicators stay
                // right after the swap.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // The new list goes to the service with its resume position set to 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) the write-settings permission is granted at install, so no check is
        // needed there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Null or empty messages are ignored; otherwise the text of the shared toast is replaced and
     * the toast shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Chooses the icon colours and applies them. color -1 means none was given, so the toolbar
     * theme's text colour is used if the theme attribute exists; otherwise color itself is used.
     */
    private void applyToolbarColors(int color) {
        int toolbarTheme;
        if (color == -1) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            this.defaultIconColor = color;
        }

        // activeIconColor becomes the theme's secondary text colour, with defaultIconColor passed
        // as its fallback; without a toolbar theme the two colours are the same.
        this.activeIconColor = this.defaultIconColor;
        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.defaultIconColor);
        }

        // Transport buttons, the title and both time texts use defaultIconColor; the shuffle and
        // repeat indicators below use activeIconColor.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.defaultIconColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.defaultIconColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        // These indicator colours last only until updateShuffleIndicator or updateRepeatIndicator
        // runs and picks a colour by mode.
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.defaultIconColor);
        }

    }

    private void setAsSound(int playlistPosition, int ringtoneType) {
        // Writing a sound file needs mounted external storage. Live streams cannot be saved, and a
        // ringtone needs a phone radio.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                // An invalid position leaves item null, which shows the
                // could-not-get-selected-item toast.
                if (this.playlist.isValidIndex(playlistPosition)) {
                    item = this.playlist.getItem(playlistPosition);
                }

                if (item != null) {
                    // Live streams are refused with a toast that names the kind of sound, taken
                    // from soundTypeName.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService saves the sound and sets it, receiving the item, the
                        // playlist folder and the RingtoneManager type as extras. Its result comes
                        // back as a RINGTONE_SET or ERROR broadcast.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.soundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The time view is looked up once and then cached; onStop does not clear this cache.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Starts playing a track: it marks the index in this playlist, gives the playlist to the
     * service from the start without auto-resume, and sends the play action with TRACK_INDEX.
     * Nothing is played when the adapter has no item at that index or no service is connected.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter, which was given this playlist in updateTrackList,
        // so the index means the same in both.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            // The service takes this playlist before the play intent, so TRACK_INDEX points into
            // the list the user picked from.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView makes updateSeekBar fetch the new now-playing text, because it
            // sets the title only when that view is null.
            this.titleView = null;
            // An unbound activity binds with the play intent, and the connection callback redraws
            // the controls; a bound one redraws at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    private void setTrackTitleText(String text) {
        // Kept for onSaveInstanceState and for the no_track checks in AudioServiceReceiver.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Turns a RingtoneManager type into the localized name used in toasts.
     */
    private String soundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                // Only the RingtoneManager ringtone, notification and alarm types are valid here.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Registers an empty playlist as the manager's current one, then asks the manager to fill it
     * from the four resource arrays and save it as JSON. The answer is a PLAYLIST_EXPANDED or
     * ERROR broadcast, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio165599_PlaylistManager.class);
        // basePath, the modes from preferences and this activity's class name are set on the
        // expander; the tracks themselves come from the resource ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.basePath = "Audio165599/playlist_638091_647135_165599";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio165599_PlaylistManager.setCurrentPlaylist(expander.build());
        expanderIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio165599_track_files);
        expanderIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio165599_track_titles);
        expanderIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio165599_track_descriptions);
        expanderIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio165599_track_types);
        expanderIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.FILENAME", "Audio165599_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler calls no
        // savePlaylist of its own.
        expanderIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expanderIntent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the current playlist. It then
     * scrolls to the top row stored by savePlaylistState and lets a pending first-create autoplay
     * run.
     */
    private void updateTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio165599));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences is a file of this activity's own, apart from the shared file that
            // holds the modes.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            this.playFirstTrackIfPending();
        }

    }

    /**
     * Plays the first track on a first create once both the playlist and the bound service are
     * there, then clears the flag so it happens only once.
     */
    private void playFirstTrackIfPending() {
        // Waits until the playlist and the service are both there; whichever of updateTrackList or
        // the service connection comes second does the work.
        if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
            boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
            // && binds tighter than ||, so this plays track 0 when the service is stopped, or when
            // it is paused on another playlist. A service paused on this playlist, or playing
            // anything, is left alone.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                this.playTrackAt(0);
            }

            // The flag is cleared even when nothing was played, so at most one attempt is made.
            this.autoPlayPending = false;
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. valueOf throws an
     * IllegalArgumentException for a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode loadedMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.zendetec.lagu.despacito.versi.jawa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            loadedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (loadedMode == null) {
            if (this.playlist != null) {
                loadedMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                loadedMode = this.audioService.getRepeatMode();
            } else {
                loadedMode = Playlist.RepeatMode.OFF;
            }
        }

        return loadedMode;
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when nothing is stored. valueOf
     * throws an IllegalArgumentException for a stored name that is not a ShuffleMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode loadedMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.zendetec.lagu.despacito.versi.jawa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            loadedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (loadedMode == null) {
            if (this.playlist != null) {
                loadedMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                loadedMode = this.audioService.getShuffleMode();
            } else {
                loadedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return loadedMode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's state and current index, in this
     * activity's own preferences. Nothing is stored without a layout manager.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int topItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no item is fully visible, for example an empty list, so the top is
            // stored instead.
            if (topItem == RecyclerView.NO_POSITION) {
                topItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    // listIndex is read back by updateTrackList to restore the scroll position.
                    prefsEditor.putInt("listIndex", topItem);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }

    }

    private boolean isPlayingCurrentPlaylist() {
        // Uses matches rather than identity, so an equal playlist object held by the service also
        // counts as this one.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager is treated as having telephony. Phone type PHONE_TYPE_NONE marks a device
        // without a phone radio.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present, the refresh item is replaced by an indeterminate progress
     * layout; before the menu exists, progressActive records the request so onCreateOptionsMenu
     * can start the animation later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressActive = false;
        } else {
            // progressActive is set here so the request is remembered until the options menu
            // exists.
            this.progressActive = true;
        }

    }

    /**
     * Shows an asset track's tags. A null result still shows the dialog, with the artist, album
     * and year left empty.
     */
    private void showTrackTags(AudioItem item, TrackInfo trackInfo) {
        this.removeDialog(3);

        // The refresh progress is stopped before the tags dialog opens.
        this.stopRefreshAnimation();

        // The title always comes from the playlist item, not from the tags.
        this.trackInfoTitle = item.title;

        if (trackInfo != null) {
            this.trackInfoArtist = trackInfo.artist;
            this.trackInfoAlbum = trackInfo.album;
            this.trackInfoYear = trackInfo.year;
        } else {
            this.trackInfoArtist = "";
            this.trackInfoAlbum = "";
            this.trackInfoYear = "";
        }
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = item.description;
        this.resetTrackInfoView();
        this.showingTrackInfo = true;

        // The list is refreshed so the rows match the current playlist before the dialog covers
        // them.
        this.updateTrackList();
        // showDialog(2) leads to onPrepareDialog, which shows only the non-empty sections.
        this.showDialog(2);
    }

    /**
     * A new track's info starts at the top of the dialog.
     */
    private void resetTrackInfoView() {
        this.trackInfoScrollY = 0;
        if (this.trackInfoView != null) {
            this.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    /**
     * Puts the plain refresh item back and drops any start that was waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.progressActive = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call because onStop clears the cached
        // reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The seek bar can be used only while the service plays this playlist; in every other
            // case it is disabled and keeps its old progress.
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    // The seek bar's range equals the track duration, so progress values and
                    // seekTo use the service's own position units.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title comes from the service only when titleView is null, which is the
                    // case after playTrackAt or onStop.
                    if (this.titleView == null) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    int millis = this.audioService.getCurrentPosition();
                    // A position of -1 shows 0:00, and a duration of -1 also shows 0:00.
                    if (millis != -1) {
                        this.seekBar.setProgress(millis);
                        this.setCurrentTimeText(TimeFormat.format(millis));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    millis = this.audioService.getDuration();
                    if (millis != -1) {
                        this.setTotalTimeText(TimeFormat.format(millis));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // Restarts the once-a-second progressUpdater chain while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Replaces any earlier listener. Only changes made by the user are acted on, and a
                // drag seeks only while this playlist is the one playing, though the time text
                // follows the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause buttons are updated only in the enabled branch.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The reachability answer comes from the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Makes this playlist the manager's current one and asks the manager to write it to the JSON
     * file. The PLAYLIST_SAVED reply changes nothing here.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.action.SAVE", (Uri) null, this, Audio165599_PlaylistManager.class);
        serviceIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.FILENAME", "Audio165599_playlist.json");
        Audio165599_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
        }

    }

    /**
     * Builds a track's context menu. Each entry's group id names the action and its item id is the
     * track position, and onContextItemSelected reads both back. Nothing is added for an invalid
     * position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6, track info, is offered only when the track exists; a missing track
                // falls back to the generic menu title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group 1, ringtone, needs a phone radio as well as the switch.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            if (item != null) {
                // Further entries for the cache come from PlaylistAdapter, which is given the
                // playlist and both services.
                PlaylistAdapter.addCacheEntries(menu, position, item, this.playlist, this.audioService, this.audioCacheService);
            }
        }

    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from the write-settings screen. If the permission is now granted and both
        // pending values are set, the request goes on to the storage check; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    this.handleRingtoneRequest(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons, telling them apart by view id; a null view does
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play gives this playlist to the service and plays its current index, or 0
                    // without a playlist. Without a bound service nothing happens.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, the service moves to the previous track.
                // Otherwise only this playlist's marker moves and the list redraws, and no
                // playback starts.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle is decided from the stored mode, not from the playlist, so it works
                // even before a playlist exists.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                switch (this.loadRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Decodes the entries from onCreateItemContextMenu: the group id is the action and the item id
     * the track position. Handled groups return true; item id -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean wasHandled;
        int pos = item.getItemId();
        if (pos != -1) {
            AudioItem selected;
            Intent cacheIntent;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // The write-settings permission is checked first; handleRingtoneRequest
                        // then checks storage access. Both checks have to pass before setAsSound
                        // runs.
                        if (this.canWriteSettings()) {
                            this.handleRingtoneRequest(1, pos);
                        } else {
                            this.requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleRingtoneRequest(2, pos);
                        } else {
                            this.requestWriteSettingsPermission(2, pos);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleRingtoneRequest(3, pos);
                        } else {
                            this.requestWriteSettingsPermission(3, pos);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            selected = this.playlist.getItem(pos);
                            if (selected != null) {
                                String message = this.formatTrackTitle(selected);
                                // The fallback to the app title applies only if formatTrackTitle
                                // returns an empty string.
                                if (message.length() == 0) {
                                    message = this.getString(R.string.listening_to, AppTitles.getTitle(this, this.sourceIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Group 6 stores the track and opens the progress dialog; onPrepareDialog(3) then
                // starts the lookup that fits the track's type.
                case 6:
                    if (this.playlist != null) {
                        selected = this.playlist.getItem(pos);
                        if (selected != null) {
                            selected.trackType.isLiveStream();
                            this.pendingTrackItem = selected;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads a cacheable, non-live track and plays it once downloaded;
                // group 12 below downloads it without playing. The last downloadAudio argument is
                // the same flag as the AUTOPLAY extra of the fallback intent.
                case 11:
                    if (this.playlist != null) {
                        selected = this.playlist.getItem(pos);
                        if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadAudio(selected.uri, false, true);
                            } else {
                                // Without a bound cache service, the download is sent as an
                                // intent, and AudioCacheServiceReceiver plays the track when the
                                // broadcast carries AUTOPLAY.
                                cacheIntent = new Intent("com.zendetec.lagu.despacito.versi.jawa.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI", selected.uri);
                                cacheIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.AUTOPLAY", true);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        selected = this.playlist.getItem(pos);
                        if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadAudio(selected.uri, false, false);
                            } else {
                                cacheIntent = new Intent("com.zendetec.lagu.despacito.versi.jawa.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI", selected.uri);
                                cacheIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Group 13 can cancel a download only through a bound cache service; without one
                // it does nothing.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        selected = this.playlist.getItem(pos);
                        if (selected != null) {
                            this.audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the track through playTrackAt.
                case 14:
                    this.playTrackAt(pos);
                    break;
                case 15:
                    this.playTrackAt(pos);
                    break;
                // Group 16 pauses, and group 17 below stops, only when the service plays this
                // playlist and the track is its current one.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // Restart: the current track of this playlist is moved to position 0 in
                        // the player, and its stored progress is reset too when the cache service
                        // is connected. Any other track only has its stored progress reset.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(pos), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(pos), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        // The list is redrawn only when a position was actually reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy through the bound service, or through an intent
                // when none is bound.
                case 19:
                    if (this.playlist != null) {
                        selected = this.playlist.getItem(pos);
                        if (selected != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteAudio(selected.uri);
                            } else {
                                cacheIntent = new Intent("com.zendetec.lagu.despacito.versi.jawa.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI", selected.uri);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Returning here skips setting wasHandled, so super's answer is returned.
                default:
                    return super.onContextItemSelected(item);
            }
            wasHandled = true;
        } else {
            wasHandled = super.onContextItemSelected(item);
        }

        return wasHandled;
    }

    /**
     * Sets up the views and restores saved state, then gets the playlist by one of three paths: a
     * manager load, a build from resources, or the manager's playlist while the manager is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio165599_activity_title);
        // The music controls are inflated into the stub and stay hidden if inflation yields
        // nothing. The button lookups below depend on this happening first.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID as the inflated id, the inflated layout keeps its own root id.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the list's content do not change its
        // own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.sourceIndex == -1) {
            this.sourceIndex = AppTitles.getDefaultIndex(this);
        }

        boolean restoringTrackInfo = false;
        // A recreation restores the dialog fields, the title, the refresh state and whether the
        // playlist goes through the manager.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedTrackInfoUri = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a lookup was running, so the track info has to be
            // restored even though the dialog was not showing yet.
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            } else {
                restoringTrackInfo = this.showingTrackInfo;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown right away rather than waiting for a service broadcast.
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean isFirstCreate = false;
        if (savedInstanceState == null) {
            isFirstCreate = true;
        }

        // Only a first create plays automatically; a recreated activity leaves playback alone.
        this.autoPlayPending = isFirstCreate;
        // With the manager idle, an expandable playlist is loaded from its saved file and arrives
        // later by broadcast; any other playlist is built here from the resource arrays.
        if (!Audio165599_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio165599_track_types, R.array.Audio165599_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // A saved playlist up to a day old is reused. While track info is restored, maxAge 0
                // forces an immediate reload.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.basePath = "Audio165599/playlist_638091_647135_165599";
                expander = expander.fromResources(this, R.array.Audio165599_track_files, R.array.Audio165599_track_titles, R.array.Audio165599_track_descriptions, R.array.Audio165599_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.loadShuffleMode();
                expander.repeatMode = this.loadRepeatMode();
                expander.activityClassName = this.getClass().getName();
                // The list is shown at once, because no broadcast follows on this path.
                this.playlist = expander.build();
                this.updateTrackList();
            }
        } else {
            // With the manager busy, a first create still decides whether the playlist is
            // expandable; a recreation keeps the saved value.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio165599_track_types, R.array.Audio165599_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The manager's playlist is shown until its broadcast brings the one it is working on.
            this.playlist = Audio165599_PlaylistManager.getCurrentPlaylist();
            // The manager's current playlist may be null while it is busy, in which case the
            // adapter gets null until the broadcast arrives.
            this.updateTrackList();

            // A running expansion gets its refresh animation back; a load does not.
            if (Audio165599_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys control the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation is stored for the activity; nothing else shown here reads it.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // The toolbar theme colours are applied first; onToolbarSwatchReady can apply a contrast
        // colour later.
        this.applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 is the track info view and 3 is the indeterminate
     * progress shown while a lookup runs. Both are filled or started in onPrepareDialog each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a recreation does not bring the
                // dialog back after it was closed.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, forgets it and
                // removes the dialog, so the next request prepares a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Hides the share and refresh items when they are not wanted, and starts a refresh animation
     * that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOnActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only playlists that go through the manager keep the refresh item; otherwise it is
        // removed and the reference dropped, so the animation methods do nothing to the menu.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any lookup still running so its callback finds no pending item, and drops the
     * service reference; unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String message;
        Intent intent;
        switch (item.getItemId()) {
            // Share text comes from the service when a track is loaded: its now-playing text
            // unless that is the no_track string, then the shareable URI. Otherwise it comes from
            // the playlist's current item, and an empty result falls back to the app title.
            case R.id.share:
                message = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + currentTrack.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.formatTrackTitle(this.playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, AppTitles.getTitle(this, this.sourceIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is stored first, so updateTrackList can restore it after the
                // expanded list arrives.
                this.savePlaylistState();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String) null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String) null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                    handled = true;
                }
                break;
            // This entry always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and current track are stored each time the activity leaves the
        // foreground.
        this.savePlaylistState();
        this.configRetained = false;
    }

    /**
     * For dialog 3 it starts the right lookup for pendingTrackItem: a stream status for live
     * streams, tags for assets, and stream info otherwise. For dialog 2 it shows each info section
     * only when its text is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem trackItem = this.pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.trackType.isLiveStream()) {
                        // A live stream whose status page failed last time is shown at once with
                        // an empty result, with no network request.
                        if (this.isNewTrackInfo(trackItem.uri)) {
                            this.pendingTrackItem = trackItem;
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoTask.TrackInfoCallback() {
                                @Override
                                public void trackInformationRetrieved(String uri, AudioItem item, LookupResult result) {
                                    showTrackInfo(trackItem, result);
                                }

                                @Override
                                public void trackInformationFailed(String uri, Exception exception) {
                                    // The failing URI is remembered, so isNewTrackInfo skips it
                                    // until some other URI fails.
                                    lastFailedTrackInfoUri = uri;
                                    showTrackInfo(trackItem, LookupResult.empty());
                                }
                            });
                            this.trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{trackItem.uri});
                        } else {
                            this.showTrackInfo(trackItem, LookupResult.empty());
                        }
                    } else {
                        this.pendingTrackItem = trackItem;
                        TrackInfoTask.TrackInfoCallback resultCallback = new TrackInfoTask.TrackInfoCallback() {
                            @Override
                            public void trackInformationRetrieved(String uri, AudioItem item, LookupResult result) {
                                showTrackInfo(trackItem, result);
                            }

                            @Override
                            public void trackInformationFailed(String uri, Exception exception) {
                                showTrackInfo(trackItem, null);
                            }
                        };
                        // Asset tracks are read through a file descriptor from the APK's assets;
                        // other non-live tracks are looked up by URI with StreamInfoTask.
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(new TrackInfoTask.TrackInfoCallback() {
                                @Override
                                public void trackInformationRetrieved(String uri, AudioItem item, LookupResult result) {
                                    // The cast assumes AssetInfoTask reports its tags as a
                                    // TrackInfo.
                                    showTrackTags(trackItem, (TrackInfo) result);
                                }

                                @Override
                                public void trackInformationFailed(String uri, Exception exception) {
                                    // Fallback when no tags arrive: only the item's own title and
                                    // description are shown.
                                    showTrackTags(trackItem, null);
                                }
                            });
                            this.trackInfoTask = assetInfoTask;

                            try {
                                String assetPath = trackItem.uri;
                                // Asset URIs are relative to the playlist folder when one is set. A
                                // dialog restored before the playlist is loaded again has none.
                                String prefix = (this.playlist != null) ? this.playlist.folder : null;
                                if (prefix != null && !"".equals(prefix)) {
                                    assetPath = prefix + "/" + assetPath;
                                }

                                // openFd throws an IOException when the asset is missing or stored
                                // compressed, and the catch below handles that.
                                assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If the asset cannot be opened, the lookup is abandoned and the
                                // dialog opens with the title and description alone.
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(trackItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(resultCallback);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, for example a dialog restored without one, the
                    // progress dialog is closed and a toast reports the failure.
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);

                            Toast.makeText(Audio165599.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            // A missing or empty title shows the track_has_no_title string instead.
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleText.setText(this.trackInfoTitle);
                } else {
                    titleText.setText(this.getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, status, description) has a heading, a divider and
            // a text; all three are shown together, or all hidden with GONE so the section takes
            // no space.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied after layout through post, since
                    // scrolling before the content is measured has no effect. It is applied only
                    // when a description is shown.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu shows
     * the same state as the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu submenu = modeMenuItem.getSubMenu();
            if (submenu != null) {
                modeMenuItem = submenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu submenu = modeMenuItem.getSubMenu();
            if (submenu != null) {
                int menuItemId;
                // Any repeat mode other than the three known ones checks the off entry.
                switch (this.loadRepeatMode()) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                }

                modeMenuItem = submenu.findItem(menuItemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from handleRingtoneRequest; other codes go to super. The track
     * position is taken from pendingPermissionTrack, which was stored before the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults) {
        switch (requestId) {
            case 1:
                // The sound is set only if the permission was granted. The pending fields are
                // cleared afterwards in every case.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestId, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only playlists that go through the manager are refreshed when the activity comes back.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio165599_PlaylistManager.getStatus(this);
            // An EXPANDED status means the manager expanded the playlist but has not saved it, so
            // it is expanded again; SAVED reloads a copy up to a day old. Any other status does
            // nothing.
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The flag is set when the activity is being recreated for a configuration change and cleared
     * again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup runs, so onCreate can tell a running
        // lookup from a dialog already showing.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastFailedTrackInfoUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // Whether the refresh animation is still waiting is saved so the next onCreateOptionsMenu
        // can start it.
        outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the four receivers, then redraws the playback controls;
     * onStop undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The stored player type is read into playerType here; the intents below still send
        // PLAYER_TYPE 0.
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent serviceIntent;
        // BIND_AUTO_CREATE creates the service if it is not running. bindService passes this
        // intent only to onBind, not to onStartCommand, so the START action itself starts nothing.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            serviceIntent = new Intent("com.zendetec.lagu.despacito.versi.jawa.audio.action.START", (Uri) null, this, AudioService.class);
            serviceIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever no connection is active.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created only when its field is null, so a second onStart without an
        // onStop does not register it twice.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.zendetec.lagu.despacito.versi.jawa.broadcast.STATE_CHANGED");
            filter.addAction("com.zendetec.lagu.despacito.versi.jawa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zendetec.lagu.despacito.versi.jawa.broadcast.POSITION_CHANGED");
            filter.addAction("com.zendetec.lagu.despacito.versi.jawa.broadcast.TRACK_CHANGED");
            filter.addAction("com.zendetec.lagu.despacito.versi.jawa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio165599.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.zendetec.lagu.despacito.versi.jawa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zendetec.lagu.despacito.versi.jawa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Audio165599.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio165599.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            filter = new IntentFilter("com.zendetec.lagu.despacito.versi.jawa.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zendetec.lagu.despacito.versi.jawa.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new Audio165599.AudioCacheServiceReceiver();
            this.registerReceiver(this.audioCacheServiceReceiver, filter);
        }

        // audioService is still set from the previous binding, so this can draw the old state
        // before the new connection arrives.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving or expanding it.
        if (this.playlistExpandable && !Audio165599_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Cancelling makes the task's loop stop at its next isCancelled check, and onPostExecute
        // skips the redraw.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding here lets the bound service stop once nothing else holds it. A bind still
        // pending, or one whose service disconnected, is undone too.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // The cache connection is unbound here too.
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        // Every receiver registered in onStart is unregistered here and its field cleared, so
        // onStart registers a new one.
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // The cached views are dropped so the next updateSeekBar looks them up again and fetches
        // the title anew.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconContrastColor) {
        // -1 means no swatch colour, so the controls keep their background.
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        // The contrast colour is passed on to applyToolbarColors, which treats -1 as no colour and
        // then uses the theme's.
        this.applyToolbarColors(iconContrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zendetec.lagu.despacito.versi.jawa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zendetec.lagu.despacito.versi.jawa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes in the manager's replies: a loaded or expanded playlist replaces this one and goes to
     * the service, a missing saved copy leads to an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Decides whether the service should take the new list: it stays true when a service
            // exists and holds no playlist or one equal to the old one. No service, or another
            // playlist, makes it false.
            boolean wasPlayingPlaylist = true;
            String action = intent.getAction();
            if ("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    wasPlayingPlaylist = false;
                }
                // The modes are read from preferences before the swap and override whatever the
                // loaded file held.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio165599_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track when the service was
                    // playing an equal list.
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Saving at once writes the loaded playlist back with the modes just applied.
                    savePlaylist();
                    // The service gets the new list from the start, only when it held no playlist
                    // or this one before the load.
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();
                    // A paused service playing this playlist starts the blink, the same as when
                    // the service connects.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTask != null) {
                        blinkTask.start();
                    }
                }
            } else if ("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is built again from the resources.
                expandPlaylist();
            } else if ("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist except the save, because the expansion was
                // asked to save itself.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    wasPlayingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist currentPlaylist = Audio165599_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The animation stops even when the manager has no playlist to give.
                stopRefreshAnimation();
            } else if (!"com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.zendetec.lagu.despacito.versi.jawa.Audio165599.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws an IllegalArgumentException for a status name that is not
                        // a PlaylistStatus; only ERROR_EXPANDING changes anything here.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /** Plays a track of this playlist once the download asked to play it is in the cache. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("com.zendetec.lagu.despacito.versi.jawa.extra.AUTOPLAY", false) && playlist != null) {
                int index = playlist.indexOfUri(intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI"));
                // A URI that is not in this playlist gives a negative index, and nothing plays.
                if (index >= 0) {
                    playTrackAt(index);
                }
            }
        }
    }

    /**
     * Reflects service broadcasts in the controls, but only while the service plays this playlist;
     * other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                RecyclerView.Adapter adapter;
                if ("com.zendetec.lagu.despacito.versi.jawa.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.STATE");
                    intent.getIntExtra("com.zendetec.lagu.despacito.versi.jawa.extra.PLAYER_TYPE", 0);
                    // The state arrives as a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the pause button early, stops the blink and resets the
                        // position to 0:00 until playback starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the position, shows play, stops the blink and clears the
                        // title, unless the title already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        // Playing redraws through updateSeekBar, which also restarts the progress
                        // updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the blink; progressUpdater stops
                        // rescheduling on its own.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so each track's state indicator follows.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zendetec.lagu.despacito.versi.jawa.broadcast.POSITION_CHANGED".equals(action)) {
                    // The extra carries the new position; a missing extra counts as 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.zendetec.lagu.despacito.versi.jawa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.zendetec.lagu.despacito.versi.jawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text is blanked while the
                    // service is stopped and the title is not no_track. Example: after a stop has
                    // cleared the title, a late "Song" text still leaves it empty.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitleText(nowPlayingText);
                } else if (!"com.zendetec.lagu.despacito.versi.jawa.broadcast.TRACK_CHANGED".equals(action)) {
                    // An error message from the service replaces the title; TRACK_CHANGED needs no
                    // handling here.
                    if ("com.zendetec.lagu.despacito.versi.jawa.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitleText(errorMessage);
                        }
                    }
                }
            }

        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads the playlist and services
         * through it from the worker thread.
         */
        Audio165599 activity;

        /**
         * Walks the playlist and corrects each cached item's flags, returning whether anything
         * changed. With no playlist or cache service, nothing changes.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheAvailable = NetworkUtil.isCacheAvailable();
                boolean downloadAllowed = NetworkUtil.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // When the service plays this playlist, its current item is looked up;
                    // otherwise an empty item is used. isCurrentItem counts only together with
                    // isCurrentPlaylist.
                    boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each item so onStop's cancel ends it
                    // quickly.
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // An item marked downloaded loses the mark when the cache is
                                // unavailable or its file is gone. Example: a deleted file gives
                                // setDownloaded(uri, false) and changed becomes true, so the list
                                // is redrawn.
                                if (cacheItem.downloaded && !(cacheAvailable && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are started when downloads are allowed, but only if
                                // they are cacheable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item then takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change when
                            // stopped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded marks are checked.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.containsItem(uri) && this.activity.audioCacheService.getItem(uri).downloaded && !(cacheAvailable && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
