package com.zendetec.lagu.despacito.versi.jawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The jobs both audio screens share, each opened as the launcher opens it, with the audio and
 * cache services bound and the radio of its stream tracks on.
 */
abstract class AudioScreens {
  abstract Activity openScreen();

  /** The titles of the screen's first two tracks. */
  abstract List<String> titles();

  @After
  public void stopRadioAfterTheTest() {
    stopRadio();
  }

  @Test
  public void controlsDriveThePlaybackServiceAndFollowItsState() {
    checkControls(openScreen(), titles().get(0), titles().get(1));
  }

  @Test
  public void listShowsTheTracksAndTapPlaysOne() {
    Activity screen = openScreen();
    // Two assets, the live stream and the stream its playlist expands into.
    assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    // The bound cache service loaded the screen's cache file.
    assertTrue(started.stream().anyMatch(i -> AudioCacheLoader.class.getName().equals(i.getComponent().getClassName())));

    ((PlaylistAdapter.PlaylistItemClickListener) screen).onPlaylistItemClick(1);
    deliverStartedServices();
    Intent play = started.stream().filter(i -> i.hasExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TRACK_INDEX"))
        .reduce((first, last) -> last).get();
    assertEquals(1, play.getIntExtra("com.zendetec.lagu.despacito.versi.jawa.extra.TRACK_INDEX", -1));
  }

  @Test
  public void shareSendsTheTrackTitleOrThePlayingStreamsLink() {
    Activity screen = openScreen();
    screen.onContextItemSelected(trackAction(4, 0));
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles().get(0)));

    // Sharing what plays sends the stream's link.
    ((PlaylistAdapter.PlaylistItemClickListener) screen).onPlaylistItemClick(2);
    deliverStartedServices();
    shadowOf(screen).clickMenuItem(R.id.share);
    assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
        .contains(screen.getString(R.string.radio_stream_url)));
  }

  /** The playback and cache services bound to the screen opened last. */
  static AudioService audio;
  static AudioCacheService cache;
  /** What the screen started for other services (the downloader), in order. */
  static final List<Intent> started = new ArrayList<Intent>();
  /** The radio of the screens' stream tracks, on this machine where their setting points. */
  private static ShoutcastServer radio;
  private static Audio165599_PlaylistManager manager1;
  private static Audio165604_PlaylistManager manager2;
  private static FileDownloader downloader;

  static void stopRadio() {
    if (radio != null) {
      radio.stop();
      radio = null;
    }
  }

  /** Starts the radio on the port of the screens' setting. */
  static void startRadio() {
    radio = new ShoutcastServer("Tone Radio Song", 128, 50);
    try {
      radio.start(java.net.URI.create(RuntimeEnvironment.getApplication().getString(R.string.radio_stream_url)).getPort());
    } catch (java.io.IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }

  static <T extends Activity> T open(Class<T> screen) {
    Application app = RuntimeEnvironment.getApplication();
    ShadowApplication shadowApp = shadowOf(app);
    if (radio == null) {
      startRadio();
    }
    started.clear();
    manager1 = Robolectric.buildService(Audio165599_PlaylistManager.class).create().get();
    manager2 = Robolectric.buildService(Audio165604_PlaylistManager.class).create().get();
    downloader = Robolectric.buildService(FileDownloader.class).create().get();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    audio = Robolectric.buildService(AudioService.class).create().get();
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    shadowApp.setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.zendetec.lagu.despacito.versi.jawa.audio.action.START", null, app, AudioService.class),
        new ComponentName(app, AudioService.class), audio.onBind(null));
    shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
        new ComponentName(app, AudioCacheService.class), cache.onBind(null));

    T activity = Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
    deliverStartedServices();
    return activity;
  }

  /**
   * Hands the intents started for the playback service, the playlist managers and the cache's
   * loader and saver to them, as Android would, and lets them run; others are kept in started.
   */
  static void deliverStartedServices() {
    ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
      String name = intent.getComponent().getClassName();
      if (AudioService.class.getName().equals(name)) {
        audio.onStartCommand(intent, 0, 1);
      } else if (Audio165599_PlaylistManager.class.getName().equals(name)) {
        manager1.onHandleIntent(intent);
      } else if (Audio165604_PlaylistManager.class.getName().equals(name)) {
        manager2.onHandleIntent(intent);
      } else if (AudioCacheLoader.class.getName().equals(name)) {
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
      } else if (AudioCacheSaver.class.getName().equals(name)) {
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
      } else if (FileDownloader.class.getName().equals(name) && (intent.getAction() != null)) {
        downloader.onStartCommand(intent, 0, 1);
      }
      started.add(intent);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** A context-menu choice: the group carries the action, the id the track's position. */
  static RoboMenuItem trackAction(int action, int position) {
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(action);
    return item;
  }

  static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  static void press(Activity screen, int id) {
    screen.findViewById(id).performClick();
    deliverStartedServices();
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
    // While paused, the current time blinks.
    View time = screen.findViewById(R.id.time_current);
    java.util.Set<Integer> shown = new java.util.HashSet<Integer>();
    for (int i = 0; i < 2; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
      shown.add(time.getVisibility());
    }
    assertEquals(java.util.Set.of(View.VISIBLE, View.INVISIBLE), shown);
    shadowOf(screen).clickMenuItem(R.id.stop);
    deliverStartedServices();
    assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    assertEquals("", text(screen, R.id.track_title));
  }

  /** Opens a track's info from its context menu and reads the dialog: title, artist, album, year, server, description. */
  static List<String> trackInfo(Activity screen, int position) throws InterruptedException {
    screen.onContextItemSelected(trackAction(6, position));
    waitFor(() -> (ShadowDialog.getLatestDialog() != null) && ShadowDialog.getLatestDialog().isShowing()
        && (ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
    Dialog dialog = ShadowDialog.getLatestDialog();
    List<String> texts = new ArrayList<String>();
    for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
      texts.add(((TextView) dialog.findViewById(id)).getText().toString());
    }
    screen.removeDialog(2);
    return texts;
  }

  /**
   * Track info for the list's asset (its file's tags), live stream (the radio's status page), and
   * relayed stream (its ICY title), then for the live stream once the radio has stopped.
   */
  static void checkTrackInfo(Activity screen) throws Exception {
    // The device's decoder reads the asset's tags.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Makers");
    ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Plain Tones");
    ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
    assertEquals(List.of("Tone Makers", "Plain Tones", "2026"), trackInfo(screen, 0).subList(1, 4));

    try (InputStream listener = new URL(screen.getString(R.string.radio_stream_url)).openStream()) {
      listener.read(new byte[512]);
      List<String> live = trackInfo(screen, 2);
      assertTrue(live.get(0).endsWith("Tone Radio Song"));
      assertTrue(live.get(4).contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
      assertTrue(live.get(4).contains(screen.getString(R.string.metadata_bitrate, 128)));
    }
    assertTrue(trackInfo(screen, 3).get(0).endsWith("Tone Radio Song"));

    stopRadio();
    List<String> basic = trackInfo(screen, 2);
    assertEquals(List.of("Tone Radio", "", "Live tones"), List.of(basic.get(0), basic.get(4), basic.get(5)));
  }

  /** The system settings screen's switch for this app. */
  private static void writeSettings(Activity screen, int mode) {
    shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
  }

  /**
   * A sound choice from a track's context menu first sends the user to the WRITE_SETTINGS screen,
   * then, with storage granted, has SetRingtoneService set the track as that sound type.
   */
  static void checkSound(Activity screen, int action, int type) {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    writeSettings(screen, AppOpsManager.MODE_ERRORED);
    screen.onContextItemSelected(trackAction(action, 1));
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(screen).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

    writeSettings(screen, AppOpsManager.MODE_ALLOWED);
    shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    deliverStartedServices();
    Intent set = started.stream().filter(i -> SetRingtoneService.class.getName().equals(i.getComponent().getClassName()))
        .findFirst().get();
    assertEquals(type, set.getIntExtra("com.zendetec.lagu.despacito.versi.jawa.SetRingtoneService.RINGTONE_TYPE", -1));
  }

  /** Refresh has the playlist manager expand the playlist again, and the list shows it. */
  @Test
  public void refreshExpandsThePlaylistAgain() {
    Activity screen = openScreen();
    Application app = RuntimeEnvironment.getApplication();
    assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    started.clear();
    shadowOf(app).clearBroadcastIntents();
    shadowOf(screen).clickMenuItem(R.id.refresh);
    deliverStartedServices();
    assertTrue(started.get(0).getAction().endsWith(".PlaylistManager.action.EXPAND"));
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    assertTrue(sent.get(sent.size() - 1).getAction().endsWith(".PlaylistManager.broadcast.PLAYLIST_SAVED"));
    assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  /**
   * A fresh screen opened while its playlist manager is still busy shows the manager's playlist,
   * and binding to the service leaves the track that plays alone.
   */
  @Test
  public void screenOpenedWhileItsManagerIsBusyShowsItsPlaylistAndKeepsWhatPlays() {
    Activity screen = openScreen();
    ((PlaylistAdapter.PlaylistItemClickListener) screen).onPlaylistItemClick(1);
    deliverStartedServices();
    screen.getSharedPreferences(screen.getClass().getName() + ".PlaylistManager", 0).edit()
        .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
    Activity fresh = Robolectric.buildActivity(screen.getClass(), new Intent(screen, screen.getClass())).setup().get();
    deliverStartedServices();
    assertEquals(4, ((RecyclerView) fresh.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals(1, audio.getPlaylist().getCurrentIndex());
    assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
  }

  /** A saved playlist that can't be read is a load error, and the screen expands the list again. */
  @Test
  public void unreadableSavedPlaylistIsALoadErrorAndIsExpandedAgain() throws Exception {
    Activity screen = openScreen();
    try (java.io.OutputStream out = screen.openFileOutput(screen.getClass().getSimpleName() + "_playlist.json", 0)) {
      out.write('{');
    }
    shadowOf(screen.getApplication()).clearBroadcastIntents();
    Activity fresh = Robolectric.buildActivity(screen.getClass(), new Intent(screen, screen.getClass())).setup().get();
    deliverStartedServices();
    Intent notLoaded = shadowOf(screen.getApplication()).getBroadcastIntents().stream()
        .filter(i -> i.getAction().endsWith(".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")).findFirst().get();
    assertEquals("ERROR_LOADING", notLoaded.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.PlaylistManager.extra.STATUS"));
    assertEquals(4, ((RecyclerView) fresh.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  /** The row's long-press menu, as the row (scrolled to) builds it: its entries by group (the action). */
  static java.util.Map<Integer, android.view.MenuItem> longPress(Activity screen, int position) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(screen);
    list.scrollToPosition(position);
    shadowOf(Looper.getMainLooper()).idle();
    list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
    java.util.Map<Integer, android.view.MenuItem> entries = new java.util.TreeMap<Integer, android.view.MenuItem>();
    for (int i = 0; i < menu.size(); i++) {
      entries.put(menu.getItem(i).getGroupId(), menu.getItem(i));
    }
    return entries;
  }

  /**
   * Download, cancel, download again, delete, and download and play from the relayed stream's
   * long-press menu, through the bound cache service; the menu offers what fits the row's download.
   */
  @Test
  public void cacheActionsReachTheBoundCacheService() throws Exception {
    Activity screen = openScreen();
    String uri = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(3).uri;
    shadowOf(screen).clickMenuItem(R.id.stop);
    deliverStartedServices();
    // The live stream is never downloaded.
    assertFalse(longPress(screen, 2).containsKey(12));
    assertTrue(longPress(screen, 3).keySet().containsAll(List.of(11, 12, 14)));
    screen.onContextItemSelected(longPress(screen, 3).get(12));
    assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(uri));
    // A queued download can't be cancelled, so the menu offers neither cancel nor download.
    java.util.Map<Integer, android.view.MenuItem> queued = longPress(screen, 3);
    assertFalse(queued.containsKey(13));
    assertFalse(queued.containsKey(12));
    deliverStartedServices();
    Intent download = started.get(started.size() - 1);
    assertEquals(uri, download.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.FROM_URI"));
    Thread downloading = new Thread(() -> downloader.onHandleIntent(download));
    downloading.start();
    waitFor(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
    assertFalse(longPress(screen, 3).containsKey(12));
    screen.onContextItemSelected(longPress(screen, 3).get(13));
    deliverStartedServices();
    downloading.join(5000);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));

    // Downloaded again, to its end, from a plain server in the radio's place: first without
    // playing, then deleted, then downloaded to play.
    stopRadio();
    com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
        new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), java.net.URI.create(uri).getPort()), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 16);
      exchange.getResponseBody().write(new byte[16]);
      exchange.close();
    });
    server.start();
    try {
      screen.onContextItemSelected(longPress(screen, 3).get(12));
      deliverStartedServices();
      downloader.onHandleIntent(started.get(started.size() - 1));
      deliverStartedServices();
      assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
      assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
      File file = new File(cache.getPath(uri));
      java.util.Map<Integer, android.view.MenuItem> downloaded = longPress(screen, 3);
      assertFalse(downloaded.containsKey(11));
      screen.onContextItemSelected(downloaded.get(19));
      waitFor(() -> cache.getStatus(uri) == CacheItem.CacheState.READY);
      assertFalse(file.exists());
      assertFalse(cache.isCached(uri));

      screen.onContextItemSelected(longPress(screen, 3).get(11));
      deliverStartedServices();
      downloader.onHandleIntent(started.get(started.size() - 1));
      deliverStartedServices();
    } finally {
      server.stop(0);
    }
    assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
    assertEquals(16, new File(cache.getPath(uri)).length());
    assertEquals(3, audio.getPlaylist().getCurrentIndex());
    assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
  }

  /** Runs the main looper until the condition holds, for at most five seconds. */
  static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
