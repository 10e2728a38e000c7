package com.zendetec.lagu.despacito.versi.jawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The first audio screen, opened as the launcher opens it, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio165599Test {

  @Test
  public void listShowsTheTracksAndTapPlaysOne() {
    Application app = RuntimeEnvironment.getApplication();
    ShadowApplication shadowApp = shadowOf(app);
    AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    shadowApp.setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.zendetec.lagu.despacito.versi.jawa.audio.action.START", null, app, AudioService.class),
        new ComponentName(app, AudioService.class), audio.onBind(null));
    shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
        new ComponentName(app, AudioCacheService.class), cache.onBind(null));

    Audio165599 activity = Robolectric.buildActivity(Audio165599.class,
        new Intent(app, Audio165599.class)).setup().get();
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
}
