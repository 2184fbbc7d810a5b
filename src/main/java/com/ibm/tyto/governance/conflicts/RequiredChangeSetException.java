/*
 * An exception for a commit refused because the objects it touches are held by a different change
 * set than the one it named; it keeps both ids beside the caller's message.
 */
package com.ibm.tyto.governance.conflicts;

/**
 * A commit asked for one change set, but its objects are held by another.
 */
public class RequiredChangeSetException extends GovernanceConflictException {

    private static final long serialVersionUID = 1L;

    /**
     * Both ids are stored exactly as passed; the constructor checks neither, so either may be
     * null.
     */
    private final String _requestedChangeSetId;
    private final String _requiredChangeSetId;

    public RequiredChangeSetException(String msg, String requestedChangeSetId, String requiredChangeSetId) {
        super(msg);
        _requestedChangeSetId = requestedChangeSetId;
        _requiredChangeSetId = requiredChangeSetId;
    }

    public String getRequestedChangeSetId() {
        return _requestedChangeSetId;
    }

    public String getRequiredChangeSetId() {
        return _requiredChangeSetId;
    }
}
