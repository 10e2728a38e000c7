/*
 * Tests the download cache end to end. A loopback HttpServer serves one complete track and one
 * that sends half its bytes and then waits on a latch. AudioCacheService is built through
 * Robolectric, and runStartedServices plays the system's part: it runs every downloader, saver and
 * loader intent the cache starts, then idles the main looper so status broadcasts arrive. Each
 * test queues work through the service first and only then runs the started services.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/** The download cache through AudioCacheService, against an HTTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * The exact bytes /track.wav serves, compared with the cached file after a download.
   */
  private static final byte[] TRACK = "RIFF....WAVEfmt tone bytes".getBytes();
  /**
   * Holds back the second half of /slow.wav, so a download stays in DOWNLOADING until the test
   * releases it.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private HttpServer server;
  private String base;
  private FileDownloader downloader;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, and the real one is read back for base.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/track.wav", exchange -> {
      exchange.sendResponseHeaders(200, TRACK.length);
      exchange.getResponseBody().write(TRACK);
      exchange.close();
    });
    server.createContext("/slow.wav", exchange -> {
      // The declared length is 20000 but only 10000 bytes go out before the wait, so the client
      // cannot finish early.
      exchange.sendResponseHeaders(200, 20000);
      OutputStream out = exchange.getResponseBody();
      out.write(new byte[10000]);
      out.flush();
      try {
        release.await();
        out.write(new byte[10000]);
      } catch (Exception ignored) {
      }
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    startCacheService();
  }

  @After
  public void tearDown() {
    // Releasing the latch lets a handler that is still waiting finish before the server stops.
    release.countDown();
    server.stop(0);
  }

  private void startCacheService() {
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
  }

  /** Runs the services the cache started, as the system would, then delivers their broadcasts. */
  private void runStartedServices() {
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      String name = intent.getComponent().getClassName();
      if (name.equals(FileDownloader.class.getName())) {
        // One downloader is kept across intents, so a cancel sent later reaches the same instance
        // that runs the download.
        if (downloader == null) {
          downloader = Robolectric.buildService(FileDownloader.class).create().get();
        }
        // Intents with an action, such as a cancel, go through onStartCommand, and plain download
        // intents are handled directly.
        if (intent.getAction() != null) {
          downloader.onStartCommand(intent, 0, 1);
        } else {
          downloader.onHandleIntent(intent);
        }
      } else if (name.equals(AudioCacheSaver.class.getName())) {
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
      } else if (name.equals(AudioCacheLoader.class.getName())) {
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void queuedTrackIsDownloadedIntoTheCache() throws Exception {
    String uri = base + "/track.wav";
    assertTrue(service.downloadAudio(uri, false, false));
    assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(uri));
    runStartedServices();
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
    assertTrue(service.isCached(uri));
    assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
  }

  @Test
  public void failingUrlEndsInError() {
    // No context serves this path, so the server answers 404 and the download must end in ERROR.
    String uri = base + "/missing.wav";
    service.downloadAudio(uri, false, false);
    runStartedServices();
    assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
    assertFalse(service.isCached(uri));
  }

  @Test
  public void runningDownloadIsCancelled() throws Exception {
    String uri = base + "/slow.wav";
    service.downloadAudio(uri, false, false);
    Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    // Setting the field means runStartedServices later hands the cancel intent to this running
    // instance.
    downloader = Robolectric.buildService(FileDownloader.class).create().get();
    // The download blocks on the latch, so it runs on its own thread while the test cancels it.
    Thread running = new Thread(() -> downloader.onHandleIntent(download));
    running.start();
    // Each idle delivers the downloader's status broadcasts, without which the state would never
    // reach DOWNLOADING.
    while (service.getStatus(uri) != CacheItem.CacheState.DOWNLOADING) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    service.cancelDownload(uri);
    runStartedServices();
    // The latch is released only after the cancel, so the download cannot finish before it is
    // cancelled.
    release.countDown();
    running.join(10000);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(uri));
    assertFalse(new File(service.getPath(uri)).exists());
  }

  @Test
  public void cachedTrackIsDeleted() throws Exception {
    String uri = base + "/track.wav";
    service.downloadAudio(uri, false, false);
    runStartedServices();
    File file = new File(service.getPath(uri));
    assertTrue(service.deleteAudio(uri));
    // Deletion completes asynchronously, so the looper is idled until the service no longer
    // reports the track cached.
    while (service.isCached(uri)) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertFalse(file.exists());
    assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
  }

  @Test
  public void cacheIsSavedAndLoadedBackAfterRestart() {
    String uri = base + "/track.wav";
    service.requestCache("test_cache.dat");
    runStartedServices();
    service.downloadAudio(uri, false, false);
    runStartedServices();
    // Destroying the service starts the saver, which the following runStartedServices runs to
    // write test_cache.dat.
    controller.destroy();
    runStartedServices();
    startCacheService();
    // The new service knows nothing of the track until it loads the saved file.
    assertFalse(service.containsItem(uri));
    service.requestCache("test_cache.dat");
    runStartedServices();
    assertTrue(service.isCached(uri));
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
  }
}
