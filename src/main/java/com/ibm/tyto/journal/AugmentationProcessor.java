package com.ibm.tyto.journal;

import com.ibm.tyto.governance.ChangeSet;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.wsf.modelstore.GovernedCommitInfo;
import com.galvofen.wsf.modelstore.InstanceAccess;

/**
 * Augments the changes of one commit: groups them by top-level object into object changes of a
 * change set, with a change record, in the session, and checks them for conflicts.
 */
final class AugmentationProcessor {

    private final AugmentationStateImpl _state;

    /**
     * @param changes the commit's content changes
     * @param session the session the governance objects are made in
     */
    AugmentationProcessor(ModelChanges changes, InstanceAccess session, GovernedCommitInfo info,
                          JournalAccessImpl journal) {
        SubjectInfoCache cache = new SubjectInfoCache();
        _state = new AugmentationStateImpl(changes, session, info, journal, cache);
        changes.visit(new RdfTypeVisitor(cache));
        changes.visit(new RdfLabelVisitor(cache));
        changes.visit(new ObjectRefVisitor(_state, cache));
        changes.visit(new AffectedOntologyVisitor(cache));
        changes.visit(new TLPPredicateVisitor(_state));
    }

    /** Groups the changes and checks them for conflicts, as a plain commit does. */
    void checkForConflicts() {
        _state.checkForConflicts();
    }

    /** @return the change set the changes went to, with their object changes and change record */
    ChangeSet governedCommit() {
        _state.cleanup();
        return _state.getChangeSet();
    }
}
