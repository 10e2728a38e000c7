/*
 * Drives both screens' playlist managers through one fixed sequence: load with no saved file,
 * expand with the radio off, expand with it on, load, load a two-day-old file, cancel and then
 * expand. Each step hands a request intent straight to the manager and reads the newest broadcast
 * under that screen's prefix. The current playlist is seeded before each manager is built.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AudioModelTest {
  /**
   * The package prefix that every action and extra name below starts with.
   */
  private static final String P = "com.zendetec.lagu.despacito.versi.jawa.";
  private static final String EXTRA = P + "PlaylistManager.extra.";
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Scans from the newest broadcast back, giving the action's suffix plus any STATUS extra. For
   * example, "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" gives "PLAYLIST_NOT_LOADED
   * NOT_FOUND", and no match gives null.
   */
  private String lastBroadcast(String prefix) {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    for (int i = sent.size() - 1; i >= 0; i--) {
      if (sent.get(i).getAction().startsWith(prefix)) {
        String status = sent.get(i).getStringExtra(EXTRA + "STATUS");
        return sent.get(i).getAction().substring(prefix.length()) + ((status != null) ? " " + status : "");
      }
    }
    return null;
  }

  private Playlist seed(String screen) {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    // For example, "Audio165599" gives "Audio165599/playlist_638091_647135_165599", since
    // substring(5) drops "Audio".
    expander.basePath = screen + "/playlist_638091_647135_" + screen.substring(5);
    return expander.build();
  }

  private Intent request(String screen, String action, String file) {
    Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", file);
    // Pairs of extra name and resource suffix. For Audio165599, FILES gets the id of the array
    // "Audio165599_track_files", or 0 if no such array exists.
    String[] arrays = {"FILES", "files", "TITLES", "titles", "DESCRIPTIONS", "descriptions", "TRACK_TYPES", "types"};
    for (int i = 0; i < arrays.length; i += 2) {
      intent.putExtra(EXTRA + arrays[i] + "_RES_ID", app.getResources().getIdentifier(screen + "_track_" + arrays[i + 1], "array", app.getPackageName()));
    }
    return intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  private void managerJobs(android.app.Service manager, Consumer<Intent> handle, String screen) {
    String b = P + screen + ".PlaylistManager.broadcast.";
    String file = screen + "_playlist.json";
    handle.accept(request(screen, "LOAD", file));
    // No playlist file has been saved yet, so the load reports NOT_FOUND.
    assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast(b));
    // The radio's playlist can't be read while it is off.
    handle.accept(request(screen, "EXPAND", file));
    assertEquals("ERROR ERROR_EXPANDING", lastBroadcast(b));
    AudioScreens.startRadio();
    try {
      handle.accept(request(screen, "EXPAND", file));
    } finally {
      AudioScreens.stopRadio();
    }
    assertEquals("PLAYLIST_SAVED", lastBroadcast(b));
    handle.accept(request(screen, "LOAD", file));
    assertEquals("PLAYLIST_LOADED", lastBroadcast(b));
    // Setting the file's modification time two days back makes the next load report STALE.
    app.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
    handle.accept(request(screen, "LOAD", file));
    assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast(b));
    // The cancel goes through onStartCommand rather than onHandleIntent, and the expand that
    // follows must end as CANCELLED_EXPANDING.
    manager.onStartCommand(request(screen, "CANCEL", file), 0, 1);
    handle.accept(request(screen, "EXPAND", file));
    assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcast(b));
  }

  @Test
  public void managersLoadExpandSaveAndCancel() {
    // The manager works on the current playlist, so it is seeded before the service is built.
    Audio165599_PlaylistManager.setCurrentPlaylist(seed("Audio165599"));
    Audio165599_PlaylistManager m1 = Robolectric.buildService(Audio165599_PlaylistManager.class).create().get();
    managerJobs(m1, m1::onHandleIntent, "Audio165599");
    // Two assets, the live stream and the stream the radio's playlist names.
    assertEquals(4, Audio165599_PlaylistManager.getCurrentPlaylist().size());
    Audio165604_PlaylistManager.setCurrentPlaylist(seed("Audio165604"));
    Audio165604_PlaylistManager m2 = Robolectric.buildService(Audio165604_PlaylistManager.class).create().get();
    managerJobs(m2, m2::onHandleIntent, "Audio165604");
    // The status the second manager stored is the last one it reached, the cancelled expand.
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio165604_PlaylistManager.getStatus(app));
  }
}
