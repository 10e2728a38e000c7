package com.zendetec.lagu.despacito.versi.jawa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Opens an audio screen as the launcher does, with the audio and cache services bound. */
final class AudioScreens {
  private AudioScreens() {
  }

  /** The playback service bound to the screen opened last. */
  static AudioService audio;

  static <T extends Activity> T open(Class<T> screen) {
    Application app = RuntimeEnvironment.getApplication();
    ShadowApplication shadowApp = shadowOf(app);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    audio = Robolectric.buildService(AudioService.class).create().get();
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    shadowApp.setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.zendetec.lagu.despacito.versi.jawa.audio.action.START", null, app, AudioService.class),
        new ComponentName(app, AudioService.class), audio.onBind(null));
    shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
        new ComponentName(app, AudioCacheService.class), cache.onBind(null));

    return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
  }

  /** Hands the intents started for the playback service to it, as Android would, and lets it run. */
  static void deliverToAudioService() {
    ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
    for (Intent started; (started = shadowApp.getNextStartedService()) != null; ) {
      if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
        audio.onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private static void press(Activity screen, int id) {
    screen.findViewById(id).performClick();
    deliverToAudioService();
  }

  /**
   * Drives a screen's controls through its bound playback service (five-second tracks) and checks
   * that the title, times, seek bar and buttons follow the service's broadcasts.
   */
  static void checkControls(Activity screen, String firstTitle, String secondTitle) {
    press(screen, R.id.play);
    assertEquals(firstTitle, text(screen, R.id.track_title));
    assertEquals("0:05", text(screen, R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

    SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2000, audio.getCurrentPosition());
    assertEquals("0:02", text(screen, R.id.time_current));

    press(screen, R.id.next);
    assertEquals(secondTitle, text(screen, R.id.track_title));
    press(screen, R.id.prev);
    assertEquals(firstTitle, text(screen, R.id.track_title));

    press(screen, R.id.pause);
    assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    shadowOf(screen).clickMenuItem(R.id.stop);
    deliverToAudioService();
    assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    assertEquals("", text(screen, R.id.track_title));
  }

  /** Runs the main looper until the condition holds, for at most five seconds. */
  static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
