package com.ibm.tyto.governance.impl;

import com.ibm.tyto.governance.Change;
import com.ibm.ws.fabric.modelstore.session.IPersistedInternal;
import com.galvofen.fabric.triples.Statement;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.support.xsd.XsdDateTime;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.support.uri.CUri;

import java.util.Date;

/**
 * A record of one governed commit. Its changes are those of the version that introduced it,
 * less the statements about governance objects.
 */
public final class ChangeRecordImpl extends Change {
    private final IPersistedInternal _internal;
    private final TripleStore _tripleStore;
    private String _changeSetId;

    private ChangeRecordImpl(IPersistedInternal internal, TripleStore tripleStore) {
        _internal = internal;
        _tripleStore = tripleStore;
    }

    @Override
    protected IPersistedInternal getInternal() {
        return _internal;
    }

    /** Marks the commit as made on another system's behalf, under that system's id. */
    public void setChangeSubmissionId(String submissionId) {
        setString(ChangeSetOntology.CHANGE_SUBMISSION_ID, submissionId);
    }

    /** Links the record, in memory only, to the change set it was read for. */
    public void setChangeSetId(String changeSetId) {
        _changeSetId = changeSetId;
    }

    public void setCreatedBy(String user) {
        setString(ChangeSetOntology.CREATED_BY_PROPERTY, user);
    }

    /**
     * @return the triple changes of the version that introduced this record, less those whose
     *         subject lies under {@link ChangeSetOntology#BASE_INST_NS}
     */
    public GovernedChanges listChanges() {
        long version = Long.MAX_VALUE;
        for (Object statement : _tripleStore.allStatementsForSubjectIncludingRemoved(CUri.create(getId()))) {
            version = Math.min(version, ((Statement) statement).getVersionFrom().getVersionNumber());
        }
        TripleChanges changes = _tripleStore.listChanges(version - 1, version);
        return GovernedChanges.ungoverned(changes);
    }

    @Override
    public String toString() {
        return "ChangeRecord " + getId() + " of change set " + _changeSetId;
    }

    /** @return a new record in the session, created now */
    public static ChangeRecordImpl create(InstanceAccess session, TripleStore tripleStore) {
        ChangeRecordImpl record = new ChangeRecordImpl(
                createInternal(session, ChangeSetOntology.CHANGE_RECORD_CLASS), tripleStore);
        record.setCreated(new XsdDateTime(new Date()));
        return record;
    }

    public static ChangeRecordImpl load(String id, InstanceAccess session, TripleStore tripleStore) {
        return new ChangeRecordImpl(loadInternal(session, id), tripleStore);
    }
}
