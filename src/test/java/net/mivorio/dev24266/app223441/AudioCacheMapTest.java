/*
 * Exercises AudioCacheMap on its own. The tests cover merging two maps item by item by
 * lastModified, a save and load round trip through AudioCacheSaver and AudioCacheLoader, and the
 * drop of the oldest item once the size limit is passed, which deletes its file and calls the
 * listener.
 */
package net.mivorio.dev24266.app223441;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

  @Test
  public void mergeKeepsTheNewerItem() {
    // A limit of 1024 leaves room for every item here, and no listener is needed.
    AudioCacheMap old = new AudioCacheMap(1024, null);
    AudioCacheMap current = new AudioCacheMap(1024, null);
    old.setState("a", CacheItem.CacheState.DOWNLOADED);
    old.getItem("a").lastModified = 2000;
    old.setState("b", CacheItem.CacheState.DOWNLOADED);
    old.getItem("b").lastModified = 2000;
    current.setState("a", CacheItem.CacheState.QUEUED);
    current.getItem("a").lastModified = 1000;
    current.setState("b", CacheItem.CacheState.QUEUED);
    current.getItem("b").lastModified = 3000;
    current.setState("c", CacheItem.CacheState.QUEUED);

    // Per key: a keeps old's DOWNLOADED because 2000 beats 1000, b takes current's QUEUED because
    // 3000 beats 2000, and c, present only in current, is added.
    old.mergeFrom(current);

    assertEquals(CacheItem.CacheState.DOWNLOADED, old.getState("a"));
    assertEquals(CacheItem.CacheState.QUEUED, old.getState("b"));
    assertTrue(old.contains("c"));
  }

  @Test
  public void readsTheCacheFileBackEqual() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AudioCacheMap map = new AudioCacheMap(1024, null);
    // Gives a a generated file name and b none, so the round trip covers items both with and
    // without a file.
    map.setFileName("http://example.com/a.mp3", map.generateFileName("http://example.com/a.mp3"));
    map.setDownloaded("http://example.com/a.mp3", true);
    map.setProgressAndState("http://example.com/b.mp3", 4200, CacheItem.CacheState.PAUSED);

    AudioCacheSaver.save(app, "audio_cache.dat", map);
    AudioCacheMap read = AudioCacheLoader.load(app, "audio_cache.dat");

    for (String key : new String[] {"http://example.com/a.mp3", "http://example.com/b.mp3"}) {
      CacheItem written = map.getItem(key);
      CacheItem item = read.getItem(key);
      assertEquals(written.fileName, item.fileName);
      assertEquals(written.available, item.available);
      assertEquals(written.state, item.state);
      assertEquals(written.progress, item.progress);
      assertEquals(written.lastModified, item.lastModified);
    }
    assertEquals(map.getFilePath("http://example.com/a.mp3"), read.getFilePath("http://example.com/a.mp3"));
    assertFalse(read.contains("http://example.com/c.mp3"));
  }

  @Test
  public void dropsTheOldestItemAndItsFilePastTheLimit() throws Exception {
    List<String> deleted = new ArrayList<>();
    // The listener gets the key, the file and whether the delete worked; only the key and the
    // result are recorded.
    AudioCacheMap map = new AudioCacheMap(1, (key, file, successful) -> deleted.add(key + " " + successful));
    map.setFileName("a", "a.mp3");
    map.setDownloaded("a", true);
    File file = new File(map.getFilePath("a"));
    // The cache directory may not exist yet, so it is made before the empty file is created.
    file.getParentFile().mkdirs();
    assertTrue(file.createNewFile());

    // With a limit of 1 this second item passes the limit, so a, the older one, is dropped and its
    // file deleted.
    map.setState("b", CacheItem.CacheState.QUEUED);

    assertFalse(map.contains("a"));
    assertFalse(file.exists());
    assertEquals(Collections.singletonList("a true"), deleted);
  }
}
