package com.galvofen.wsf.modelstore.impl;

import com.galvofen.framework.model.ModelQuery;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.wsf.modelstore.DocumentAccess;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.modelstore.InterfaceFamily;
import com.galvofen.wsf.modelstore.ModelAccess;
import com.galvofen.wsf.modelstore.SessionMode;
import com.galvofen.wsf.modelstore.assertions.ModelConditionTransformSystem;
import com.ibm.tyto.journal.ModelAccessInternal;
import com.ibm.ws.fabric.modelstore.session.impl.InstanceAccessImpl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The model access of one triple store. It keeps the metadata of each version it was asked for.
 */
public class ModelAccessImpl extends ModelTripleAdapter implements ModelAccess, DocumentAccess, ModelAccessInternal {

    private final Map<Long, MetadataRegistry> _metadata = new ConcurrentHashMap<Long, MetadataRegistry>();

    public ModelAccessImpl(TripleStore store) {
        setTripleStore(store);
        setModelConditions(new ModelConditionTransformSystem());
    }

    @Override
    public MetadataRegistry getMetadataRegistry(long version) {
        Long concrete = Long.valueOf(concreteVersion(version));
        MetadataRegistry registry = _metadata.get(concrete);
        if (null == registry) {
            registry = new StoreMetadataRegistry(getTripleStore(), concrete.longValue());
            _metadata.put(concrete, registry);
        }
        return registry;
    }

    /** Drops the metadata of the version and of those after it, whose history a revert rewrote. */
    @Override
    protected void flushMetadataRegistry(long version) {
        _metadata.keySet().removeIf(v -> v.longValue() >= version);
    }

    /** @return the feature of that type: this access when it is one, else the store's */
    public <T> T getFeature(Class<T> type) {
        return type.isInstance(this) ? type.cast(this) : getTripleStore().getFeature(type);
    }

    public InstanceAccess createSession(long version, SessionMode mode, InterfaceFamily family) {
        return InstanceAccessImpl.createSession(this, concreteVersion(version), mode, family);
    }

    public ModelAccess asModelAccess() {
        return this;
    }

    public long applyChangesInternal(ModelChanges changes) {
        return applyChanges(changes);
    }

    /**
     * @param description what the query is for, named when it fails
     * @param rdqlQuery its RDQL text, with parameters ?_0, ?_1, ...
     */
    public ModelQuery explicitQuery(String description, String rdqlQuery) {
        return new ModelQuery(description, rdqlQuery);
    }

    /** Runs the query at the current version; gives the first column's values of that type. */
    public List find(Class type, ModelQuery query) {
        return find(type, query.getName(), query.toSpecification());
    }
}
