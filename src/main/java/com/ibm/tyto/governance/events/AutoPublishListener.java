/*
 * Singleton governance listener that, on a governed commit flagged for auto-publish, submits the
 * event's change set and then approves and publishes it through the event's governed access.
 */
package com.ibm.tyto.governance.events;

import com.ibm.tyto.governance.GovernedAccess;

public final class AutoPublishListener extends GovernanceListener {
    private final static AutoPublishListener INSTANCE = new AutoPublishListener();

    public static AutoPublishListener getInstance() {
        return INSTANCE;
    }

    private AutoPublishListener() {
    }


    @Override
    public void onGovernedCommit(GovernanceEvent event) {
        // Events built with the two-argument GovernanceEvent constructor always carry false here,
        // so only explicitly flagged commits are published.
        if (event.autoPublishRequested()) {
            GovernedAccess governedAccess = event.getGovernedAccess();
            governedAccess.submit(event.getChangeSetId());
            governedAccess.approveAndPublish(event.getChangeSetId());
            
        }
    }
}
