package com.ibm.ws.fabric.modelstore.session.impl;

import com.ibm.tyto.journal.JournalAccess;
import com.ibm.tyto.query.result.ModelQueryResult;
import com.ibm.ws.fabric.g11n.ModelStoreGlobalization;
import com.ibm.ws.fabric.modelstore.session.instances.PersistedImpl;
import com.ibm.ws.fabric.modelstore.session.instances.SimplePersistenceHost;
import com.ibm.ws.fabric.modelstore.session.instances.raw.RawObject;
import com.ibm.ws.fabric.modelstore.session.providers.CreatedAndModifiedLoader;
import com.ibm.ws.fabric.modelstore.session.providers.InstanceEventListener;
import com.ibm.ws.fabric.modelstore.session.providers.MetadataForInstanceAccess;
import com.ibm.ws.fabric.modelstore.session.providers.RawObjectSource;
import com.ibm.ws.fabric.modelstore.session.providers.StorageTypesTransform;
import com.ibm.ws.fabric.modelstore.session.providers.ThingManager;
import com.galvofen.framework.model.ModelQuery;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.model.metadata.ClassInfo;
import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.framework.triples.SubsetSpecification;
import com.galvofen.support.rdf.OwlTypeUris;
import com.galvofen.support.rdf.RdfToJavaMapper;
import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.modelstore.AbstractInstanceAccess;
import com.galvofen.wsf.modelstore.CreateThingOperation;
import com.galvofen.wsf.modelstore.GovernedCommitInfo;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.modelstore.InterfaceFamily;
import com.galvofen.wsf.modelstore.LoadThingOperation;
import com.galvofen.wsf.modelstore.ModelAccess;
import com.galvofen.wsf.modelstore.SessionMode;
import com.galvofen.wsf.modelstore.impl.ModelAccessImpl;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A session on a model access at one version. It hands out the instances it creates and loads
 * (one PersistedImpl per id), holds their edits, and on commit applies them and moves to the new
 * version. Only the generic interface family is known, so the family decides nothing.
 */
public final class InstanceAccessImpl extends AbstractInstanceAccess {

    private static final String NAMED_QUERIES = "named-queries.properties";

    /** The type of an instance loaded by an id that nothing is stored about. */
    private static final CUri UNKNOWN_TYPE = CUri.create(OwlTypeUris.OWL_NS_CURI + "Thing");

    private static final RdfToJavaMapper R2J = RdfToJavaMapper.getInstance();

    private final ModelAccessImpl _access;
    private final boolean _readOnly;
    private final PersistedImplAccess _instances;
    private volatile long _version;

    /** @return a session of the mode at the version, which is not -1 */
    public static InstanceAccess createSession(ModelAccess store, long concreteVersion, SessionMode mode,
                                               InterfaceFamily family) {
        if (SessionMode.LEGACY_SESSION == mode) {
            return LegacyCompatibleImpl.create(store, family, concreteVersion);
        }
        return new InstanceAccessImpl(store, concreteVersion, SessionMode.READ_ONLY_SESSION == mode);
    }

    static InstanceAccessImpl create(ModelAccess store, InterfaceFamily family, long concreteVersion) {
        return new InstanceAccessImpl(store, concreteVersion, false);
    }

    private InstanceAccessImpl(ModelAccess store, long version, boolean readOnly) {
        super(store);
        _access = (ModelAccessImpl) store;
        _version = version;
        _readOnly = readOnly;
        Providers providers = new Providers();
        _instances = PersistedImplAccess.create(new SimplePersistenceHost(providers, providers, providers),
            sourceAt(version), providers, providers);
    }

    private RawObjectSource sourceAt(long version) {
        return id -> RawObject.create(id, _access.loadRawProperties(version, id));
    }

    ModelAccess modelAccess() {
        return getModelAccess();
    }

    public long getSessionVersion() {
        return _version;
    }

    public MetadataRegistry getMetadataRegistry() {
        return _access.getMetadataRegistry(_version);
    }

    public CreateThingOperation createCreateOperation(final CUri id) {
        return new CreateThingOperation() {
            private CUri _type;

            public void setOntType(CUri type) {
                _type = type;
            }

            public IThing create() {
                return created(id, _type);
            }
        };
    }

    /** A deleted instance of the session is made anew; a stored one takes the type. */
    private synchronized IThing created(CUri id, CUri type) {
        PersistedImpl instance = _instances.load(id, type);
        instance.asPersistedObjectImpl().retype(type);
        return handOut(instance);
    }

    public LoadThingOperation createLoadOperation(final CUri id) {
        return () -> loaded(id);
    }

    /** An id that nothing is stored about gives an empty instance, which does not exist. */
    private synchronized IThing loaded(CUri id) {
        PersistedImpl instance = _instances.get(id);
        if (null == instance) {
            instance = _instances.load(id, UNKNOWN_TYPE);
            if (!instance.isPersisted()) {
                instance.delete();
            }
        }
        return handOut(instance);
    }

    private PersistedImpl handOut(PersistedImpl instance) {
        if (_readOnly) {
            instance.markReadOnly();
        }
        return instance;
    }

    /** The session holds every edit as it is made, so there is nothing more to do. */
    public void save(IThing thing) {
    }

    public void delete(IThing thing) {
        ((PersistedImpl) thing).delete();
    }

    public synchronized void revert(IThing thing) {
        PersistedImpl instance = (PersistedImpl) thing;
        RawObject stored = sourceAt(_version).loadById(instance.getObjectId());
        instance.asPersistedObjectImpl().setSourceAndTarget(stored, RawObject.create(stored.getId(), stored.toMap()));
    }

    public synchronized boolean hasChanges() {
        for (Object instance : _instances.getAll()) {
            if (((PersistedImpl) instance).isDirty()) {
                return true;
            }
        }
        return false;
    }

    public synchronized ModelChanges asModelChanges() {
        ModelChanges changes = new ModelChanges();
        changes.setBasisVersion(_version);
        for (Object instance : _instances.getAll()) {
            changes.addAllOperations(((PersistedImpl) instance).toLegacyOperations());
        }
        return changes;
    }

    /** On a store with a journal, the edits are checked for conflicts but go to no change set. */
    public void commit() {
        commit(null);
    }

    public GovernedCommitInfo governedCommit() {
        return governedCommit(GovernedCommitInfo.empty());
    }

    /** On a store with a journal, the edits go to a change set, whose id the info is given. */
    public GovernedCommitInfo governedCommit(GovernedCommitInfo info) {
        GovernedCommitInfo governed = (null == info) ? GovernedCommitInfo.empty() : info;
        commit(governed);
        return governed;
    }

    /** Without edits nothing is applied and the session stays at its version. */
    private synchronized void commit(GovernedCommitInfo info) {
        if (hasChanges()) {
            _version = applyEdits(info);
            _instances.refresh(sourceAt(_version));
        }
    }

    /**
     * The one step of a commit that writes: through the store's journal, if it has one.
     *
     * @param info null for a commit outside governance
     * @return the new version
     */
    private long applyEdits(GovernedCommitInfo info) {
        JournalAccess journal = _access.getTripleStore().getFeature(JournalAccess.class);
        if (null == journal) {
            return _access.applyChanges(asModelChanges());
        }
        return (null == info) ? journal.commit(this) : journal.governedCommit(this, info);
    }

    /** Reloads every instance at the session version. */
    public synchronized void rollback() {
        _instances.refresh(sourceAt(_version));
    }

    /** @return the instances the query's first column names that are of every type */
    public List find(Class[] types, ModelQuery query) {
        List found = new ArrayList();
        for (CUri id : subjects(query)) {
            IThing thing = load(id);
            boolean ofTypes = true;
            for (Class type : types) {
                ofTypes &= type.isInstance(thing);
            }
            if (ofTypes) {
                found.add(thing);
            }
        }
        return found;
    }

    /** @return the values of the predicates (every one when none is given) of the query's subjects */
    public Map<CUri, Map<CUri, Set<Object>>> findProperties(ModelQuery query, Set<CUri> predicates) {
        List<CUri> subjects = new ArrayList<CUri>(subjects(query));
        return subjects.isEmpty()
            ? Collections.<CUri, Map<CUri, Set<Object>>>emptyMap()
            : _access.loadProperties(_version, subjects, predicates);
    }

    private List<? extends CUri> subjects(ModelQuery query) {
        return _access.find(CUri.class, query.getName(), atSessionVersion(query));
    }

    private SubsetSpecification atSessionVersion(ModelQuery query) {
        SubsetSpecification spec = query.toSpecification();
        spec.setVersion(_version);
        return spec;
    }

    /** @return the rows of the query, whose asThing loads the row's first column in this session */
    public ModelQueryResult findAll(ModelQuery query) {
        return new ModelQueryResult(_access.findAll(atSessionVersion(query))) {
            public Object asThing(int row, Class type) {
                return type.cast(load(asTripleResults().listAs(1, CUri.class).get(row)));
            }
        };
    }

    public boolean isNamespaceEmpty(URI namespace) {
        return 0 == _access.getTripleStore().countStatementsInNamespace(_version, CUri.create(namespace));
    }

    public Object sessionToken() {
        return this;
    }

    public ModelQuery explicitQuery(String description, String rdqlQuery) {
        return _access.explicitQuery(description, rdqlQuery);
    }

    /** Reads the RDQL of the name from the caller's named-queries.properties on the class path. */
    public ModelQuery namedQuery(String queryName) {
        Properties queries = new Properties();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(NAMED_QUERIES)) {
            if (null != in) {
                queries.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(NAMED_QUERIES, e);
        }
        String rdql = queries.getProperty(queryName);
        if (null == rdql) {
            throw new IllegalArgumentException(ModelStoreGlobalization.getMessage(
                "modelstore.session.unknown-named-query", queryName).toString());
        }
        return explicitQuery(queryName, rdql);
    }

    @Override
    public String toString() {
        return "InstanceAccessImpl(v" + _version + (_readOnly ? ", read only)" : ")");
    }

    /**
     * What the instances need of the session, read at its current version. The session keeps no
     * index of references, so it lets the instance events pass.
     */
    private final class Providers implements ThingManager, StorageTypesTransform, InstanceEventListener,
        MetadataForInstanceAccess, CreatedAndModifiedLoader {

        public IThing forId(CUri id) {
            return load(id);
        }

        @SuppressWarnings("unchecked")
        public <T> Class<T> canonicalJavaTypeForXsdType(CUri xsdType) {
            return (Class<T>) R2J.canonicalTargetType(null == xsdType ? null : xsdType.toString());
        }

        @SuppressWarnings("unchecked")
        public <T> T toJava(TypedLexicalValue value, Class<T> type) {
            return (T) R2J.convert(value, null == type ? R2J.canonicalTargetType(value.getType()) : type);
        }

        public TypedLexicalValue toStorage(Object value, CUri xsdType) {
            return R2J.toRdf(value, null == xsdType ? null : xsdType.toString());
        }

        public void onCreateReference(CUri source, CUri property, CUri target) {
        }

        public void onRemoveReference(CUri source, CUri property, CUri target) {
        }

        public void onBeforeDelete(CUri id) {
        }

        public boolean isFunctional(CUri property) {
            return getMetadataRegistry().getPropertyInfo(property).isFunctional();
        }

        public boolean isObjectProperty(CUri property) {
            return getMetadataRegistry().getPropertyInfo(property).isObjectProperty();
        }

        public CUri getRange(CUri property) {
            return getMetadataRegistry().getPropertyInfo(property).getRange();
        }

        public ClassInfo getClassInfo(CUri type) {
            return () -> type;
        }

        public Date getCreatedDate(CUri id) {
            return _access.getCreatedDateForSubject(_version, id);
        }

        public Date getModifiedDate(CUri id) {
            return _access.getModifiedDateForSubject(_version, id.asUri());
        }
    }
}
