/*
 * Holds the arcs to insert and delete together with submission details, a schema namespace,
 * conditions and, optionally, the ModelChanges it was built from. The ModelChanges constructor
 * copies submitter, ids and commit time from that script at construction. Inserts and deletes are
 * insertion-ordered sets keyed on Arc equality, so an arc added twice is kept once.
 */
package com.galvofen.framework.triples.changes;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.assertions.TripleCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A change to a triple store: the arcs to insert and delete, who submitted it and the conditions
 * it must meet.
 */
public class TripleChanges {

    /**
     * Nothing checks one set against the other, so the same arc can be listed in both inserts and
     * deletes.
     */
    private final Collection<Arc> _inserts = new LinkedHashSet<Arc>();
    private final Collection<Arc> _deletes = new LinkedHashSet<Arc>();
    /**
     * 0 until setEndVersion is called.
     */
    private long _endVersion;
    private String _submitter;
    private String _submissionId;
    private String _changelistId;
    private Date _commitTime;
    private CUri _schemaNamespace;
    private final List<TripleCondition> _preConditions = new ArrayList<TripleCondition>();
    private final List<TripleCondition> _postConditions = new ArrayList<TripleCondition>();
    /**
     * Null unless this object was built from a ModelChanges.
     */
    private ModelChanges _changeScript;

    public TripleChanges() {
    }

    /** Takes who submitted the model changes, and when; they are its change script. */
    public TripleChanges(ModelChanges changes) {
        // The reference to the script is shared, but the fields below are copied, so later changes
        // to its submitter or ids do not reach this object.
        _changeScript = changes;
        _submitter = changes.getSubmitter();
        _submissionId = changes.getSubmissionId();
        _changelistId = changes.getChangelistId();
        _commitTime = changes.getCommitTime();
    }

    /** @return the model changes these were made from, or null */
    public ModelChanges getChangeScript() {
        return _changeScript;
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

    public void setCommitTime(Date commitTime) {
        _commitTime = commitTime;
    }

    /** @return the namespace of the schema this change revises, or null */
    public CUri getSchemaNamespace() {
        return _schemaNamespace;
    }

    public void setSchemaNamespace(CUri schemaNamespace) {
        _schemaNamespace = schemaNamespace;
    }

    public List<TripleCondition> getPreConditions() {
        return _preConditions;
    }

    /**
     * Appends to a list, so adding the same conditions twice lists them twice.
     */
    public void addPreConditions(List<TripleCondition> conditions) {
        _preConditions.addAll(conditions);
    }

    public List<TripleCondition> getPostConditions() {
        return _postConditions;
    }

    public void addPostConditions(List<TripleCondition> conditions) {
        _postConditions.addAll(conditions);
    }

    /**
     * Returns the live set; arcs added through it count like those passed to addInsert.
     */
    public Collection<Arc> getInserts() {
        return _inserts;
    }

    public void addInsert(Arc arc) {
        _inserts.add(arc);
    }

    public Collection<Arc> getDeletes() {
        return _deletes;
    }

    public void addDelete(Arc arc) {
        _deletes.add(arc);
    }

    /** @return the version a listed change ends at */
    public long getEndVersion() {
        return _endVersion;
    }

    public void setEndVersion(long endVersion) {
        _endVersion = endVersion;
    }
}
