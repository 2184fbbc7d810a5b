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

    private final JournalAccessImpl _journal;
    private final InstanceAccess _session;
    private final ModelChanges _changes;

    /**
     * @param session the session the governance objects are made in
     * @param changes the commit's content changes
     */
    AugmentationProcessor(JournalAccessImpl journal, InstanceAccess session, ModelChanges changes) {
        _journal = journal;
        _session = session;
        _changes = changes;
    }

    /** Groups the changes and checks them for conflicts, as a plain commit does. */
    void checkForConflicts() {
        augment(null).checkForConflicts();
    }

    /** @return the change set the changes went to, with their object changes and change record */
    ChangeSet governedCommit(GovernedCommitInfo info) {
        AugmentationState state = augment(info);
        state.cleanup();
        return state.getChangeSet();
    }

    /** @return the state once the visitors have noted what the changes tell of their subjects */
    private AugmentationState augment(GovernedCommitInfo info) {
        SubjectInfoCache cache = new SubjectInfoCache();
        AugmentationState state = new AugmentationStateImpl(_changes, _session, info, _journal, cache);
        _changes.visit(new RdfTypeVisitor(cache));
        _changes.visit(new RdfLabelVisitor(cache));
        _changes.visit(new ObjectRefVisitor(state, cache));
        _changes.visit(new AffectedOntologyVisitor(cache));
        _changes.visit(new TLPPredicateVisitor(state));
        return state;
    }
}
