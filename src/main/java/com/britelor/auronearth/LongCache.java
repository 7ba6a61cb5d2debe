/*
 * Size-bounded least-recently-used map from long keys to values. Both get and put move a key to
 * the end of the order, and put drops the oldest entry once the count passes limit. It has no
 * locking of its own.
 */
package com.britelor.auronearth;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

final class LongCache<V> {
    private final int limit;
    private final Long2ObjectLinkedOpenHashMap<V> values;

    LongCache(int limit) {
        this.limit = limit;
        values = new Long2ObjectLinkedOpenHashMap<>(Math.min(256, limit));
    }
    V get(long key) { return values.getAndMoveToLast(key); }
    void put(long key, V value) {
        values.putAndMoveToLast(key, value);
        if (values.size() > limit) values.removeFirst();
    }
    void clear() { values.clear(); }
    int size() { return values.size(); }
}
