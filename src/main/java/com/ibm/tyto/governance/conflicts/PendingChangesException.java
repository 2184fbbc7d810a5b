package com.ibm.tyto.governance.conflicts;

/**
 * A commit would edit a change set that is no longer a draft.
 */
public class PendingChangesException extends GovernanceConflictException {

    private static final long serialVersionUID = 1L;

    private final String _publicId;

    public PendingChangesException(String msg, String publicId) {
        super(msg);
        _publicId = publicId;
    }

    /** @return the public id of the change set */
    public String getPublicId() {
        return _publicId;
    }
}
