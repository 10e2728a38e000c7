package com.zendetec.lagu.despacito.versi.jawa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Opens an audio screen as the launcher does, with the audio and cache services bound. */
final class AudioScreens {
  private AudioScreens() {
  }

  static <T extends Activity> T open(Class<T> screen) {
    Application app = RuntimeEnvironment.getApplication();
    ShadowApplication shadowApp = shadowOf(app);
    AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    shadowApp.setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.zendetec.lagu.despacito.versi.jawa.audio.action.START", null, app, AudioService.class),
        new ComponentName(app, AudioService.class), audio.onBind(null));
    shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
        new ComponentName(app, AudioCacheService.class), cache.onBind(null));

    return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
  }

  /** Runs the main looper until the condition holds, for at most five seconds. */
  static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
