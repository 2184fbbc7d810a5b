/*
 * Caches value beans under two keys, the pair of type code and ID and the pair of type code and
 * typed lexical value, each in its own LRU map of the same capacity. putInCache writes one entry
 * to each map, while each cachedFor overload reads only one map. Because the maps evict
 * independently, a bean may still be found by value after its ID entry has been evicted, or the
 * other way round.
 */
package com.galvofen.wsf.triples.values;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;

import java.io.Serializable;

import org.apache.commons.collections.map.LRUMap;

/**
 * Bounded LRU cache of value beans, keyed both by ID and by typed lexical
 * value.
 */
class ValueCache {
    /**
     * Every method that touches the maps is synchronized because LRUMap is not thread-safe and
     * even its get reorders entries.
     */
    private final LRUMap _idToBean;
    private final LRUMap _valueToBean;
    
    ValueCache(int items) {
        _idToBean = new LRUMap(items);
        _valueToBean = new LRUMap(items);
    }
    
    /**
     * Only this cache is locked; entries beyond capacity push out this cache's least recently used
     * ones.
     */
    synchronized void merge(ValueCache incoming) {
        _idToBean.putAll(incoming._idToBean);
        _valueToBean.putAll(incoming._valueToBean);
    }
    
    synchronized void putInCache(TypedLexicalValue tlv, ValueTypeProfile profile, ObjectBean value) {
        _valueToBean.put(CacheableValue.create(profile.getTypeCode(), tlv), value);
        // The bean must already carry its ID, since a null ID fails the assertion in
        // CacheableId.create when assertions are enabled.
        _idToBean.put(CacheableId.create(profile.getTypeCode(), value.getId()), value);
    }
    
    synchronized ObjectBean cachedFor(TypedLexicalValue tlv, ValueTypeProfile profile) {
        return (ObjectBean)_valueToBean.get(CacheableValue.create(profile.getTypeCode(), tlv));
    }
    
    /**
     * A miss returns null.
     */
    synchronized ObjectBean cachedFor(Number id, ValueTypeProfile profile) {
        return (ObjectBean)_idToBean.get(CacheableId.create(profile.getTypeCode(), id));
    }
    
    private static final class CacheableId implements Serializable {
        private final Integer _typeCode;
        private final Number _id;
    
        static CacheableId create(Integer typeCode, Number id) {
            assert typeCode != null && id != null;
            return new CacheableId(typeCode, id);
        }
        private CacheableId(Integer typeCode, Number id) {
            _typeCode = typeCode;
            _id = id;
        }
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof CacheableId)) {
                return false;
            }
            CacheableId other = (CacheableId)obj;
            // Number.equals also compares the boxed type, so an Integer 5 and a Long 5 make
            // different keys.
            return _typeCode.equals(other._typeCode) && _id.equals(other._id);
        }
        @Override
        public int hashCode() {
            // XOR of the two parts keeps equal keys on equal hashes.
            return _typeCode.hashCode() ^ _id.hashCode();
        }
    }
    
    private static final class CacheableValue implements Serializable {
        private final Integer _typeCode;
        private final TypedLexicalValue _tlv;
    
        static CacheableValue create(Integer typeCode, TypedLexicalValue tlv) {
            assert typeCode != null && tlv != null;
            return new CacheableValue(typeCode, tlv);
        }
        private CacheableValue(Integer typeCode, TypedLexicalValue tlv) {
            _typeCode = typeCode;
            _tlv = tlv;
        }
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof CacheableValue)) {
                return false;
            }
            CacheableValue other = (CacheableValue)obj;
            return _typeCode.equals(other._typeCode) && _tlv.equals(other._tlv);
        }
        @Override
        public int hashCode() {
            return _typeCode.hashCode() ^ _tlv.hashCode();
        }
    }


    /**
     * @return a printable representation of this cache.
     */
    @Override
    public String toString() {
        return "ValueCache(" + _idToBean.size() + ", " + _valueToBean.size() + ")";
    }
}
