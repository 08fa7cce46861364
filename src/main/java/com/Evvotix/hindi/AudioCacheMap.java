package com.Evvotix.hindi;

import android.net.Uri;

import com.Evvotix.hindi.CacheItem.Status;
import com.Evvotix.hindi.FileDeleteTask.DeleteListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by key (the URI a file is downloaded from), at most capacity of them: past it the
 * eldest is dropped and its saved file deleted. Used from the service's main thread and from the
 * loader, saver and updater threads, hence synchronized.
 */
public class AudioCacheMap {

    interface CacheMapListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile CacheMapListener listener;
    volatile StatusListener statusListener;

    private final Map<String, CacheItem> items;

    /**
     * capacity bounds the number of items. EMPTY has capacity 0, so a key put into it is dropped
     * at once.
     */
    AudioCacheMap(final int capacity, CacheMapListener listener) {
        this.listener = listener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each put. The map keeps insertion order, so the
                // eldest is the key added first, not the one used least. For example, with
                // capacity 2 and keys a, b, c, key a is dropped.
                if (size() <= capacity) {
                    return false;
                }
                // The entry leaves the map at once, while its file is deleted in the background.
                deleteSavedFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteSavedFile(final String key, CacheItem item) {
        final String path = item.path;
        // Only items marked saved have their file deleted. A file that is already gone is skipped,
        // and the listener is not called.
        if (item.flag && new File(path).exists()) {
            new FileDeleteTask(new DeleteListener() {
                @Override
                public void onDeleteResult(boolean result) {
                    // The volatile field is read once into a local, so it cannot become null
                    // between the check and the call.
                    CacheMapListener cacheMapListener = listener;
                    if (null != cacheMapListener) {
                        cacheMapListener.onDeleteResult(key, path, result);
                    }
                }
            }).execute(path);
        }
    }

    /** The item of the key, made when the key is new. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (null == item) {
            item = new CacheItem();
            // The path is fixed when the item is made. For a new key, getPath works it out from
            // the directory.
            item.path = getPath(key);
            items.put(key, item);
        }
        return item;
    }

    /** Puts the other map's items into this one, replacing those of the same key. */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock, and this map is locked only afterwards. The
        // two locks are never held together, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // The CacheItem objects are shared, not copied, so a later change to an item shows in
            // both maps. Going past the capacity drops the eldest items and deletes their files.
            items.putAll(otherItems);
        }
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The two steps are not atomic. Another thread can see the new progress with the old status.
     */
    void setProgress(String key, int progress, Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    void setStatus(String key, Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener is called outside the lock, so its code does not hold up other threads
        // using this map.
        StatusListener listener = statusListener;
        if (null != listener) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    synchronized void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    synchronized boolean isLoaded(String key) {
        // True for any known key, including one that is neither downloaded nor saved.
        return items.containsKey(key);
    }

    synchronized boolean isSaved(String key) {
        CacheItem item = items.get(key);
        return null != item && item.flag;
    }

    /** @return The item of the key, or null if there is none. */
    synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // For an unknown key the path is worked out, but no item is made.
        return null != item ? item.path : new File(getDirectory(), getFilename(key)).getPath();
    }

    /** @return The last path segment of the key's URI. */
    String getFilename(String key) {
        String filename = Uri.parse(key).getLastPathSegment();
        return null != filename ? filename : "";
    }

    String getTempPath(String key) {
        return toTempPath(getPath(key));
    }

    /** Where the file of the given path is written while it downloads. */
    static String toTempPath(String path) {
        // For example, .../audio/a.mp3 becomes .../audio/a.mp3.part.
        return path + ".part";
    }

    /** An app-private folder, which needs no storage permission. */
    String getDirectory() {
        // Needs HindiApplication.onCreate to have run, because getContext is null before that.
        return new File(HindiApplication.getContext().getFilesDir(), "audio").getPath();
    }

    /**
     * The format is the item count, then for each item its key, status name, progress, flag, path
     * and temp path. readFrom must read them in the same order. The stream is flushed but not
     * closed, so the caller owns it.
     */
    synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // The status is stored by name, so renaming a Status constant makes files written
            // earlier unreadable.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.flag);
            out.writeUTF(item.path);
            out.writeUTF(item.tempPath);
        }
        out.flush();
    }

    synchronized void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        // A count of zero or less reads no items.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.status = Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status name is turned into an IOException, so callers handle it like
                // any unreadable file.
                throw new IOException(e);
            }
            item.progress = in.readInt();
            item.flag = in.readBoolean();
            item.path = in.readUTF();
            item.tempPath = in.readUTF();
            // Items are added to those the map already holds, and an item with the same key is
            // replaced.
            items.put(key, item);
        }
    }
}
