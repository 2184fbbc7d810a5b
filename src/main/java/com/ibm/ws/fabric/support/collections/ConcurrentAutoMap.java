package com.ibm.ws.fabric.support.collections;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent map that creates the value of a missing key on get() and keeps it.
 */
public abstract class ConcurrentAutoMap<K, V> extends ConcurrentHashMap<K, V> {

    /** @return the value for a key that has none yet */
    public abstract V create(K key);

    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        V value = super.get(key);
        if (null == value) {
            value = create((K) key);
            V earlier = putIfAbsent((K) key, value);
            if (null != earlier) {
                value = earlier;
            }
        }
        return value;
    }
}
