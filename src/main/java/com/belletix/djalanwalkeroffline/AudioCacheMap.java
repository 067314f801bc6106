/*
 * Mutators decide, while holding the lock, what to report or delete, and act on it after releasing
 * the lock. mergeFrom and save work on copies made by snapshot, so the two maps' locks are never
 * held together and no lock is held during file I/O. Paths handed out are always rebuilt from
 * directory() plus the item's stored name. load builds a map with no listeners from the format
 * save writes.
 */
package com.belletix.djalanwalkeroffline;

import android.content.Context;
import android.net.Uri;

import com.belletix.djalanwalkeroffline.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: audio URI (key) to CacheItem. All files live in one cache directory and the
 * items hold only their file names. The screens' background tasks use the map the service holds,
 * so access is synchronized; listeners are called outside the lock. statusListener hears of every
 * change of an item's state, pin or position, mapListener of every file the map deletes.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleted(String key, String path, boolean isDeleted);
    }

    /**
     * Stands for "no map"; never written to.
     */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    /**
     * First int of an index file.
     */
    private static final int MAGIC = 0x41434d31;

    /**
     * May be null; deleteFile then deletes without telling anyone.
     */
    MapListener mapListener;
    /**
     * Not set by the constructor; while it is null, changes go unreported.
     */
    AudioCacheApi.StatusListener statusListener;
    /**
     * Insertion order is kept, so save writes items in the order they were first added and load
     * restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * The cache directory: audio_cache in the app's external files, or in its internal files while
     * no external storage is mounted.
     */
    static File directory() {
        Context context = ConnectivityChecker.getApplicationContext();
        // A null external directory selects internal storage. The audio_cache folder itself is
        // never created here.
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), "audio_cache");
    }

    public String getDirectory() {
        return directory().getPath();
    }

    public synchronized boolean isStored(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * True when the key's downloaded file is kept (pinned) under a chosen name.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // A downloaded but unpinned item, or a pinned one with no file name yet, does not count as
        // cached.
        return item != null && item.pinned && item.fileName.length() > 0;
    }

    /**
     * Full path of the key's file, or "" when none was chosen.
     */
    public synchronized String getCachedPath(String key) {
        CacheItem item = items.get(key);
        // Rebuilt from directory() on every call, so the path follows a switch between external
        // and internal storage.
        return item != null && item.fileName.length() > 0 ? new File(directory(), item.fileName).getPath() : "";
    }

    /**
     * A path in the cache directory where no file exists yet: a hash of the key and the last
     * segment of its URI, with a counter added while the name is taken.
     */
    public String createPath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, e.g. "My Song (1).mp3" gives "My_Song__1_.mp3".
        String name = segment == null ? "" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
        // The last 64 characters are kept, so the extension survives.
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        // Keeps apart keys whose last segments match; the int is printed as unsigned hex, e.g. -1
        // gives "ffffffff".
        String prefix = Integer.toHexString(key.hashCode());
        File dir = directory();
        File file = new File(dir, prefix + "_" + name);
        // Tries prefix_name, then prefix-1_name, prefix-2_name and so on. Nothing is created, so
        // the path is free only until someone writes it.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, prefix + "-" + i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Records the key's file. A different file recorded before is deleted.
     */
    public void setPath(String key, String path) {
        // Only the last name of path is kept; later lookups put it under directory(), whatever
        // folder path named.
        String name = new File(path).getName();
        String oldPath = null;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            // An empty old name means there is nothing to delete, and an equal name means the same
            // file is kept.
            if (item.fileName.length() > 0 && !item.fileName.equals(name)) {
                oldPath = new File(directory(), item.fileName).getPath();
            }
            item.fileName = name;
        }
        // A path change is not reported to statusListener; only the deletion of the replaced file
        // may reach mapListener.
        if (oldPath != null) {
            deleteFile(key, oldPath);
        }
    }

    /**
     * A copy of the key's item, or an empty one.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key is not added to the map; only the setters create items.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        // Unknown keys read as NONE without being added.
        return item != null ? item.state : CacheState.NONE;
    }

    public void setState(String key, CacheState state) {
        boolean changed;
        synchronized (this) {
            // A new key always counts as a change, so a key's first state is reported even if it
            // equals the default, e.g. setState(k, DOWNLOADED) twice reports once.
            changed = !items.containsKey(key);
            CacheItem item = getOrCreate(key);
            changed |= item.state != state;
            item.state = state;
        }
        if (changed) {
            statusChanged(key, state);
        }
    }

    public void setPinned(String key, boolean pinned) {
        // Holds the state to report, or null when nothing changed; the listener gets the state,
        // not the pin.
        CacheState changed = null;
        synchronized (this) {
            boolean isNew = !items.containsKey(key);
            CacheItem item = getOrCreate(key);
            if (isNew || item.pinned != pinned) {
                item.pinned = pinned;
                changed = item.state;
            }
        }
        if (changed != null) {
            statusChanged(key, changed);
        }
    }

    public void setProgress(String key, int progress) {
        // Reports only for a new key or a different value, e.g. 40 then 40 reports once.
        CacheState changed = null;
        synchronized (this) {
            boolean isNew = !items.containsKey(key);
            CacheItem item = getOrCreate(key);
            if (isNew || item.progress != progress) {
                item.progress = progress;
                changed = item.state;
            }
        }
        if (changed != null) {
            statusChanged(key, changed);
        }
    }

    /**
     * Copies other's items into this map. For a key in both, other's state and position win, and
     * so do its file and pin when it has a file; this map's different file is then deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        // A null map or the map itself leaves everything unchanged.
        if (other == null || other == this) {
            return;
        }
        // other's lock is taken and released here, before this map's lock is taken.
        Map<String, CacheItem> incoming = other.snapshot();
        List<String[]> replaced = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                if (mine == null) {
                    // New keys take the copied item as it is and go at the end of the order.
                    items.put(entry.getKey(), theirs);
                    continue;
                }
                // State and position are taken even when other has no file for the key.
                mine.state = theirs.state;
                mine.progress = theirs.progress;
                // An incoming item without a file name keeps this map's file and pin, e.g. theirs
                // with "" and pinned true leaves mine unpinned.
                if (theirs.fileName.length() > 0) {
                    if (mine.fileName.length() > 0 && !mine.fileName.equals(theirs.fileName)) {
                        replaced.add(new String[]{entry.getKey(), new File(directory(), mine.fileName).getPath()});
                    }
                    mine.fileName = theirs.fileName;
                    mine.pinned = theirs.pinned;
                }
            }
        }
        // Replaced files are deleted after the lock is released. Merged items are never reported
        // to statusListener.
        for (String[] old : replaced) {
            deleteFile(old[0], old[1]);
        }
    }

    /**
     * Writes the map to file, through a temporary file in the same folder. Format: MAGIC, the item
     * count, then per item key, state name, pinned, file name and position.
     */
    public void save(File file) throws IOException {
        Map<String, CacheItem> snapshot = snapshot();
        // The temporary file sits beside file, so the rename stays within one folder.
        // createTempFile needs a prefix of at least three characters, so file's name must be at
        // least that long.
        File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeInt(MAGIC);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                // writeUTF stores a two-byte length, so a string over 65535 encoded bytes fails
                // with UTFDataFormatException.
                out.writeUTF(entry.getKey());
                // States are stored by enum name; a renamed CacheState constant makes older files
                // fail to load.
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        // The old index is replaced only after the new one is fully written and closed.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Cannot replace " + file);
        }
    }

    /**
     * Reads a file written by save into a new map without listeners.
     */
    public static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("Not an audio cache index: " + file);
            }
            // A count of zero or less gives an empty map; a file shorter than its count fails with
            // EOFException.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                try {
                    // An unknown state name becomes an IOException, so callers treat it like any
                    // other unreadable file.
                    item.state = CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad state in " + file, e);
                }
                item.pinned = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                // A repeated key keeps the last item read.
                map.items.put(key, item);
            }
        }
        return map;
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Callers must hold the lock; a new item starts with CacheItem's defaults and goes at the end
     * of the order.
     */
    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void statusChanged(String key, CacheState state) {
        // Read once, so the null check and the call see the same listener.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    private void deleteFile(String key, String path) {
        File file = new File(path);
        // A file that is already gone is neither deleted nor reported; a failed delete is still
        // reported, with isDeleted false.
        if (file.exists()) {
            boolean deleted = file.delete();
            MapListener listener = mapListener;
            if (listener != null) {
                listener.onFileDeleted(key, path, deleted);
            }
        }
    }
}
