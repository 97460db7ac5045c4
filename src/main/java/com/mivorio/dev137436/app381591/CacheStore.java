/*
 * Contract for a keyed cache: typed values stored per key with an optional priority, file location
 * lookups for a key, and listeners that are told of changes as a key plus a priority.
 */
package com.mivorio.dev137436.app381591;

public interface CacheStore {
    CacheItem getItem(String key);

    String getCacheFolder();

    void registerListener(ChangeListener listener);

    void setInt(String key, int value);

    void setIntWithPriority(String key, int value, CacheItem.Priority priority);

    void setPriority(String key, CacheItem.Priority priority);

    void setString(String key, String value);

    void setBoolean(String key, boolean value);

    boolean hasItem(String key);

    boolean isCached(String key);

    int  getInt(String key);

    CacheItem.Priority getPriority(String key);

    String getString(String key);

    String getDownloadPath(String key);

    String getFileName(String key);

    /**
     * Registered through registerListener and given the key and a priority.
     */
    interface ChangeListener {
        void onChange(String key, CacheItem.Priority status);
    }
}
