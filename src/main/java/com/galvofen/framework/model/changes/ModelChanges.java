/*
 * Collects property-level change operations with their basis and end versions, submission details
 * and pre- and post-conditions. ensureValid checks the operations and visit hands each one to a
 * ChangeVisitor. getChangeScript returns this object itself. copyInfo takes submission details
 * from TripleChanges, and the TripleChanges(ModelChanges) constructor copies them back.
 */
package com.galvofen.framework.model.changes;

import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.modelstore.assertions.ModelCondition;
import com.galvofen.wsf.storage.changes.ObjectChanges;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A list of change operations made against a basis version, with who submitted them and the
 * conditions they must meet. It is its own change script.
 */
public class ModelChanges implements ObjectChanges {

    /**
     * Kept in the order added, duplicates included; visit and ensureValid both walk this order.
     */
    private final List<ChangeOperation> _operations = new ArrayList<ChangeOperation>();
    private final List<ModelCondition> _preConditions = new ArrayList<ModelCondition>();
    private final List<ModelCondition> _postConditions = new ArrayList<ModelCondition>();
    /**
     * Stays -1, the current version, until setBasisVersion is called.
     */
    private long _basisVersion = -1;
    private long _endVersion;
    private String _submitter;
    private String _submissionId;
    private String _changelistId;
    private Date _commitTime;

    public void visit(ChangeVisitor visitor) {
        // No sorting happens here; callers that want adds first sort getOperations() with
        // SortByOperationType beforehand.
        for (ChangeOperation op : _operations) {
            op.accept(visitor);
        }
    }

    /**
     * @throws IllegalArgumentException when an operation lacks its subject, property or value
     */
    public void ensureValid() throws IllegalArgumentException {
        for (ChangeOperation op : _operations) {
            // The first incomplete operation stops the check; a ModifyChange without an old value
            // still passes, since only the new value is checked.
            if (null == op.getSubjectCUri() || null == op.getPropertyCUri() || null == op.getValue()) {
                throw new IllegalArgumentException("Incomplete change operation: " + op);
            }
        }
    }

    public void addOperation(ChangeOperation op) {
        _operations.add(op);
    }

    public void addAllOperations(Collection<ChangeOperation> ops) {
        _operations.addAll(ops);
    }

    public List<ChangeOperation> getOperations() {
        // Returns the live list, so additions or sorting through it change what visit sees.
        return _operations;
    }

    public ModelChanges getChangeScript() {
        return this;
    }

    /** Copies who submitted the triple changes, and when. */
    public void copyInfo(TripleChanges tc) {
        // All four fields are overwritten, including with nulls from tc; commit time has no
        // setter, so it can be set only here.
        _submitter = tc.getSubmitter();
        _submissionId = tc.getSubmissionId();
        _changelistId = tc.getChangelistId();
        _commitTime = tc.getCommitTime();
    }

    /** @return the version the changes were made against; -1 for the current one */
    public long getBasisVersion() {
        return _basisVersion;
    }

    public void setBasisVersion(long basisVersion) {
        _basisVersion = basisVersion;
    }

    public long getEndVersion() {
        return _endVersion;
    }

    public void setEndVersion(long endVersion) {
        _endVersion = endVersion;
    }

    public List<ModelCondition> getPreConditions() {
        return _preConditions;
    }

    public List<ModelCondition> getPostConditions() {
        return _postConditions;
    }

    public String getSubmitter() {
        return _submitter;
    }

    public void setSubmitter(String submitter) {
        _submitter = submitter;
    }

    public String getSubmissionId() {
        return _submissionId;
    }

    public void setSubmissionId(String submissionId) {
        _submissionId = submissionId;
    }

    public String getChangelistId() {
        return _changelistId;
    }

    public void setChangelistId(String changelistId) {
        _changelistId = changelistId;
    }

    public Date getCommitTime() {
        return _commitTime;
    }

    @Override
    public String toString() {
        // An empty list with the default basis prints as "ModelChanges@-1[]".
        return "ModelChanges@" + _basisVersion + _operations;
    }
}
