/*
 * Keeps the audio cache's index as an access-ordered LinkedHashMap from key to CacheItem (state,
 * pinned flag, file path, progress). Once the count passes maxSize, the map evicts its least
 * recently used entry and deletes that entry's file. Most methods lock the map object itself.
 * Every setter creates the entry on demand through item() and then reports it to statusListener.
 * writeTo and readFrom give the binary form that the saver, loader and updater services store, and
 * generateFilePath and getPartialPath supply the paths a download writes to.
 */
package com.mivorio.dev842139.app1074727;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index, keyed by the remote URI. Beyond maxSize entries the least recently used one goes, and
 * its file with it. Each change is told to the statusListener. Safe to use from several threads.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * With maxSize 0, removeEldestEntry sees size 1 after any put and removes that entry at once,
     * so setters on EMPTY store nothing.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Added to a file's path while it is being downloaded. */
    static final String PARTIAL_SUFFIX = ".part";

    /**
     * Told about each eviction that found a file, with whether the delete worked; may be null.
     */
    DeleteCallback deleteCallback;
    StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
        // With accessOrder true, get and put move an entry to the end, so the eldest is the least
        // recently used; containsKey in hasItem does not reorder.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Called after each insertion: with maxSize 3, adding a fourth key makes size 4,
                // so the eldest goes and size is back to 3. Overwriting an existing key does not
                // grow the size.
                if (size() <= maxSize)
                {
                    return false;
                }
                final String path = eldest.getValue().filePath;
                // An entry without a path, or whose file is already gone, is dropped with no
                // callback.
                if (path != null && new File(path).exists())
                {
                    final boolean deleted = new File(path).delete();
                    final DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null)
                    {
                        callback.onDeleteResult(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Both get and put count as use, so the entry becomes most recent; adding a new key may evict
     * the eldest.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The listener is read into a local once, so it is not re-read between the null check and the
     * call; every caller holds this map's lock.
     */
    private void changed(String key, CacheItem item)
    {
        final StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(key, item.state);
        }
    }

    /** Copies the other map's entries into this one; on the same key the other's entry wins. */
    public void merge(AudioCacheMap other)
    {
        final Map<String, CacheItem> entries;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken, so the two locks are not held together.
        synchronized (other)
        {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet())
            {
                // The same CacheItem objects now sit in both maps, so a later change through one
                // shows in the other; puts here can evict this map's eldest entries.
                items.put(entry.getKey(), entry.getValue());
                changed(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    /** A downloaded copy is kept. */
    public synchronized boolean isInCache(String key)
    {
        final CacheItem item = items.get(key);
        return item != null && item.pinned && item.filePath != null;
    }

    public synchronized CacheItem getCacheItem(String key)
    {
        final CacheItem item = items.get(key);
        // Unlike the setters, a lookup of an unknown key does not add an entry.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key)
    {
        final CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setState(String key, CacheItem.CacheState state)
    {
        final CacheItem item = item(key);
        item.state = state;
        changed(key, item);
    }

    public synchronized void setDownloaded(String key, boolean downloaded)
    {
        final CacheItem item = item(key);
        item.pinned = downloaded;
        changed(key, item);
    }

    public synchronized void setProgress(String key, int percent)
    {
        final CacheItem item = item(key);
        item.progress = percent;
        changed(key, item);
    }

    public synchronized void setProgressAndState(String key, int percent, CacheItem.CacheState state)
    {
        final CacheItem item = item(key);
        item.progress = percent;
        item.state = state;
        changed(key, item);
    }

    /** The file of the entry keyed so; anything else is taken for a path already and given back as it is. */
    public synchronized String getFilePath(String keyOrPath)
    {
        // A key not in the map, such as a local path, comes back unchanged; a known key with no
        // path set gives null.
        final CacheItem item = items.get(keyOrPath);
        return item != null ? item.filePath : keyOrPath;
    }

    public synchronized void setFilePath(String key, String path)
    {
        final CacheItem item = item(key);
        item.filePath = path;
        changed(key, item);
    }

    /** A path in the cache directory named after the URI's last segment that no file or other entry has. */
    public synchronized String generateFilePath(String key)
    {
        // Worked case: a last segment "my song.mp3" becomes "my_song.mp3", with base "my_song" and
        // extension ".mp3". A name whose only dot is its first character keeps it all as base,
        // with no extension.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.isEmpty())
        {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(getCacheDirectory(), name).getAbsolutePath();
        // Tries "my_song-1.mp3", "my_song-2.mp3" and so on until neither a file nor another key's
        // entry uses the path.
        for (int i = 1; isTaken(path, key); i++)
        {
            path = new File(getCacheDirectory(), base + "-" + i + extension).getAbsolutePath();
        }
        return path;
    }

    private boolean isTaken(String path, String key)
    {
        if (new File(path).exists())
        {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            // The key's own entry is skipped, so regenerating for the same key can return its
            // current path when no file exists there.
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().filePath))
            {
                return true;
            }
        }
        return false;
    }

    public String getCacheDirectory()
    {
        // Not synchronized because it reads no map state; the path depends only on external
        // storage.
        return new File(Environment.getExternalStorageDirectory(),
                        "Android/data/com.mivorio.dev842139.app1074727/cache/audio").getAbsolutePath();
    }

    /** Where FileDownloader writes the file until it is complete. */
    public synchronized String getPartialPath(String key)
    {
        final String path = getFilePath(key);
        // A known key with no path gives null; an unknown key is taken as a path and gets the
        // suffix too, so "/x/a.mp3" becomes "/x/a.mp3.part".
        return path != null ? path + PARTIAL_SUFFIX : null;
    }

    /** Writes the entries, least recently used first: their count, then each one's key, state, flag, path, progress. */
    synchronized void writeTo(DataOutputStream out) throws IOException
    {
        // Iterating does not reorder entries, so readFrom re-inserts them least recent first and
        // rebuilds the same recency order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.pinned);
            // A null path is stored as an empty string, which readFrom turns back into null.
            out.writeUTF(item.filePath != null ? item.filePath : "");
            out.writeInt(item.progress);
        }
    }

    /** Reads back what writeTo wrote. */
    synchronized void readFrom(DataInputStream in) throws IOException
    {
        // A count of zero or less reads nothing. Through item(), a repeated key reuses one entry
        // and its later values win. Entries beyond maxSize evict earlier ones, and nothing is
        // reported to statusListener. A truncated stream throws EOFException after the entries
        // read so far are already in the map.
        for (int count = in.readInt(); count > 0; count--)
        {
            final CacheItem item = item(in.readUTF());
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            final String path = in.readUTF();
            item.filePath = path.isEmpty() ? null : path;
            item.progress = in.readInt();
        }
    }
}
