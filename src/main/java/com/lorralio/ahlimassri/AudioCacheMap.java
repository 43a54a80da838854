/*
 * Keeps an in-memory table from track address to CacheItem, with a binary format for saving and
 * loading it. Setters create an entry on first use, while getters fall back to defaults for
 * addresses that have no entry. setStatus tells statusListener outside the lock. mergeFrom folds
 * in a second map and deletes that map's file wherever the two maps disagree. generatePath picks a
 * free file name in the download folder.
 */
package com.lorralio.ahlimassri;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a track's address to its cache entry. Every call locks the map, so helper threads may use
 * it too.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String file, String path, boolean deleted);
    }

    /**
     * Shared map standing for "no map".
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Guarded by this object's lock; entry() must only be called while that lock is held.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Volatile so a listener set on one thread is seen on others; each listener is copied into a
     * local before it is called.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * A new entry starts as READY, with an empty path, not kept and progress 0.
     */
    private CacheItem entry(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }

    public void setStatus(String from, CacheItem.State state) {
        synchronized (this) {
            entry(from).state = state;
        }
        // The listener runs after the lock is released, so its calls back into the map cannot
        // deadlock here, though it may see a later state.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(from, state);
        }
    }

    public synchronized void setPath(String from, String path) {
        entry(from).path = path;
    }

    public synchronized void setKeep(String from, boolean keep) {
        entry(from).keep = keep;
    }

    public synchronized void setProgress(String from, int progress) {
        entry(from).progress = progress;
    }

    /**
     * True for any entry, kept or not; isCached also requires the keep flag.
     */
    public synchronized boolean hasEntry(String from) {
        return items.containsKey(from);
    }

    /**
     * Cached means kept: a download sets the keep flag and a delete clears it.
     */
    public synchronized boolean isCached(String from) {
        CacheItem item = items.get(from);
        return (item != null) && item.keep;
    }

    public synchronized String getFilePath(String from) {
        CacheItem item = items.get(from);
        // An address with no entry gives "", the same as a new entry's default path.
        return (item != null) ? item.path : "";
    }

    public synchronized CacheItem getItem(String from) {
        CacheItem item = items.get(from);
        // Returns the stored object itself; for a missing address it returns a fresh blank item
        // that is not added to the map.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The folder downloads go to.
     */
    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(), "ahlimassri/audio").getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the address's last segment, numbered when a file
     * already holds that name. Example: a second "a.mp3" becomes "a-1.mp3".
     */
    public String generatePath(String from) {
        String name = Uri.parse(from).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            name = "audio";
        }
        // Requiring dot > 0 keeps a name such as ".mp3" whole as the base, so its first numbered
        // form is ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getCacheDir(), name);
        // Tries -1, -2 and so on until no file holds the name; it only tests for existence and
        // creates nothing.
        for (int i = 1; file.exists(); i++) {
            file = new File(getCacheDir(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Adds the other map's entries that this one lacks. Where both hold an address with different
     * files, the other map's file is deleted and reported to deleteListener.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock, then this map's lock is taken for each
        // entry, so the two locks are never held together.
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> e : others.entrySet()) {
            String otherPath = e.getValue().path;
            String path;
            synchronized (this) {
                if (!items.containsKey(e.getKey())) {
                    // The other map's CacheItem object is put in as it is, so both maps now share
                    // it.
                    items.put(e.getKey(), e.getValue());
                    continue;
                }
                path = items.get(e.getKey()).path;
            }
            File otherFile = new File(otherPath);
            // The other file is deleted only when its path is non-empty, differs from this map's
            // path and exists; this map's entry stays unchanged.
            if ((otherPath.length() > 0) && !otherPath.equals(path) && otherFile.exists()) {
                boolean deleted = otherFile.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(e.getKey(), otherPath, deleted);
                }
            }
        }
    }

    /**
     * Per entry: address, path and state name as UTF strings, then keep as a boolean and progress
     * as an int, after a leading count. read must follow this same order.
     */
    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.keep);
            out.writeInt(item.progress);
        }
    }

    public synchronized void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // entry() reuses existing entries, so reading into a non-empty map overwrites entries
            // with the same address and keeps all others.
            CacheItem item = entry(in.readUTF());
            item.path = in.readUTF();
            try {
                item.state = CacheItem.State.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.keep = in.readBoolean();
            item.progress = in.readInt();
        }
    }
}
