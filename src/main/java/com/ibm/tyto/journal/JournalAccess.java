package com.ibm.tyto.journal;

import com.galvofen.wsf.modelstore.GovernedCommitInfo;
import com.galvofen.wsf.modelstore.InstanceAccess;

/**
 * The journal of a working store: a store with this feature records each commit in a change set.
 */
public interface JournalAccess {

    /**
     * Checks the session's edits for conflicts and applies them, outside any change set.
     *
     * @return the new version
     */
    long commit(InstanceAccess session);

    /**
     * Applies the session's edits with the change set, object changes and change record they go
     * to, in one version, and then hands the commit to the governance listeners.
     *
     * @param info what the caller asks of the commit; it is given the change set's id
     * @return the new version
     */
    long governedCommit(InstanceAccess session, GovernedCommitInfo info);
}
