package com.ibm.tyto.governance.conflicts;

import java.util.List;

/**
 * Edits conflict with what was committed since their basis version.
 */
public class EditConflictException extends GovernanceConflictException {

    private static final long serialVersionUID = 1L;

    private final List<ConflictDetails> _details;

    /** @param details the conflicts; the list stays live, so conflicts may be added later */
    public EditConflictException(List<ConflictDetails> details) {
        super("Edits conflict with changes committed since their basis version");
        _details = details;
    }

    public List<ConflictDetails> getConflictDetails() {
        return _details;
    }

    @Override
    public String getMessage() {
        return super.getMessage() + ": " + _details;
    }
}
