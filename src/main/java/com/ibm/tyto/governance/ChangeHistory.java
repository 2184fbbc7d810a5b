package com.ibm.tyto.governance;

import com.ibm.tyto.governance.ChangeSet.Status;
import com.ibm.tyto.governance.impl.ChangeSetOntology;
import com.galvofen.support.rdf.RdfsConstants;

import java.util.Comparator;

/**
 * An entry of a change set's history: an action that moved the set from one state to another,
 * when, by whom and why.
 */
public abstract class ChangeHistory extends Change {

    /** Orders entries by their created time; entries of the same time by id. */
    public static final Comparator<ChangeHistory> BY_DATE = new Comparator<ChangeHistory>() {
        public int compare(ChangeHistory a, ChangeHistory b) {
            int byDate = a.getCreated().toDate().compareTo(b.getCreated().toDate());
            return 0 != byDate ? byDate : a.getId().compareTo(b.getId());
        }
    };

    /**
     * The actions on a change set, each a move from one state to another.
     */
    public enum ChangeSetAction {
        SUBMIT(Status.DRAFT, Status.PENDING),
        APPROVE(Status.PENDING, Status.APPROVED),
        PUBLISH(Status.APPROVED, Status.PUBLISHED),
        DEFER(Status.APPROVED, Status.DRAFT),
        REJECT(Status.PENDING, Status.DRAFT),
        CANCEL(Status.DRAFT, Status.CANCELLED);

        private final Status _from;
        private final Status _to;

        ChangeSetAction(Status from, Status to) {
            _from = from;
            _to = to;
        }

        /** @throws IllegalArgumentException when no action makes that move */
        public static ChangeSetAction actionOf(Status from, Status to) {
            for (ChangeSetAction action : values()) {
                if (action._from == from && action._to == to) {
                    return action;
                }
            }
            throw new IllegalArgumentException("No action moves a change set from " + from + " to " + to);
        }
    }

    public ChangeSetAction getChangeSetAction() {
        return ChangeSetAction.valueOf(getString(ChangeSetOntology.CHANGE_SET_ACTION_PROPERTY));
    }

    public String getComment() {
        return getString(RdfsConstants.RDFS_COMMENT_CURI);
    }
}
