/*
 * Commits a session's edits to the working store's model, either plainly or governed. Both paths
 * take the session's edits as model changes, run them through AugmentationProcessor in a fresh
 * read-write session, and write them with applyChangesInternal of the model access's
 * ModelAccessInternal feature. A governed commit also appends the governance objects the
 * augmentation session made, sets the submitter, hands the change set id back through the info and
 * emits a governance event. The package-level helpers give the augmentation its change records,
 * metadata registry, triple store and read-only sessions.
 */
package com.ibm.tyto.journal;

import com.ibm.tyto.governance.ChangeSet;
import com.ibm.tyto.governance.GovernedAccess;
import com.ibm.tyto.governance.events.GovernanceEvent;
import com.ibm.tyto.governance.events.GovernanceEventEmitter;
import com.ibm.tyto.governance.impl.ChangeRecordImpl;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.wsf.modelstore.DocumentAccess;
import com.galvofen.wsf.modelstore.GovernedCommitInfo;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.modelstore.ModelAccess;
import com.galvofen.wsf.modelstore.SessionMode;
import com.galvofen.wsf.modelstore.impl.MetadataRegistryLookup;
import com.galvofen.wsf.modelstore.typefamily.GenericInterfaceFamily;

/**
 * The journal of a working store and its model.
 */
public class JournalAccessImpl implements JournalAccess {

    private final TripleStore _tripleStore;
    private final DocumentAccess _documentAccess;

    public JournalAccessImpl(TripleStore tripleStore, DocumentAccess documentAccess) {
        _tripleStore = tripleStore;
        _documentAccess = documentAccess;
    }

    public long commit(InstanceAccess session) {
        ModelChanges changes = session.asModelChanges();
        // the grouping makes governance objects, so it runs in a session that is never committed
        new AugmentationProcessor(this, newSession(SessionMode.READ_WRITE_SESSION), changes).checkForConflicts();
        // Only the caller's changes are applied here; whatever the check's session made is
        // discarded.
        return apply(changes);
    }

    public long governedCommit(InstanceAccess session, GovernedCommitInfo info) {
        ModelChanges changes = session.asModelChanges();
        // the governance objects are made at the current version, apart from the caller's edits
        InstanceAccess augmentation = newSession(SessionMode.READ_WRITE_SESSION);
        ChangeSet changeSet = new AugmentationProcessor(this, augmentation, changes).governedCommit(info);
        // The augmentation's operations follow the caller's, so a single apply writes content and
        // governance objects in one version.
        changes.addAllOperations(augmentation.asModelChanges().getOperations());
        changes.setSubmitter(info.getUser());
        long version = apply(changes);
        // The id is set and the event emitted only after apply returns; if apply throws, the info
        // gets no id and no listener is told.
        info.setChangeSetId(changeSet.getId());
        GovernedAccess governedAccess = _tripleStore.getFeature(GovernedAccess.class);
        // The event carries the change set and the auto-publish flag the caller asked for.
        governedAccess.getFeature(GovernanceEventEmitter.class).emit(
                new GovernanceEvent(governedAccess, changeSet, info.isAutoPublish()));
        return version;
    }

    private long apply(ModelChanges changes) {
        return modelAccess().getFeature(ModelAccessInternal.class).applyChangesInternal(changes);
    }

    private ModelAccess modelAccess() {
        return _documentAccess.asModelAccess();
    }

    private InstanceAccess newSession(SessionMode mode) {
        return modelAccess().createSession(-1L, mode, new GenericInterfaceFamily());
    }

    ChangeRecordImpl createChangeRecord(InstanceAccess session) {
        return ChangeRecordImpl.create(session, _tripleStore);
    }

    /**
     * The registry is looked up for the given version, not the current one.
     */
    MetadataRegistry getMetadataRegistry(long version) {
        return modelAccess().getFeature(MetadataRegistryLookup.class).getMetadataRegistry(version);
    }

    TripleStore getTripleStore() {
        return _tripleStore;
    }

    InstanceAccess newReadOnlySession() {
        return newSession(SessionMode.READ_ONLY_SESSION);
    }
}
