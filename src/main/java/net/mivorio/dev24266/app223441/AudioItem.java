package net.mivorio.dev24266.app223441;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

  /** The kinds of entry the screens' track_types arrays name. */
  public enum TrackType {
    /** A file in the playlist's folder of the app's assets. */
    ASSET,
    /** An audio file at an http(s) URL, which may be downloaded. */
    FILE,
    /** A live stream; its info comes from the server's status page. */
    STREAM,
    /** A podcast's RSS feed, expanded into one item per episode. */
    PODCAST;

    public boolean isLiveStream() {
      return this == STREAM;
    }
  }

  public String uri;
  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;
  public TrackType type;

  public AudioItem(String uri, String title, String description, TrackType type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  /** Matches no track of any playlist. */
  public static AudioItem empty() {
    return new AudioItem(null, null, null, null);
  }

  public boolean isAsset() {
    return type == TrackType.ASSET;
  }

  /** Has a web address, which shared text may carry. */
  public boolean isRemote() {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  public boolean isDownloadable() {
    return type == TrackType.FILE;
  }

  public boolean isSameAs(AudioItem other) {
    return other != null && TextUtils.equals(uri, other.uri) && type == other.type;
  }

  public static boolean areSame(AudioItem a, AudioItem b) {
    return a == b || (a != null && a.isSameAs(b));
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
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(type == null ? null : type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      String type = in.readString();
      item.type = type == null ? null : TrackType.valueOf(type);
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
