/*
 * Bundles the statement beans that one write asserts and retracts with the TripleChanges they were
 * built from. Submission details, conditions and schema namespace are read from that TripleChanges
 * on each call rather than copied. TripleStoreImpl builds one per write and passes it to the
 * statement DAO.
 */
package com.galvofen.wsf.triples.dao;

import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.StatementBean;

import java.util.Date;
import java.util.List;

/**
 * The statements to assert and retract in one partition, with the submission details and the
 * conditions of the triple changes they were made from.
 */
public class InternalChanges {

    private final List<StatementBean> _asserted;
    private final List<StatementBean> _retracted;
    /**
     * Every getter from the preconditions to the schema namespace reads through this, so it must
     * not be null for those calls.
     */
    private final TripleChanges _changes;
    private final Integer _partitionId;
    /**
     * Starts false, and only setForceSchemaRevision changes it.
     */
    private boolean _forceSchemaRevision;

    /**
     * The lists are kept as passed, so changes the caller makes to them later show through the
     * getters.
     */
    private InternalChanges(List<StatementBean> asserted, List<StatementBean> retracted, TripleChanges changes,
                            Integer partitionId) {
        _asserted = asserted;
        _retracted = retracted;
        _changes = changes;
        _partitionId = partitionId;
    }

    public static InternalChanges wrap(List<StatementBean> asserted, List<StatementBean> retracted,
                                       TripleChanges changes, Integer partitionId) {
        return new InternalChanges(asserted, retracted, changes, partitionId);
    }

    public Integer getPartitionId() {
        return _partitionId;
    }

    public List<StatementBean> getAssertedStatements() {
        return _asserted;
    }

    public List<StatementBean> getRetractedStatements() {
        return _retracted;
    }

    public List getRequiredPreconditions() {
        return _changes.getPreConditions();
    }

    public List getRequiredPostconditions() {
        return _changes.getPostConditions();
    }

    public String getSubmitter() {
        return _changes.getSubmitter();
    }

    public String getSubmissionId() {
        return _changes.getSubmissionId();
    }

    public String getChangelistId() {
        return _changes.getChangelistId();
    }

    public Date getCommitTime() {
        return _changes.getCommitTime();
    }

    public CUri getSchemaNamespace() {
        return _changes.getSchemaNamespace();
    }

    /** @return whether the changes revise a schema, or are forced to count as doing so */
    public boolean isSchemaRevision() {
        // For example, changes with no schema namespace count as a schema revision only after
        // setForceSchemaRevision(true) has been called.
        return _forceSchemaRevision || null != getSchemaNamespace();
    }

    public void setForceSchemaRevision(boolean force) {
        _forceSchemaRevision = force;
    }
}
