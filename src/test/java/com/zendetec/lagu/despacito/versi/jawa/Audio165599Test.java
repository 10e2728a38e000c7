package com.zendetec.lagu.despacito.versi.jawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The first audio screen, opened as the launcher opens it, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio165599Test {

  private static Audio165599 openScreen() {
    return AudioScreens.open(Audio165599.class);
  }

  @Test
  public void controlsDriveThePlaybackServiceAndFollowItsState() {
    AudioScreens.checkControls(openScreen(), "Tone A", "Tone E");
  }

  @Test
  public void listShowsTheTracksAndTapPlaysOne() {
    Audio165599 activity = openScreen();
    ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    assertEquals(2, list.getAdapter().getItemCount());

    activity.onPlaylistItemClick(1);
    Intent play = null;
    boolean cacheRequested = false;
    for (Intent started; (started = shadowApp.getNextStartedService()) != null; ) {
      // The bound cache service loads this screen's cache file.
      cacheRequested |= AudioCacheLoader.class.getName().equals(started.getComponent().getClassName());
      if (started.hasExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TRACK_INDEX")) {
        play = started;
      }
    }
    assertTrue(cacheRequested);
    assertNotNull(play);
    assertEquals(1, play.getIntExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TRACK_INDEX", -1));
  }

  private static Audio165599 showTrackInfo(AudioItem item) throws InterruptedException {
    Audio165599 activity = openScreen();
    activity.pendingTrackItem = item;
    activity.showDialog(3);
    AudioScreens.waitFor(() -> activity.showingTrackInfo);
    assertTrue(activity.showingTrackInfo);
    return activity;
  }

  @Test
  public void liveStreamInfoShowsTheServersFiguresAndBasicInfoOnceItStops() throws Exception {
    ShoutcastServer server = new ShoutcastServer("Tone Radio Song", 128, 50);
    String url = server.start();
    try (java.io.InputStream listener = new java.net.URL(url).openStream()) {
      listener.read(new byte[512]);
      Audio165599 activity = showTrackInfo(new AudioItem(url, "Radio", "Live tones", AudioItem.TrackType.LIVE_STREAM));
      assertTrue(activity.trackInfoTitle.endsWith("Tone Radio Song"));
      assertTrue(activity.trackInfoShoutcast.contains(activity.getString(R.string.metadata_current_listeners, 1, 1)));
      assertTrue(activity.trackInfoShoutcast.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }
    server.stop();
    Audio165599 activity = showTrackInfo(new AudioItem(url, "Radio", "Live tones", AudioItem.TrackType.LIVE_STREAM));
    assertEquals("Radio", activity.trackInfoTitle);
    assertEquals("", activity.trackInfoShoutcast);
    assertEquals("Live tones", activity.trackInfoDescription);
  }

  @Test
  public void streamInfoShowsTheIcyTitle() throws Exception {
    ShoutcastServer server = new ShoutcastServer("Icy Song", 64, 10);
    String url = server.start();
    try {
      Audio165599 activity = showTrackInfo(new AudioItem(url, "Stream", "", AudioItem.TrackType.STREAM));
      assertTrue(activity.trackInfoTitle.endsWith("Icy Song"));
    } finally {
      server.stop();
    }
  }

  @Test
  public void shuffleAndRepeatPersistInTheAudioPreferences() {
    Audio165599 activity = openScreen();
    shadowOf(Looper.getMainLooper()).idle();
    activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.shuffle_mode_on));
    activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.repeat_mode_single));
    android.content.SharedPreferences prefs =
        activity.getSharedPreferences("com.zendetec.lagu.despacito.versi.jawa.AudioActivity", 0);
    assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", ""));
    assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", ""));
  }
}
