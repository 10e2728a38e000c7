package com.zendetec.lagu.despacito.versi.jawa;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset (relative to the playlist's folder), a remote file or a live
 * stream.
 */
public class AudioItem implements Parcelable {

  /** The track types named in the *_track_types arrays; PLAYLIST and FEED expand into tracks. */
  public enum TrackType {
    ASSET, FILE, STREAM, LIVE_STREAM, PLAYLIST, FEED;

    static TrackType from(String name) {
      return valueOf(name.trim().toUpperCase(Locale.US));
    }

    boolean isLiveStream() {
      return this == LIVE_STREAM;
    }

    boolean isExpandable() {
      return (this == PLAYLIST) || (this == FEED);
    }
  }

  private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.STREAM);

  public String uri;
  public String title;
  public String description;
  public String album;
  public String artist;
  public String year;
  public TrackType trackType;

  public AudioItem(String uri, String title, String description, TrackType trackType) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
  }

  static AudioItem empty() {
    return EMPTY;
  }

  boolean isAsset() {
    return trackType == TrackType.ASSET;
  }

  boolean isFile() {
    return trackType == TrackType.FILE;
  }

  /** A remote file that can be downloaded to the cache; live streams never end, so they can't. */
  boolean isCacheable() {
    return hasShareableUri() && !trackType.isLiveStream();
  }

  /** Only web addresses mean anything to the people a track is shared with. */
  boolean hasShareableUri() {
    return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  boolean isSameTrack(AudioItem other) {
    return (other != null) && (uri != null) && uri.equals(other.uri) && (trackType == other.trackType);
  }

  static boolean areSameTrack(AudioItem a, AudioItem b) {
    return (a == b) || ((a != null) && a.isSameTrack(b));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(album);
    out.writeString(artist);
    out.writeString(year);
    out.writeString(trackType.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.album = in.readString();
      item.artist = in.readString();
      item.year = in.readString();
      item.trackType = TrackType.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
