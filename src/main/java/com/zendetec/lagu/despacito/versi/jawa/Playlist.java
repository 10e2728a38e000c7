/*
 * A playlist keeps its tracks in list order plus a permutation of their indices that shuffle mode
 * plays through. Next and previous walk that permutation, or a sorted copy of it in sequential
 * mode, move the current index and apply the repeat mode on automatic advances. PlaylistExpander
 * builds playlists from a screen's resource arrays, fetching m3u/pls files and RSS feeds on the
 * calling thread. PlaylistLoader saves a playlist, with its order and current index, as JSON in
 * the app's private files and reads it back. Both helpers keep a volatile state that other threads
 * poll and cancel switches.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The tracks of an audio screen with their play order, current track and shuffle/repeat modes.
 */
public class Playlist {

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ExpandMode { AUTOMATIC }

  /** MANUAL is a tap on next; AUTOMATIC is the end of a track, which follows the repeat mode. */
  public enum TrackAdvance { MANUAL, AUTOMATIC }

  String id;
  String title;
  String description;
  String category;
  String author;
  String imageUrl;
  /** Asset folder that asset track uris are relative to. */
  String folder;
  String activityClassName;
  ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  RepeatMode repeatMode = RepeatMode.OFF;
  AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

  private final List<AudioItem> items = new ArrayList<AudioItem>();
  /** Item indices in play order. */
  private final List<Integer> order = new ArrayList<Integer>();
  /**
   * -1 means no track is chosen; next then starts at the first position of the play order and
   * previous at the last.
   */
  private int currentIndex = -1;

  /**
   * Appending the new item's index keeps order a permutation of 0..size-1; shuffle only reorders
   * it.
   */
  private void add(AudioItem item) {
    order.add(items.size());
    items.add(item);
  }

  int size() {
    return items.size();
  }

  boolean isValidIndex(int index) {
    return (index >= 0) && (index < items.size());
  }

  AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  String getUri(int index) {
    return isValidIndex(index) ? items.get(index).uri : null;
  }

  int getCurrentIndex() {
    return currentIndex;
  }

  void setCurrentIndex(int index) {
    currentIndex = index;
  }

  boolean isCurrentIndex(int index) {
    return (currentIndex != -1) && (currentIndex == index);
  }

  AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  int indexOf(AudioItem item) {
    return items.indexOf(item);
  }

  int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).uri.equals(uri)) {
        return i;
      }
    }
    return -1;
  }

  /** The play order: the shuffled order while shuffleMode is SHUFFLE, else list order. */
  private List<Integer> playOrder() {
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      return order;
    }
    // Sorting a copy leaves the shuffled order intact, so switching back to SHUFFLE resumes the
    // same permutation.
    List<Integer> sequential = new ArrayList<Integer>(order);
    Collections.sort(sequential);
    return sequential;
  }

  /** Moves to the next track in play order and returns it, or -1 when playback should end. */
  int next(TrackAdvance advance) {
    if (items.isEmpty()) {
      return -1;
    }
    // Repeat-one replays the track only at its natural end; a manual next still moves on.
    if ((advance == TrackAdvance.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
      return currentIndex;
    }
    List<Integer> sequence = playOrder();
    // indexOf gives -1 when there is no current track, so position becomes 0. Example: shuffle
    // order [2,0,1] with current 1 gives position 3, past the end.
    int position = sequence.indexOf(currentIndex) + 1;
    if (position >= sequence.size()) {
      // At the end, an automatic advance with repeat off stops. Repeat-all and any manual next
      // wrap to the first entry, in the example index 2.
      if ((advance == TrackAdvance.AUTOMATIC) && (repeatMode == RepeatMode.OFF)) {
        return -1;
      }
      position = 0;
    }
    currentIndex = sequence.get(position);
    return currentIndex;
  }

  int previous() {
    if (items.isEmpty()) {
      return -1;
    }
    List<Integer> sequence = playOrder();
    // From the first position, or with no current track (indexOf -1 gives -2), previous wraps to
    // the last entry of the play order. The repeat mode plays no part.
    int position = sequence.indexOf(currentIndex) - 1;
    currentIndex = sequence.get((position < 0) ? sequence.size() - 1 : position);
    return currentIndex;
  }

  void shuffle() {
    Collections.shuffle(order);
  }

  /** Playlists built from the same screen's tracks share an id, whichever instance they are. */
  boolean matches(Playlist other) {
    // A null id never matches, not even another null id.
    return (other != null) && (id != null) && id.equals(other.id);
  }

  boolean hasSameOrder(Playlist other) {
    // Compares tracks through AudioItem.equals and the play order element by element; the current
    // index is not compared.
    return (other != null) && items.equals(other.items) && order.equals(other.order);
  }

  boolean isSameInstance(Playlist other) {
    return this == other;
  }

  /** Called before playlists are compared; every playlist here is complete once built. */
  static void ensureLoaded() {
  }

  /** A screen's playlist is expandable when one of its entries is a playlist file or a feed. */
  static boolean isExpandable(Context context, int typesResId, int filesResId) {
    String[] types = context.getResources().getStringArray(typesResId);
    String[] files = context.getResources().getStringArray(filesResId);
    // Only entries present in both arrays are checked, and only their types are looked at.
    for (int i = 0; (i < types.length) && (i < files.length); i++) {
      if (AudioItem.TrackType.from(types[i]).isExpandable()) {
        return true;
      }
    }
    return false;
  }

  /** State of a loader or expander run. */
  enum TaskState { WAITING, RUNNING, DONE, FAILED, CANCELLED }

  /**
   * Builds a playlist from the screen's track arrays, expanding playlist files (m3u/pls) and
   * feeds (RSS enclosures) named in them into their tracks.
   */
  public static class PlaylistExpander {
    String id;
    String title;
    String description;
    String category;
    String author;
    String imageUrl;
    String basePath;
    String activityClassName;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Volatile so that a cancel from another thread is seen by a running expand between entries.
     */
    private volatile TaskState state = TaskState.WAITING;
    private Playlist result;

    public PlaylistExpander(Context context) {
      this.title = context.getString(context.getApplicationInfo().labelRes);
    }

    public PlaylistExpander(String id, String title) {
      this.id = id;
      this.title = title;
    }

    /**
     * Adds one track per file, with no expansion and no network. The other three arrays must be at
     * least as long as files, or an ArrayIndexOutOfBoundsException follows.
     */
    PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
      Resources r = context.getResources();
      String[] files = r.getStringArray(filesResId);
      String[] titles = r.getStringArray(titlesResId);
      String[] descriptions = r.getStringArray(descriptionsResId);
      String[] types = r.getStringArray(typesResId);
      for (int i = 0; i < files.length; i++) {
        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.from(types[i])));
      }
      return this;
    }

    /** Runs on the caller's thread; getResult is null when an entry failed or on cancel. */
    PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      // New tracks add to those already collected by fromResources or an earlier expand.
      state = TaskState.RUNNING;
      try {
        // A cancel is only seen between entries; a fetch in progress runs to its end.
        for (int i = 0; (i < files.length) && !isCancelled(); i++) {
          AudioItem.TrackType type = AudioItem.TrackType.from(types[i]);
          if (type.isExpandable()) {
            InputStream in = new URL(files[i]).openStream();
            try {
              if (type == AudioItem.TrackType.FEED) {
                readFeed(in);
              } else {
                readPlaylistFile(in, titles[i], descriptions[i]);
              }
            } finally {
              in.close();
            }
          } else {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
          }
        }
        // A cancelled run builds nothing and stays CANCELLED. A failure sets FAILED and skips the
        // build, keeping the tracks collected so far.
        if (!isCancelled()) {
          result = build();
        }
      } catch (IOException | XmlPullParserException e) {
        e.printStackTrace();
        state = TaskState.FAILED;
      }
      return this;
    }

    private void readPlaylistFile(InputStream in, String title, String description) throws IOException {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      for (String line; (line = reader.readLine()) != null; ) {
        line = line.trim();
        // m3u lists one uri a line; pls names them File1=..., File2=...
        if (line.matches("(?i)file\\d+=.*")) {
          line = line.substring(line.indexOf('=') + 1);
        } else if (line.startsWith("#") || line.startsWith("[") || line.contains("=")) {
          // Skips "#EXTM3U", section headers like "[playlist]" and other pls keys such as
          // "Title1=...". Blank lines are dropped below.
          continue;
        }
        if (line.length() > 0) {
          // Every track from one playlist file takes that entry's title and description and is a
          // STREAM.
          tracks.add(new AudioItem(line, title, description, AudioItem.TrackType.STREAM));
        }
      }
    }

    private void readFeed(InputStream in) throws IOException, XmlPullParserException {
      XmlPullParser parser = Xml.newPullParser();
      // A null encoding lets the parser detect it from the document.
      parser.setInput(in, null);
      String itemTitle = null, itemDescription = null;
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
        if (event != XmlPullParser.START_TAG) {
          continue;
        }
        if ("item".equals(parser.getName())) {
          // Reset at each item, so an item without its own title or description doesn't take the
          // previous item's.
          itemTitle = null;
          itemDescription = null;
        } else if ("title".equals(parser.getName())) {
          itemTitle = parser.nextText();
        } else if ("description".equals(parser.getName())) {
          itemDescription = parser.nextText();
        } else if ("enclosure".equals(parser.getName())) {
          // The enclosure takes the title and description read most recently; a missing url
          // attribute gives a null uri.
          tracks.add(new AudioItem(parser.getAttributeValue(null, "url"), itemTitle, itemDescription, AudioItem.TrackType.STREAM));
        }
      }
    }

    Playlist getResult() {
      return result;
    }

    Playlist build() {
      Playlist playlist = new Playlist();
      // Without an id, the id is a name-based UUID of basePath, so playlists built for the same
      // folder share an id and match each other. A null basePath hashes the text "null".
      playlist.id = (id != null) ? id
          : UUID.nameUUIDFromBytes(String.valueOf(basePath).getBytes()).toString();
      playlist.title = title;
      playlist.description = description;
      playlist.category = category;
      playlist.author = author;
      playlist.imageUrl = imageUrl;
      playlist.folder = basePath;
      playlist.activityClassName = activityClassName;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      for (AudioItem track : tracks) {
        playlist.add(track);
      }
      // The shuffled order is fixed once, here; later next and previous calls don't reshuffle.
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      // A cancel that landed during the build is kept rather than overwritten by DONE.
      if (state != TaskState.CANCELLED) {
        state = TaskState.DONE;
      }
      return playlist;
    }

    void cancel() {
      state = TaskState.CANCELLED;
    }

    boolean isCancelled() {
      return state == TaskState.CANCELLED;
    }

    boolean isRunning() {
      return state == TaskState.RUNNING;
    }

    boolean isWaiting() {
      return state == TaskState.WAITING;
    }
  }

  /**
   * Reads and writes a saved playlist as JSON in the app's files; its timestamp is the file's
   * modification time.
   */
  public static class PlaylistLoader {
    enum LoaderState { WAITING, RUNNING, DONE, FAILED, CANCELLED }

    volatile LoaderState state = LoaderState.WAITING;
    long timestamp;
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    void readFile(Context context, String filename) throws IOException {
      state = LoaderState.RUNNING;
      // Resolves to the app's private files directory, the same place openFileOutput writes.
      File file = context.getFileStreamPath(filename);
      if (!file.exists()) {
        state = LoaderState.FAILED;
        throw new FileNotFoundException(file.getPath());
      }
      // Taken before parsing, so the timestamp is set even when the JSON then fails.
      timestamp = file.lastModified();
      StringBuilder text = new StringBuilder();
      BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
      try {
        for (String line; (line = reader.readLine()) != null; ) {
          // Lines are joined without breaks; what writeFile stores is one line of JSON.
          text.append(line);
        }
      } finally {
        reader.close();
      }
      try {
        playlist = fromJson(new JSONObject(text.toString()));
        // Only RUNNING becomes DONE, so a cancel set meanwhile is kept.
        if (state == LoaderState.RUNNING) {
          state = LoaderState.DONE;
        }
      } catch (JSONException e) {
        // Bad JSON marks FAILED without throwing and leaves any earlier playlist in place. An
        // unknown mode or track type name makes valueOf throw IllegalArgumentException, which
        // propagates.
        e.printStackTrace();
        state = LoaderState.FAILED;
      }
    }

    Playlist getPlaylist(Context context) {
      // The context is unused. The playlist stays null until a readFile succeeds, unless one was
      // passed to the constructor.
      return playlist;
    }

    void writeFile(Context context, String filename) throws IOException {
      state = LoaderState.RUNNING;
      try {
        // MODE_PRIVATE replaces any earlier file of that name.
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
          out.write(toJson(playlist).toString().getBytes("UTF-8"));
        } finally {
          out.close();
        }
        timestamp = context.getFileStreamPath(filename).lastModified();
        state = LoaderState.DONE;
      } catch (JSONException e) {
        state = LoaderState.FAILED;
        throw new IOException(e);
      }
    }

    boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    boolean hasFailed() {
      return state == LoaderState.FAILED;
    }

    boolean isRunning() {
      return state == LoaderState.RUNNING;
    }

    boolean isWaiting() {
      return state == LoaderState.WAITING;
    }

    private static JSONObject toJson(Playlist p) throws JSONException {
      JSONArray tracks = new JSONArray();
      for (AudioItem item : p.items) {
        // JSONObject.put with a null value stores nothing, so null fields are left out, and
        // fromJson's optString fallbacks read them back as null.
        tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
            .put("description", item.description).put("type", item.trackType.name()));
      }
      return new JSONObject().put("id", p.id).put("title", p.title).put("description", p.description)
          .put("category", p.category).put("author", p.author).put("imageUrl", p.imageUrl)
          .put("folder", p.folder).put("activityClassName", p.activityClassName)
          .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
          .put("currentIndex", p.currentIndex).put("order", new JSONArray(p.order)).put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
      Playlist p = new Playlist();
      // The id is required; getString throws if it is missing, which readFile turns into FAILED.
      p.id = json.getString("id");
      p.title = json.optString("title", null);
      p.description = json.optString("description", null);
      p.category = json.optString("category", null);
      p.author = json.optString("author", null);
      p.imageUrl = json.optString("imageUrl", null);
      p.folder = json.optString("folder", null);
      p.activityClassName = json.optString("activityClassName", null);
      p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      // The current index and order are restored as stored, without checking them against the
      // track count.
      p.currentIndex = json.getInt("currentIndex");
      JSONArray tracks = json.getJSONArray("tracks");
      for (int i = 0; i < tracks.length(); i++) {
        JSONObject t = tracks.getJSONObject(i);
        p.items.add(new AudioItem(t.getString("uri"), t.optString("title", null),
            t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type"))));
      }
      JSONArray order = json.getJSONArray("order");
      for (int i = 0; i < order.length(); i++) {
        p.order.add(order.getInt(i));
      }
      return p;
    }
  }
}
