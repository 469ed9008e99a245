package com.ixlerel.dev11395.app108560;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's bookkeeping: for each episode URI whether a downloaded copy is kept, its
 * status, playback position, file path and temporary download path. Thread-safe: the services'
 * worker threads and the main thread use it at once. Saved to and loaded from a private file.
 */
public final class AudioCacheMap {

    /** Told when the map deleted the downloaded file of an entry it dropped. */
    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** A shared map that stands for "no cache"; AudioCacheService never writes into it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final int FILE_VERSION = 1;

    /** Told of every status set, on the thread that set it. */
    public volatile CacheStatusListener statusListener;
    /** Told when dropping the oldest entry of a full map deleted its file. */
    public volatile CacheDeleteListener deleteListener;

    private final int maxEntries;
    /** In insertion order, so that a full map drops its oldest entry first. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    /** An unbounded map with no listeners, e.g. to edit a cache file. */
    public AudioCacheMap() {
        this(Integer.MAX_VALUE, null);
    }

    /**
     * A map of at most maxEntries entries: adding one more drops the oldest entry, deletes its
     * downloaded file and tells deleteListener.
     */
    public AudioCacheMap(int maxEntries, CacheDeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    /** Takes over every entry of other; other's entries replace entries of the same URI. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the entry (an empty one for an unknown key) whose fileName is the name of the
     * entry's file inside the cache directory.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            return CacheItem.empty();
        }
        CacheItem copy = item.copy();
        copy.fileName = new File(getFilePath(key)).getName();
        return copy;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.stored;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).stored = downloaded;
    }

    /** AudioCacheUpdater's name for setDownloaded. */
    public void setAvailable(String key, boolean available) {
        setDownloaded(key, available);
    }

    /**
     * Where the downloaded copy of key is kept: the path set for it, otherwise a path in the
     * cache directory made from key alone, so that the same key always gets the same path. A key
     * that is a bare file name (as CacheItem.fileName) stands for that file in the cache
     * directory.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.path.length() > 0) {
            return item.path;
        }
        String name = key;
        if (key.indexOf('/') >= 0) {
            // The hash keeps two URLs that end in the same file name apart.
            name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        }
        return new File(getCacheDirectory(), name).getPath();
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path != null ? path : "";
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.tempPath : "";
    }

    public synchronized void setTempPath(String key, String tempPath) {
        obtain(key).tempPath = tempPath != null ? tempPath : "";
    }

    /** The path a download of key is written to until it is complete (see FileHttpClient). */
    public String createTempPath(String key) {
        return FileHttpClient.getTempFile(new File(getFilePath(key))).getPath();
    }

    /** The app's audio folder on external storage. */
    public String getCacheDirectory() {
        File root = new File(Environment.getExternalStorageDirectory(), "Android/data");
        return new File(new File(root, AudioCacheMap.class.getPackage().getName()), "files/audio").getPath();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Sets the status of key and tells statusListener. */
    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            obtain(key).state = status;
        }
        notifyStatus(key, status);
    }

    /** Sets the playback position and status of key together and tells statusListener. */
    public void setStatus(String key, int position, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.position = position;
            item.state = status;
        }
        notifyStatus(key, status);
    }

    /** AudioCacheUpdater's name for setStatus. */
    public void setState(String key, CacheItem.CacheState status) {
        setStatus(key, status);
    }

    public synchronized int getPosition(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.position : -1;
    }

    public synchronized void setPosition(String key, int position) {
        obtain(key).position = position;
    }

    /**
     * Adds the entries saved in the private file name to this map. Stops early, leaving the map
     * partly filled, when handle is cancelled. A missing file throws FileNotFoundException.
     */
    public void readFromFile(Context context, String name, CancelHandle handle) throws IOException {
        try (InputStream in = context.openFileInput(name)) {
            DataInputStream data = new DataInputStream(in);
            if (data.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version in " + name);
            }
            for (int count = data.readInt(); count > 0 && !handle.isCancelled(); count--) {
                String key = data.readUTF();
                CacheItem item = new CacheItem();
                item.stored = data.readBoolean();
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
                item.position = data.readInt();
                item.path = data.readUTF();
                item.tempPath = data.readUTF();
                put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown cache state in " + name, e);
        }
    }

    /**
     * Writes every entry to the private file name. When handle is cancelled before all entries
     * are written, the file is left as it was.
     */
    public void writeToFile(Context context, String name, CancelHandle handle) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        synchronized (this) {
            data.writeInt(FILE_VERSION);
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (handle.isCancelled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                data.writeUTF(entry.getKey());
                data.writeBoolean(item.stored);
                data.writeUTF(item.state.name());
                data.writeInt(item.position);
                data.writeUTF(item.path);
                data.writeUTF(item.tempPath);
            }
        }
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            bytes.writeTo(out);
        }
    }

    private void notifyStatus(String key, CacheItem.CacheState status) {
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    private synchronized void put(String key, CacheItem item) {
        items.put(key, item);
        dropOldest();
    }

    /** The entry of key, made when missing; callers hold the lock. */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            dropOldest();
        }
        return item;
    }

    /**
     * Drops the oldest entries past maxEntries and deletes their downloaded files; callers hold
     * the lock.
     */
    private void dropOldest() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxEntries) {
            Map.Entry<String, CacheItem> oldest = it.next();
            String key = oldest.getKey();
            String path = getFilePath(key);
            boolean stored = oldest.getValue().stored;
            it.remove();
            if (stored) {
                File file = new File(path);
                boolean success = file.delete() || !file.exists();
                CacheDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, path, success);
                }
            }
        }
    }
}
