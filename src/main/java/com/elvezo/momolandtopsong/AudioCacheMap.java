/*
 * Keeps each uri's pinned flag, file path, status and progress in memory, saves and restores them
 * through one stream layout, and merges a second map into this one. Reads never add items: an
 * unknown uri yields CacheItem.empty(). setStatus also forwards the change to the status listener
 * when one is set. mergeFrom starts background deletion of the other map's duplicate downloads and
 * passes each outcome to the delete listener.
 */
package com.elvezo.momolandtopsong;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by uri. Setters create an item that is missing. A concurrent map, since the
 * screen's sync task reads and sets items off the main thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    /**
     * Written first by write and checked first by read; a stream that starts with any other value
     * fails to load with an IOException.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * When set, it hears every change made through setStatus; maps built by read() start without
     * one.
     */
    AudioCacheController.StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * Keys must not be null, because the concurrent map throws NullPointerException for a null
     * key. hasItem and getItem check for null before looking up, while the setters pass the uri
     * straight through.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public CacheItem getItem(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        // A missing uri gets CacheItem.empty() rather than null, so getStatus, isCached and
        // getFilePath can read its fields directly.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public String getFilePath(String uri) {
        String path = getItem(uri).filePath;
        // A null path comes back as "", so callers test length() rather than null.
        return path != null ? path : "";
    }

    /**
     * Returns the stored item, adding a new CacheItem first when there is none, so every setter
     * changes the item the map keeps.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        // The item is updated before the listener is told, so a listener that reads the map back
        // sees the new status.
        obtain(uri).status = status;
        if (statusListener != null) {
            statusListener.setStatus(uri, status);
        }
    }

    /** A pinned item counts as cached. */
    public void setPinned(String uri, boolean pinned) {
        obtain(uri).cached = pinned;
    }

    public void setFilePath(String uri, String path) {
        obtain(uri).filePath = path;
    }

    public void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /** The folder for downloads on external storage, named for the app. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "momolandtopsong").getAbsolutePath();
    }

    /** A file in the download folder named from the uri; the hash keeps two uris apart. */
    public String generateFilePath(String uri) {
        String name = uri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Adds the other map's items that this one lacks. Where both cache a uri in different files,
     * this map's file is kept and the other one deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String uri = entry.getKey();
            final CacheItem theirs = entry.getValue();
            // Only an absent uri takes the other map's item object itself; a uri present in both
            // keeps this map's state.
            CacheItem mine = items.get(uri);
            if (mine == null) {
                items.put(uri, theirs);
            } else if (mine.cached && theirs.cached && theirs.filePath != null && theirs.filePath.length() > 0
                    && !theirs.filePath.equals(mine.filePath)) {
                // This branch runs only when both items are cached and the other names a
                // different, non-empty file. A FileDeleteTask is started on that path, and its
                // result goes to the delete listener, with the uri and path, when one is set.
                final String path = theirs.filePath;
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(uri, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Layout: the format version, the item count, then for each item its uri, cached flag, file
     * path ("" for none), status name and progress, in the order read() expects.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.filePath != null ? item.filePath : "");
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Rebuilds a map field by field in write's order; a path saved as "" comes back as "", not
     * null.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache format");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            item.cached = in.readBoolean();
            item.filePath = in.readUTF();
            try {
                // A status name that matches no CacheItem.Status constant fails the whole read as
                // an IOException, which AudioCacheLoader reports as ERROR.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }
}
