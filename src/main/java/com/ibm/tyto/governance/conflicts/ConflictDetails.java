package com.ibm.tyto.governance.conflicts;

import com.galvofen.wsf.support.uri.CUri;

/**
 * One top-level object whose edits conflict, and how.
 */
public class ConflictDetails {

    /**
     * How edits conflict with what was committed since their basis version.
     */
    public enum ConflictType {
        /** The object was changed since the basis. */
        MODIFIED_SINCE_BASIS,
        /** The object is deleted, but references to it were added since the basis. */
        NEW_REFERENCES_ON_DELETE,
        /** The object refers to an object deleted since the basis. */
        REFERENCING_DELETED
    }

    private final CUri _topLevelObject;
    private final ConflictType _type;

    public ConflictDetails(CUri topLevelObject, ConflictType type) {
        _topLevelObject = topLevelObject;
        _type = type;
    }

    public CUri getTopLevelObject() {
        return _topLevelObject;
    }

    public ConflictType getConflictType() {
        return _type;
    }

    @Override
    public String toString() {
        return _type + " " + _topLevelObject;
    }
}
