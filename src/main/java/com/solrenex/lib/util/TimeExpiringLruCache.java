/*
 * Stores each value with the elapsedRealtime at which it was put, inside an LruCache that evicts
 * the least recently used entries beyond maxSize. Age is checked only on get, so an expired entry
 * stays until it is read, evicted or removed.
 */
package com.solrenex.lib.util;

import android.os.SystemClock;
import android.util.LruCache;
import android.util.Pair;

/**
 * LRU cache of at most maxSize entries, in which an entry expires expirationMs after it was put.
 */
public class TimeExpiringLruCache<K, V> {
    private final long expirationMs;
    private final LruCache<K, Pair<V, Long>> cache;

    public TimeExpiringLruCache(int maxSize, long expirationMs) {
        this.expirationMs = expirationMs;
        cache = new LruCache<>(maxSize);
    }

    /**
     * @return the value, or null when absent or expired; an expired entry is dropped
     */
    public V get(K key) {
        Pair<V, Long> entry = cache.get(key);
        if (entry == null) {
            return null;
        }
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes. With
        // expirationMs 60000 and a put at 10000, a get at 70000 still returns the value and a get
        // at 70001 drops it.
        if (SystemClock.elapsedRealtime() - entry.second > expirationMs) {
            cache.remove(key);
            return null;
        }
        return entry.first;
    }

    public void put(K key, V value) {
        // Putting the key again replaces the entry and resets its age.
        cache.put(key, new Pair<>(value, SystemClock.elapsedRealtime()));
    }

    public void remove(K key) {
        cache.remove(key);
    }
}
