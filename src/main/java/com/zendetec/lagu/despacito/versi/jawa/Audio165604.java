/*
 * Shows a fixed list of audio tracks with play, pause, stop, previous, next, shuffle and repeat
 * controls, while the playback itself runs in AudioService and downloads run in AudioCacheService.
 * onCreate builds the playlist straight from resource arrays, or asks Audio165604_PlaylistManager
 * to load or expand it, and PlaylistManagerReceiver swaps in the result when the manager
 * broadcasts. onStart binds both services and registers four receivers, and onStop undoes each of
 * these, so binding and receiver state is only live between those two calls. The shared `playlist`
 * field is handed to the service and reconciled with the service's own copy through `matches`.
 * Most UI updates are gated by isPlaylistPlaying. The context menu sets ringtone, notification and
 * alarm sounds through a chain of write-settings and storage permission steps, and shows a track
 * info dialog whose content comes from an asynchronous lookup task.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * An app to play a list audio tracks.
 */

public class Audio165604 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener {

    private static boolean sInitialized = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable passes it this
     * activity and the key "material".
     */
    private static AndromoActivity.ReachabilityChecker sParentChecker = new AndromoActivity.ReachabilityChecker();

    /**
     * -1 means no launcher index has been chosen yet; onCreate replaces it with
     * AppTitles.getDefaultIndex, and the share actions use it to fetch the app title when there is
     * no track text to share.
     */
    int sourceIndex = -1;
    /**
     * True from the moment the track info dialog is shown until its OK button or a cancel clears
     * it. It is saved with the instance state, and when it is true onCreate loads the saved
     * playlist with a maximum age of 0, so no background refresh is put off.
     */
    boolean showingTrackInfo;
    /**
     * Holds a REQUEST_SET_* code while the user passes through the permission dialogs or the
     * system settings screen; -1 means nothing is pending. It is always paired with
     * pendingTrackIndex, and both are reset together.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the track waiting to become a sound; -1 when nothing is pending.
     * onActivityResult and onRequestPermissionsResult read it after the permission step returns.
     */
    private int pendingTrackIndex = -1;
    /**
     * This activity's playlist. onServiceConnected may replace it with the service's instance when
     * both come from the same parent playlist, so that the rows show the state the service is
     * really using.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected through the LocalBinder and cleared only in onDestroy.
     * onServiceDisconnected leaves it in place, so null checks on it do not prove that the binding
     * is live.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The refresh item of the options menu. It is null until the menu is created and also null
     * when needRefreshAction removed the item; start and stop of the refresh animation check it
     * before use.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later; it is also saved across recreation.
     */
    private boolean showRefreshProgress;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * restored from the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays need expansion by the playlist manager; this decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set true when the activity hands over a non-configuration instance and set false again in
     * onPause.
     */
    private boolean configRetained;
    /**
     * When true, the first moment both a playlist and the service are present (onServiceConnected
     * or refreshList) starts playback at track 0 and clears the flag. onCreate resets it before
     * the service can connect.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, prev and next and for the title and time texts. applyColorScheme
     * overwrites it with the theme text colour or with the accent colour from the toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat icons when their mode is off. applyColorScheme derives it
     * from primaryColor and the toolbar theme.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; it decides whether
     * onStop must unbind and whether playTrackAt binds again.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call that has not yet reached onServiceConnected, so onStart does not
     * bind twice; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * True once the cache service connects; onStart binds only when it is false and onStop unbinds
     * only when it is true.
     */
    private boolean cacheBound;
    /**
     * These feature switches decide which entries the context menu offers and whether a chosen
     * entry is acted on; all of them start true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Visibility to apply on the next blink tick. Each tick applies it and then flips it, so the
     * time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; task callbacks
     * use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheRefreshTask cacheTask;
    private CacheInterface cacheMonitor;
    /**
     * Muted swatch colour last applied to the control bar background by onToolbarSwatchReady.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The track info dialog's fields are kept here rather than in the views so that
     * onSaveInstanceState can store them and onPrepareDialog can refill a dialog rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog, saved in onSaveInstanceState because the dialog
     * does not keep it, and reset to 0 whenever a new track's info is shown.
     */
    int trackInfoScrollY;

    /**
     * Track whose info is being fetched while the progress dialog is up; it is parcelled into the
     * saved state, so a recreated activity can restart the lookup from onPrepareDialog.
     */
    AudioItem pendingTrack;
    /**
     * URI of the last live stream whose info lookup failed; isNewTrackInfo compares against it so
     * that the same stream is not looked up again.
     */
    volatile String lastBadHtml;    // Not saved

    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, and
     * onCreate restores it from the saved state.
     */
    private String statusText;

    // Dialog values
    private View trackInfoView;

    // Get the latest track info
    TrackInfoTask trackInfoTask;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a LocalBinder whose serviceRef points at an AudioService; the
            // cast fails with a ClassCastException for any other binder.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh status
            updateSeekBar();

            // Do other things depending on state
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A service that is already paused when this activity binds gets the same blinking
                // time display that a Paused broadcast would start.
                startBlinking();
            }

            // If we have a loaded playlist, the playerService needs to sync up with it
            if ((playlist != null) && (audioService != null)) {
                // Three cases follow: the service has no tracks, so it takes ours; the service has
                // the same parent playlist, so we adopt its instance; or it plays some other
                // playlist, which is left alone.
                Playlist playerServicePlaylist = audioService.getPlaylist();

                // If the service doesn't currently have a playlist, give it ours
                if (playerServicePlaylist == null || playerServicePlaylist.size() == 0) {
                    // A new playlist starts at the beginning of a track, so the resume position is
                    // set to 0 and auto-resume is turned off.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(playerServicePlaylist)) {
                    // Both have the same PARENT playlist.  Those could have different state, so
                    // use the one from the service, since it is actually in use.
                    playlist = playerServicePlaylist;
                    // The service's resume state is reset just as for a new playlist, then the
                    // adapter is pointed at the service's instance so the rows reflect the live
                    // playback state.
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playerServicePlaylist);
                    }
                }

                // If the playlist was just refreshed, we now have the audio service, so we can
                // start playing
                if (pendingPlaylistRefresh) {
                    // The flag is cleared only after playback starts, so a refresh that finished
                    // before the binding plays the first track exactly once.
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Set icons OK
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old service object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it opens the cache file for this activity and
     * starts a background pass that checks every track's cache entry against the files on storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            // Asks the cache service to use the cache kept under this activity's own file name
            // before anything queries it.
            cacheService.requestCache("Audio165604_cache.dat");

            // The playlist's cache states are brought in line with the files once the cache is
            // reachable; onStop cancels the pass.
            cacheTask = new CacheRefreshTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute starts doInBackground.
            cacheTask.activity = Audio165604.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    // Timer to blink the time display when music is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // A tick before the time view has been looked up does nothing, and blinkVisible is not
            // flipped, so the phase does not advance until the view exists.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }});

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Each run copies the service position to the seek bar and the time text, then
            // schedules itself again one second later while the service is playing; once playback
            // stops, the chain ends on its own.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar is still set to -1, which
                    // ProgressBar clamps to 0, and the text shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Posting through the seek bar ties the repeat to that view; when onStop
                    // clears the field, the next run skips the update.
                    if (audioService.isPlaying()) {
                        // Check position every second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as "title (artist, album, year)" and leaves out parts that are empty, then
     * appends the URI when the item allows sharing. For example, title "Song", no artist, album
     * "Hits" and year "1999" give "Song (Hits, 1999)". An item without a title falls back to its
     * URI, and a null item to an empty string; the result is always passed through the
     * listening_to resource.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // The URI is appended only for shareable items and is separated by one space; the
                // title is non-empty here, so the space is always added.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String pathName = item.uri;
                if ((pathName != null) && (pathName.length() > 0)) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    // ----------------------------------------
    // OVERRIDES
    // ----------------------------------------

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent classes come from a resource array and not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions, such as an adapter's "no position", are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The item id of each entry is the playlist position and the group id is the action, which
        // is how onContextItemSelected knows both the row and the action.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the playlist actually holds an item at this
                // position.
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone can only be set on a device with a phone radio; setAsSound checks the
            // same condition again.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            if (item != null) {
                // PlaylistAdapter adds further entries for this item and receives both services,
                // which may be null when not bound.
                PlaylistAdapter.addCacheEntries(menu, position, item, playlist, audioService, cacheService);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen. If the permission is now granted, the
        // chain continues with the stored sound type and position; otherwise both pending values
        // are cleared.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values are needed; either one being -1 means the request was abandoned in
                // the meantime.
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        // Always call up
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View theView) {
        // Each control sends an action intent to the bound service rather than calling the service
        // directly; every transport button except prev and next does nothing when the service is
        // not bound.
        if (theView != null) {
            int viewId = theView.getId();
            if (viewId == R.id.play) {
                // Handle button click.
                if (audioService != null) {
                    // The service is given this playlist on each press, starts at position 0 of
                    // the track, and gets the current index (0 without a playlist) and player type
                    // 0.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                // Handle button click.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is on this playlist, the service moves the track. Otherwise
                // only the local cursor moves and the list is redrawn, so the highlighted row
                // changes without starting playback.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // MANUAL marks the step as a user action, which the playlist may treat
                    // differently from an automatic advance.
                    playlist.next(Playlist.TrackAdvance.MANUAL);

                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between two modes; the message is shown as a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // one toast per step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed;

        // The item id carries the playlist position set by onCreateItemContextMenu, not a menu
        // resource id.
        int position = item.getItemId();

        // Items without a position (-1) are not ours and go straight to the superclass.
        if (position != NO_PLAYLIST_POSITION) {
            switch (item.getGroupId()) {
                case MENU_RINGTONE:
                    // The three sound entries share one flow: if the app may already write system
                    // settings, the storage permission is checked next; otherwise the user is
                    // first sent through the write-settings prompt with the type and position
                    // remembered.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                        }
                    }
                    break;
                case MENU_SHARE:
                    if (shareEnabled) {
                        // The share intent is sent only when an item was found; each failure shows
                        // a toast and sends nothing.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String shareText = buildNowPlayingText(selectedItem);
                                // If the built text is empty, the app title for sourceIndex is
                                // shared instead.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppTitles.getTitle(this, sourceIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.trackType.isLiveStream();

                            // Only the pending track is stored here; the lookup itself starts in
                            // onPrepareDialog when the progress dialog is shown.
                            pendingTrack = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_CACHE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Only cacheable tracks that are not live streams are downloaded. With the
                        // cache service bound the call is direct; otherwise a DOWNLOAD intent
                        // starts the service. The autoplay value (true here) later lets
                        // AudioCacheServiceReceiver play the track once it is cached.
                        if ((selectedItem != null) && (selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(selectedItem.uri, false, true);
                            } else {
                                Intent queueIntent = new Intent(
                                        "com.zendetec.lagu.despacito.versi.jawa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI", selectedItem.uri);
                                queueIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.AUTOPLAY", true);
                                startService(queueIntent);
                            }
                        }
                    }
                    break;
                case MENU_QUEUE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && (selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream())) {
                            if (cacheService != null) {
                                // Same as MENU_CACHE but with autoplay false, so the download is
                                // only queued and nothing plays when it finishes.
                                cacheService.downloadAudio(selectedItem.uri, false, false);
                            } else {
                                Intent queueIntent = new Intent(
                                        "com.zendetec.lagu.despacito.versi.jawa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI", selectedItem.uri);
                                queueIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.AUTOPLAY", false);
                                startService(queueIntent);
                            }
                        }
                    }
                    break;
                case MENU_RETRY:
                    // Retry only acts when the cache service is bound, and cancels the item's
                    // current download.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case MENU_PLAY:
                    // Play and resume both restart through playTrackAt at this position.
                    playTrackAt(position);
                    break;
                case MENU_RESUME:
                    playTrackAt(position);
                    break;
                case MENU_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        Playlist playerServicePlaylist = audioService.getPlaylist();
                        // Pause is sent only when the service plays this playlist and the chosen
                        // row is its current track; any other row is ignored.
                        if ((playlist.matches(playerServicePlaylist)) && (playlist.isCurrentIndex(position))) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case MENU_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        Playlist playerServicePlaylist = audioService.getPlaylist();
                        if ((playlist.matches(playerServicePlaylist)) && (playlist.isCurrentIndex(position))) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case MENU_RESET:
                    // Reset on the current row of a playlist the service is using seeks to 0 and
                    // also clears the cached progress. On any other row only the cached progress
                    // is cleared, which needs the cache service. In both cases the list is
                    // redrawn.
                    if ((audioService != null) && (playlist != null)) {
                        boolean needToUpdate = false;

                        Playlist playerServicePlaylist = audioService.getPlaylist();
                        if ((playlist.matches(playerServicePlaylist)) && (playlist.isCurrentIndex(position))) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            needToUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            needToUpdate = true;
                        }

                        if (needToUpdate) {
                            RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_UNCACHE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                // With the cache service bound the file is deleted directly;
                                // otherwise a DELETE intent with the URI starts the service to do
                                // it.
                                cacheService.deleteAudio(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.zendetec.lagu.despacito.versi.jawa.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly and so skip the
                    // processed flag below.
                    return super.onContextItemSelected(item);
            }

            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio165604_activity_title);

        // The music controls are inflated into the stub before any button lookup, since the
        // buttons live inside that layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();

            // Failure
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set up ImageButton listeners
        if (playButton == null) {
            // The play and pause buttons are kept in fields because updateControlButtons swaps
            // their visibility; the other buttons only need listeners.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        // Attach to the list view and use a linear layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list has fixed size, so a change in the adapter content does not resize the
        // RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Remember this screen's launcher index
        if (sourceIndex == -1) {
            // sourceIndex is only filled when still unset, so a value already chosen is kept.
            sourceIndex = AppTitles.getDefaultIndex(this);
        }

        boolean restoringTrackInfo = false;

        // Restore the previous state when the activity is recreated
        if (savedInstanceState != null) {
            // Restores the dialog state, the list title and the refresh flags; restoringTrackInfo
            // is true when a lookup was pending or the info dialog was open.
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(INSTANCE_STATE_LAST_BAD_HTML);

            pendingTrack = (AudioItem) savedInstanceState.getParcelable(INSTANCE_STATE_GETTING_TRACK_INFO);
            restoringTrackInfo = (pendingTrack != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(INSTANCE_STATE_STATUS_TEXT);

            if (statusText != null) {
                // The restored status text goes back into the title view at once rather than
                // waiting for a broadcast.
                setTrackTitle(statusText);
            }

            showRefreshProgress = savedInstanceState.getBoolean(INSTANCE_STATE_SHOW_REFRESH_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_STATE_PLAYLIST_EXPANDABLE);
        }

        // Init before call to serviceConnection
        pendingPlaylistRefresh = false;

        // When the manager is idle, the arrays decide the path: an expandable playlist is loaded
        // through the manager, and a plain one is built here at once.
        if (!Audio165604_PlaylistManager.isLoading(this)) {
            // Not loading and none loaded yet.  If array includes only local files, allow it to
            // be viewed immediately, then do expansion in background.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio165604_track_types, R.array.Audio165604_track_files);

            // The saved playlist is asked for with a maximum age, and the manager answers with a
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that PlaylistManagerReceiver
            // handles.
            if (playlistExpandable) {
                // Need to expand it later
                needRefreshAction = true;

                // If not viewing track info on restart, do the check in the background, otherwise
                // do it now or it may be too late.
                long maxAgeMilliSeconds = MAX_PLAYLIST_AGE_MILLIS;
                // An age of 0 is used when the track info dialog is being restored, so the load is
                // not put off.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMilliSeconds = 0L;
                }

                // Will be loaded soon
                loadPlaylist(maxAgeMilliSeconds);
            } else {
                // The non-expandable case builds the playlist synchronously from the file, title,
                // description and track type arrays under the base path, with the stored shuffle
                // and repeat modes, and shows it immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.basePath = "Audio165604/playlist_638091_647135_165604";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio165604_track_files,
                        R.array.Audio165604_track_titles, R.array.Audio165604_track_descriptions,
                        R.array.Audio165604_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.activityClassName = getClass().getName();
                playlist = tracksExpander.build();

                refreshList();
            }
        } else {
            // Playlist is loaded or in the process of loading.  Ensure that RefreshAction is
            // enabled if the playlist is expandable.
            if (savedInstanceState == null) {
                // On first creation the refresh flags are computed from the arrays; after
                // recreation they were already restored from the bundle.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio165604_track_types, R.array.Audio165604_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The manager's playlist is shown until its broadcast brings the one it is working on.
            playlist = Audio165604_PlaylistManager.getCurrentPlaylist();
            // Shows whatever playlist the manager currently holds; the final one replaces it when
            // the manager's broadcast arrives.
            refreshList();

            // The spinner is started only while the manager is still loading; it is deferred if
            // the menu does not exist yet.
            if (Audio165604_PlaylistManager.isLoading(this)) {
                startRefreshAnimation();
            }
        }

        // Volume buttons will control music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad if applicable
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current display rotation -- this way we'll know about changes
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is only read when a default display is available; otherwise it stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set appropriate colors.
        applyColorScheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // These managed dialogs are created once per id until removeDialog. The inflated
                // view is kept in a field so that onPrepareDialog and onSaveInstanceState can
                // reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both the OK button and a cancel clear showingTrackInfo, so a dialog closed
                // either way is not restored after recreation.
                dialog = new AlertDialog.Builder(this).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate progress dialog is shown while a lookup runs. Cancelling it
                // stops the task, drops the pending track and removes the dialog so the next
                // request creates a new one; the cleanup only runs while a task is set.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The menu resource holds share and refresh; each is either removed here or kept according
        // to the feature flags.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh (cloud with down arrow)
        if (needRefreshAction) {
            // The refresh item is kept for the animation methods; when the spinner was requested
            // before the menu existed, it starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater to the superclass with false as the last argument and returns its
        // result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An unfinished lookup is cancelled so its callback cannot show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Only the reference is dropped; the service is not stopped, and playback continues.
        pendingTrack = null;

        // Don't free, so music keeps playing
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        // Handle item selection
        switch (item.getItemId()) {
            // Repeat choices are handled only when there is a playlist. The shuffle choices below
            // never set processed, so the superclass also sees them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                // This entry only shows a message that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // Just do it
                savePlaybackState();
                // The list position is saved first because the expanded playlist replaces the
                // adapter content and refreshList scrolls back to the saved index.
                expandPlaylist();
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;

            case R.id.share:
                String shareText = "";
                // Share text comes from the service's now-playing text unless it is the no_track
                // placeholder, plus the current track's URI when it may be shared. Without a
                // loaded track it is built from the playlist's current item, and if all else is
                // empty the app title is used.
                if ((audioService != null) && (audioService.isTrackLoaded())) {
                    String possibleText = audioService.getNowPlayingText();
                    if ((possibleText != null) && (possibleText.length() > 0) &&
                            !possibleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, possibleText);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && (currentTrack.hasShareableUri())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentTrack.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppTitles.getTitle(this, sourceIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                processed = true;
                break;
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // List position and playback state are saved on each pause so that the list can be
        // scrolled back after the activity is recreated.
        savePlaybackState();

        // A pause clears the retained-configuration flag set by
        // onRetainCustomNonConfigurationInstance.
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so the track info dialog is refilled each time it opens, and
        // for the progress dialog it starts a new lookup.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Set the track/album info
            if (showingTrackInfo && (trackInfoView != null)) {
                // An empty title shows a placeholder; each of the other five sections (artist,
                // album, year, stream status, description) shows its heading, line and text only
                // when its value is non-empty.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist(s)
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the description text has been
                        // laid out; scrolling earlier could be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Get the track info
            final AudioItem track = pendingTrack;
            // Three lookups exist: live streams use ShoutcastInfoTask unless this URI is the one
            // that last failed, assets are read from their file tags, and all other tracks use
            // StreamInfoTask.
            if (track != null) {
                if (track.trackType.isLiveStream()) {
                    if (isNewTrackInfo(track.uri)) {
                        pendingTrack = track;
                        ShoutcastInfoTask lookupTask = new ShoutcastInfoTask(new TrackInfoTask.TrackInfoCallback() {
                            @Override
                            public final void trackInformationRetrieved(String uri, AudioItem item, LookupResult lookupResult) {
                                showTrackInfo(track, lookupResult);
                            }

                            @Override
                            public final void trackInformationFailed(String uri, Exception exception) {
                                // The failing path is kept, so a second look-up of it skips
                                // straight to the basic info.
                                lastBadHtml = uri;
                                // A failed stream lookup still opens the dialog, with an empty
                                // result, so only the title and description are shown.
                                showTrackInfo(track, LookupResult.empty());
                            }
                        });
                        trackInfoTask = lookupTask;
                        lookupTask.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, LookupResult.empty());
                    }
                } else {
                    pendingTrack = track;
                    TrackInfoTask.TrackInfoCallback callback = new TrackInfoTask.TrackInfoCallback() {
                        @Override
                        public final void trackInformationRetrieved(String uri, AudioItem item, LookupResult lookupResult) {
                            showTrackInfo(track, lookupResult);
                        }

                        @Override
                        public final void trackInformationFailed(String uri, Exception exception) {
                            showTrackInfo(track, null);
                        }
                    };
                    // The asset task answers through showTrackTags, which fills artist, album and
                    // year from the tags instead of clearing them.
                    if (track.isAsset()) {
                        // An asset's file tags fill artist, album and year; without tags only the
                        // item's own title and description are shown.
                        AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoTask.TrackInfoCallback() {
                            @Override
                            public final void trackInformationRetrieved(String uri, AudioItem item, LookupResult lookupResult) {
                                showTrackTags(track, (TrackInfo) lookupResult);
                            }

                            @Override
                            public final void trackInformationFailed(String uri, Exception exception) {
                                showTrackTags(track, null);
                            }
                        });
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = track.uri;
                            // A dialog restored before the playlist is loaded again has no folder.
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            // A null or empty folder leaves the asset path as the track URI alone;
                            // otherwise the folder is joined in front with a slash.
                            if ((audioFolder != null) && (!"".equals(audioFolder))) {
                                assetPath = audioFolder + "/" + assetPath;
                            }

                            // openFd throws IOException when the asset is missing, which leads to
                            // the basic info below instead of a tag lookup.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrack = null;

                            // The fallback dialog is posted, so it opens after onPrepareDialog
                            // returns instead of inside it.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(track, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending track, for example after a restore that lost it, the progress
                // dialog is removed and a toast is shown, posted so that it happens after this
                // preparation.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio165604.this, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode; an unknown repeat mode
        // checks OFF.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int repeatMenuId;
                switch (getRepeatMode()) {
                    case OFF:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = subMenu.findItem(repeatMenuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request codes are the REQUEST_SET_* values passed to requestPermissions, so each
        // maps to one RingtoneManager type. An empty result array, from a cancelled request,
        // counts as denied.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, including for codes handled by the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Check if a playlist needs to be expanded/loaded
        if (playlistExpandable) {
            // Only an expandable playlist refreshes the ad and checks the manager: an EXPANDED
            // status expands again and a SAVED status reloads the saved playlist with the usual
            // age limit.
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio165604_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the configuration is being retained; onPause clears it again.
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track is stored only when a lookup is open, so a restore without it finds
        // null.
        if (pendingTrack != null) {
            outState.putParcelable(INSTANCE_STATE_GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(INSTANCE_STATE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(INSTANCE_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            // Scrolling position is not saved by the dialog, so save it here
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            // The dialog's scroll is read live here, because it is only stored at save time.
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INSTANCE_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(INSTANCE_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Refresh flags are saved so that onCreate skips computing them after recreation.
        outState.putBoolean(INSTANCE_STATE_SHOW_REFRESH_PROGRESS, showRefreshProgress);
        outState.putBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(INSTANCE_STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(INSTANCE_STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        // onStart reads the player type, binds the player service unless bound or already binding,
        // binds the cache service unless bound, and registers each receiver that is not yet
        // registered; onStop reverses each of these.
        super.onStart();

        // Read preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding blocks a second bindService between this call and onServiceConnected.
            // It is cleared in onStop, which undoes the bind.
            serviceBinding = true;
            // The binding intent carries the START action and player type 0; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startPlayerIntent = new Intent("com.zendetec.lagu.despacito.versi.jawa.audio.action.START",
                    null, this, AudioService.class);
            startPlayerIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.PLAYER_TYPE", 0);
            bindService(startPlayerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding has no pending-bind flag, so only cacheBound, set in
        // onServiceConnected, prevents a second bind.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register broadcast receiver to know when playback state has changed
        if (audioReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts from the player service.
            IntentFilter audioFilter = new IntentFilter("com.zendetec.lagu.despacito.versi.jawa.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zendetec.lagu.despacito.versi.jawa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zendetec.lagu.despacito.versi.jawa.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zendetec.lagu.despacito.versi.jawa.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zendetec.lagu.despacito.versi.jawa.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Create and register broadcast receiver to know when ringtone has been set
        if (ringtoneReceiver == null) {
            // The ringtone receiver listens for the set and error results of SetRingtoneService.
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.zendetec.lagu.despacito.versi.jawa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zendetec.lagu.despacito.versi.jawa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Create and register broadcast receiver to know when playlist has been loaded
        if (playlistReceiver == null) {
            // The playlist receiver listens for the loaded, not loaded, saved, expanded and error
            // results of the playlist manager.
            IntentFilter playlistFilter = new IntentFilter(
                    "com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Create and register broadcast receiver to know when a download to play has been cached
        if (cacheReceiver == null) {
            // The cache receiver hears when a download finishes or was already cached, which is
            // how autoplay downloads start playing.
            IntentFilter cacheFilter = new IntentFilter("com.zendetec.lagu.despacito.versi.jawa.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.zendetec.lagu.despacito.versi.jawa.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheFilter);
        }

        // Update status if possible
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // On stop, an expandable playlist is saved unless the manager is already saving; the cache
        // check is cancelled; both services are unbound; all receivers are unregistered; and the
        // cached views are cleared.
        super.onStop();

        // Save the playlist if needed
        if (playlistExpandable && !Audio165604_PlaylistManager.isSaving(this)) {
            // An expandable playlist is written out on stop unless the manager is already saving
            // it, so the next start can load it instead of expanding again.
            savePlaylist();
        }

        // Cancelling stops the loop between tracks and keeps onPostExecute from redrawing.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending at stop, or one whose service disconnected, is undone too.
        if (serviceBound || serviceBinding) {
            // No longer binding
            unbindService(playerConnection);
            // Unbinding happens while a bind is still pending, so a late connection does not
            // remain bound after stop.
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These views are looked up again after restart; updateSeekBar also sets the title only
        // while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // Reset
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        // -1 means the swatch has no muted colour, so the control bar keeps its background.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;

            // The control bar is found by the stub's id, which is also the inflated layout's id
            // because setInflatedId used NO_ID.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Apply appropriate colors for player
        applyColorScheme(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // All views used in onCreate come from this layout.
        setContentView(R.layout.audio_main);
    }

    // ----------------------------------------
    // METHODS
    // ----------------------------------------

    // Play a track based on its position in the playlist
    private void playTrackAt(int position) {
        // The playlist cursor moves first, even when the service is missing, so the highlighted
        // row follows the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter; nothing is sent when the adapter has no item at the
        // position or when the service is not bound.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(position);
        }

        if ((item != null) && (audioService != null)) {
            // Make sure player service uses the new playlist
            audioService.setPlaylist(playlist);
            // Playback of a chosen track starts at its beginning, with auto-resume turned off.
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            // The play intent carries the position; player type is not added here.
            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playTrackIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TRACK_INDEX", position);
            startService(playTrackIntent);

            // Clearing the title view makes the next updateSeekBar fetch the new track's
            // now-playing text.
            trackTitleView = null;

            // An unbound service is bound with the same play intent; otherwise the seek bar is
            // refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void refreshList() {
        // The adapter is created once and later only given the new playlist, so the list keeps its
        // layout manager and listeners.
        if (recyclerView != null) {
            // Create an adaptor for the underlying item data
            if (recyclerView.getAdapter() == null) {
                // Create a new adapter (first time)
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio165604));
            } else {
                // Adapter exists
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Restore the list position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            // Scrolls back to the top row saved by savePlaybackState, or to row 0 when none was
            // saved.
            if (preferences != null) {
                int listIndex = preferences.getInt(PREFERENCE_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Find out if we need to initiate playback with the newly loaded playlist
            if (pendingPlaylistRefresh && (playlist != null) && (audioService != null)) {
                // A refreshed playlist starts at track 0 if the service is stopped, or paused on a
                // different playlist; a pause on this same playlist is left alone.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrackAt(0);
                }

                pendingPlaylistRefresh = false;
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view cannot be found, so it is still saved and
        // restored.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the storage and the
     * player. It clears downloaded flags for missing files, restarts queued downloads when
     * allowed, and rewrites the playing, streaming and paused states. It reads the activity's
     * fields from a worker thread.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio165604 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheUpdated;

            // Without a playlist or a bound cache service there is nothing to check, and the
            // result is false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both conditions are read once before the loop and apply to every track.
                boolean canUseStorage = NetworkUtil.isCacheAvailable();
                boolean canDownload = NetworkUtil.isDownloadAllowed();

                if (activity.audioService != null) {
                    // The current track is only known when the service plays this playlist;
                    // otherwise AudioItem.empty() is used, so no track counts as current.
                    boolean isPlaylistTrack = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    AudioItem currentTrack = (isPlaylistTrack ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int trackCount = activity.playlist.size();
                    cacheUpdated = false;
                    // isCancelled is checked for each track, so cancelling in onStop stops the
                    // loop between items.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String trackPath = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);

                            if (activity.cacheService.containsItem(trackPath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackPath);

                                // Drop items whose cached file is no longer available
                                if ((cacheItem.downloaded) &&
                                        (!(canUseStorage && activity.isCachedFileAvailable(trackPath)))) {
                                    // A file marked downloaded is unmarked when storage cannot be
                                    // used or the file no longer exists.
                                    activity.cacheService.setDownloaded(trackPath, false);
                                    cacheUpdated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are restarted only when downloads are allowed, and
                                // only for cacheable tracks that are not live streams.
                                if ((canDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isCacheable()) && (!audioItem.trackType.isLiveStream())) {
                                        activity.cacheService.downloadAudio(audioItem.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        ((!isPlaylistTrack) || (!isCurrentTrack))) {
                                    // A PLAYING or STREAMING record left on a track that is not
                                    // the current one of this playlist is reset to STOPPED.
                                    activity.cacheService.setStatus(trackPath, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, depending on whether the service streams, and PAUSED
                            // when paused.
                            if ((isPlaylistTrack) && (isCurrentTrack)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(trackPath, CacheItem.CacheState.STREAMING);
                                        cacheUpdated = true;
                                    } else {
                                        activity.cacheService.setStatus(trackPath, CacheItem.CacheState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(trackPath, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the downloaded flags are checked, and no
                    // playback state is rewritten.
                    int trackCount = activity.playlist.size();
                    cacheUpdated = false;
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String trackPath = audioItem.uri;
                            if (activity.cacheService.containsItem(trackPath) &&
                                    activity.cacheService.getItem(trackPath).downloaded &&
                                    (!(canUseStorage && activity.isCachedFileAvailable(trackPath)))) {
                                activity.cacheService.setDownloaded(trackPath, false);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else {
                cacheUpdated = false;
            }

            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultIn) {
            Boolean result = (Boolean) resultIn;
            // The list is redrawn only when the pass ran to the end, changed something, and the
            // list still exists.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Get the current state of the player and update UI items
    private void updateSeekBar() {
        // The seek bar is looked up anew on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service plays this playlist; in every other case it
            // is disabled and left as it is.
            if ((audioService != null) && (isPlaylistPlaying())) {
                seekBar.setEnabled(true);

                // Set up the seekbar
                if (audioService.isTrackLoaded()) {
                    // The bar's range is the track duration as reported by the service, so
                    // progress values are in the same unit as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());

                    // If we don't have a title yet, try to get it
                    if (trackTitleView == null) {
                        // The title is fetched only when the title view has not been looked up
                        // since it was last cleared.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position, shown as 0 and 0:00; a duration of -1
                    // also shows 0:00.
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormat.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // If playing, update the seek bar regularly.
                    if (audioService.isPlaying()) {
                        // Check position every second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is in the service; updates
                // made by code leave playback alone.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistPlaying()) {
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

                // Play or pause is shown according to whether the service is playing.
                updateControlButtons(audioService.isPlaying());
            } else {
                // Nothing playing
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Resets to 0 and 0:00 without asking the service.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // ----------------------------------------
    // INNER CLASSES
    // ----------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handle this only if the playlist is current in the service
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist, so this screen does
            // not show that playlist's state.
            if (isPlaylistPlaying()) {
                if ("com.zendetec.lagu.despacito.versi.jawa.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra is a PlaybackState name; a null or unknown name makes
                    // valueOf throw.
                    String state = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.STATE");
                    intent.getIntExtra("com.zendetec.lagu.despacito.versi.jawa.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControlButtons(true);
                            stopBlinking();

                            // Initial time is 0
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();

                            updateControlButtons(false);

                            // Stop blinking the time
                            stopBlinking();
                            // On stop the title is cleared unless it already shows the no_track
                            // text, which is kept.
                            if ((statusText != null) && (!statusText.equals(getString(
                                    R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updateControlButtons(true);
                            stopBlinking();
                            break;

                        // Pausing blinks the time; Preparing, Stopped and Playing stop the
                        // blinking.
                        case Paused:
                            updateControlButtons(false);

                            // Blink the time while paused
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Refresh items
                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    // Every state change redraws the rows so that their playback marks follow the
                    // service.
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else if ("com.zendetec.lagu.despacito.versi.jawa.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the seek bar during playback.
                    if (seekBar != null) {
                        // The position comes from the broadcast, with 0 if it is missing.
                        int newPosition = intent.getIntExtra("com.zendetec.lagu.despacito.versi.jawa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormat.format(newPosition));
                    }
                } else if ("com.zendetec.lagu.despacito.versi.jawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.NOW_PLAYING_TEXT");
                    // Non-empty text is blanked while the service is stopped unless the title
                    // shows no_track; empty text becomes the no_track placeholder.
                    if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                        // Don't show the text while stopped
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    } else {
                        // No stream information, so just show something generic.
                        nowPlaying = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.zendetec.lagu.despacito.versi.jawa.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.zendetec.lagu.despacito.versi.jawa.broadcast.ERROR".equals(action)) {
                    // Show the error message
                    String errorMessage = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.ERROR_MESSAGE");
                    // A missing error message leaves the title as it is.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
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
     * Applies the playlist manager's results to this activity: a loaded or expanded playlist
     * replaces the current one, a failed load starts an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // serviceUsesPlaylist is worked out before the field is replaced, so it compares the
            // service against the old playlist.
            if ("com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service has no playlist or is using this one
                boolean serviceUsesPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist))));

                // The stored shuffle and repeat modes are copied onto the new playlist, so a
                // reload does not change them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio165604_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is reconciled first, then the list, icons and saved copy follow
                    // the new playlist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    // Save it locally if possible.
                    savePlaylist();

                    // Update the service if it is currently playing.
                    if (serviceUsesPlaylist) {
                        // A service that had no playlist or the old one is moved to the new
                        // playlist, starting at the beginning of the track.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Update the seekbar
                    updateSeekBar();

                    // Blink the time if the service is paused on this playlist
                    if ((audioService != null) && (isPlaylistPlaying()) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        // Matches the blink that onServiceConnected starts for a paused service.
                        startBlinking();
                    }
                }
            } else if ("com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved playlist could not be loaded, it is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, but without saving here, because the expand
                // request already asked the manager to save afterwards.
                boolean serviceUsesPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio165604_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    // Update the service if it is currently playing.
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Stop animation if it is animating
                stopRefreshAnimation();
            } else if ("com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Don't need to do anything
            } else if ("com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; an unknown status name makes valueOf
                // throw.
                String playlistStatusString = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    switch (PlaylistStatus.valueOf(playlistStatusString)) {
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

    // Plays a track of this playlist once the download asked to play it is in the cache
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only downloads started with autoplay count, and only when their URI is in this
            // playlist; indexOfUri returning -1 is ignored.
            if (intent.getBooleanExtra("com.zendetec.lagu.despacito.versi.jawa.extra.AUTOPLAY", false) && (playlist != null)) {
                int position = playlist.indexOfUri(intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI"));
                if (position >= 0) {
                    playTrackAt(position);
                }
            }
        }
    }

    // --------------------------------------------------------------------
    // Frequently used methods for playlist management within the activity
    // --------------------------------------------------------------------

    // Show pause while this playlist is playing, play otherwise
    private void updateControlButtons(boolean playing) {
        // Pause is shown only when the service is playing this playlist; otherwise play is shown,
        // even while another playlist plays.
        boolean showPause = false;
        if ((playing) && (isPlaylistPlaying())) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Give the service the new playlist, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Reconciles the service with a new playlist. A service playlist from another parent is
        // left alone; one that matches has its current track found in the new playlist and copied
        // across, together with the service's playback state; a service without a playlist simply
        // receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playerServicePlaylist = audioService.getPlaylist();
            if (playerServicePlaylist != null) {
                // Playlist.ensureLoaded runs before the instances are compared.
                Playlist.ensureLoaded();

                // Callers assign the field before calling, so this compares the service's playlist
                // with the new one; the same instance needs no index mapping.
                if (!playerServicePlaylist.isSameInstance(playlist)) {
                    if (!playerServicePlaylist.matches(newPlaylist)) {
                        // A different parent playlist means the service plays something else; it
                        // is neither touched nor given the new playlist.
                        return;
                    }

                    int newTrackIndex = playerServicePlaylist.getCurrentIndex();
                    // If the service's index is -1 or points at a track other than the one
                    // playing, the playing item is looked up in the new playlist, first as an item
                    // and then by URI. For example, a playing item found at position 4 of the new
                    // playlist makes 4 the new current index.
                    if ((newTrackIndex == -1) ||
                            (!AudioItem.areSameTrack(playerServicePlaylist.getItem(newTrackIndex),
                                    audioService.getCurrentItem()))) {
                        // The player isn't sitting on a track in the modified playlist
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newTrackIndex = newPlaylist.indexOf(audioItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }

                // The new playlist inherits the service's playback state, so the rows mark paused
                // or playing correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // The service always ends on the new playlist here, with the resume position back at
            // 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    // Stop the indeterminate progress indicator
    private void stopRefreshAnimation() {
        // Removing the action view brings back the refresh icon; the deferred flag is cleared
        // either way.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        // Reset
        showRefreshProgress = false;
    }

    // Start an indeterminate progress indicator, or remember to do so once the menu is ready
    private void startRefreshAnimation() {
        // With the menu ready, the spinner replaces the icon now; otherwise the flag defers it to
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    // Stop blinking
    private void stopBlinking() {
        // Stopping needs the time view, so that the text is left visible rather than hidden
        // mid-blink.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Start blinking
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Redraws both mode icons from the stored preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Private menu item codes
    private static final int MENU_RINGTONE = 1;
    /**
     * MENU_* values are group ids of context menu entries; the item id holds the position. The
     * DIALOG_* ids below share some numbers but are a separate namespace.
     */
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_CACHE = 11;
    private static final int MENU_QUEUE = 12;
    private static final int MENU_RETRY = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_UNCACHE = 19;
    /**
     * Ids for showDialog: the track info result and the progress dialog shown during a lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * REQUEST_SET_* values serve both as runtime permission request codes and as
     * pendingPermissionType, so onRequestPermissionsResult can map each back to a sound type.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Item id given to menu entries that carry no playlist position.
     */
    private static final int NO_PLAYLIST_POSITION = -1;
    /**
     * 86,400,000 ms is 24 hours, the maximum age asked of a saved playlist when loading.
     */
    private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;

    // Preference constants
    private static final String AUDIO_PREFERENCES = "com.zendetec.lagu.despacito.versi.jawa.AudioActivity";
    /**
     * Shuffle and repeat modes live in the named AUDIO_PREFERENCES file, while the list position
     * uses this activity's own preferences.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFERENCE_LIST_INDEX = "listIndex";
    /**
     * Bundle keys for onSaveInstanceState and onCreate; each value is written and read under the
     * same key.
     */
    private static final String INSTANCE_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String INSTANCE_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_STATE_SHOW_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private static final String INSTANCE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_STATE_STATUS_TEXT = "StatusText";

    // Utility methods
    private boolean hasTelephony() {
        // A device whose TelephonyManager is unavailable is treated as having telephony; otherwise
        // only PHONE_TYPE_NONE counts as none.
        boolean telephony_enabled = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            telephony_enabled = !(manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
        }

        return telephony_enabled;
    }

    // Save the playback information for later
    private void savePlaybackState() {
        // Save list index -- the top item in the list, so that position is visible when we reload.
        if (layoutManager != null) {
            // The first fully visible row is saved so that refreshList can scroll back to it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, for example on an empty list. It is stored as 0 so that refreshList scrolls
            // to the top.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences playPreferences = getPreferences(MODE_PRIVATE);
            if (playPreferences != null) {
                SharedPreferences.Editor editor = playPreferences.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        // The playlist's player state name and current index are also stored, only
                        // when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after pause.
                    editor.commit();
                }
            }
        }
    }

    // Whether the service is using this activity's playlist
    private boolean isPlaylistPlaying() {
        // True whenever the service holds a playlist that matches this one, whether it is playing,
        // paused or stopped.
        boolean isPlaylistPlaying = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist playerServicePlaylist = audioService.getPlaylist();
                if (playlist.matches(playerServicePlaylist)) {
                    isPlaylistPlaying = true;
                }
            }
        }

        return isPlaylistPlaying;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // The stored name decides the mode, with SEQUENTIAL when none is stored. valueOf throws on
        // an unknown name, so the fallbacks below run only when preferences are null.
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
                    PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Same lookup as getShuffleMode, with OFF as the default.
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
                    PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Sets the mode on both the local and the service playlist, updates the icon, stores the mode
     * and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles at once; switching to SEQUENTIAL only sets the mode
            // here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerServicePlaylist;
        if (audioService != null) {
            playerServicePlaylist = audioService.getPlaylist();
        } else {
            playerServicePlaylist = null;
        }
        if (playerServicePlaylist != null) {
            playerServicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only if its order differs from the local one, so
            // a shared instance is not shuffled twice.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !playerServicePlaylist.hasSameOrder(playlist))) {
                playerServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The stored name is what getShuffleMode reads back, so the mode survives
                // restarts.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter, and the local playlist directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Save the current playlist
    private void savePlaylist() {
        // Sends the current playlist to the manager through a static setter before the SAVE
        // intent, which carries only the file name.
        Intent saveIntent = new Intent("com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.action.SAVE",
                null, this, Audio165604_PlaylistManager.class);
        saveIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.FILENAME", "Audio165604_playlist.json");

        // Set the playlist for the service
        Audio165604_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    // Expand the default playlist in the playlist manager
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio165604_PlaylistManager.class);

        // The manager is seeded with a playlist built from the expander settings, with no track
        // arrays, and the arrays travel by resource id in the intent.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.basePath = "Audio165604/playlist_638091_647135_165604";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Audio165604_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        expandIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio165604_track_files);
        expandIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio165604_track_titles);
        expandIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio165604_track_descriptions);
        expandIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio165604_track_types);

        expandIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.FILENAME", "Audio165604_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // save again.
        expandIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The spinner runs until EXPANDED or ERROR_EXPANDING arrives.
        startRefreshAnimation();
    }

    // Ask the playlist manager to load the saved playlist
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.zendetec.lagu.despacito.versi.jawa.Audio165604.PlaylistManager.action.LOAD",
                null, this, Audio165604_PlaylistManager.class);
        loadIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.FILENAME", "Audio165604_playlist.json");
        // The age limit is passed in milliseconds.
        loadIntent.putExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private boolean isNewTrackInfo(String uri) {
        // A null URI is never new; any other URI is new unless it equals the last failed
        // live-stream lookup.
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    private boolean isCachedFileAvailable(String path) {
        // True only when the cache service is bound, the path is non-empty, and the file the cache
        // service maps it to exists.
        return (cacheService != null) && (path != null) && (path.length() > 0) &&
                new File(cacheService.getPath(path)).exists();
    }

    // Create the toast
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            // The toast is created once with empty text and then has its text replaced on each
            // call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    // Accent colors for controls; -1 takes the color from the toolbar theme
    private void applyColorScheme(int accentColor) {
        // -1 takes the primary colour from the toolbar theme's text colour; if the theme has no
        // toolbar style, the previous primary colour stays.
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            primaryColor = accentColor;
        }

        // The secondary colour starts equal to the primary one and is replaced by the theme's
        // secondary text colour when a toolbar theme exists.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemeStyle(this, toolbarTheme), primaryColor);
        }

        // Transport buttons and the title and time texts use the primary colour, while the shuffle
        // and repeat icons use the secondary one until their mode icons recolour them.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    // Request writeSettings permission to set a ringtone/notification/alarm from the context menu
    private void requestWriteSettingsPermission(final int type, final int position) {
        // The type and position are stored before the prompt, because the answer comes back later
        // through onActivityResult.
        pendingPermissionType = type;
        pendingTrackIndex = position;

        // Prompt and show permission screen for settings
        showChoiceDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showChoiceDialog gives one listener to both buttons, so `which` tells OK
                        // from Cancel; anything other than OK clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's package.
                                intent.setData(Uri.parse("package:com.zendetec.lagu.despacito.versi.jawa"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean granted;

        // Before Android M there is no separate write-settings grant, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        } else {
            granted = true;
        }

        return granted;
    }

    // Set the chosen track as a ringtone, notification or alarm sound
    private void setAsSound(int position, int type) {
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot become sounds, and a ringtone needs telephony; other
                    // cases start SetRingtoneService with the item, the playlist folder and the
                    // RingtoneManager type.
                    if (item.trackType.isLiveStream()) {
                        // Not supported
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Not supported
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.zendetec.lagu.despacito.versi.jawa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // SHUFFLE only switches to the primary tint and keeps the current image; the other
            // modes restore the plain shuffle image with the secondary tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // ONE_TRACK uses the repeat-one image; OFF and ALL_TRACKS use the plain repeat image,
            // told apart only by tint.
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Show the track info dialog once the lookup is done
    private void showTrackInfo(final AudioItem item, final LookupResult lookupResult) {
        // Task is done
        trackInfoTask = null;
        // Task and pending track are cleared at once, so onSaveInstanceState no longer stores the
        // finished lookup.
        pendingTrack = null;

        if (handler != null) {
            // The dialog switch is posted, so a callback from another thread still shows the
            // dialog on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(item, lookupResult);
                    // A new result opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    // Show an asset track's file tags; a null result leaves artist, album and year empty
    private void showTrackTags(AudioItem item, TrackInfo info) {
        // Called straight from the asset task callback, without posting.
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        stopRefreshAnimation();
        // Title and description come from the item, and artist, album and year from the tags,
        // empty when no tags were read.
        trackInfoTitle = item.title;
        trackInfoArtist = (info != null) ? info.artist : "";
        trackInfoAlbum = (info != null) ? info.album : "";
        trackInfoYear = (info != null) ? info.year : "";
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        // The list is redrawn before the dialog opens.
        refreshList();
        showingTrackInfo = true;
        resetTrackInfoView();
        showDialog(DIALOG_TRACK_INFO);
    }

    // A new track's info starts at the top of the dialog
    private void resetTrackInfoView() {
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            // The scroll view is assumed to be present in the inflated dialog layout.
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    private void setTrackInfo(AudioItem item, LookupResult lookupResult) {
        // A null result and the result returned by LookupResult.empty() (compared by reference)
        // both give the basic info without stream details.
        if ((lookupResult != null) && (lookupResult != LookupResult.empty())) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is added after the item title, with a blank line between
            // them.
            if (lookupResult.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + lookupResult.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Stream details form five lines: online or offline (a non-zero status means online),
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = (lookupResult.status != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) + separator +
                    getString(R.string.metadata_current_listeners, lookupResult.currentListeners,
                            lookupResult.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, lookupResult.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, lookupResult.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, lookupResult.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared here, so only the asset tag path fills them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel; a dismiss by back or outside touch goes to
        // cancelListener.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private String getSoundTypeName(int type) {
        String name = null;
        // Only the three RingtoneManager types are allowed; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    // Check external storage permission, then set the sound
    private void setRingtoneWithPermission(final int type, final int position) {
        // Stores the request first, because both the rationale dialog and the system prompt finish
        // asynchronously.
        pendingPermissionType = type;
        pendingTrackIndex = position;

        // Storage permission is needed before a sound can be set; without it, the rationale dialog
        // or the system prompt comes first, and onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user, then request the permission again.
                showChoiceDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type doubles as the request code, so
                                        // onRequestPermissionsResult knows which sound was asked
                                        // for.
                                        ActivityCompat.requestPermissions(Audio165604.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // With permission already granted, the stored position is set as the sound type
                // that matches the request code.
                case REQUEST_SET_RINGTONE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared only on this immediate path; when a prompt is shown,
            // onRequestPermissionsResult or the dialog's cancel clears it.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }
}
