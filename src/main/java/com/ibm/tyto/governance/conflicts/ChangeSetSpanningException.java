package com.ibm.tyto.governance.conflicts;

import java.util.Set;

/**
 * A commit would touch objects held by more than one active change set.
 */
public class ChangeSetSpanningException extends GovernanceConflictException {

    private static final long serialVersionUID = 1L;

    private final Set<String> _changeSetIds;

    public ChangeSetSpanningException(String msg, Set<String> changeSetIds) {
        super(msg);
        _changeSetIds = changeSetIds;
    }

    public Set<String> getChangeSetIds() {
        return _changeSetIds;
    }
}
