/*
 * Immutable event that carries a change set, the governed access to act through, and an
 * auto-publish flag; listeners such as AutoPublishListener read the id and access from it to act
 * on that change set. The id, status and toString text are read from the change set at each call,
 * not captured at construction.
 */
package com.ibm.tyto.governance.events;

import com.ibm.tyto.governance.ChangeSet;
import com.ibm.tyto.governance.GovernedAccess;

public final class GovernanceEvent {
    private final boolean _autoPublishRequested;
    private final ChangeSet _changeSet;
    private final GovernedAccess _governedAccess;

    public GovernanceEvent(GovernedAccess governedAccess, ChangeSet changeSet) {
        _changeSet = changeSet;
        _governedAccess = governedAccess;
        // The two-argument form never requests auto-publish.
        _autoPublishRequested = false;
    }

    public GovernanceEvent(GovernedAccess governedAccess, ChangeSet changeSet, boolean autoPublishRequested) {
        _governedAccess = governedAccess;
        _changeSet = changeSet;
        _autoPublishRequested = autoPublishRequested;

    }

    public boolean autoPublishRequested() {
        return _autoPublishRequested;
    }

    public String getChangeSetId() {
        return _changeSet.getId();
    }

    public ChangeSet.Status getChangeSetStatus() {
        return _changeSet.getCurrentState();
    }

    public GovernedAccess getGovernedAccess() {
        return _governedAccess;
    }

    @Override
    public String toString() {
        return "ChangeSet-id of Event is " + _changeSet.getId();
    }

}
