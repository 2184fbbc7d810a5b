package com.ibm.tyto.governance.events;

/**
 * Told of each governed commit by the {@link GovernanceEventEmitter} it is registered with.
 */
public abstract class GovernanceListener {

    public abstract void onGovernedCommit(GovernanceEvent event);
}
