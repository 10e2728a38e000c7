/*
 * Runs the shared audio-screen jobs against the second screen, whose first two tracks are "Tone C"
 * and "Tone G", and adds checks of its own. These cover the page it remembers after a failed
 * status lookup, shuffle and repeat chosen from the options menu, the list position it saves on
 * pause, and the notification-sound entry.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/** The second audio screen's jobs: those it shares with the first, and these. */
@RunWith(RobolectricTestRunner.class)
public class Audio165604Test extends AudioScreens {

  @Override
  Activity openScreen() {
    return open(Audio165604.class);
  }

  @Override
  List<String> titles() {
    return List.of("Tone C", "Tone G");
  }

  @Test
  public void trackInfoShowsTagsServerFiguresIcyTitleAndBasicInfoOnceTheRadioStops() throws Exception {
    // open is used here instead of openScreen so the concrete type exposes lastBadHtml.
    Audio165604 activity = open(Audio165604.class);
    checkTrackInfo(activity);
    // The failed page is remembered, so the next look-up of it goes straight to the basic info.
    assertEquals(activity.getString(R.string.radio_stream_url), activity.lastBadHtml);
  }

  @Test
  public void shuffleRepeatAndListPositionPersist() {
    Audio165604 activity = open(Audio165604.class);
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
    android.content.SharedPreferences prefs =
        activity.getSharedPreferences("com.zendetec.lagu.despacito.versi.jawa.AudioActivity", 0);
    assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", ""));
    assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", ""));

    // A position of 5 is planted so the assertion can show that onPause wrote its own value over
    // it. That value is 0 here, since the list was never scrolled.
    activity.getPreferences(0).edit().putInt("listIndex", 5).commit();
    activity.onPause();
    assertEquals(0, activity.getPreferences(0).getInt("listIndex", -1));
  }

  @Test
  public void notificationSoundAsksForSettingsThenStartsTheRingtoneService() {
    // Context-menu group 2 is this screen's notification-sound entry.
    checkSound(openScreen(), 2, RingtoneManager.TYPE_NOTIFICATION);
  }
}
