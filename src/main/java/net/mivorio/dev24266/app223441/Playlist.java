package net.mivorio.dev24266.app223441;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen with their play order, modes and current track. One instance is shared
 * by the screen, its playlist manager and AudioService.
 */
public class Playlist {

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ExpandMode { AUTOMATIC }

  /** Why next() is called: a step the user asks for, or the end of the track that played. */
  public enum AddReason { MANUAL, COMPLETED }

  public String id;
  public String title;
  /** The assets folder of the ASSET items. */
  public String folder;
  /** The screen that owns the list. */
  public String className;
  public ShuffleMode shuffleMode;
  public RepeatMode repeatMode;
  public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
  /** The current track, -1 for none. */
  public int trackIndex = -1;
  public int trackPosition;
  // The list's own details, which the managers carry over from a list into its expansion.
  public String author, artwork, description, genre, album, defaultYear, annotation;
  public String streamUrlPrefix, streamUrlSuffix, albumArtUrlPrefix, albumArtUrlSuffix;
  public String[] files, titles, trackTypes, descriptions;

  private final List<AudioItem> items = new ArrayList<>();
  /** The play order, as item indexes: the list's order until shuffled. */
  private final List<Integer> order = new ArrayList<>();

  /** True when an entry is a podcast feed, which a manager expands on its worker thread. */
  public static boolean isExpandable(Context context, int trackTypesId, int filesId) {
    for (String type : context.getResources().getStringArray(trackTypesId)) {
      if (AudioItem.TrackType.valueOf(type) == AudioItem.TrackType.PODCAST) {
        return true;
      }
    }
    return false;
  }

  /** Called before two lists are compared; a list needs nothing set up first. */
  public static void prepare() {
  }

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  /** The item at the index, null when there is none. */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public int getCurrentIndex() {
    return trackIndex;
  }

  public void setCurrentIndex(int index) {
    trackIndex = index;
  }

  public AudioItem getCurrentItem() {
    return getItem(trackIndex);
  }

  public boolean isCurrentIndex(int index) {
    return index == trackIndex;
  }

  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isSameAs(item)) {
        return i;
      }
    }
    return -1;
  }

  public int indexOf(String uri) {
    for (int i = 0; i < items.size(); i++) {
      if (TextUtils.equals(items.get(i).uri, uri)) {
        return i;
      }
    }
    return -1;
  }

  /** The key AudioCacheService keeps the item's download under. */
  public String getCacheKey(int index) {
    return getItem(index).uri;
  }

  /** The same list, in this object or another. */
  public boolean isSameAs(Playlist other) {
    return other != null && TextUtils.equals(id, other.id);
  }

  /** This very object. */
  public boolean matches(Object other) {
    return this == other;
  }

  public boolean hasSameOrder(Playlist other) {
    return order.equals(other.order);
  }

  public void shuffle() {
    Collections.shuffle(order);
  }

  /**
   * Moves to the next track in the play order. A finished track repeats under ONE_TRACK; past the
   * last track the list starts again under ALL_TRACKS, else it ends: false, the index unchanged.
   */
  public boolean next(AddReason reason) {
    if (items.isEmpty()) {
      return false;
    }
    if (reason != AddReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(trackIndex)) {
      return true;
    }
    int step = position(trackIndex) + 1;
    if (step == items.size()) {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return false;
      }
      step = 0;
    }
    trackIndex = indexAt(step);
    return true;
  }

  /** Moves to the previous track in the play order; before the first, the last under ALL_TRACKS. */
  public void previous() {
    if (items.isEmpty()) {
      return;
    }
    int step = position(trackIndex) - 1;
    if (step < 0) {
      step = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
    }
    trackIndex = indexAt(step);
  }

  private int position(int index) {
    return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
  }

  private int indexAt(int step) {
    return shuffleMode == ShuffleMode.SHUFFLE ? order.get(step) : step;
  }

  /** Reads a saved playlist in two phases, open() then readPlaylist(), or saves one. */
  public static class PlaylistLoader {

    public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    public volatile LoadState state = LoadState.PENDING;
    /** When the file was saved, in ms since the epoch. */
    public long timestamp;
    private Playlist playlist;
    private JSONObject json;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isPending() {
      return state == LoadState.PENDING;
    }

    public boolean isRunning() {
      return state == LoadState.RUNNING;
    }

    public boolean isFailed() {
      return state == LoadState.FAILED;
    }

    public boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    /** Reads the app's private file and its save time; a missing file throws FileNotFoundException. */
    public void open(Context context, String name) throws IOException {
      if (isPending()) {
        state = LoadState.RUNNING;
      }
      InputStream in = context.openFileInput(name);
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
          bytes.write(buffer, 0, n);
        }
        json = new JSONObject(bytes.toString("UTF-8"));
        timestamp = json.getLong("timestamp");
      } catch (JSONException e) {
        state = LoadState.FAILED;
      } finally {
        in.close();
      }
    }

    /** Builds the playlist that open() read. */
    public Playlist readPlaylist(Context context) throws IOException {
      try {
        Playlist p = new Playlist();
        p.id = json.optString("id", null);
        p.title = json.optString("title", null);
        p.className = json.optString("className", null);
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.state = AudioService.PlaybackState.valueOf(json.getString("state"));
        p.trackIndex = json.getInt("trackIndex");
        JSONArray items = json.getJSONArray("items");
        JSONArray order = json.getJSONArray("order");
        for (int i = 0; i < items.length() && !isCancelled(); i++) {
          JSONObject o = items.getJSONObject(i);
          AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
              o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
          item.artist = o.optString("artist", null);
          item.album = o.optString("album", null);
          item.year = o.optString("year", null);
          p.items.add(item);
          p.order.add(order.getInt(i));
        }
        if (!isCancelled()) {
          state = LoadState.FINISHED;
        }
        return p;
      } catch (JSONException e) {
        state = LoadState.FAILED;
        throw new IOException(e);
      }
    }

    /** Writes the playlist as JSON to the app's private file, stamped with the time now. */
    public void save(Context context, String name) throws IOException {
      state = LoadState.RUNNING;
      try {
        JSONObject json = new JSONObject()
            .put("timestamp", System.currentTimeMillis())
            .put("id", playlist.id)
            .put("title", playlist.title)
            .put("className", playlist.className)
            .put("shuffleMode", playlist.shuffleMode.name())
            .put("repeatMode", playlist.repeatMode.name())
            .put("state", playlist.state.name())
            .put("trackIndex", playlist.trackIndex)
            .put("order", new JSONArray(playlist.order));
        JSONArray items = new JSONArray();
        for (AudioItem item : playlist.items) {
          items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
              .put("description", item.description).put("type", item.type.name())
              .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        json.put("items", items);
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
          out.write(json.toString().getBytes("UTF-8"));
        } finally {
          out.close();
        }
        state = LoadState.FINISHED;
      } catch (JSONException e) {
        state = LoadState.FAILED;
        throw new IOException(e);
      }
    }
  }

  /**
   * Builds a playlist from the screens' four parallel arrays (track files, titles, descriptions
   * and types): each podcast feed becomes its episodes, every other entry one item.
   */
  public static class PlaylistExpander {

    /** The id of the list built. */
    public String name;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String className;
    public int trackIndex = -1;
    public int trackPosition;
    public String author, artwork, description, genre, album, defaultYear, annotation;
    public String streamUrlPrefix, streamUrlSuffix, albumArtUrlPrefix, albumArtUrlSuffix;
    public String[] files, titles, trackTypes, descriptions;

    private String title;
    private final List<AudioItem> items = new ArrayList<>();
    private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String title) {
      this.name = id;
      this.title = title;
    }

    public boolean isPending() {
      return state == PlaylistLoader.LoadState.PENDING;
    }

    public boolean isRunning() {
      return state == PlaylistLoader.LoadState.RUNNING;
    }

    public boolean isCancelled() {
      return state == PlaylistLoader.LoadState.CANCELLED;
    }

    /** Stops the expansion at its next entry or feed element. */
    public void cancel() {
      state = PlaylistLoader.LoadState.CANCELLED;
    }

    /** Adds the tracks of a list with no podcast feed, from the arrays' resource ids. */
    public PlaylistExpander setTracks(Context context, int filesId, int titlesId, int descriptionsId,
                                      int trackTypesId) {
      Resources res = context.getResources();
      return expand(res.getStringArray(filesId), res.getStringArray(titlesId),
          res.getStringArray(descriptionsId), res.getStringArray(trackTypesId));
    }

    /** Adds the tracks; a podcast feed is fetched here, so a list with one runs off the main thread. */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                   String[] trackTypes) {
      if (isPending()) {
        state = PlaylistLoader.LoadState.RUNNING;
      }
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
        if (type == AudioItem.TrackType.PODCAST) {
          addEpisodes(files[i]);
        } else {
          items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
        }
      }
      if (!isCancelled()) {
        state = PlaylistLoader.LoadState.FINISHED;
      }
      return this;
    }

    /** Fetches an RSS feed and adds one item per episode; a feed that can't be read adds none. */
    private void addEpisodes(String feedUrl) {
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        try {
          XmlPullParser parser = Xml.newPullParser();
          parser.setInput(connection.getInputStream(), null);
          String channel = null;
          AudioItem episode = null;
          for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
               event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG) {
              if ("item".equals(tag)) {
                episode = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
                episode.album = channel;
              } else if ("title".equals(tag) && episode == null) {
                channel = parser.nextText();
              } else if ("title".equals(tag)) {
                episode.title = parser.nextText();
              } else if ("description".equals(tag) && episode != null) {
                episode.description = parser.nextText();
              } else if ("enclosure".equals(tag) && episode != null) {
                episode.uri = parser.getAttributeValue(null, "url");
              }
            } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
              if (episode.uri != null) {
                items.add(episode);
              }
              episode = null;
            }
          }
        } finally {
          connection.disconnect();
        }
      } catch (IOException | XmlPullParserException e) {
        // A feed that can't be fetched or parsed adds no items.
      }
    }

    public Playlist build() {
      Playlist playlist = new Playlist();
      playlist.id = name;
      playlist.title = title;
      playlist.className = className;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.trackIndex = trackIndex;
      playlist.trackPosition = trackPosition;
      playlist.author = author;
      playlist.artwork = artwork;
      playlist.description = description;
      playlist.genre = genre;
      playlist.album = album;
      playlist.defaultYear = defaultYear;
      playlist.annotation = annotation;
      playlist.streamUrlPrefix = streamUrlPrefix;
      playlist.streamUrlSuffix = streamUrlSuffix;
      playlist.albumArtUrlPrefix = albumArtUrlPrefix;
      playlist.albumArtUrlSuffix = albumArtUrlSuffix;
      playlist.files = files;
      playlist.titles = titles;
      playlist.trackTypes = trackTypes;
      playlist.descriptions = descriptions;
      for (int i = 0; i < items.size(); i++) {
        playlist.items.add(items.get(i));
        playlist.order.add(i);
      }
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      return playlist;
    }
  }
}
