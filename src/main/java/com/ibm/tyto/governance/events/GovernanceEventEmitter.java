package com.ibm.tyto.governance.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each governance event to its listeners, in the order they were registered.
 */
public class GovernanceEventEmitter {

    private final List<GovernanceListener> _listeners = new CopyOnWriteArrayList<GovernanceListener>();

    public void register(GovernanceListener listener) {
        _listeners.add(listener);
    }

    public void emit(GovernanceEvent event) {
        for (GovernanceListener listener : _listeners) {
            listener.onGovernedCommit(event);
        }
    }
}
