/*
 * Keeps up to ten bitmaps in memory, keyed by a string id, behind one process-wide instance
 * obtained from getInstance. Entries are held through soft references, so the garbage collector
 * may drop a bitmap while its key stays in the map, and callers of get or dumpToDisk must handle a
 * null result. The map is access ordered, so reads and writes refresh an entry, and adding an
 * eleventh key evicts the least recently used one. dumpToDisk writes a cached bitmap as PNG into
 * the app cache directory and returns that file's path.
 */
package com.weldavan.memecomics.adapter;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

// Singleton memory cache
public class MemoryCache {

    final int MAX_ENTRIES = 10;

    private static MemoryCache instance = null;
    private Map<String, SoftReference<Bitmap>> cache;

    private MemoryCache() {
        //LRU Cache with 10 entries, auto-overwrite eldest
        cache = new LinkedHashMap<String, SoftReference<Bitmap>>(
                MAX_ENTRIES + 1, .75F, true) {
            private static final long serialVersionUID = -497180753991992551L;

            @Override
            public boolean removeEldestEntry(
                    java.util.Map.Entry<String, SoftReference<Bitmap>> eldest) {
                // Runs after every put; when the eleventh key lands, size is 11, which is more
                // than 10, so the eldest entry is dropped and the map never holds more than ten
                // after a put.
                return size() > MAX_ENTRIES;
            }
        };
    }

    public static synchronized MemoryCache getInstance() {
        if (instance == null) {
            instance = new MemoryCache();
        }
        return instance;
    }

    /**
     * Returns null both for an unknown id and for an id whose bitmap was already reclaimed; only
     * the map get below refreshes the entry's access order, containsKey does not.
     */
    public Bitmap get(String id) {
        if (!cache.containsKey(id)) {
            return null;
        }
        return cache.get(id).get();
    }

    public void put(String id, Bitmap bitmap) {
        cache.put(id, new SoftReference<Bitmap>(bitmap));
    }

    public void clear() {
        cache.clear();
    }

    public String dumpToDisk(String id, Context context) {

        if (!cache.containsKey(id)) {
            return null;
        }

        Bitmap bitmap = cache.get(id).get();
        // The soft reference may already have been cleared
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, bytes);

        try {

            File temp = context.getCacheDir();
            // Every call writes the same file name, so the returned path holds only the most
            // recently dumped bitmap.
            FileOutputStream f = new FileOutputStream(temp + "/" + "image1.png");

            bytes.writeTo(f);
            f.close();
            return temp.getAbsolutePath() + "/" + "image1.png";
        } catch (FileNotFoundException e) {
            // Write failures are only printed, and the method falls through to return null as it
            // does for a missing entry.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }


}
