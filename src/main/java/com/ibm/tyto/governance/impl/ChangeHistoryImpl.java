/*
 * Wraps a persisted governance instance as one history entry of a change set, either created new
 * or loaded by id through a session. create links the entry to its change set and stamps it with
 * the current time. The setters then record the action, the user and the comment, each replacing
 * any earlier value.
 */
package com.ibm.tyto.governance.impl;

import com.ibm.tyto.governance.ChangeHistory;
import com.ibm.ws.fabric.modelstore.session.IPersistedInternal;
import com.galvofen.support.rdf.RdfsConstants;
import com.galvofen.support.xsd.XsdDateTime;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.support.uri.CUri;

import java.util.Date;

/**
 * A history entry backed by a persisted instance.
 */
public final class ChangeHistoryImpl extends ChangeHistory {
    private final IPersistedInternal _internal;

    private ChangeHistoryImpl(IPersistedInternal internal) {
        _internal = internal;
    }

    @Override
    protected IPersistedInternal getInternal() {
        return _internal;
    }

    /**
     * Stores the enum constant's name, such as APPROVE, which getChangeSetAction turns back with
     * valueOf; renaming a constant breaks reading entries already stored.
     */
    public void setChangeSetAction(ChangeSetAction action) {
        setString(ChangeSetOntology.CHANGE_SET_ACTION_PROPERTY, action.name());
    }

    public void setComment(String comment) {
        setString(RdfsConstants.RDFS_COMMENT_CURI, comment);
    }

    public void setCreatedBy(String user) {
        setString(ChangeSetOntology.CREATED_BY_PROPERTY, user);
    }

    /** @return a new entry of the change set, created now; the set itself is not edited */
    public static ChangeHistoryImpl create(String changeSetId, InstanceAccess session) {
        ChangeHistoryImpl history = new ChangeHistoryImpl(createInternal(session, ChangeSetOntology.CHANGE_HISTORY_CLASS));
        history.setCUri(ChangeSetOntology.HISTORY_OF_PROPERTY, CUri.create(changeSetId));
        history.setCreated(new XsdDateTime(new Date()));
        return history;
    }

    /**
     * Throws IllegalArgumentException, through loadInternal, when no instance has the id.
     */
    public static ChangeHistoryImpl load(String id, InstanceAccess session) {
        return new ChangeHistoryImpl(loadInternal(session, id));
    }
}
