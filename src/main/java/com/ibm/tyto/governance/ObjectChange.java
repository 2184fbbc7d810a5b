package com.ibm.tyto.governance;

import com.ibm.tyto.governance.impl.ChangeSetOntology;
import com.ibm.tyto.governance.impl.ObjectChangeImpl;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.support.uri.CUri;

import java.util.Collection;

/**
 * The change a change set makes to one top-level object: its type of change, and the change
 * records that hold its changes.
 */
public abstract class ObjectChange extends Change {

    /** @throws RuntimeException when no object change has the id */
    public static ObjectChange loadById(String objectChangeId, InstanceAccess session) {
        return ObjectChangeImpl.load(objectChangeId, session);
    }

    public CUri getTopLevelCUri() {
        String topLevel = getString(ChangeSetOntology.TOP_LEVEL_CURI_PROPERTY);
        return null == topLevel ? null : CUri.create(topLevel);
    }

    /** @return the type of change, or null when none is set */
    public ChangeType getChangeType() {
        String type = getString(ChangeSetOntology.CHANGE_TYPE_PROPERTY);
        for (ChangeType changeType : ChangeType.values()) {
            if (changeType.getOntologyValue().equals(type)) {
                return changeType;
            }
        }
        return null;
    }

    /** @return the ids of the change records that hold this object change's changes */
    public Collection<CUri> getTracksChangesIn() {
        return getCUris(ChangeSetOntology.TRACKS_CHANGES_IN_PROPERTY);
    }

    public Collection<CUri> getDeletedObjectRefs() {
        return getCUris(ChangeSetOntology.DELETED_OBJECT_REFS_PROPERTY);
    }

    public Collection<CUri> getAffectedOntologies() {
        return getCUris(ChangeSetOntology.AFFECTED_ONT_PROPERTY);
    }
}
