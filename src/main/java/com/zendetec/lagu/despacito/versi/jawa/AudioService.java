/*
 * Owns one MediaPlayer, made on first play and reset for each later track, and moves the Playlist
 * set through setPlaylist in answer to the audio.action start intents. Preparation is
 * asynchronous: play sets Preparing and announces the track, onPrepared starts it, and completion
 * asks the playlist for the next index. Every state change goes through setState, which mirrors it
 * into the playlist and broadcasts it with the current item. With no playlist set, a PLAY request
 * only stops.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer, driven by the audio.action.* intents and the bound
 * screens' calls, and broadcasts each change of state, track, position and error.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  static final String PREFIX = "com.zendetec.lagu.despacito.versi.jawa.";
  static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
  static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
  static final String ACTION_RESUME = PREFIX + "audio.action.RESUME";
  static final String ACTION_STOP = PREFIX + "audio.action.STOP";
  static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
  static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
  static final String ACTION_SEEK = PREFIX + "audio.action.SEEK";

  /** Where the next prepared track starts when auto-resume is on. */
  public int resumePosition;
  /**
   * When set, onPrepared starts every track prepared meanwhile at resumePosition instead of its
   * beginning.
   */
  private boolean autoResume;
  private Playlist playlist;
  /**
   * Answers getRepeatMode while there is no playlist; setRepeatMode also writes into the current
   * playlist.
   */
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  private AudioItem currentItem;
  private MediaPlayer player;
  /**
   * True only from onPrepared until the next reset or stop; position, duration, seek and stop
   * consult it because they need a prepared player.
   */
  private boolean prepared;
  private PlaybackState state = PlaybackState.Stopped;

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = (intent != null) ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action)) {
      // Without a TRACK_INDEX extra, play targets the playlist's current index, or 0 when there is
      // no playlist.
      int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
      // Play on the paused track carries on from where it paused.
      if ((state == PlaybackState.Paused) && (playlist != null) && playlist.isCurrentIndex(index)
          && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
        resume();
      } else if ((playlist != null) && !playlist.isValidIndex(index)) {
        // Play before any track is chosen starts at the head of the play order.
        play(playlist.next(Playlist.TrackAdvance.MANUAL));
      } else {
        play(index);
      }
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_RESUME.equals(action)) {
      resume();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_PREVIOUS.equals(action)) {
      if (playlist != null) {
        play(playlist.previous());
      }
    } else if (ACTION_NEXT.equals(action)) {
      if (playlist != null) {
        play(playlist.next(Playlist.TrackAdvance.MANUAL));
      }
    } else if (ACTION_SEEK.equals(action)) {
      seekTo(intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
    }
    // A killed service isn't restarted to redeliver a request.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    if (player != null) {
      player.release();
      player = null;
    }
    super.onDestroy();
  }

  private void play(int index) {
    AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
    if (item == null) {
      stop();
      return;
    }
    playlist.setCurrentIndex(index);
    currentItem = item;
    if (player == null) {
      player = new MediaPlayer();
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
    }
    // reset returns the reused player to idle so a new data source can be set, and prepared stays
    // false until onPrepared.
    player.reset();
    prepared = false;
    try {
      if (item.isAsset()) {
        // Asset uris are relative to the playlist's folder: folder "music" and uri "a.mp3" open
        // "music/a.mp3"; a null or empty folder uses the uri as is.
        String path = ((playlist.folder != null) && (playlist.folder.length() > 0)) ? playlist.folder + "/" + item.uri : item.uri;
        AssetFileDescriptor fd = getAssets().openFd(path);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // MediaPlayer no longer needs the caller's descriptor once setDataSource returns, so
        // closing it here doesn't cut off playback.
        fd.close();
      } else {
        player.setDataSource(item.uri);
      }
      setState(PlaybackState.Preparing);
      broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
      broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
      // Returns at once; onPrepared or onError follows later.
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      // A missing asset, a bad URI or a player in the wrong state ends in error, which stops and
      // broadcasts the message.
      error(e);
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    if (autoResume && (resumePosition > 0)) {
      mp.seekTo(resumePosition);
    }
    mp.start();
    setState(PlaybackState.Playing);
  }

  /** At a track's end the playlist picks the next one by its repeat and shuffle modes. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    // -1 means the playlist has no track to go to, and playback ends.
    int next = (playlist != null) ? playlist.next(Playlist.TrackAdvance.AUTOMATIC) : -1;
    if (next == -1) {
      stop();
    } else {
      play(next);
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    error(new IOException("MediaPlayer error " + what + "/" + extra));
    // Returning true marks the error handled, so MediaPlayer doesn't go on to call onCompletion.
    return true;
  }

  private void error(Exception e) {
    e.printStackTrace();
    // stop comes before the ERROR broadcast, so receivers get the Stopped state first unless it
    // was already stopped.
    stop();
    broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
  }

  private void pause() {
    if (state == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void resume() {
    if (state == PlaybackState.Paused) {
      player.start();
      setState(PlaybackState.Playing);
    }
  }

  private void stop() {
    // An unprepared or missing player is not stopped.
    if ((player != null) && prepared) {
      player.stop();
    }
    prepared = false;
    // Repeated stops send no duplicate Stopped broadcast.
    if (state != PlaybackState.Stopped) {
      setState(PlaybackState.Stopped);
    }
  }

  void seekTo(int position) {
    // Seeks before preparation are dropped, with no POSITION_CHANGED sent.
    if (prepared) {
      player.seekTo(position);
      broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
    }
  }

  private void setState(PlaybackState value) {
    state = value;
    if (playlist != null) {
      playlist.playerState = value;
    }
    // The current item may be null before the first play.
    broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", value.name())
        .putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem).putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
  }

  private void broadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    sendBroadcast(intent);
  }

  PlaybackState getPlaybackState() {
    return state;
  }

  Playlist getPlaylist() {
    return playlist;
  }

  void setPlaylist(Playlist value) {
    playlist = value;
  }

  void setAutoResume(boolean value) {
    autoResume = value;
  }

  Playlist.RepeatMode getRepeatMode() {
    return (playlist != null) ? playlist.repeatMode : repeatMode;
  }

  void setRepeatMode(Playlist.RepeatMode mode) {
    repeatMode = mode;
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  Playlist.ShuffleMode getShuffleMode() {
    return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  AudioItem getCurrentItem() {
    return currentItem;
  }

  String getNowPlayingText() {
    return ((currentItem != null) && (currentItem.title != null)) ? currentItem.title : "";
  }

  int getCurrentPosition() {
    // -1 tells callers no track is loaded, where 0 would look like a real position.
    return prepared ? player.getCurrentPosition() : -1;
  }

  int getDuration() {
    return prepared ? player.getDuration() : -1;
  }

  boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  boolean isTrackLoaded() {
    return prepared;
  }

  boolean isStreaming() {
    // STREAM, LIVE_STREAM, PLAYLIST and FEED items all count as streaming.
    return (currentItem != null) && !currentItem.isAsset() && !currentItem.isFile();
  }

  String getPlayAction() {
    return ACTION_PLAY;
  }

  String getPauseAction() {
    return ACTION_PAUSE;
  }

  String getStopAction() {
    return ACTION_STOP;
  }

  String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  String getNextAction() {
    return ACTION_NEXT;
  }
}
