package com.ibm.tyto.journal;

import com.ibm.tyto.governance.Change;
import com.ibm.tyto.governance.impl.ObjectChangeImpl;
import com.galvofen.wsf.support.uri.CUri;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * What one commit's changes tell of one subject: its type and label, the references they add and
 * remove, the ontologies it names, and the object change it goes to.
 */
class SubjectInfo {

    private final CUri _subject;
    private final Set<CUri> _objectRefs = new HashSet<CUri>();
    private final Set<CUri> _deletedObjectRefs = new HashSet<CUri>();
    private final Set<CUri> _affectedOntologies = new HashSet<CUri>();
    private ObjectChangeImpl _objectChange;
    private CUri _tlo;
    private CUri _rdfType;
    private Change.ChangeType _changeType;
    private String _label;

    SubjectInfo(CUri subject) {
        _subject = subject;
        _tlo = subject;
    }

    CUri getSubject() {
        return _subject;
    }

    /** @return the top-level object of the subject's object change; the subject until it has one */
    CUri getTLO() {
        return _tlo;
    }

    ObjectChangeImpl getObjectChange() {
        return _objectChange;
    }

    /** Takes the object change, and its top-level object as the subject's. */
    void setObjectChange(ObjectChangeImpl objectChange) {
        _objectChange = objectChange;
        _tlo = objectChange.getTopLevelCUri();
    }

    boolean hasObjectChange() {
        return null != _objectChange;
    }

    boolean hasRdfType() {
        return null != _rdfType;
    }

    CUri getRdfType() {
        return _rdfType;
    }

    void setRdfType(CUri rdfType) {
        _rdfType = rdfType;
    }

    Change.ChangeType getChangeType() {
        return _changeType;
    }

    void setChangeType(Change.ChangeType changeType) {
        _changeType = changeType;
    }

    String getLabel() {
        return _label;
    }

    void setLabel(String label) {
        _label = label;
    }

    /** @return the objects the changes make the subject refer to */
    Collection<CUri> getObjectRefs() {
        return _objectRefs;
    }

    /** @return the objects the changes make the subject no longer refer to */
    Collection<CUri> getDeletedObjectRefs() {
        return _deletedObjectRefs;
    }

    Collection<CUri> getAffectedOntologies() {
        return _affectedOntologies;
    }

    /** Adds the ontology; null, for an object that names none, adds nothing. */
    void addAffectedOntology(CUri ontology) {
        if (null != ontology) {
            _affectedOntologies.add(ontology);
        }
    }
}
