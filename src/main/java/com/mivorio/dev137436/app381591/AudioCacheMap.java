/*
 * Keeps one CacheItem per key in an insertion-ordered map, guarded by this object's lock. A write
 * creates the entry on first use, while a read of an absent key gets CacheItem.empty() and adds
 * nothing. Only setPriority notifies the single registered ChangeListener, and only when the
 * priority actually changes. Both serialisations use the same field order: key, priority name,
 * downloaded, path, position. write/read store files and writeToParcel/CREATOR carry intents, so
 * each pair must change together.
 */
package com.mivorio.dev137436.app381591;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache map: per key (an audio URI) a CacheItem. It travels to AudioCacheSaver and back from
 * AudioCacheLoader as a Parcelable, and is stored in a file with write and read.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /** A shared map; AudioCacheService replaces it with its own. */
    public static final AudioCacheMap INSTANCE = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so write and writeToParcel emit entries in the order
     * they were first created, and reading them back rebuilds that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Holds only one listener; registering again replaces the earlier one.
     */
    private ChangeListener listener;

    public AudioCacheMap() {
    }

    /**
     * Every setter goes through here, so a setter call always adds its key. In read and in the
     * parcel creator, a repeated key reuses the same entry, so the later values win.
     */
    private synchronized CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is returned without being stored, so asking about an unknown key never
        // makes hasItem true.
        return item != null ? item : CacheItem.empty();
    }

    /** The cache folder, on external storage. */
    @Override
    public String getCacheFolder() {
        // Built from the external storage root, so no Context is needed; getDownloadPath places
        // its files inside this folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev137436.app381591/cache/audio").getPath();
    }

    @Override
    public synchronized void registerListener(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setInt(String key, int value) {
        itemFor(key).position = value;
    }

    @Override
    public void setIntWithPriority(String key, int value, CacheItem.Priority priority) {
        setInt(key, value);
        setPriority(key, priority);
    }

    @Override
    public void setPriority(String key, CacheItem.Priority priority) {
        // The listener is chosen inside the lock but called after the lock is released, so
        // onChange never runs while this map is locked. Setting the priority an entry already has
        // notifies nobody.
        ChangeListener changed = null;
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.priority != priority) {
                item.priority = priority;
                changed = listener;
            }
        }
        if (changed != null) {
            changed.onChange(key, priority);
        }
    }

    @Override
    public void setString(String key, String value) {
        // A null path is stored as "" because write uses writeUTF, which throws
        // NullPointerException on null.
        itemFor(key).path = value != null ? value : "";
    }

    @Override
    public void setBoolean(String key, boolean value) {
        itemFor(key).downloaded = value;
    }

    @Override
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        // An unknown key reads the empty item's values.
        return getItem(key).downloaded;
    }

    @Override
    public int getInt(String key) {
        return getItem(key).position;
    }

    @Override
    public CacheItem.Priority getPriority(String key) {
        return getItem(key).priority;
    }

    @Override
    public String getString(String key) {
        return getItem(key).path;
    }

    /** The file a download of key goes to: in the cache folder, named from the key. */
    @Override
    public String getDownloadPath(String key) {
        // The hex hash prefix keeps names apart when different URLs guess the same file name. For
        // example, two URLs ending in /ep1.mp3 both give "ep1.mp3" but get different prefixes.
        String name = Integer.toHexString(key.hashCode()) + "-" + URLUtil.guessFileName(key, null, null);
        return new File(getCacheFolder(), name).getPath();
    }

    /** The name of the key's cached file. */
    @Override
    public String getFileName(String key) {
        // Keys without a stored path have "" as their path, so their name is "".
        return new File(getString(key)).getName();
    }

    /** Writes the entries to a cache file. */
    public synchronized void write(DataOutputStream out) throws IOException {
        // The count comes first so read knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.priority.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.path);
            out.writeInt(item.position);
        }
    }

    /** Reads a map written by write. */
    public static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A truncated file makes one of the reads below throw EOFException, which is an
        // IOException, partway through the loop.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = map.itemFor(in.readUTF());
            // valueOf throws IllegalArgumentException for a name that is not a Priority constant;
            // AudioCacheLoader catches it.
            item.priority = CacheItem.Priority.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.path = in.readUTF();
            item.position = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.priority.name());
            // Written as 1 or 0, and createFromParcel reads any nonzero value as true.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.position);
        }
    }

    /**
     * Reads in exactly writeToParcel's order. The listener is not part of the parcel, so a
     * received map has none until registerListener is called.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.itemFor(source.readString());
                item.priority = CacheItem.Priority.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                item.path = source.readString();
                item.position = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
