package com.galvofen.framework.support.trackingmap;

/**
 * A map whose keys hold one value or several.
 */
public interface MultiValueMap<K, V> {

    /** @return the value of the key, or one of its values; null when it has none */
    Object getAny(Object key);
}
