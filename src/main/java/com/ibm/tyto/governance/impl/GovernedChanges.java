package com.ibm.tyto.governance.impl;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.framework.model.changes.AddChange;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.model.changes.ModifyChange;
import com.galvofen.framework.model.changes.RemoveChange;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.support.types.TypedLexicalValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The net changes of a change set: the triples it adds and removes, folded in order, so that an
 * add and a later remove of the same triple (or a remove and a later add) cancel out.
 */
public class GovernedChanges {

    private final Set<Arc> _adds = new LinkedHashSet<Arc>();
    private final Set<Arc> _removes = new LinkedHashSet<Arc>();

    public GovernedChanges() {
    }

    /**
     * Folds the operations in order. A modify removes its old value, if it has one, and adds its
     * new value.
     */
    public GovernedChanges(ModelChanges changes) {
        for (ChangeOperation op : changes.getOperations()) {
            if (op instanceof RemoveChange) {
                remove(arc(op, op.getValue()));
                continue;
            }
            if (op instanceof ModifyChange && null != ((ModifyChange) op).getOldValue()) {
                remove(arc(op, ((ModifyChange) op).getOldValue()));
            }
            add(arc(op, op.getValue()));
        }
    }

    /** @return the changes, less those whose subject lies under the governance namespace */
    static GovernedChanges ungoverned(TripleChanges changes) {
        GovernedChanges governed = new GovernedChanges();
        String governance = ChangeSetOntology.BASE_INST_NS.toString();
        for (Arc arc : changes.getDeletes()) {
            if (!arc.getSubject().toString().startsWith(governance)) {
                governed.remove(arc);
            }
        }
        for (Arc arc : changes.getInserts()) {
            if (!arc.getSubject().toString().startsWith(governance)) {
                governed.add(arc);
            }
        }
        return governed;
    }

    /** Folds the other's changes in after these. */
    public void incorporate(GovernedChanges later) {
        for (Arc arc : later._removes) {
            remove(arc);
        }
        for (Arc arc : later._adds) {
            add(arc);
        }
    }

    private void add(Arc arc) {
        if (!_removes.remove(arc)) {
            _adds.add(arc);
        }
    }

    private void remove(Arc arc) {
        if (!_adds.remove(arc)) {
            _removes.add(arc);
        }
    }

    /** @return the net changes as triple changes, to publish them */
    public TripleChanges asTripleChanges() {
        TripleChanges changes = new TripleChanges();
        for (Arc arc : _adds) {
            changes.addInsert(arc);
        }
        for (Arc arc : _removes) {
            changes.addDelete(arc);
        }
        return changes;
    }

    /** @return the net changes as removes and adds */
    public ModelChanges asModelChanges() {
        ModelChanges changes = new ModelChanges();
        changes.addAllOperations(operations(_removes, _adds));
        return changes;
    }

    /** @return the operations that undo the net changes: removes of its adds, adds of its removes */
    public Collection<ChangeOperation> asChangeOpsForUndo() {
        return operations(_adds, _removes);
    }

    private static List<ChangeOperation> operations(Set<Arc> toRemove, Set<Arc> toAdd) {
        List<ChangeOperation> ops = new ArrayList<ChangeOperation>(toRemove.size() + toAdd.size());
        for (Arc arc : toRemove) {
            ops.add(fill(new RemoveChange(), arc));
        }
        for (Arc arc : toAdd) {
            ops.add(fill(new AddChange(), arc));
        }
        return ops;
    }

    private static ChangeOperation fill(ChangeOperation op, Arc arc) {
        op.setSubject(arc.getSubject());
        op.setProperty(arc.getPredicate());
        op.setValue(arc.getObject());
        return op;
    }

    private static Arc arc(ChangeOperation op, TypedLexicalValue value) {
        return new Arc(op.getSubjectCUri(), op.getPropertyCUri(), value);
    }
}
