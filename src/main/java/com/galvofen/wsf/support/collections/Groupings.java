/*
 * Groups a collection into lists keyed by a transformer's result, keeping the order in which keys
 * are first seen and the input order inside each group.
 */
package com.galvofen.wsf.support.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.Transformer;

/**
 * Groups collections.
 */
public final class Groupings {

    private Groupings() {
    }

    /** @return the values grouped by the key the transformer gives each, in first-seen order */
    public static <K, V> Map<K, List<V>> groupByKey(Collection<V> values, Transformer toKey) {
        Map<K, List<V>> groups = new LinkedHashMap<K, List<V>>();
        for (V value : values) {
            // Keys that are equal by equals and hashCode share one list: for values a1, b1, a2
            // keyed by their first letter, the result is a=[a1, a2], b=[b1]. An empty input gives
            // an empty map.
            K key = (K) toKey.transform(value);
            List<V> group = groups.get(key);
            if (null == group) {
                group = new ArrayList<V>();
                groups.put(key, group);
            }
            group.add(value);
        }
        return groups;
    }
}
