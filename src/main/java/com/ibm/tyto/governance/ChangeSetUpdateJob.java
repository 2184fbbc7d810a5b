package com.ibm.tyto.governance;

import com.galvofen.wsf.modelstore.InstanceAccess;

/**
 * Edits a change set in the session it was loaded in; {@link GovernedAccess#updateById} applies
 * the session's edits afterwards.
 */
public interface ChangeSetUpdateJob {

    void update(ChangeSet changeSet, InstanceAccess session);
}
