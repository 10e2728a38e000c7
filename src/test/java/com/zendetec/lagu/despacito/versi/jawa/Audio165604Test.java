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

/** The second audio screen, opened as the launcher opens it, with its services bound and its radio on. */
@RunWith(RobolectricTestRunner.class)
public class Audio165604Test {

  private static Audio165604 openScreen() {
    return AudioScreens.open(Audio165604.class);
  }

  @After
  public void stopRadio() {
    AudioScreens.stopRadio();
  }

  @Test
  public void controlsDriveThePlaybackServiceAndFollowItsState() {
    AudioScreens.checkControls(openScreen(), "Tone C", "Tone G");
  }

  @Test
  public void listShowsTheTracksAndTapPlaysOne() {
    Audio165604 activity = openScreen();
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    assertEquals(4, list.getAdapter().getItemCount());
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
    Audio165604 activity = openScreen();
    AudioScreens.checkTrackInfo(activity);
    // The failed page is remembered, so the next look-up of it goes straight to the basic info.
    assertEquals(activity.getString(R.string.radio_stream_url), activity.lastBadHtml);
  }

  @Test
  public void shuffleRepeatAndListPositionPersist() {
    Audio165604 activity = openScreen();
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
    android.content.SharedPreferences prefs =
        activity.getSharedPreferences("com.zendetec.lagu.despacito.versi.jawa.AudioActivity", 0);
    assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", ""));
    assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", ""));

    activity.getPreferences(0).edit().putInt("listIndex", 5).commit();
    activity.onPause();
    assertEquals(0, activity.getPreferences(0).getInt("listIndex", -1));
  }

  @Test
  public void shareSendsTheTrackTitle() {
    AudioScreens.checkShare(openScreen(), "Tone C");
  }

  @Test
  public void notificationSoundAsksForSettingsThenStartsTheRingtoneService() {
    AudioScreens.checkSound(openScreen(), 2, RingtoneManager.TYPE_NOTIFICATION);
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
