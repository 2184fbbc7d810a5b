package com.ibm.tyto.governance.conflicts;

/**
 * Conflict that carries the submission id and change set id it concerns. Both are stored exactly
 * as given, including null, and toMessage reports them alongside the message.
 */
public class IsolationRequiredException extends GovernanceConflictException {

    private final String _submissionId;
    private final String _changeSetId;

    public IsolationRequiredException(String msg, String submissionId, String changeSetId){
        super(msg);
        _submissionId = submissionId;
        _changeSetId = changeSetId;
    }

    public String getSubmissionId(){
        return _submissionId;
    }

    public String getChangeSetId(){
        return _changeSetId;
    }

    /**
     * Describes the conflict with this exception's message plus the submission and change set ids.
     *
     * @return a {@link ParameterizedMessage} suitable for logging this conflict
     */
    @Override
    public ParameterizedMessage toMessage() {
        return new ParameterizedMessage("TYTO:isolation-required-exception", getMessage(), getSubmissionId(), getChangeSetId());
    }

}
