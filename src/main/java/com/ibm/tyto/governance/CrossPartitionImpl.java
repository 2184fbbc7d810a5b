package com.ibm.tyto.governance;

import com.galvofen.framework.triples.TripleStore;
import com.galvofen.wsf.modelstore.DocumentAccess;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Spans two partitions: the working store, where changes are made, and the runtime store, where
 * they are published. It keeps a registry of features, one object per type.
 */
public class CrossPartitionImpl {

    private final TripleStore _workingStore;
    private final TripleStore _runtimeStore;
    private final Map<Class<?>, Object> _features = new ConcurrentHashMap<Class<?>, Object>();

    CrossPartitionImpl(TripleStore workingStore, TripleStore runtimeStore) {
        _workingStore = workingStore;
        _runtimeStore = runtimeStore;
    }

    /** @return the working store's DocumentAccess feature */
    protected DocumentAccess getWorkingDocAccess() {
        return _workingStore.getFeature(DocumentAccess.class);
    }

    protected TripleStore getWorkingTripleStore() {
        return _workingStore;
    }

    protected TripleStore getRuntimeTripleStore() {
        return _runtimeStore;
    }

    public <T> void registerFeature(Class<T> type, T feature) {
        _features.put(type, feature);
    }

    /** @return the feature registered under the type, or null */
    public <T> T getFeature(Class<T> type) {
        return type.cast(_features.get(type));
    }
}
