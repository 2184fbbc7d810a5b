package com.galvofen.framework.support.trackingmap;

import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * A map that holds a key's value as is until the key is made multi-valued; it then holds the
 * key's values as a Set.
 */
public class TrackingMap<K, V> extends HashMap<K, Object> implements MultiValueMap<K, V> {

    private static final long serialVersionUID = 1L;

    /** The values of a multi-valued key. */
    private static final class Values extends LinkedHashSet<Object> {
        private static final long serialVersionUID = 1L;
    }

    /** Turns the key's value, if any, into the first of a set of values. */
    public void convertToMultiValue(K key) {
        if (!(get(key) instanceof Values)) {
            Values values = new Values();
            if (containsKey(key)) {
                values.add(get(key));
            }
            super.put(key, values);
        }
    }

    /** Adds a value to a multi-valued key. */
    public void add(K key, V value) {
        convertToMultiValue(key);
        ((Values) get(key)).add(value);
    }

    public Object getAny(Object key) {
        Object value = get(key);
        if (value instanceof Values) {
            return ((Values) value).isEmpty() ? null : ((Values) value).iterator().next();
        }
        return value;
    }
}
