/*
 * Exercises AudioService and SetRingtoneService under Robolectric, driving them directly rather
 * than through a bound client. Playback tests send action intents through onStartCommand, idle the
 * main looper, then read back the STATE_CHANGED broadcasts as "State Title" strings that states()
 * collects and clears. Every media source is given a 1000 ms duration, so each playToEnd() call
 * finishes exactly one track. The two-track playlist comes from Audio165599's resource arrays, and
 * the ringtone test reuses its first item with a chosen file name.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playback service on Robolectric's MediaPlayer, and the ringtone service on its MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Prefix shared by the services' action, extra and broadcast names.
   */
  private static final String P = "com.zendetec.lagu.despacito.versi.jawa.";
  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService service;

  @Before
  public void setUp() {
    // MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay; it is set
    // before the service is built so every player it creates sees it.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    service = Robolectric.buildService(AudioService.class).create().get();
  }

  /** Audio165599's two asset tracks. */
  private String[] assets(int arrayId) {
    // copyOf keeps only the first two entries, and would pad with nulls if the array were shorter,
    // so the playlist always has two tracks: index 0 is Tone A and index 1 is Tone E.
    return java.util.Arrays.copyOf(app.getResources().getStringArray(arrayId), 2);
  }

  /** The playlist of Audio165599's asset tracks, as its manager expands it. */
  private Playlist playlist(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
    // The expander's fields are set before expand() is called.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    expander.basePath = "Audio165599/playlist_638091_647135_165599";
    expander.shuffleMode = shuffle;
    expander.repeatMode = repeat;
    return expander.expand(assets(R.array.Audio165599_track_files), assets(R.array.Audio165599_track_titles),
        assets(R.array.Audio165599_track_descriptions), assets(R.array.Audio165599_track_types)).getResult();
  }

  private void send(String action, int extra) {
    // The same number goes into both TRACK_INDEX and SEEK_POSITION, so one helper covers PLAY (a
    // track index) and SEEK (milliseconds).
    service.onStartCommand(new Intent(P + "audio." + action).putExtra(P + "extra.TRACK_INDEX", extra)
        .putExtra(P + "extra.SEEK_POSITION", extra), 0, 1);
    // Idling runs the posted player callbacks, so their broadcasts exist before states() reads
    // them.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** States broadcast since the last call, each with its track's title. */
  private List<String> states() {
    List<String> result = new ArrayList<String>();
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
        AudioItem item = intent.getParcelableExtra(P + "extra.CURRENT_ITEM");
        result.add(intent.getStringExtra(P + "extra.STATE") + " " + item.title);
      }
    }
    // Clearing means the next call returns only broadcasts sent after this one.
    shadowOf(app).clearBroadcastIntents();
    return result;
  }

  private void playToEnd() {
    // 1100 ms is past the 1000 ms duration, so one completion fires per call.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
  }

  @Test
  public void playsPausesResumesSeeksAndStops() {
    service.setPlaylist(playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
    send("action.PLAY", 1);
    send("action.PAUSE", 0);
    // Resuming the paused track reports only "Playing", with no second "Preparing".
    send("action.PLAY", 1);
    assertEquals(List.of("Preparing Tone E", "Playing Tone E", "Paused Tone E", "Playing Tone E"), states());
    send("action.SEEK", 600);
    assertEquals(600, service.getCurrentPosition());
    // From index 1, PREVIOUS moves to Tone A and prepares it before STOP.
    send("action.PREVIOUS", 0);
    send("action.STOP", 0);
    assertEquals(List.of("Preparing Tone A", "Playing Tone A", "Stopped Tone A"), states());
  }

  @Test
  public void advancesByRepeatAndShuffleMode() {
    service.setPlaylist(playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
    send("action.PLAY", 0);
    // With repeat off, A ends and E starts, then E ends and playback stops on E.
    playToEnd();
    playToEnd();
    assertEquals(List.of("Preparing Tone A", "Playing Tone A", "Preparing Tone E", "Playing Tone E", "Stopped Tone E"), states());
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    send("action.PLAY", 0);
    // ONE_TRACK replays Tone A instead of moving on to Tone E.
    playToEnd();
    assertEquals(List.of("Preparing Tone A", "Playing Tone A", "Preparing Tone A", "Playing Tone A"), states());
    Playlist shuffled = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
    service.setPlaylist(shuffled);
    send("action.PLAY", 0);
    // The first play plus three completions give four starts, eight states in all.
    for (int i = 0; i < 3; i++) {
      playToEnd();
    }
    List<String> s = states();
    // substring(10) strips "Preparing " (9 letters and a space), leaving the title shuffle picked
    // first; the other title is then the second track.
    String first = s.get(0).substring(10), second = first.equals("Tone A") ? "Tone E" : "Tone A";
    assertEquals(List.of("Preparing " + first, "Playing " + first, "Preparing " + second, "Playing " + second,
        "Preparing " + first, "Playing " + first, "Preparing " + second, "Playing " + second), s);
  }

  private String setRingtone(String file, int type) {
    AudioItem item = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF).getItem(0);
    // Keeps item 0's title, description and type, but points at another file in the same folder.
    item = new AudioItem(file, item.title, item.description, item.trackType);
    SetRingtoneService ringtones = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
    ringtones.onHandleIntent(new Intent().putExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM", item)
        .putExtra(SetRingtoneService.PREFIX + "AUDIO_FOLDER", "Audio165599/playlist_638091_647135_165599")
        .putExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", type));
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    // Broadcasts are not cleared here, so the last one sent is this call's result.
    return sent.get(sent.size() - 1).getAction();
  }

  @Test
  public void setsRingtoneNotificationAndAlarmOrReportsError() {
    for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
      assertEquals(SetRingtoneService.RINGTONE_SET, setRingtone("track2.wav", type));
      assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }
    // A file absent from the folder produces ERROR instead of RINGTONE_SET.
    assertEquals(SetRingtoneService.ERROR, setRingtone("missing.wav", RingtoneManager.TYPE_ALARM));
  }
}
