package com.zendetec.lagu.despacito.versi.jawa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The first audio screen's jobs: those it shares with the second, and these. */
@RunWith(RobolectricTestRunner.class)
public class Audio165599Test extends AudioScreens {

  @Override
  Activity openScreen() {
    return open(Audio165599.class);
  }

  @Override
  List<String> titles() {
    return List.of("Tone A", "Tone E");
  }

  @Test
  public void trackInfoShowsTagsServerFiguresIcyTitleAndBasicInfoOnceTheRadioStops() throws Exception {
    checkTrackInfo(openScreen());
  }

  @Test
  public void shuffleAndRepeatIndicatorsToggleAndPersistInTheAudioPreferences() {
    Activity activity = openScreen();
    // A tap on each indicator turns the next mode on.
    activity.findViewById(R.id.indicator_shuffle).performClick();
    activity.findViewById(R.id.indicator_repeat).performClick();
    android.content.SharedPreferences prefs =
        activity.getSharedPreferences("com.zendetec.lagu.despacito.versi.jawa.AudioActivity", 0);
    assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", ""));
    assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", ""));

    // Shuffle off again: Next from the first track plays the second, whatever order the shuffle
    // left (reshuffled until it puts another track after the first).
    for (int i = 0; i < 20 && titles().get(1).equals(nextAfterFirst(activity)); i++) {
      press(activity, R.id.indicator_shuffle);
      press(activity, R.id.indicator_shuffle);
    }
    press(activity, R.id.indicator_shuffle);
    assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", ""));
    assertEquals(titles().get(1), nextAfterFirst(activity));
  }

  private static String nextAfterFirst(Activity activity) {
    ((PlaylistAdapter.PlaylistItemClickListener) activity).onPlaylistItemClick(0);
    deliverStartedServices();
    press(activity, R.id.next);
    return text(activity, R.id.track_title);
  }

  @Test
  public void alarmSoundAsksForSettingsThenStartsTheRingtoneService() {
    checkSound(openScreen(), 3, RingtoneManager.TYPE_ALARM);
  }
}
