package com.zendetec.lagu.despacito.versi.jawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The second audio screen, opened as the launcher opens it, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio165604Test {

  private static Audio165604 openScreen() {
    Audio165604 activity = AudioScreens.open(Audio165604.class);
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** A context-menu choice: the group carries the action, the id the track's position. */
  private static RoboMenuItem trackAction(int action, int position) {
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(action);
    return item;
  }

  @Test
  public void controlsDriveThePlaybackServiceAndFollowItsState() {
    AudioScreens.checkControls(openScreen(), "Tone C", "Tone G");
  }

  @Test
  public void listShowsTheTracksAndTapPlaysOne() {
    Audio165604 activity = openScreen();
    ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    assertEquals(2, list.getAdapter().getItemCount());

    activity.onPlaylistItemClick(1);
    Intent play = null;
    boolean cacheRequested = false;
    for (Intent started; (started = shadowApp.getNextStartedService()) != null; ) {
      cacheRequested |= AudioCacheLoader.class.getName().equals(started.getComponent().getClassName());
      if (started.hasExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TRACK_INDEX")) {
        play = started;
      }
    }
    assertTrue(cacheRequested);
    assertNotNull(play);
    assertEquals(1, play.getIntExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TRACK_INDEX", -1));
  }

  private static Audio165604 showTrackInfo(AudioItem item) throws InterruptedException {
    Audio165604 activity = openScreen();
    activity.pendingTrack = item;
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
      Audio165604 activity = showTrackInfo(new AudioItem(url, "Radio", "Live tones", AudioItem.TrackType.LIVE_STREAM));
      assertTrue(activity.trackInfoTitle.endsWith("Tone Radio Song"));
      assertTrue(activity.trackInfoShoutcast.contains(activity.getString(R.string.metadata_current_listeners, 1, 1)));
      assertTrue(activity.trackInfoShoutcast.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }
    server.stop();
    Audio165604 activity = showTrackInfo(new AudioItem(url, "Radio", "Live tones", AudioItem.TrackType.LIVE_STREAM));
    assertEquals("Radio", activity.trackInfoTitle);
    assertEquals("", activity.trackInfoShoutcast);
    // The failed page is remembered, so the next look-up of it goes straight to the basic info.
    assertEquals(url, activity.lastBadHtml);
  }

  @Test
  public void streamInfoShowsTheIcyTitle() throws Exception {
    ShoutcastServer server = new ShoutcastServer("Icy Song", 64, 10);
    String url = server.start();
    try {
      Audio165604 activity = showTrackInfo(new AudioItem(url, "Stream", "", AudioItem.TrackType.STREAM));
      assertTrue(activity.trackInfoTitle.endsWith("Icy Song"));
    } finally {
      server.stop();
    }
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
    Audio165604 activity = openScreen();
    activity.onContextItemSelected(trackAction(4, 0));
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    String title = activity.getResources().getStringArray(R.array.Audio165604_track_titles)[0];
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(title));
  }

  /** The system settings screen's switch for this app. */
  private static void writeSettings(Activity activity, int mode) {
    shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
  }

  @Test
  public void notificationSoundAsksForSettingsThenStartsTheRingtoneService() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Audio165604 activity = openScreen();
    writeSettings(activity, AppOpsManager.MODE_ERRORED);
    activity.onContextItemSelected(trackAction(2, 1));
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

    writeSettings(activity, AppOpsManager.MODE_ALLOWED);
    shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    Intent set = null;
    ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
    for (Intent started; (started = shadowApp.getNextStartedService()) != null; ) {
      if (SetRingtoneService.class.getName().equals(started.getComponent().getClassName())) {
        set = started;
      }
    }
    assertNotNull(set);
    assertEquals(RingtoneManager.TYPE_NOTIFICATION,
        set.getIntExtra("com.zendetec.lagu.despacito.versi.jawa.SetRingtoneService.RINGTONE_TYPE", -1));
  }
}
