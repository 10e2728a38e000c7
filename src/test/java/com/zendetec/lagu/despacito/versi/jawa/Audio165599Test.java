package com.zendetec.lagu.despacito.versi.jawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;

/** The first audio screen, opened as the launcher opens it, with its services bound and its radio on. */
@RunWith(RobolectricTestRunner.class)
public class Audio165599Test {

  private static Audio165599 openScreen() {
    return AudioScreens.open(Audio165599.class);
  }

  @After
  public void stopRadio() {
    AudioScreens.stopRadio();
  }

  @Test
  public void controlsDriveThePlaybackServiceAndFollowItsState() {
    AudioScreens.checkControls(openScreen(), "Tone A", "Tone E");
  }

  @Test
  public void listShowsTheTracksAndTapPlaysOne() {
    Audio165599 activity = openScreen();
    // Two assets, the live stream and the stream its playlist expands into.
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    assertEquals(4, list.getAdapter().getItemCount());
    // The bound cache service loaded this screen's cache file.
    assertTrue(AudioScreens.started.stream().anyMatch(i -> AudioCacheLoader.class.getName().equals(i.getComponent().getClassName())));

    activity.onPlaylistItemClick(1);
    ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
    Intent play = null;
    for (Intent started; (started = shadowApp.getNextStartedService()) != null; ) {
      if (started.hasExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TRACK_INDEX")) {
        play = started;
      }
    }
    assertNotNull(play);
    assertEquals(1, play.getIntExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TRACK_INDEX", -1));
  }

  @Test
  public void trackInfoShowsTagsServerFiguresIcyTitleAndBasicInfoOnceTheRadioStops() throws Exception {
    AudioScreens.checkTrackInfo(openScreen());
  }

  @Test
  public void shuffleAndRepeatPersistInTheAudioPreferences() {
    Audio165599 activity = openScreen();
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
    android.content.SharedPreferences prefs =
        activity.getSharedPreferences("com.zendetec.lagu.despacito.versi.jawa.AudioActivity", 0);
    assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", ""));
    assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", ""));
  }

  @Test
  public void shareSendsTheTrackTitle() {
    AudioScreens.checkShare(openScreen(), "Tone A");
  }

  @Test
  public void alarmSoundAsksForSettingsThenStartsTheRingtoneService() {
    AudioScreens.checkSound(openScreen(), 3, RingtoneManager.TYPE_ALARM);
  }

  @Test
  public void refreshExpandsThePlaylistAgain() {
    AudioScreens.checkRefresh(openScreen());
  }

  @Test
  public void cacheActionsReachTheBoundCacheService() throws Exception {
    AudioScreens.checkCacheActions(openScreen());
  }
}
