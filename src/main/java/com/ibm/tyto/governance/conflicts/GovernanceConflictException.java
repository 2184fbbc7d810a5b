package com.ibm.tyto.governance.conflicts;

/**
 * A governed commit conflicts with the change sets or edits already in the store.
 */
public class GovernanceConflictException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GovernanceConflictException(String msg) {
        super(msg);
    }

    /** @return the conflict as a message id with this exception's message as argument */
    public ParameterizedMessage toMessage() {
        return new ParameterizedMessage("TYTO:governance-conflict-exception", getMessage());
    }
}
